// Stand-in for the game's living entity: health, attributes and body rotations.
package net.minecraft.world.entity;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    public float yBodyRot;
    public float yHeadRot;
    public float yBodyRotO;
    public float yHeadRotO;

    private float health;

    protected LivingEntity(EntityType<?> type, Level level) {
        super(type, level);
        health = (float) getAttributeValue(Attributes.MAX_HEALTH);
    }

    /** Null when this kind of entity has no such attribute. */
    public Double getAttribute(String attribute) {
        return getType().attributes().get(attribute);
    }

    public double getAttributeValue(String attribute) {
        Double value = getAttribute(attribute);
        return value == null ? 0.0 : value;
    }

    public float getHealth() {
        return health;
    }

    public boolean hurt(DamageSource source, float amount) {
        if (!isAlive()) return false;
        health = Math.max(0.0F, health - amount);
        return true;
    }

    /** At no health the entity is dead. */
    @Override
    public boolean isAlive() {
        return super.isAlive() && health > 0.0F;
    }
}
