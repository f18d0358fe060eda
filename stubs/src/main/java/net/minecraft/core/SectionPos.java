// Stand-in for the game's 16-block section coordinates.
package net.minecraft.core;

public final class SectionPos {
    private SectionPos() {
    }

    public static int blockToSectionCoord(int blockCoordinate) {
        return blockCoordinate >> 4;
    }

    /** Packs three section coordinates into one key, 21 bits each. */
    public static long asLong(int x, int y, int z) {
        return ((long) (x & 0x1FFFFF) << 42) | ((long) (z & 0x1FFFFF) << 21) | (y & 0x1FFFFF);
    }
}
