// Stand-in for Brigadier's decimal argument, bounded on both sides.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class DoubleArgumentType implements ArgumentType<Double> {
    private final double minimum;
    private final double maximum;

    private DoubleArgumentType(double minimum, double maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public static DoubleArgumentType doubleArg(double minimum, double maximum) {
        return new DoubleArgumentType(minimum, maximum);
    }

    public static double getDouble(CommandContext<?> context, String name) {
        return context.getArgument(name, Double.class);
    }

    @Override
    public Double parse(StringReader reader) throws CommandSyntaxException {
        String word = reader.readRequiredWord("a number");
        double value;
        try {
            // Double.parseDouble also accepts forms such as 1e3 or NaN, which Brigadier's reader
            // rejects because it reads only digits, dots and minus signs.
            value = Double.parseDouble(word);
        } catch (NumberFormatException exception) {
            throw new CommandSyntaxException("Invalid number '" + word + "'");
        }
        if (value < minimum) throw new CommandSyntaxException("Number must not be less than " + minimum + ", found " + value);
        if (value > maximum) throw new CommandSyntaxException("Number must not be more than " + maximum + ", found " + value);
        return value;
    }
}
