// Stand-in for the game's entity type: makes entities of one kind, with their size and attributes.
package net.minecraft.world.entity;

import java.util.Map;
import java.util.function.BiFunction;

import net.minecraft.world.level.Level;

public final class EntityType<T extends Entity> {
    private final BiFunction<EntityType<?>, Level, T> factory;
    private final float width;
    private final float height;
    private final Map<String, Double> attributes;

    public EntityType(BiFunction<EntityType<?>, Level, T> factory, float width, float height, Map<String, Double> attributes) {
        this.factory = factory;
        this.width = width;
        this.height = height;
        this.attributes = attributes;
    }

    /** A new entity at the origin; the caller places it and adds it to the level. */
    public T create(Level level, EntitySpawnReason reason) {
        return factory.apply(this, level);
    }

    float width() {
        return width;
    }

    float height() {
        return height;
    }

    Map<String, Double> attributes() {
        return attributes;
    }
}
