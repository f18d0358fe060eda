// Stand-in for Brigadier's error for input that can't be parsed or run; its message says why.
package com.mojang.brigadier.exceptions;

public final class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
