/*
 * Declares the mod's common configuration spec: a list of flying-mob entries and numeric tuning
 * values for flocking forces, fatigue and resting, player repulsion, patrol waypoints and speed.
 * Every value is defined on one shared builder with a default and an allowed range, and the spec
 * is built last. Mob entries are checked with the same parser that later turns them into profiles,
 * so an entry that parser cannot read fails validation.
 */
package com.lanvarex.swarmflyers;

import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class SwarmConfig {
    /**
     * Shared by every definition below. Dotted names such as boids.neighborRadius place a value
     * under a boids or pathfinding section.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    /**
     * Each element is an entity ID followed by pipe-separated key:value options, as in the
     * defaults. The list may be empty, a newly added element starts as minecraft:bee, and every
     * element must pass validEntry.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> FLYING_MOBS = BUILDER
            .comment("Entity IDs that use emergent Boids flight.")
            .defineListAllowEmpty("flyingMobs",
                            List.of(
                                    "minecraft:bee | fatigue:true | landing:normal",
                                    "minecraft:bat | fatigue:true | landing:inverse",
                                    "minecraft:parrot | fatigue:true | landing:normal"),
                                   () -> "minecraft:bee",
                    SwarmConfig::validEntry);

    public static final ModConfigSpec.DoubleValue NEIGHBOR_RADIUS = BUILDER
                .defineInRange("boids.neighborRadius", 8.0, 1.0, 32.0);
    public static final ModConfigSpec.DoubleValue SEEK_WEIGHT = BUILDER
            .comment("Strength of the small seek vector toward the swarm's shared global waypoint.")
            .defineInRange("boids.seekWeight", 0.08, 0.0, 2.0);
    public static final ModConfigSpec.IntValue BOIDS_UPDATE_INTERVAL = BUILDER
            .comment("Ticks between grid rebuilds and Boids calculations. Steering is reused between updates.")
            .defineInRange("boids.updateInterval", 4, 1, 20);
    public static final ModConfigSpec.DoubleValue MAX_PATROL_PLAYER_DISTANCE = BUILDER
            .comment("Maximum horizontal distance a patrol waypoint may be from any non-spectating player.")
            .defineInRange("pathfinding.maxPatrolPlayerDistance", 96.0, 1.0, 256.0);
    public static final ModConfigSpec.IntValue TARGET_WAYPOINT_UPDATE_INTERVAL = BUILDER
            .comment("Ticks between updates to a swarm's global target waypoint.")
            .defineInRange("pathfinding.targetWaypointUpdateInterval", 10, 1, 200);
    public static final ModConfigSpec.IntValue MIN_PATROL_WAYPOINT_INTERVAL = BUILDER
            .comment("Minimum ticks before selecting a new patrol waypoint.")
            .defineInRange("pathfinding.minPatrolWaypointInterval", 2400, 20, 12_000);
    public static final ModConfigSpec.IntValue MAX_PATROL_WAYPOINT_INTERVAL = BUILDER
            .comment("Maximum ticks before selecting a new patrol waypoint.")
            .defineInRange("pathfinding.maxPatrolWaypointInterval", 6000, 20, 12_000);

    /**
     * At the default of 60, half the bar drains in 60 ticks, which is three seconds at twenty
     * ticks per second.
     */
    public static final ModConfigSpec.IntValue REST_DURATION_TICKS = BUILDER
            .comment("Ticks required to drain half the fatigue bar while resting (the minimum rest time).")
            .defineInRange("boids.restDurationTicks", 60, 1, 12_000);
    /**
     * The default of 600 ticks is thirty seconds of flight at twenty ticks per second.
     */
    public static final ModConfigSpec.IntValue FATIGUE_FILL_TICKS = BUILDER
            .comment("Ticks of active flight required to fill a flyer's fatigue bar.")
            .defineInRange("boids.fatigueFillTicks", 600, 20, 72_000);
    public static final ModConfigSpec.DoubleValue REST_SPOOK_DISTANCE = BUILDER
            .comment("Player distance that instantly wakes a resting untargeted flyer at 25% fatigue.")
            .defineInRange("boids.restSpookDistance", 8.0, 0.0, 64.0);
    public static final ModConfigSpec.DoubleValue PLAYER_REPULSION_RADIUS = BUILDER
            .comment("Distance at which untargeted non-spectator players repel swarm flyers.")
            .defineInRange("boids.playerRepulsionRadius", 12.0, 0.0, 64.0);
    public static final ModConfigSpec.DoubleValue PLAYER_REPULSION_WEIGHT = BUILDER
            .comment("Default strength of repulsion from non-spectator players.")
            .defineInRange("boids.playerRepulsionWeight", 0.45, 0.0, 5.0);

    /**
     * Cohesion, alignment and inertia have no config comment; each is a unitless weight from 0 to
     * 2 that SwarmTuning uses as its force's default.
     */
    public static final ModConfigSpec.DoubleValue COHESION_WEIGHT = BUILDER
            .defineInRange("boids.cohesionWeight", 0.12, 0.0, 2.0);
    public static final ModConfigSpec.DoubleValue ALIGNMENT_WEIGHT = BUILDER
            .defineInRange("boids.alignmentWeight", 0.35, 0.0, 2.0);
    public static final ModConfigSpec.DoubleValue SEPARATION_RADIUS = BUILDER
            .comment("Extra clearance beyond entity bounding boxes at which separation begins.")
            .defineInRange("boids.separationRadius", 2.0, 0.1, 16.0);
    public static final ModConfigSpec.DoubleValue SEPARATION_WEIGHT = BUILDER
            .comment("Strength of close-range Boids separation steering.")
            .defineInRange("boids.separationWeight", 1.0, 0.0, 5.0);
    public static final ModConfigSpec.DoubleValue INERTIA_WEIGHT = BUILDER
            .defineInRange("boids.inertiaWeight", 0.55, 0.0, 2.0);

    public static final ModConfigSpec.DoubleValue SPEED_MULTIPLIER = BUILDER
            .comment("Multiplier applied to each mob's flying speed (or movement speed when it has no flying-speed attribute).")
            .defineInRange("boids.speedMultiplier", 1.0, 0.05, 5.0);
    public static final ModConfigSpec.DoubleValue MAX_ACCELERATION = BUILDER
            .defineInRange("boids.maxAcceleration", 0.08, 0.005, 1.0);

    /**
     * Static fields initialise in textual order, so this must follow every define; a value
     * declared below it would be missing from the spec that SwarmFlyers registers.
     */
    public static final ModConfigSpec SPEC = BUILDER.build();

    /**
     * Accepts an element only if it is a String that SwarmMobProfile.parse turns into a profile.
     * parse returns null only when the leading entity ID fails Identifier.tryParse, so entries
     * with unknown or malformed options still pass and only log warnings.
     */
    private static boolean validEntry(Object value) {
        return value instanceof String entry && SwarmMobProfile.parse(entry) != null;
    }

    /**
     * Private, so the class cannot be instantiated from outside.
     */
    private SwarmConfig() {
    }
}
