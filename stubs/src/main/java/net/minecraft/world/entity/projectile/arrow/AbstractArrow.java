// Stand-in for the game's arrow: hurts the first living entity it meets, other than its owner,
// by its base damage; that or a block ends its flight.
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

public class AbstractArrow extends Projectile {
    private double baseDamage = 2.0;

    public AbstractArrow(EntityType<?> type, Level level) {
        super(type, level);
    }

    public double getBaseDamage() {
        return baseDamage;
    }

    public void setBaseDamage(double baseDamage) {
        this.baseDamage = baseDamage;
    }

    @Override
    public boolean tick() {
        boolean blocked = super.tick();
        for (LivingEntity hit : ((ServerLevel) level()).getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().inflate(0.3), entity -> entity != getOwner() && entity.isAlive())) {
            hit.hurt(new DamageSource(getOwner()), (float) baseDamage);
            discard();
            return blocked;
        }
        if (blocked) discard();
        return blocked;
    }
}
