/*
 * Runs flocking flight on the server for mob types listed in the config. Each entity tick enrolls
 * a configured mob by swapping in a SwarmMoveControl and turning off gravity, and keeps the
 * originals in weak maps so leaveSwarm can restore them once the type is no longer configured. The
 * pre server tick asks ParallelBoids to snapshot ACTIVE_MOBS and compute flock steering on every
 * configured interval. The post tick walks that snapshot by index and blends each result with
 * seeking, player repulsion, obstacle probes, resting and configured attacks before writing the
 * mob's velocity. Patrol destinations are shared per entity type per level, per-mob timers and
 * fatigue live in FlightState, and block lookups go through a per-level ObstacleCache that
 * classifies blocks into small codes.
 */
package com.lanvarex.swarmflyers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ambient.Bat;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Orchestrates every boid update. Server ticks compute parallel steering from per-mob snapshots;
 * entity ticks are captured for that snapshot and later apply physics/animation state on the
 * server thread.
 */
@EventBusSubscriber(modid = "swarmflyers")
public final class SwarmController {
    /**
     * Move control each mob had before enrollment, recorded once so leaveSwarm can put it back;
     * weak keys let entries vanish with the mob without explicit cleanup.
     */
    private static final WeakHashMap<Mob, MoveControl> ORIGINAL_CONTROLS = new WeakHashMap<>();
    /**
     * Gravity flag from before enrollment, written inside the same computeIfAbsent that fills
     * ORIGINAL_CONTROLS, so both maps gain an entry for a mob together.
     */
    private static final WeakHashMap<Mob, Boolean> ORIGINAL_GRAVITY = new WeakHashMap<>();
    /**
     * Enrolled mobs, used as a set (the value is always TRUE) and handed to ParallelBoids as the
     * source of each snapshot.
     */
    private static final WeakHashMap<Mob, Boolean> ACTIVE_MOBS = new WeakHashMap<>();
    /**
     * Per-mob steering state, created on enrollment and dropped by leaveSwarm or when the mob is
     * collected.
     */
    private static final WeakHashMap<Mob, FlightState> FLIGHT_STATES = new WeakHashMap<>();
    /**
     * Index i in this engine's results pairs mob(i) with steeringX/Y/Z(i), and that pairing links
     * the pre-tick computation to the post-tick application.
     */
    private static final ParallelBoids PARALLEL_BOIDS = new ParallelBoids();
    private static final WeakHashMap<ServerLevel, SpatialHashGrid> SPATIAL_GRIDS = new WeakHashMap<>();
    /**
     * One block classification cache per level, shared by obstacle probes, rest-spot checks and
     * waypoint validity checks.
     */
    private static final WeakHashMap<ServerLevel, ObstacleCache> OBSTACLE_CACHES = new WeakHashMap<>();
    /**
     * Shared only among ordinary flyers of the same entity type.
     */
    private static final WeakHashMap<ServerLevel, Map<Object, SharedPatrolTarget>> SHARED_PATROL_TARGETS = new WeakHashMap<>();
    /**
     * Profiles keyed by entity id, rebuilt by profileFor whenever the configured list no longer
     * equals lastConfig.
     */
    private static Map<Identifier, SwarmMobProfile> configuredProfiles = Map.of();
    /**
     * Copy of the list that configuredProfiles was last built from; starting empty matches an
     * empty config, so no parse is needed then.
     */
    private static List<? extends String> lastConfig = List.of();
    /**
     * Counts server ticks. beforeServerTick increments it and uses it to pace the flock pass, and
     * afterServerTick reads it to pace waypoint particles.
     */
    private static long serverTickSequence;
    /**
     * Toggled by a command path; while true, afterServerTick draws particles at every shared
     * waypoint.
     */
    private static boolean showWaypoints;

    private SwarmController() {
    }

    /**
     * Runs after each entity's own tick, so the move control swap and the gravity flag are in
     * place before the next server tick's steering pass.
     */
    @SubscribeEvent
    public static void afterEntityTick(EntityTickEvent.Post event) {
        // Only server-side mobs take part; clients and non-mob entities are ignored.
        if (!(event.getEntity() instanceof Mob mob) || !(mob.level() instanceof ServerLevel level)) return;
        SwarmMobProfile profile = profileFor(mob);
        // A mob whose type has no profile (for example after being removed from the config) is
        // restored and forgotten; for a mob that was never enrolled, every removal finds nothing.
        if (profile == null) {
            leaveSwarm(mob);
            return;
        }

        // Marks the mob for inclusion in the next ParallelBoids snapshot.
        ACTIVE_MOBS.put(mob, Boolean.TRUE);
        FLIGHT_STATES.computeIfAbsent(mob, ignored -> new FlightState());
        // The lambda runs only on first enrollment, so the original control and gravity are
        // captured before the replacement and a re-ticked mob never records SwarmMoveControl as
        // its own original.
        ORIGINAL_CONTROLS.computeIfAbsent(mob, ignored -> {
            MoveControl original = mob.getMoveControl();
            ORIGINAL_GRAVITY.put(mob, mob.isNoGravity());
            mob.moveControl = new SwarmMoveControl(mob);
            return original;
        });
        // Reasserted on every tick, so a gravity change made elsewhere during the mob's tick does
        // not last while it is enrolled.
        mob.setNoGravity(true);
    }

    /** Starts the parallel boid pass before vanilla server ticks do their work. */
    @SubscribeEvent
    public static void beforeServerTick(ServerTickEvent.Pre event) {
        // With interval 3 the flock pass runs when the counter reads 0, 3, 6 and so on; the
        // post-increment makes the very first tick compute. The modulo needs a positive interval.
        int interval = SwarmConfig.BOIDS_UPDATE_INTERVAL.get();
        if (serverTickSequence++ % interval != 0L) return;
        // Passes the neighbor and separation radii plus the separation, alignment and cohesion
        // weights as floats; afterServerTick runs every tick regardless and reads whatever results
        // the engine currently holds.
        PARALLEL_BOIDS.snapshotAndCompute(
                ACTIVE_MOBS,
                SwarmConfig.NEIGHBOR_RADIUS.get().floatValue(),
                SwarmConfig.SEPARATION_RADIUS.get().floatValue(),
                (float) SwarmTuning.Force.SEPARATION.value(),
                (float) SwarmTuning.Force.ALIGNMENT.value(),
                (float) SwarmTuning.Force.COHESION.value());
    }

    /** Combines the precomputed flock result with block avoidance and obstacle-aware seeking. */
    @SubscribeEvent
    public static void afterServerTick(ServerTickEvent.Post event) {
        // Walks the results by index so that each mob gets the steering computed for its own slot.
        for (int index = 0; index < PARALLEL_BOIDS.size(); index++) {
            Mob mob = PARALLEL_BOIDS.mob(index);
            FlightState state = FLIGHT_STATES.get(mob);
            // Snapshot entries can be stale by now: the mob may have died, left the swarm (no
            // FlightState) or lost its server level, so those entries are skipped.
            if (mob == null || !mob.isAlive() || state == null || !(mob.level() instanceof ServerLevel level)) continue;
            // The profile is looked up again because the config may have changed since the
            // snapshot was taken.
            SwarmMobProfile profile = profileFor(mob);
            if (profile != null) applySteering(level, mob, state, profile, level.getGameTime(), index);
        }
        // Every fifth counted tick while the toggle is on; with four particles per waypoint this
        // keeps the marker visible without spawning every tick.
        if (showWaypoints && serverTickSequence % 5L == 0L) spawnWaypointParticles();
    }

    /**
     * Returns the new state so the caller can report whether markers are now shown.
     */
    static boolean toggleWaypointParticles() {
        showWaypoints = !showWaypoints;
        return showWaypoints;
    }

    static void hideWaypointParticles() {
        showWaypoints = false;
    }

    /** Forces every shared route in the level to choose a new live destination. */
    static int regenerateWaypoints(ServerLevel level) {
        // Dropping the level's whole map makes the next sharedPatrolTarget call for each type find
        // no entry and regenerate a route starting from that mob's block position; the count is
        // how many types had a route.
        Map<Object, SharedPatrolTarget> targets = SHARED_PATROL_TARGETS.remove(level);
        return targets == null ? 0 : targets.size();
    }

