// Stand-in for the game's block position argument: three whole numbers, x y z.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;

public final class BlockPosArgument implements ArgumentType<BlockPos> {
    private static final IntegerArgumentType COORDINATE = IntegerArgumentType.integer(Integer.MIN_VALUE, Integer.MAX_VALUE);

    private BlockPosArgument() {
    }

    public static BlockPosArgument blockPos() {
        return new BlockPosArgument();
    }

    /** Fails for a position outside the source level's loaded area. */
    public static BlockPos getLoadedBlockPos(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        BlockPos position = context.getArgument(name, BlockPos.class);
        if (!context.getSource().getLevel().hasChunkAt(position)) {
            throw new CommandSyntaxException("That position is not loaded: " + position);
        }
        return position;
    }

    @Override
    public BlockPos parse(StringReader reader) throws CommandSyntaxException {
        // Only plain whole numbers are read, whereas the game's argument also takes relative (~)
        // and local (^) coordinates and resolves them from the source's position.
        return new BlockPos(COORDINATE.parse(reader), COORDINATE.parse(reader), COORDINATE.parse(reader));
    }
}
