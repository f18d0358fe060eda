// Stand-in for the game's spawn reasons: the one the mod gives.
package net.minecraft.world.entity;

public enum EntitySpawnReason {
    EVENT
}
