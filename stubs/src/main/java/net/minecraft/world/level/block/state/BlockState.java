// Stand-in for the game's block state: every solid block is a full cube.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

public final class BlockState {
    private final Block block;
    private final boolean solid;
    private final boolean fluid;

    public BlockState(Block block, boolean solid, boolean fluid) {
        this.block = block;
        this.solid = solid;
        this.fluid = fluid;
    }

    public boolean isSolid() {
        return solid;
    }

    /** Full cubes are sturdy on every face. */
    public boolean isFaceSturdy(Level level, BlockPos position, Direction face) {
        return solid;
    }

    public Block getBlock() {
        return block;
    }

    public boolean hasFluid() {
        return fluid;
    }
}
