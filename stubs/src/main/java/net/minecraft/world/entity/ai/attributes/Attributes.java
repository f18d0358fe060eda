// Stand-in for the game's attributes, named by id.
package net.minecraft.world.entity.ai.attributes;

public final class Attributes {
    public static final String MAX_HEALTH = "minecraft:max_health";
    public static final String FLYING_SPEED = "minecraft:flying_speed";
    public static final String MOVEMENT_SPEED = "minecraft:movement_speed";

    private Attributes() {
    }
}
