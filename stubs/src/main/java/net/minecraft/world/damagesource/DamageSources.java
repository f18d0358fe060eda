// Stand-in for the game's damage source factory: the one kind the mod deals.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.LivingEntity;

public final class DamageSources {
    public DamageSource mobAttack(LivingEntity attacker) {
        return new DamageSource(attacker);
    }
}
