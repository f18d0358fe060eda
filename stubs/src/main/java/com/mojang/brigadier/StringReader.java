// Stand-in for Brigadier's reader: walks a command line word by word.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class StringReader {
    private final String text;
    private int cursor;

    public StringReader(String text) {
        this.text = text.strip();
    }

    public boolean canRead() {
        return cursor < text.length();
    }

    public int getCursor() {
        return cursor;
    }

    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    /** The next word, without the spaces around it; empty at the end of the line. */
    public String readWord() {
        while (canRead() && text.charAt(cursor) == ' ') cursor++;
        int start = cursor;
        while (canRead() && text.charAt(cursor) != ' ') cursor++;
        String word = text.substring(start, cursor);
        while (canRead() && text.charAt(cursor) == ' ') cursor++;
        return word;
    }

    /** The next word, which must be there; kind names what was expected, for the error. */
    public String readRequiredWord(String kind) throws CommandSyntaxException {
        int start = cursor;
        String word = readWord();
        if (word.isEmpty()) throw new CommandSyntaxException("Expected " + kind + " at position " + start);
        return word;
    }
}