    /**
     * Points the shared waypoint of every entity type with a live flyer in this level at the given
     * position. Each new route starts from the type's previous target when there was one.
     */
    static int setWaypoint(ServerLevel level, BlockPos position) {
        // Creates the level's route map if this is the first waypoint set in it.
        Map<Object, SharedPatrolTarget> targets = SHARED_PATROL_TARGETS.computeIfAbsent(level, ignored -> new HashMap<>());
        // Only the first live mob met for each entity type sets that type's route, and the size of
        // this set is the number of types returned.
        HashSet<Object> assignedTypes = new HashSet<>();
        long tick = level.getGameTime();
        for (Mob mob : ACTIVE_MOBS.keySet()) {
            // Skips collected, dead and other-level mobs, and any type already assigned in this
            // call.
            if (mob == null || !mob.isAlive() || mob.level() != level || !assignedTypes.add(mob.getType())) continue;
            SharedPatrolTarget previous = targets.get(mob.getType());
            // The new route starts where the previous one was heading, so progress along it is
            // measured from there; without a previous route it starts at the first mob found.
            BlockPos start = previous == null ? mob.blockPosition() : previous.target();
            // restApproach is false, so mobs fly straight at the block center instead of the rest
            // arc. The route still expires after the maximum interval, and because validation is
            // due at once, a solid spot or one beyond player range is replaced the first time a
            // mob of that type asks for it.
            targets.put(mob.getType(), new SharedPatrolTarget(
                    start, position, tick, tick + SwarmTuning.maximumWaypointInterval(), false));
        }
        return assignedTypes.size();
    }

    /**
     * Covers every level that has shared routes, drawing END_ROD particles at each route's target
     * block center with a 0.25 spread and 0.01 speed.
     */
    private static void spawnWaypointParticles() {
        for (Map.Entry<ServerLevel, Map<Object, SharedPatrolTarget>> levelEntry : SHARED_PATROL_TARGETS.entrySet()) {
            ServerLevel level = levelEntry.getKey();
            for (SharedPatrolTarget waypoint : levelEntry.getValue().values()) {
                Vec3 position = Vec3.atCenterOf(waypoint.target());
                level.sendParticles(ParticleTypes.END_ROD, position.x, position.y, position.z, 4, 0.25, 0.25, 0.25, 0.01);
            }
        }
    }

    /**
     * Steps run in a fixed order: rest hold, fatigue, target choice, seek toward the destination,
     * bounded flock steering, rest attempt, player and obstacle forces, inertia, normalizing to
     * speed, an acceleration clamp, writing velocity, parrot facing, then attack.
     */
    private static void applySteering(
            ServerLevel level,
            Mob mob,
            FlightState state,
            SwarmMobProfile profile,
            long tick,
            int index) {
        // While resting, holdRest pins the mob in place and every later step, including fatigue
        // gain, is skipped.
        if (state.holdRest(level, mob, profile)) return;
        // Fatigue grows on every tick that gets past the rest check, including ticks spent chasing
        // a target.
        state.accumulateFatigue(profile);

        // When MobMadnessCompat reports its own attack for this mob, this class neither picks
        // targets nor attacks, and the attack speed multiplier stays at 1.
        boolean mobMadnessAttack = MobMadnessCompat.hasCustomAttack(mob);
        if (!mobMadnessAttack) state.updateConfiguredTarget(level, mob, profile, tick);

        // Yields either the live target's eye block (targeted) or this mob's own patrol point.
        FlightTargets targets = flightTargetsFor(level, mob, state, tick);
        BlockPos waypoint = targets.waypoint();
        // Without a target, the per-mob patrol point serves only as the proposal used when the
        // type's shared route regenerates; the flock actually flies to the shared target.
        SharedPatrolTarget sharedPatrol = targets.targeted()
                ? null : sharedPatrolTarget(level, mob, waypoint, tick);
        BlockPos globalTarget = targets.targeted() ? waypoint : sharedPatrol.target();
        // Progress along the route matters only for rest approaches, which follow an arc; every
        // other case uses 0.
        double routeProgress = sharedPatrol != null && sharedPatrol.restApproach()
                ? sharedPatrol.progress(mob.position()) : 0.0;
        // Rest approaches chase a point slightly ahead on the arc, while all other cases head
        // straight for the destination block's center.
        Vec3 targetPosition = sharedPatrol != null && sharedPatrol.restApproach()
                ? sharedPatrol.seekPosition(profile, routeProgress)
                : Vec3.atCenterOf(globalTarget);
        Vec3 targetOffset = targetPosition.subtract(mob.position());
        // When the mob sits on its destination, the direction is zero and the seek and forward
        // terms below add nothing.
        Vec3 targetDirection = targetOffset.lengthSqr() > 0.000001 ? targetOffset.normalize() : Vec3.ZERO;
        double seekStrength = SwarmTuning.Force.SEEK.value();
        // The seek term has exactly seekStrength length and sets the scale that the flock term is
        // bounded by.
        Vec3 desired = targetDirection.scale(seekStrength);

        // Keep the original alignment/separation/cohesion behavior, but remove its ability to turn a
        // rear/side neighbor into a brake against the shared destination vector.
        Vec3 flockSteering = new Vec3(
                PARALLEL_BOIDS.steeringX(index),
                PARALLEL_BOIDS.steeringY(index),
                PARALLEL_BOIDS.steeringZ(index));
        // Flock steering is clamped to seekStrength, so on its own it can at most match the pull
        // toward the destination.
        desired = desired.add(clampLength(flockSteering, seekStrength));
        // Tops the forward component back up to seekStrength. For example, with seek 1.0 and flock
        // steering of -0.6 along the target direction, the forward part is 0.4, so 0.6 is added
        // back while the sideways flock part stays.
        if (targetDirection.lengthSqr() > 0.000001) {
            double forwardStrength = desired.dot(targetDirection);
            if (forwardStrength < seekStrength) {
                desired = desired.add(targetDirection.scale(seekStrength - forwardStrength));
            }
        }

        // Resting needs a fatigue-enabled profile with a landing mode, a shared route made as a
        // rest approach, and (checked inside tryStartRest) fatigue of at least 0.5.
        boolean canRest = profile.fatigue()
                && profile.landing() != SwarmMobProfile.Landing.NONE
                && sharedPatrol != null
                && sharedPatrol.restApproach()
                // Only rest near the end of a rest approach, horizontally close to the destination.
                && routeProgress >= 0.85
                && horizontalDistanceSquared(mob.position(), Vec3.atCenterOf(globalTarget)) <= 9.0;
        // The sign of desired.y tells tryStartRest whether the flock is steering down to a floor
        // or up to a ceiling; once rest starts, velocity is zeroed and the rest of the tick is
        // skipped.
        if (state.tryStartRest(level, mob, profile, desired.y, canRest)) return;

        // A mob hunting a player is not pushed away from it; any other target, or none, still gets
        // repulsion.
        if (!(mob.getTarget() instanceof ServerPlayer)) desired = desired.add(playerRepulsionForce(level, mob));
        // Within 3 blocks (9 squared) of a live target, obstacle avoidance is off so the mob can
        // close in on something standing next to blocks.
        if (mob.getTarget() == null || !mob.getTarget().isAlive()
                || mob.distanceToSqr(mob.getTarget()) > 9.0) {
            desired = desired.add(state.obstacleForce(level, mob, tick));
        }

        Vec3 current = mob.getDeltaMovement();
        // Adds part of the current velocity so that heading changes are smoothed.
        desired = desired.add(current.scale(SwarmTuning.Force.INERTIA.value()));
        // The profile's attack speed scales movement only while chasing a target with a configured
        // attack that this class runs.
        double attackSpeed = targets.targeted() && profile.attack() != null && !mobMadnessAttack
                ? profile.attack().speed() : 1.0;
        // Flying speed attribute, or walking speed when there is none, times the config multiplier
        // and the attack multiplier.
        double movementSpeed = movementSpeed(mob) * SwarmConfig.SPEED_MULTIPLIER.get() * attackSpeed;
        // From here on, the summed forces set only the direction; the length becomes
        // movementSpeed.
        if (desired.lengthSqr() > 0.000001) desired = desired.normalize().scale(movementSpeed);

        // At least a quarter of movement speed: a speed of 0.4 with a configured maximum
        // acceleration of 0.05 allows 0.1 per tick.
        double acceleration = Math.max(SwarmConfig.MAX_ACCELERATION.get(), movementSpeed * 0.25);
        // Limits how far the velocity may change in one tick, so the mob turns over several ticks
        // instead of snapping to the desired vector.
        Vec3 change = clampLength(desired.subtract(current), acceleration);
        Vec3 nextMovement = current.add(change);
        mob.setDeltaMovement(nextMovement);
        // Facing follows the velocity actually written, not the desired one.
        faceParrotAlongMovement(mob, nextMovement);
        // The attack runs after movement so the cooldown ticks down once per applied tick.
        if (!mobMadnessAttack) state.performConfiguredAttack(level, mob, profile);
    }

