// Stand-in for Brigadier's literal node: matches one fixed word.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;

public final class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
    private final String literal;

    private LiteralArgumentBuilder(String literal) {
        this.literal = literal;
    }

    public static <S> LiteralArgumentBuilder<S> literal(String literal) {
        return new LiteralArgumentBuilder<>(literal);
    }

    @Override
    public boolean parse(StringReader reader, CommandContext<S> context) {
        int start = reader.getCursor();
        // readWord skips any run of spaces around the word, whereas Brigadier expects exactly one
        // space between arguments.
        if (reader.readWord().equals(literal)) return true;
        reader.setCursor(start);
        return false;
    }

    @Override
    protected LiteralArgumentBuilder<S> getThis() {
        return this;
    }
}
