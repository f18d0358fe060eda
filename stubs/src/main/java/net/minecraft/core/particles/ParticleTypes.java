// Stand-in for the game's particle types: the one the mod sends.
package net.minecraft.core.particles;

import net.minecraft.resources.Identifier;

public final class ParticleTypes {
    public static final Identifier END_ROD = Identifier.tryParse("minecraft:end_rod");

    private ParticleTypes() {
    }
}