    /**
     * Turns parrots to face their movement vector, both in yaw and pitch, so retained momentum cannot
     * sweep the body sideways.
     */
    private static void faceParrotAlongMovement(Mob mob, Vec3 movement) {
        // Matches any entity type whose registry path is "parrot", in any namespace.
        if (!BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()).getPath().equals("parrot")) return;
        // With almost no horizontal motion atan2 gives an arbitrary yaw, so the current rotation
        // is kept.
        if (movement.x * movement.x + movement.z * movement.z <= 0.000001) return;

        // Converts to the game's yaw convention: moving toward +Z gives atan2 90°, minus 90, so
        // yaw 0; moving toward +X gives -90.
        float yaw = (float) (Math.atan2(movement.z, movement.x) * 180.0 / Math.PI) - 90.0F;
        // Climbing gives a negative pitch: rising 1 block per block of horizontal travel gives
        // -45.
        float pitch = (float) -Math.toDegrees(Math.atan2(
                movement.y, Math.sqrt(movement.x * movement.x + movement.z * movement.z)));
        mob.setYRot(yaw);
        mob.setXRot(pitch);
        mob.yBodyRot = yaw;
        mob.yHeadRot = yaw;
        // Setting the previous-tick angles to the same values leaves nothing to interpolate
        // between the old and new rotation, so the body turns at once instead of sweeping.
        mob.yRotO = yaw;
        mob.xRotO = pitch;
        mob.yBodyRotO = yaw;
        mob.yHeadRotO = yaw;
    }

    /** Flies at a living target's eye position; otherwise at the patrol waypoint. */
    private static FlightTargets flightTargetsFor(
            ServerLevel level, Mob mob, FlightState state, long tick) {
        // A missing or dead target falls back to the mob's own patrol point, which is not marked
        // as targeted.
        if (mob.getTarget() == null || !mob.getTarget().isAlive()) {
            return new FlightTargets(state.patrolTarget(level, mob, tick), false);
        }
        // Aims at the block holding the target's eyes, so the mob closes in at head height.
        BlockPos target = BlockPos.containing(
                mob.getTarget().getX(), mob.getTarget().getEyeY(), mob.getTarget().getZ());
        return new FlightTargets(target, true);
    }

    /**
     * Holds one route per entity type per level, and regenerates it when it is missing, expired,
     * worn out, or found invalid during a periodic check.
     */
    private static SharedPatrolTarget sharedPatrolTarget(ServerLevel level, Mob mob, BlockPos proposed, long tick) {
        Map<Object, SharedPatrolTarget> targets = SHARED_PATROL_TARGETS.computeIfAbsent(level, ignored -> new HashMap<>());
        // The group key is the EntityType, so every flyer of a type shares one route whatever its
        // profile.
        Object group = mob.getType();
        SharedPatrolTarget shared = targets.get(group);
        // Each mob within 2 blocks (4 squared) of the target drains the route once per tick, so a
        // crowded destination wears out faster.
        if (shared != null && mob.position().distanceToSqr(Vec3.atCenterOf(shared.target())) <= 4.0) {
            shared.drainHealth(tick);
        }
        // Expiry and depletion are checked every call; the costlier block and player checks run
        // only when shouldValidate allows.
        boolean regenerate = shared == null || tick >= shared.expiresAt() || shared.isDepleted();
        // At most once every 20 ticks the target is rejected if it became solid, fluid or sits
        // over fluid, or if no player is within patrol range.
        if (!regenerate && shared.shouldValidate(tick)) {
            regenerate = isInvalidPatrolTarget(level, shared.target())
                    || !isPatrolTargetNearAnyPlayer(level, shared.target());
        }
        if (regenerate) {
            SwarmMobProfile profile = profileFor(mob);
            // Only about one in three regenerated routes looks for a landing spot; the rest stay aerial.
            boolean seekLanding = profile != null && profile.fatigue()
                    && profile.landing() != SwarmMobProfile.Landing.NONE
                    && mob.getRandom().nextInt(3) == 0;
            // The rest search starts from the proposing mob's own patrol point and returns null
            // when no suitable spot exists.
            BlockPos selected = seekLanding ? findSafeRestWaypoint(level, mob, profileFor(mob), proposed, targets, group) : null;
            // Only routes that found a rest spot are marked for the arc approach and for resting.
            boolean restApproach = selected != null;
            if (selected == null) {
                // Without a rest spot, the route takes the proposal or a nearby open spot instead.
                selected = findDistinctFallbackWaypoint(level, mob, proposed, targets, group);
            }
            // Chaining the start to the previous target makes progress and the arc run from where
            // the flock was heading.
            BlockPos start = shared == null ? mob.blockPosition() : shared.target();
            // Lifetime is random per route, so different types do not all regenerate on the same
            // tick.
            shared = new SharedPatrolTarget(start, selected, tick, tick + randomPatrolInterval(mob), restApproach);
            targets.put(group, shared);
        }
        return shared;
    }

    /**
     * Random waypoint lifetime between the configured minimum and maximum intervals.
     */
    private static int randomPatrolInterval(Mob mob) {
        // The two config values may be given in either order; sorting keeps the nextInt bound
        // positive. Values 100 and 40 give 40 + nextInt(61), that is 40 to 100 ticks.
        int first = SwarmTuning.minimumWaypointInterval();
        int second = SwarmTuning.maximumWaypointInterval();
        int minimum = Math.min(first, second);
        int maximum = Math.max(first, second);
        return minimum + mob.getRandom().nextInt(maximum - minimum + 1);
    }

    /**
     * Finds an open block with solid footing (or a solid ceiling) on which to rest, kept 8 or more
     * blocks from other types' targets; returns null when none is found.
     */
    private static BlockPos findSafeRestWaypoint(
            ServerLevel level, Mob mob, SwarmMobProfile profile, BlockPos origin,
            Map<Object, SharedPatrolTarget> targets, Object group) {
        // A null profile is handled as an upright lander.
        boolean inverse = profile != null && profile.landing() == SwarmMobProfile.Landing.INVERSE;
        if (!inverse) {
            // Upright landings scan the surface heightmap in growing rings around the origin,
            // keeping only spots within the player patrol range.
            int maximumRadius = Math.min(32, Math.max(8, (int) Math.ceil(SwarmConfig.MAX_PATROL_PLAYER_DISTANCE.get())));
            for (int radius = 0; radius <= maximumRadius; radius++) {
                for (int dx = -radius; dx <= radius; dx++) {
                    for (int dz = -radius; dz <= radius; dz++) {
                        // Only cells on the ring's edge are checked, so radius r tests 8r cells
                        // (radius 0 tests the origin alone) and nearer spots win.
                        if (radius > 0 && Math.abs(dx) != radius && Math.abs(dz) != radius) continue;
                        int x = origin.getX() + dx;
                        int z = origin.getZ() + dz;
                        // The heightmap gives the first Y above the highest motion-blocking
                        // non-leaf block, so that cell is air and the block below it is the
                        // landing surface.
                        int groundAirY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                        BlockPos air = new BlockPos(x, groundAirY, z);
                        // The surface patch must be safe, the air cell within player patrol range,
                        // and far enough from other types' routes.
                        if (isSafeRestArea(level, air.below(), false)
                                && isPatrolTargetNearAnyPlayer(level, air)
                                && isDistinctWaypoint(air, targets, group)) return air;
                    }
                }
            }
            return null;
        }

        // Inverse landings scan nearby blocks for a real ceiling. Heightmaps report surfaces, not
        // cave ceilings.
        for (int radius = 0; radius <= 8; radius++) {
            for (int dy = -8; dy <= 8; dy++) {
                for (int dx = -radius; dx <= radius; dx++) {
                    for (int dz = -radius; dz <= radius; dz++) {
                        if (radius > 0 && Math.abs(dx) != radius && Math.abs(dz) != radius) continue;
                        BlockPos air = origin.offset(dx, dy, dz);
                        // The surface is the block above the candidate air cell, the ceiling the
                        // mob hangs from.
                        BlockPos surface = inverse ? air.above() : air.below();
                        if (isSafeRestArea(level, surface, inverse) && isDistinctWaypoint(air, targets, group)) return air;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the proposal when it is far enough from other types' targets, else tries random
     * nearby spots, and as a last resort returns the proposal anyway.
     */
    private static BlockPos findDistinctFallbackWaypoint(
            ServerLevel level, Mob mob, BlockPos proposed,
            Map<Object, SharedPatrolTarget> targets, Object group) {
        if (isDistinctWaypoint(proposed, targets, group)) return proposed;
        // Up to 16 random offsets of ±8 blocks horizontally and ±4 vertically, each required to be
        // open, within player range and distinct.
        for (int attempt = 0; attempt < 16; attempt++) {
            int x = mob.getRandom().nextInt(17) - 8;
            int y = mob.getRandom().nextInt(9) - 4;
            int z = mob.getRandom().nextInt(17) - 8;
            BlockPos candidate = proposed.offset(x, y, z);
            if (!isInvalidPatrolTarget(level, candidate)
                    && isPatrolTargetNearAnyPlayer(level, candidate)
                    && isDistinctWaypoint(candidate, targets, group)) return candidate;
        }
        return proposed;
    }

    /**
     * Ignores the caller's own group because that entry is the one being replaced.
     */
    private static boolean isDistinctWaypoint(BlockPos candidate, Map<Object, SharedPatrolTarget> targets, Object group) {
        for (Map.Entry<Object, SharedPatrolTarget> entry : targets.entrySet()) {
            if (entry.getKey().equals(group)) continue;
            BlockPos other = entry.getValue().target();
            double dx = candidate.getX() - other.getX();
            double dy = candidate.getY() - other.getY();
            double dz = candidate.getZ() - other.getZ();
            // Anything closer than 8 blocks is rejected: an offset of (5, 5, 3) gives 59 < 64 and
            // fails, (8, 0, 0) gives exactly 64 and passes.
            if (dx * dx + dy * dy + dz * dz < 64.0) return false;
        }
        return true;
    }

    /**
     * Checks a 3×3 patch of surface blocks centered on the given block, each with two open,
     * hazard-free blocks on the side the mob rests on.
     */
    private static boolean isSafeRestArea(ServerLevel level, BlockPos center, boolean ceiling) {
        // Floors must be sturdy on their top face and ceilings on their bottom face.
        Direction face = ceiling ? Direction.DOWN : Direction.UP;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                BlockPos surface = center.offset(dx, 0, dz);
                BlockState state = level.getBlockState(surface);
                // Each surface must be solid, sturdy toward the mob, and not a hazard; fluid
                // counts as a hazard under the cache's classes too.
                if (!state.isSolid() || !state.isFaceSturdy(level, surface, face) || isDangerousAt(level, surface)) return false;
                // For a ceiling the clearance runs downward, for a floor upward.
                BlockPos firstAir = ceiling ? surface.below() : surface.above();
                BlockPos secondAir = ceiling ? firstAir.below() : firstAir.above();
                // Clearance blocks must not be solid, fluid, over fluid, or hazardous.
                if (isInvalidPatrolTarget(level, firstAir) || isInvalidPatrolTarget(level, secondAir)
                        || isDangerousAt(level, firstAir) || isDangerousAt(level, secondAir)) return false;
            }
        }
        return true;
    }

    /**
     * Within range means a cylinder: horizontal distance and height difference each at most the
     * configured distance; spectators never count.
     */
    private static boolean isPatrolTargetNearAnyPlayer(ServerLevel level, BlockPos target) {
        double maximum = SwarmConfig.MAX_PATROL_PLAYER_DISTANCE.get();
        double maximumSquared = maximum * maximum;
        Vec3 position = Vec3.atCenterOf(target);
        for (ServerPlayer player : level.players()) {
            if (!player.isSpectator()
                    && horizontalDistanceSquared(position, player.position()) <= maximumSquared
                    && Math.abs(position.y - player.getY()) <= maximum) return true;
        }
        return false;
    }

    /**
     * Nearest by horizontal distance only, ignoring spectators; returns null when no other player
     * is present.
     */
    private static ServerPlayer nearestPlayer(ServerLevel level, Vec3 position) {
        ServerPlayer nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (ServerPlayer player : level.players()) {
            double distance = horizontalDistanceSquared(position, player.position());
            if (!player.isSpectator() && distance < nearestDistance) {
                nearest = player;
                nearestDistance = distance;
            }
        }
        return nearest;
    }

    /**
     * Reparses only when the configured list changes, compared element by element.
     */
    private static SwarmMobProfile profileFor(Mob mob) {
        List<? extends String> current = SwarmConfig.FLYING_MOBS.get();
        if (!current.equals(lastConfig)) {
            Map<Identifier, SwarmMobProfile> parsed = new HashMap<>();
            for (String value : current) {
                // Entries that fail to parse or that name an unregistered entity type are dropped;
                // when two entries share an id, the later one wins.
                SwarmMobProfile profile = SwarmMobProfile.parse(value);
                if (profile != null && BuiltInRegistries.ENTITY_TYPE.containsKey(profile.entityId())) {
                    parsed.put(profile.entityId(), profile);
                }
            }
            // Swapped in as an immutable map, together with a copy of the list it came from.
            configuredProfiles = Map.copyOf(parsed);
            lastConfig = List.copyOf(current);
        }
        // Returns null for any type not configured, which callers treat as "not a swarm flyer".
        return configuredProfiles.get(BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()));
    }

    /**
     * Forgets the mob and restores its original move control and gravity; any map without an entry
     * for the mob is left untouched.
     */
    private static void leaveSwarm(Mob mob) {
        ACTIVE_MOBS.remove(mob);
        FLIGHT_STATES.remove(mob);
        MoveControl original = ORIGINAL_CONTROLS.remove(mob);
        if (original != null) mob.moveControl = original;
        Boolean noGravity = ORIGINAL_GRAVITY.remove(mob);
        if (noGravity != null) mob.setNoGravity(noGravity);
    }

    /**
     * Uses the flying speed attribute when the mob has one, else walking speed.
     */
    private static double movementSpeed(Mob mob) {
        return mob.getAttribute(Attributes.FLYING_SPEED) != null
                ? mob.getAttributeValue(Attributes.FLYING_SPEED)
                : mob.getAttributeValue(Attributes.MOVEMENT_SPEED);
    }

    /**
     * Pushes the mob away from non-spectator players within the configured radius and returns a
     * vector of fixed strength.
     */
    private static Vec3 playerRepulsionForce(ServerLevel level, Mob mob) {
        double radius = SwarmConfig.PLAYER_REPULSION_RADIUS.get();
        double strength = SwarmTuning.Force.PLAYER_REPULSION.value();
        // A radius or strength of zero or less turns repulsion off.
        if (radius <= 0.0 || strength <= 0.0) return Vec3.ZERO;

        double radiusSquared = radius * radius;
        Vec3 force = Vec3.ZERO;
        for (ServerPlayer player : level.players()) {
            if (player.isSpectator()) continue;

            Vec3 away = mob.position().subtract(player.position());
            double distanceSquared = away.lengthSqr();
            // A player exactly at the mob has no direction to push along, and players at or beyond
            // the radius have no effect.
            if (distanceSquared <= 0.000001 || distanceSquared >= radiusSquared) continue;

            double distance = Math.sqrt(distanceSquared);
            // Linear falloff from 1 at the mob to 0 at the radius: radius 8 and distance 2 give
            // 0.75.
            double falloff = 1.0 - distance / radius;

            // Direction is normalized here. Multiplying by falloff changes how much influence the player
            // has, not the direction being repelled.
            force = force.add(away.scale(falloff / distance));
        }

        // The sum is rescaled to the configured strength, so more players change the direction but
        // not the size of the push.
        return force.lengthSqr() > 0.000001 ? force.normalize().scale(strength) : Vec3.ZERO;
    }

    /**
     * Probes ahead of the mob for repellent blocks and returns a push of fixed strength away from
     * them; dangerousOnly selects hazards and fluids instead of plain solid blocks.
     */
    private static Vec3 calculateObstacleForce(
            ServerLevel level,
            Mob mob,
            long tick,
            boolean dangerousOnly) {
        double repulsionStrength = SwarmTuning.Force.BLOCK_REPULSION.value();
        if (repulsionStrength <= 0.0) return Vec3.ZERO;

        // The number of probe steps grows with the configured repulsion strength, capped at 32.
        final double stepSize = 0.35;
        final double recognizedDistance = 4.0;
        // Strength 1.0 gives ceil(4 / 0.35) = 12 steps and strength 3.0 hits the cap of 32; each
        // step then advances one whole block along forward, so 12 steps look 12 blocks ahead.
        int probeSteps = Math.min(32, Math.max(1, (int) Math.ceil(recognizedDistance * repulsionStrength / stepSize)));

        ObstacleCache cache = OBSTACLE_CACHES.computeIfAbsent(level, ignored -> new ObstacleCache());
        Vec3 center = mob.getBoundingBox().getCenter();
        Vec3 forward = mob.getDeltaMovement();
        // A nearly still mob probes along its look direction instead.
        if (forward.lengthSqr() < 0.0001) forward = mob.getLookAngle();
        forward = forward.normalize();
        // Side axis from forward × world up; when moving straight up or down the cross product is
        // zero, so world X is used instead.
        Vec3 right = forward.cross(new Vec3(0.0, 1.0, 0.0));
        if (right.lengthSqr() < 0.0001) right = new Vec3(1.0, 0.0, 0.0);
        else right = right.normalize();
        // Completes a frame at right angles to forward, so the offsets below ring the path.
        Vec3 up = right.cross(forward).normalize();

        // Scan a cone of probe points ahead of the mob along its movement direction.
        Vec3 force = Vec3.ZERO;
        // The path center plus eight points 0.8 blocks out: four along the side and up axes, and
        // four diagonals.
        Vec3[] offsets = {
                Vec3.ZERO,
                right.scale(0.80), right.scale(-0.80),
                up.scale(0.80), up.scale(-0.80),
                right.add(up).normalize().scale(0.80),
                right.subtract(up).normalize().scale(0.80),
                up.subtract(right).normalize().scale(0.80),
                right.add(up).normalize().scale(-0.80)
        };
        for (int step = 1; step <= probeSteps; step++) {
            Vec3 probeCenter = center.add(forward.scale(step));
            for (Vec3 offset : offsets) {
                Vec3 probe = probeCenter.add(offset);
                // Floors each probe to the block that contains it.
                int x = (int) Math.floor(probe.x);
                int y = (int) Math.floor(probe.y);
                int z = (int) Math.floor(probe.z);
                if (!cache.isRepellent(level, x, y, z, tick, dangerousOnly)) continue;

                // Each hit pushes from the blocked block's center toward the mob's center.
                Vec3 away = center.subtract(x + 0.5, y + 0.5, z + 0.5);
                // The 0.25 floor keeps the divisor from reaching zero when the mob's center is
                // inside the blocked block.
                double distance = Math.max(0.25, away.length());
                // Dividing by the distance cancels the away vector's length, so each hit adds
                // weight (steps + 1 − step) / steps: with 12 steps, a hit one block ahead adds 1
                // and one twelve blocks ahead adds 1/12.
                force = force.add(away.scale((probeSteps + 1.0 - step) / (probeSteps * distance)));
            }
        }
        // Rescaled to the configured strength, so the hit count changes the direction but not the
        // magnitude.
        return force.lengthSqr() > 0.000001 ? force.normalize().scale(repulsionStrength) : Vec3.ZERO;
    }

    /** Cached queries keep per-entity obstacle probes from hammering chunk block-state lookups. */
    private static boolean isDangerousAt(ServerLevel level, BlockPos position) {
        // Class 3 and above counts: solid hazards, non-solid hazards, and fluids.
        ObstacleCache cache = OBSTACLE_CACHES.computeIfAbsent(level, ignored -> new ObstacleCache());
        return cache.isRepellent(level, position.getX(), position.getY(), position.getZ(), level.getGameTime(), true);
    }

    /** Solid blocks, whether or not they are contact hazards. */
    private static boolean isSolidAt(ServerLevel level, BlockPos position) {
        // Classes 2 and 3; a block holding fluid is classed as fluid first and so is not reported
        // solid here.
        ObstacleCache cache = OBSTACLE_CACHES.computeIfAbsent(level, ignored -> new ObstacleCache());
        return cache.isSolid(level, position.getX(), position.getY(), position.getZ(), level.getGameTime());
    }

    /** Any block with a non-empty fluid state. */
    private static boolean isFluidAt(ServerLevel level, BlockPos position) {
        // Class 5, which takes precedence over every other class.
        ObstacleCache cache = OBSTACLE_CACHES.computeIfAbsent(level, ignored -> new ObstacleCache());
        return cache.isFluid(level, position.getX(), position.getY(), position.getZ(), level.getGameTime());
    }

    /**
     * Rejects a waypoint inside a solid block or fluid, or one sitting on fluid.
     */
    private static boolean isInvalidPatrolTarget(ServerLevel level, BlockPos position) {
        return isSolidAt(level, position)
                || isFluidAt(level, position)
                // A spot directly above fluid gives no reliable ground either.
                || isFluidAt(level, position.below());
    }

    /**
     * Vectors already within the limit are returned unchanged.
     */
    private static Vec3 clampLength(Vec3 vector, double maximum) {
        double lengthSquared = vector.lengthSqr();
        return lengthSquared > maximum * maximum ? vector.normalize().scale(maximum) : vector;
    }

    private record SwarmSettings(int minimumAmount, double minimumRange) {}

    private record FlightTargets(BlockPos waypoint, boolean targeted) {}

    /**
     * One patrol vector per flyer type. Its health makes stale paths fade naturally; regeneration
     * always searches for ground obstructions and player proximity.
     */
    private static final class SharedPatrolTarget {
        /**
         * Routes start at 100 and lose health only while mobs are near their target.
         */
        private static final double MAX_HEALTH = 100.0;

        /**
         * Origin of the route, used for progress and for the rest arc.
         */
        private final BlockPos start;
        private final BlockPos target;
        private final long createdAt;
        private final long expiresAt;
        private final boolean restApproach;
        private double health = MAX_HEALTH;
        /**
         * Starts at the creation tick, so a fresh route is validated the first time it is asked.
         */
        private long nextValidationTick;

        private SharedPatrolTarget(BlockPos start, BlockPos target, long createdAt, long expiresAt, boolean restApproach) {
            this.start = start;
            this.target = target;
            this.createdAt = createdAt;
            this.expiresAt = expiresAt;
            this.restApproach = restApproach;
            this.nextValidationTick = createdAt;
        }

        BlockPos target() {
            return target;
        }

        long expiresAt() {
            return expiresAt;
        }

        boolean restApproach() {
            return restApproach;
        }

        void drainHealth(long tick) {
            // Drain per nearby mob per tick is 0.02 times (1 + age / 100), capped at ×5: at age
            // 250 that is 0.07, so one mob parked at an old route empties it in 1000 ticks.
            double ageMultiplier = 1.0 + Math.min(4.0, Math.max(0L, tick - createdAt) / 100.0);
            health -= 0.02 * ageMultiplier;
        }

        boolean isDepleted() {
            return health <= 0.0;
        }

        /**
         * Allows one validation, then blocks further ones for 20 ticks.
         */
        boolean shouldValidate(long tick) {
            if (tick < nextValidationTick) return false;
            nextValidationTick = tick + 20L;
            return true;
        }

        /**
         * Projects the position onto the horizontal start-to-target line, clamped to 0..1; a route
         * with no horizontal length counts as finished. From 0 to 10 along X, a mob 5 blocks along
         * gives 0.5.
         */
        double progress(Vec3 position) {
            Vec3 from = Vec3.atCenterOf(start);
            Vec3 to = Vec3.atCenterOf(target);
            double dx = to.x - from.x;
            double dz = to.z - from.z;
            double lengthSquared = dx * dx + dz * dz;
            if (lengthSquared < 0.000001) return 1.0;
            return Math.max(0.0, Math.min(1.0,
                    ((position.x - from.x) * dx + (position.z - from.z) * dz) / lengthSquared));
        }

        /**
         * A rising-then-falling sine arc from start to target. The seek point looks slightly ahead of
         * the current progress so every boid has a fresh downstream point to chase.
         */
        Vec3 seekPosition(SwarmMobProfile profile, double progress) {
            // Inverse landings anchor one block higher, against the bottom of the ceiling.
            boolean inverse = profile.landing() == SwarmMobProfile.Landing.INVERSE;
            Vec3 from = restAnchor(start, inverse);
            Vec3 to = restAnchor(target, inverse);
            double horizontalLength = Math.sqrt(horizontalDistanceSquared(from, to));
            // Arc peak is a quarter of the horizontal length, kept between 4 and 16: a 40-block
            // route peaks 10 blocks up.
            double arcHeight = Math.min(16.0, Math.max(4.0, horizontalLength * 0.25));
            // Looks ahead by 3 blocks' worth of progress, capped at 0.18: on a 40-block route at
            // progress 0.5 that gives 0.575, and the arc height there is 10 × sin(0.575π) ≈ 9.72.
            double lookAhead = Math.min(1.0, progress + Math.min(0.18, 3.0 / Math.max(3.0, horizontalLength)));
            double arc = arcHeight * Math.sin(Math.PI * lookAhead);
            // Straight-line interpolation between the anchors plus the arc height; at look-ahead 1
            // the sine is near zero, so the point lands on the target anchor.
            return from.scale(1.0 - lookAhead).add(to.scale(lookAhead)).add(0.0, arc, 0.0);
        }

        /**
         * Horizontal block center at the bottom of the block, or at its top for ceiling rests.
         */
        private static Vec3 restAnchor(BlockPos position, boolean inverse) {
            return new Vec3(
                position.getX() + 0.5,
                position.getY() + (inverse ? 1.0 : 0.0),
                position.getZ() + 0.5);
        }
    }

    private static BlockPos horizontalWaypoint(Mob mob, double x, double z) {
        return BlockPos.containing(x, mob.getY(), z);
    }

    private static double horizontalDistanceSquared(Vec3 first, Vec3 second) {
        double x = first.x - second.x;
        double z = first.z - second.z;
        return x * x + z * z;
    }

    private record GridCell(int x, int y, int z) {
    }

    /**
     * Classifies blocks into codes: 0 not yet seen, 1 open or unloaded, 2 solid, 3 solid hazard, 4
     * non-solid hazard, 5 fluid.
     */
    private static final class ObstacleCache {
        /**
         * Each 16³ chunk section gets its own arrays, keyed by its packed section position.
         */
        private final Map<Long, CachedSection> sections = new HashMap<>();
        /**
         * Reused for each block lookup instead of allocating a new position per query.
         */
        private final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        private long lastPurgeTick = Long.MIN_VALUE;

        boolean isRepellent(ServerLevel level, int x, int y, int z, long tick, boolean dangerousOnly) {
            byte state = classification(level, x, y, z, tick);
            // The safe pass takes only class 2, so a hazard feeds the dangerous force and is never
            // counted twice.
            return dangerousOnly ? state >= 3 : state == 2;
        }

        boolean isSolid(ServerLevel level, int x, int y, int z, long tick) {
            byte state = classification(level, x, y, z, tick);
            return state == 2 || state == 3;
        }

        boolean isFluid(ServerLevel level, int x, int y, int z, long tick) {
            return classification(level, x, y, z, tick) == 5;
        }

        private byte classification(ServerLevel level, int x, int y, int z, long tick) {
            long key = SectionPos.asLong(
                    SectionPos.blockToSectionCoord(x),
                    SectionPos.blockToSectionCoord(y),
                    SectionPos.blockToSectionCoord(z));
            // Every lookup marks its section as used at this tick, which keeps it out of the
            // purge.
            CachedSection section = sections.computeIfAbsent(key, ignored -> new CachedSection());
            section.lastAccess = tick;
            // Packs local x into bits 0–3, z into bits 4–7 and y into bits 8–11; block (17, 70,
            // -3) gives 1 + 13·16 + 6·256 = 1745.
            int index = (x & 15) | ((z & 15) << 4) | ((y & 15) << 8);
            // Classify unknown blocks and refresh entries older than 20 ticks.
            if (section.states[index] == 0 || tick - section.checkedAt[index] >= 20L) {
                cursor.set(x, y, z);
                byte classification = 1;
                // Unloaded chunks read as open and are looked at again once the 20 ticks pass.
                if (level.hasChunkAt(cursor)) {
                    BlockState state = level.getBlockState(cursor);
                    boolean solid = state.isSolid();
                    boolean fluid = !level.getFluidState(cursor).isEmpty();
                    boolean dangerous = isContactDanger(state);

                    // Fluid wins over hazard, and hazard over plain solid.
                    if (fluid) classification = 5;
                    else if (dangerous) classification = (byte) (solid ? 3 : 4);
                    else if (solid) classification = 2;
                }
                section.states[index] = classification;
                section.checkedAt[index] = tick;
            }
            // Every 100 ticks, sections nobody touched for over 100 ticks are dropped; the current
            // section was just touched, so it survives.
            if (lastPurgeTick == Long.MIN_VALUE || tick - lastPurgeTick >= 100L) {
                sections.entrySet().removeIf(entry -> tick - entry.getValue().lastAccess > 100L);
                lastPurgeTick = tick;
            }
            return section.states[index];
        }

        /** Special contact hazards must return even when a block has vanilla collision shapes. */
        private static boolean isContactDanger(BlockState state) {
            // Only the registry path is compared, so the names match in any namespace.
            var id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
            return switch (id.getPath()) {
                case "magma_block", "cactus", "sweet_berry_bush", "wither_rose",
                        "fire", "soul_fire", "campfire", "soul_campfire",
                        "powder_snow", "pointed_dripstone" -> true;
                default -> false;
            };
        }
    }

    /**
     * 4096 entries per section; checkedAt records when each block was classified.
     */
    private static final class CachedSection {
        private final byte[] states = new byte[16 * 16 * 16];
        private final long[] checkedAt = new long[16 * 16 * 16];
        /**
         * Tick of the last lookup in this section, read by the purge.
         */
        private long lastAccess;
    }

    private static final class SpatialHashGrid {
        private static final double CELL_SIZE = 8.0;

        private final Map<GridCell, HashSet<Mob>> cells = new HashMap<>();
        private final WeakHashMap<Mob, GridCell> mobCells = new WeakHashMap<>();
        // Last tick each mob was updated; entries not seen for 40 ticks are purged periodically.
        private final WeakHashMap<Mob, Long> lastSeen = new WeakHashMap<>();
        private long lastPurgeTick = Long.MIN_VALUE;

        void update(Mob mob, long tick) {
            GridCell next = cell(mob.position());
            GridCell previous = mobCells.put(mob, next);
            if (previous != null && !previous.equals(next)) remove(previous, mob);
            cells.computeIfAbsent(next, ignored -> new HashSet<>()).add(mob);
            lastSeen.put(mob, tick);
            if (lastPurgeTick == Long.MIN_VALUE || tick - lastPurgeTick >= 40L) {
                purge(tick);
                lastPurgeTick = tick;
            }
        }

        List<Mob> nearby(Vec3 position, double radius) {
            ArrayList<Mob> result = new ArrayList<>();
            int minX = coordinate(position.x - radius), maxX = coordinate(position.x + radius);
            int minY = coordinate(position.y - radius), maxY = coordinate(position.y + radius);
            int minZ = coordinate(position.z - radius), maxZ = coordinate(position.z + radius);
            for (int x = minX; x <= maxX; x++) {
                for (int y = minY; y <= maxY; y++) {
                    for (int z = minZ; z <= maxZ; z++) {
                        HashSet<Mob> occupants = cells.get(new GridCell(x, y, z));
                        if (occupants != null) result.addAll(occupants);
                    }
                }
            }
            return result;
        }

        private void purge(long tick) {
            Iterator<Map.Entry<Mob, Long>> iterator = lastSeen.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Mob, Long> entry = iterator.next();
                Mob mob = entry.getKey();
                if (mob == null || !mob.isAlive() || tick - entry.getValue() > 40L) {
                    GridCell old = mob == null ? null : mobCells.remove(mob);
                    if (old != null) remove(old, mob);
                    iterator.remove();
                }
            }
        }

        private void remove(GridCell cell, Mob mob) {
            HashSet<Mob> occupants = cells.get(cell);
            if (occupants != null && occupants.remove(mob) && occupants.isEmpty()) cells.remove(cell);
        }

        private static GridCell cell(Vec3 position) {
            return new GridCell(coordinate(position.x), coordinate(position.y), coordinate(position.z));
        }

        private static int coordinate(double value) {
            return (int) Math.floor(value / CELL_SIZE);
        }
    }

    /**
     * Steering state kept across ticks for one mob: fatigue and resting, its patrol point and
     * heading, target search and attack timers, and cached obstacle forces.
     */
    private static final class FlightState {
        /**
         * The two obstacle forces from the last scan, reused between scans.
         */
        private Vec3 cachedSafeObstacleForce = Vec3.ZERO;
        private Vec3 cachedDangerousObstacleForce = Vec3.ZERO;
        /**
         * Starts at the smallest value so the first call always scans.
         */
        private long nextObstacleUpdateTick = Long.MIN_VALUE;
        /**
         * This mob's patrol point, cleared on waking so a new one is picked.
         */
        private BlockPos patrolTarget;
        /**
         * Heading remembered between patrol picks, so each new waypoint bends gradually from the
         * last.
         */
        private Vec3 patrolHeading;
        private long nextPatrolTurnTick;
        private BlockPos globalTarget;
        private BlockPos globalGoal;
        private boolean globalPatrol;
        private long nextGlobalTargetTick = Long.MIN_VALUE;
        /**
         * Ranges 0..1; resting becomes possible at 0.5.
         */
        private double fatigue;
        private boolean resting;
        private boolean inverseResting;
        /**
         * Earliest tick at which another target search may run.
         */
        private long nextTargetSearchTick;
        /**
         * Ticks left before the next attack may fire.
         */
        private int attackCooldown;

        void accumulateFatigue(SwarmMobProfile profile) {
            if (!profile.fatigue()) {
                fatigue = 0.0;
                return;
            }
            // With a fill of 1200 ticks, fatigue rises by 1/1200 per applied tick and reaches the
            // 0.5 rest threshold after 600 ticks.
            fatigue = Math.min(1.0, fatigue + 1.0 / SwarmConfig.FATIGUE_FILL_TICKS.get());
        }

        void updateConfiguredTarget(ServerLevel level, Mob mob, SwarmMobProfile profile, long tick) {
            // Profiles with an empty target list never pick or drop targets here, even if they
            // target players or mobs by flag.
            if (profile.targets().isEmpty()) return;
            LivingEntity current = mob.getTarget();
            // Drops a target that died or stopped matching, for example a player who switched to
            // creative.
            if (current != null && (!current.isAlive() || !matchesTarget(mob, current, profile))) {
                mob.setTarget(null);
                current = null;
            }
            // Entity searches are expensive, so search for a new target at most every 10 ticks.
            if (current != null || tick < nextTargetSearchTick) return;
            nextTargetSearchTick = tick + 10L;

            // Search range is 32 without an attack and at least 64 with one.
            double range = profile.attack() == null ? 32.0 : Math.max(64.0, profile.attack().range());
            AABB search = mob.getBoundingBox().inflate(range);
            LivingEntity nearest = null;
            // Starting at range² keeps out candidates in the box corners beyond the sphere of that
            // radius.
            double nearestDistance = range * range;
            for (LivingEntity candidate : level.getEntitiesOfClass(LivingEntity.class, search,
                    possibleTarget -> possibleTarget != mob && possibleTarget.isAlive()
                            && matchesTarget(mob, possibleTarget, profile))) {
                double distance = mob.distanceToSqr(candidate);
                if (distance < nearestDistance) {
                    nearest = candidate;
                    nearestDistance = distance;
                }
            }
            if (nearest != null) mob.setTarget(nearest);
        }

        private static boolean matchesTarget(Mob mob, LivingEntity candidate, SwarmMobProfile profile) {
            // Players need the player flag or an explicit player id, and creative or spectator
            // players never match.
            if (candidate instanceof Player player) {
                return (profile.targetsPlayers() || profile.targets().contains("minecraft:player"))
                        && !player.isSpectator() && !player.isCreative();
            }
            var id = BuiltInRegistries.ENTITY_TYPE.getKey(candidate.getType()).toString();
            // Matches a listed id, or, when the mob flag is set, any mob of a different type.
            return profile.targets().contains(id)
                    || profile.targetsMobs() && candidate instanceof Mob && candidate.getType() != mob.getType();
        }

        void performConfiguredAttack(ServerLevel level, Mob mob, SwarmMobProfile profile) {
            // Counts down on every applied tick, whether or not a target is present.
            if (attackCooldown > 0) attackCooldown--;
            SwarmMobProfile.Attack attack = profile.attack();
            LivingEntity target = mob.getTarget();
            // Fires only with a live target in range and in line of sight, once the cooldown has
            // run out.
            if (attack == null || target == null || !target.isAlive() || attackCooldown > 0
                    || mob.distanceToSqr(target) > attack.range() * attack.range()
                    || !mob.getSensing().hasLineOfSight(target)) return;
            // Cooldown is 20 / speed ticks with a minimum of 5: speed 2 gives 10, speed 8 gives 2,
            // raised to 5.
            attackCooldown = Math.max(5, (int) (20.0 / attack.speed()));
            // Melee deals the configured damage directly as a mob attack, from any distance within
            // range.
            if (attack.type() == SwarmMobProfile.AttackType.MELEE) {
                target.hurt(mob.damageSources().mobAttack(mob), (float) attack.damage());
                return;
            }

            // An id that names no registered type does nothing; a type that isn't a projectile is
            // created but never added to the level.
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(attack.projectile()).orElse(null);
            if (type == null) return;
            Entity entity = type.create(level, EntitySpawnReason.EVENT);
            if (entity instanceof Projectile projectile) {
                // Launched from the mob's mid-height toward the target's eyes, at velocity 1.0
                // with inaccuracy 1.0.
                projectile.setPos(mob.getX(), mob.getY(0.5), mob.getZ());
                Vec3 aim = target.getEyePosition().subtract(projectile.position());
                projectile.shoot(aim.x, aim.y, aim.z, 1.0F, 1.0F);
                projectile.setOwner(mob);
                // Only arrows take the configured damage; other projectiles keep their own.
                if (projectile instanceof AbstractArrow arrow) arrow.setBaseDamage(attack.damage());
                level.addFreshEntity(projectile);
                mob.playSound(SoundEvents.CROSSBOW_SHOOT, 1.0F, 1.0F);
            }
        }

        boolean readyToRest() {
            // Same 0.5 threshold that tryStartRest uses.
            return fatigue >= 0.5;
        }

        /**
         * Returns true while the mob stays at rest; it wakes when its profile stops allowing rest,
         * when a player comes too close, or when fatigue runs out.
         */
        boolean holdRest(ServerLevel level, Mob mob, SwarmMobProfile profile) {
            if (!resting) return false;
            // A config change that disables fatigue or landing wakes the mob at once.
            if (!profile.fatigue() || profile.landing() == SwarmMobProfile.Landing.NONE) {
                wake(mob);
                return false;
            }
            // A mob hunting a player is not startled by it; otherwise a close player wakes it at
            // fatigue 0.25, so with a fill of 1200 it can rest again after 300 ticks.
            if (!(mob.getTarget() instanceof ServerPlayer) && isPlayerCloseEnoughToSpook(level, mob)) {
                fatigue = 0.25;
                wake(mob);
                return false;
            }

            // Drains 0.5 / restDuration per tick: with 400 ticks, a mob landing at 0.5 rests 400
            // ticks and one at 1.0 rests 800.
            fatigue = Math.max(0.0, fatigue - 0.5 / SwarmConfig.REST_DURATION_TICKS.get());
            if (fatigue <= 0.0) {
                wake(mob);
                return false;
            }
            // Zeroing velocity every tick keeps the mob in place while its steering is skipped.
            mob.setDeltaMovement(Vec3.ZERO);
            // Reasserted each tick so the bat keeps its hanging pose.
            if (inverseResting && mob instanceof Bat bat) bat.setResting(true);
            return true;
        }

        private boolean isPlayerCloseEnoughToSpook(ServerLevel level, Mob mob) {
            // Compared squared against mob-to-player distance in all three axes.
            double distanceSquared = Math.pow(SwarmConfig.REST_SPOOK_DISTANCE.get(), 2.0);
            for (ServerPlayer player : level.players()) {
                if (!player.isSpectator() && mob.distanceToSqr(player) <= distanceSquared) return true;
            }
            return false;
        }

        /**
         * Clearing the patrol point forces a fresh pick on the next patrol call.
         */
        private void wake(Mob mob) {
            resting = false;
            inverseResting = false;
            if (mob instanceof Bat bat && bat.isResting()) bat.setResting(false);
            patrolTarget = null;
            globalTarget = null;
        }

        /**
         * Starts a rest only when fatigue is at least 0.5, the route allows it, and the mob is
         * already touching a sturdy, hazard-free surface in the direction it is steering.
         */
        boolean tryStartRest(ServerLevel level, Mob mob, SwarmMobProfile profile, double verticalSteering, boolean canRest) {
            if (!canRest || fatigue < 0.5) return false;

            boolean touchingRestSurface;
            if (profile.landing() == SwarmMobProfile.Landing.INVERSE) {
                // The block just above the top of the bounding box.
                BlockPos ceiling = BlockPos.containing(mob.getX(), mob.getBoundingBox().maxY + 0.05, mob.getZ());
                BlockState ceilingState = level.getBlockState(ceiling);
                // The flock must be steering upward and the mob nearly still vertically (at most
                // 0.02), under a ceiling sturdy on its bottom face.
                touchingRestSurface = verticalSteering > 0.0001
                        && Math.abs(mob.getDeltaMovement().y) <= 0.02
                        && ceilingState.isSolid() && ceilingState.isFaceSturdy(level, ceiling, Direction.DOWN)
                        && !isDangerousAt(level, ceiling);
            } else {
                // The block just below the bottom of the bounding box.
                BlockPos floor = BlockPos.containing(mob.getX(), mob.getBoundingBox().minY - 0.05, mob.getZ());
                BlockState floorState = level.getBlockState(floor);
                // The flock must be steering downward, and the mob on the ground and nearly still
                // vertically, over a floor sturdy on its top face.
                touchingRestSurface = verticalSteering < -0.0001
                        && mob.onGround() && Math.abs(mob.getDeltaMovement().y) <= 0.02
                        && floorState.isSolid() && floorState.isFaceSturdy(level, floor, Direction.UP)
                        && !isDangerousAt(level, floor);
            }

            if (!touchingRestSurface) return false;
            resting = true;
            inverseResting = profile.landing() == SwarmMobProfile.Landing.INVERSE;
            mob.setDeltaMovement(Vec3.ZERO);
            if (inverseResting && mob instanceof Bat bat) bat.setResting(true);
            return true;
        }

        /**
         * Both forces are recomputed only every 6 ticks and reused in between.
         */
        Vec3 obstacleForce(ServerLevel level, Mob mob, long tick) {
            if (tick >= nextObstacleUpdateTick) {
                cachedSafeObstacleForce = calculateObstacleForce(level, mob, tick, false);
                cachedDangerousObstacleForce = calculateObstacleForce(level, mob, tick, true);
                // Recompute the obstacle forces only every 6 ticks to limit repeated voxel scans.
                nextObstacleUpdateTick = tick + 6L;
            }
            // Plain-block avoidance weakens as fatigue grows (fatigue 0.3 keeps 0.7 of it) and
            // stops once rest is possible, so a tired mob can reach a surface, while hazard
            // avoidance always applies in full.
            double safeScale = readyToRest() ? 0.0 : Math.max(0.0, 1.0 - fatigue);
            return cachedDangerousObstacleForce.add(cachedSafeObstacleForce.scale(safeScale));
        }

        BlockPos globalTarget(BlockPos proposed, BlockPos goal, boolean patrol, long tick) {
            if (globalTarget == null) {
                globalTarget = proposed;
                globalGoal = goal;
                globalPatrol = patrol;
                nextGlobalTargetTick = tick + SwarmConfig.TARGET_WAYPOINT_UPDATE_INTERVAL.get();
            } else if (tick >= nextGlobalTargetTick) {
                nextGlobalTargetTick = tick + SwarmConfig.TARGET_WAYPOINT_UPDATE_INTERVAL.get();
                if (patrol != globalPatrol || !goal.equals(globalGoal) || !proposed.equals(globalTarget)) {
                    globalTarget = proposed;
                    globalGoal = goal;
                    globalPatrol = patrol;
                }
            }
            return globalTarget;
        }

        /**
         * Returns this mob's spread-out patrol point, choosing a new shared point when none
         * exists, its time is up, it was reached, or it left player range.
         */
        BlockPos patrolTarget(ServerLevel level, Mob mob, long tick) {
            // Keep a stable destination instead of steering directly at the mixed-with-noise heading.
            // The random heading only changes the waypoint; the flock steers toward that waypoint.
            final double turnWeight = 0.20;
            final double lookAhead = 16.0;

            // Reached means within 6 blocks (36 squared) of the point's center.
            boolean targetIsClose = patrolTarget != null && mob.position().distanceToSqr(Vec3.atCenterOf(patrolTarget)) < 36.0;
            boolean targetIsTooFar = patrolTarget != null && !isNearAnyPlayer(level, Vec3.atCenterOf(patrolTarget));
            // Pick a new waypoint when there is none, its time is up, it was reached, or it left player range.
            if (patrolTarget == null || tick >= nextPatrolTurnTick || targetIsClose || targetIsTooFar) {
                ServerPlayer player = nearestPlayer(level, mob.position());
                // With no non-spectator player the mob targets its own block and nothing is
                // stored, so it holds position and tries again next tick.
                if (player == null) return mob.blockPosition();

                // Blend ~80% of the remembered heading with ~20% of a random turn.
                double angle = mob.getRandom().nextDouble() * Math.PI * 2.0;
                Vec3 randomHeading = new Vec3(Math.cos(angle), 0.0, Math.sin(angle));
                // With weight 0.2, a heading of +X and a random +Z give (0.8, 0, 0.2), about 14°
                // of turn after normalizing.
                patrolHeading = patrolHeading == null
                        ? randomHeading
                        : patrolHeading.scale(1.0 - turnWeight).add(randomHeading.scale(turnWeight)).normalize();

                // A heading that leaves the player radius is replaced by a random point around the
                // nearest player instead of becoming a destination no boid is allowed to pursue.
                double patrolY = randomPatrolY(level, player, mob) + 0.5;
                // The candidate lies 16 blocks ahead along the heading, at a random height near
                // the nearest player.
                Vec3 horizontalLocation = mob.position().add(patrolHeading.scale(lookAhead));
                Vec3 location = new Vec3(horizontalLocation.x, patrolY, horizontalLocation.z);
                // The fallback point lies at a uniformly random distance up to the patrol range
                // from the nearest player.
                if (!isNearAnyPlayer(level, location)) {
                    double maximum = SwarmConfig.MAX_PATROL_PLAYER_DISTANCE.get();
                    double playerAngle = mob.getRandom().nextDouble() * Math.PI * 2.0;
                    double playerRadius = mob.getRandom().nextDouble() * maximum;
                    location = new Vec3(
                        player.getX() + Math.cos(playerAngle) * playerRadius,
                        patrolY,
                        player.getZ() + Math.sin(playerAngle) * playerRadius);
                    // The heading is reset toward the new point so that the next pick continues
                    // from it.
                    patrolHeading = new Vec3(location.x - mob.getX(), 0.0, location.z - mob.getZ()).normalize();
                }
                patrolTarget = BlockPos.containing(location);
                // Up to 8 retries at random points around the player when the spot is solid, fluid
                // or over fluid.
                for (int attempt = 0; attempt < 8 && isInvalidPatrolTarget(level, patrolTarget); attempt++) {
                    double retryAngle = mob.getRandom().nextDouble() * Math.PI * 2.0;
                    double retryRadius = mob.getRandom().nextDouble() * SwarmConfig.MAX_PATROL_PLAYER_DISTANCE.get();
                    patrolTarget = BlockPos.containing(
                        player.getX() + Math.cos(retryAngle) * retryRadius,
                        randomPatrolY(level, player, mob),
                        player.getZ() + Math.sin(retryAngle) * retryRadius);
                }
                // If every retry fails, the mob's own block is used.
                if (isInvalidPatrolTarget(level, patrolTarget)) patrolTarget = mob.blockPosition();
                // The new point lasts for a random interval between the configured bounds.
                nextPatrolTurnTick = tick + randomPatrolInterval(mob);
            }
            // Spread flyers around the shared waypoint by a stable per-entity angle and radius.
            int hash = Integer.rotateLeft(mob.getId() * 0x9e3779b9, mob.getId() & 15);
            // Low 16 bits of the hash give the angle: 16384 maps to π/2.
            double spreadAngle = (hash & 65535) * (Math.PI * 2.0 / 65536.0);
            // Bits 16–18 give a radius of 3 to 10 blocks, so at angle π/2 and radius 10 the offset
            // is (0, 0, 10).
            double spreadRadius = 3.0 + ((hash >>> 16) & 7);
            BlockPos spreadTarget = patrolTarget.offset(
                    (int) Math.round(Math.cos(spreadAngle) * spreadRadius),
                    0,
                    (int) Math.round(Math.sin(spreadAngle) * spreadRadius));
            // The spread point is used only if it is in player range and open; otherwise the
            // shared point itself is returned.
            return isNearAnyPlayer(level, Vec3.atCenterOf(spreadTarget))
                    && !isInvalidPatrolTarget(level, spreadTarget)
                    ? spreadTarget : patrolTarget;
        }

        private static int randomPatrolY(ServerLevel level, ServerPlayer player, Mob mob) {
            double range = SwarmConfig.MAX_PATROL_PLAYER_DISTANCE.get();
            // The height window is the player's Y ± range, clipped to the world. A player at Y 64
            // with range 24 gives 40..88 inclusive. A player farther above or below the world gets
            // its nearest height.
            int minimum = Math.max(level.getMinY(), Math.min(level.getMaxY() - 1, (int) Math.ceil(player.getY() - range)));
            int maximum = Math.min(level.getMaxY() - 1, Math.max(level.getMinY(), (int) Math.floor(player.getY() + range)));
            // The window always holds at least one height, so the nextInt bound stays positive.
            return minimum + mob.getRandom().nextInt(maximum - minimum + 1);
        }

        /**
         * Uses the same cylinder test as isPatrolTargetNearAnyPlayer: horizontal distance and
         * height difference each within the configured distance.
         */
        private static boolean isNearAnyPlayer(ServerLevel level, Vec3 position) {
            double maximumSquared = Math.pow(SwarmConfig.MAX_PATROL_PLAYER_DISTANCE.get(), 2.0);
            for (ServerPlayer player : level.players()) {
                if (player.isSpectator()) continue;
                // The waypoint must also stay within the same vertical distance of the player.
                if (horizontalDistanceSquared(position, player.position()) <= maximumSquared
                        && Math.abs(position.y - player.getY())
                            <= SwarmConfig.MAX_PATROL_PLAYER_DISTANCE.get()) return true;
            }
            return false;
        }
    }
}
