// Stand-in for the game's directions: only the two the mod asks about.
package net.minecraft.core;

public enum Direction {
    UP,
    DOWN
}
