// Stand-in for the game's block list: the blocks the example's level is made of.
package net.minecraft.world.level.block;

public final class Blocks {
    public static final Block AIR = new Block(false, false);
    public static final Block STONE = new Block(true, false);
    /** A contact hazard, found by its registry path. */
    public static final Block MAGMA_BLOCK = new Block(true, false);
    public static final Block WATER = new Block(false, true);

    private Blocks() {
    }
}
