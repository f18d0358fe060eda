// Stand-in for Brigadier's dispatcher: parses a typed line against the registered tree, node by
// node, and runs the command of the last node read.
package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.List;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    public void register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
    }

    /** Returns the command's result; a leading slash is allowed, as players type it. */
    public int execute(String line, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(line.startsWith("/") ? line.substring(1) : line);
        CommandContext<S> context = new CommandContext<>(source);
        List<ArgumentBuilder<S, ?>> candidates = roots;
        ArgumentBuilder<S, ?> node = null;
        while (reader.canRead()) {
            node = next(candidates, reader, context);
            candidates = node.getChildren();
        }
        if (node == null || node.getCommand() == null) {
            throw new CommandSyntaxException("Incomplete command: '" + line + "' needs more arguments");
        }
        return node.getCommand().run(context);
    }

    /** A node the source may not use is unknown to it. */
    private ArgumentBuilder<S, ?> next(List<ArgumentBuilder<S, ?>> candidates, StringReader reader, CommandContext<S> context)
            throws CommandSyntaxException {
        int start = reader.getCursor();
        for (ArgumentBuilder<S, ?> candidate : candidates) {
            if (candidate.canUse(context.getSource()) && candidate.parse(reader, context)) return candidate;
        }
        String word = reader.readWord();
        throw new CommandSyntaxException("Unknown command or argument '" + word + "' at position " + start);
    }
}
