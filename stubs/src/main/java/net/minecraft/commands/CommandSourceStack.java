// Stand-in for the game's command source: who runs a command, in which level, at what
// permission level, and where its feedback goes.
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

public final class CommandSourceStack {
    private final ServerLevel level;
    private final int permissionLevel;
    private final Consumer<String> feedback;

    public CommandSourceStack(ServerLevel level, int permissionLevel, Consumer<String> feedback) {
        this.level = level;
        this.permissionLevel = permissionLevel;
        this.feedback = feedback;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    /** Whether other operators would also be told makes no difference with one console. */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToOperators) {
        feedback.accept(message.get().getString());
    }

    public void sendFailure(Component message) {
        feedback.accept("Failed: " + message.getString());
    }
}
