// Stand-in for the game's block: whether it is a full solid cube and whether it holds fluid.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public final class Block {
    private final BlockState defaultState;

    Block(boolean solid, boolean fluid) {
        defaultState = new BlockState(this, solid, fluid);
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }
}
