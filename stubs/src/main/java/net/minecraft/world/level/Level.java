// Stand-in for the game's level base type; the stand-in's one kind of level is ServerLevel.
package net.minecraft.world.level;

public abstract class Level {
}
