// Stand-in for the game's sound events: the one the mod plays.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

public final class SoundEvents {
    public static final Identifier CROSSBOW_SHOOT = Identifier.tryParse("minecraft:item.crossbow.shoot");

    private SoundEvents() {
    }
}
