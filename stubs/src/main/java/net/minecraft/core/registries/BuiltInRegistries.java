// Stand-in for the game's built-in registries: the few entity types and blocks the mod and the
// example's level use.
package net.minecraft.core.registries;

import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ambient.Bat;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import static net.minecraft.world.entity.ai.attributes.Attributes.FLYING_SPEED;
import static net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH;
import static net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED;

public final class BuiltInRegistries {
    public static final Registry<EntityType<?>> ENTITY_TYPE = new Registry<>();
    public static final Registry<Block> BLOCK = new Registry<>();

    static {
        // Built as a plain Mob, as are the parrot and zombie below, not as the game's class for
        // each kind.
        ENTITY_TYPE.register("minecraft:bee", new EntityType<>(Mob::new, 0.7F, 0.6F,
                Map.of(MAX_HEALTH, 10.0, FLYING_SPEED, 0.6, MOVEMENT_SPEED, 0.3)));
        // Bats have no flying speed, so the mod falls back to their movement speed.
        ENTITY_TYPE.register("minecraft:bat", new EntityType<>(Bat::new, 0.5F, 0.9F,
                Map.of(MAX_HEALTH, 6.0, MOVEMENT_SPEED, 0.3)));
        ENTITY_TYPE.register("minecraft:parrot", new EntityType<>(Mob::new, 0.5F, 0.9F,
                Map.of(MAX_HEALTH, 6.0, FLYING_SPEED, 0.4, MOVEMENT_SPEED, 0.2)));
        ENTITY_TYPE.register("minecraft:zombie", new EntityType<>(Mob::new, 0.6F, 1.95F,
                Map.of(MAX_HEALTH, 20.0, MOVEMENT_SPEED, 0.23)));
        ENTITY_TYPE.register("minecraft:player", new EntityType<>(ServerPlayer::new, 0.6F, 1.8F,
                Map.of(MAX_HEALTH, 20.0, MOVEMENT_SPEED, 0.1)));
        // The game builds an Arrow here, its AbstractArrow being abstract.
        ENTITY_TYPE.register("minecraft:arrow", new EntityType<>(AbstractArrow::new, 0.5F, 0.5F, Map.of()));

        BLOCK.register("minecraft:air", Blocks.AIR);
        BLOCK.register("minecraft:stone", Blocks.STONE);
        BLOCK.register("minecraft:magma_block", Blocks.MAGMA_BLOCK);
        BLOCK.register("minecraft:water", Blocks.WATER);
    }

    private BuiltInRegistries() {
    }
}
