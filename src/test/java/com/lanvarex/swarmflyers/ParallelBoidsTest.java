/*
 * Calls ParallelBoids.snapshotAndCompute directly on mobs built in bare ServerLevel objects, with
 * no server ticking, and compares the steering of each mob with worked values. Each test fills the
 * flock map, calls compute, and reads the vectors back by index. The tests cover grouping by type
 * and level, separation, a neighbour cap and sideways cohesion for parrots, and agreement between
 * the parallel path and serial runs.
 */
package com.lanvarex.swarmflyers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** Flocking: neighbours of one type in one level, separation, the neighbour limit and the parallel path. */
class ParallelBoidsTest {
    private final ServerLevel level = new ServerLevel(1024, -64, 320);
    /**
     * Insertion order is kept; the parrot test reads the first steering entry as the first mob
     * added, which holds only if boids indexes mobs in this order.
     */
    private final Map<Mob, Boolean> flock = new LinkedHashMap<>();
    private final ParallelBoids boids = new ParallelBoids();

    private Mob add(ServerLevel in, String id, double x, double y, double z, Vec3 velocity) {
        // The mob is created in the given level but never added to it; boids sees it only through
        // the flock map.
        Mob mob = (Mob) BuiltInRegistries.ENTITY_TYPE.getOptional(Identifier.tryParse(id)).orElseThrow()
                .create(in, EntitySpawnReason.EVENT);
        mob.setPos(x, y, z);
        mob.setDeltaMovement(velocity);
        flock.put(mob, Boolean.TRUE);
        return mob;
    }

    /** Steering per mob, keyed by mob, with radius 8 and separation radius 2. */
    private Map<Mob, Vec3> compute(float separation, float alignment, float cohesion) {
        boids.snapshotAndCompute(flock, 8.0F, 2.0F, separation, alignment, cohesion);
        Map<Mob, Vec3> steering = new LinkedHashMap<>();
        // Each index pairs steeringX, steeringY and steeringZ with boids.mob at the same index.
        for (int index = 0; index < boids.size(); index++) {
            steering.put(boids.mob(index), new Vec3(boids.steeringX(index), boids.steeringY(index), boids.steeringZ(index)));
        }
        return steering;
    }

    @Test
    void onlyMobsOfTheSameTypeInTheSameLevelFlockTogether() {
        Mob bee = add(level, "minecraft:bee", 0.0, 10.0, 0.0, Vec3.ZERO);
        add(level, "minecraft:bee", 4.0, 10.0, 0.0, new Vec3(0.0, 0.0, 0.5));
        // The other bee is 4 blocks away, beyond the separation radius of 2, so only its velocity
        // and position act here.
        Vec3 alone = compute(1.0F, 1.0F, 1.0F).get(bee);

        add(level, "minecraft:parrot", -1.0, 10.0, 0.0, new Vec3(0.3, 0.0, 0.0));
        // Both newcomers sit 1 block from the bee, inside the separation radius, so either would
        // change its steering if it counted.
        add(new ServerLevel(1024, -64, 320), "minecraft:bee", -1.0, 10.0, 0.0, new Vec3(0.3, 0.0, 0.0));
        Vec3 crowded = compute(1.0F, 1.0F, 1.0F).get(bee);

        // Toward the other bee at +x, along its velocity +z; nothing else counts.
        assertEquals(1.0, alone.x, 5.0E-3);
        assertEquals(0.5, alone.z, 5.0E-3);
        assertEquals(alone.toString(), crowded.toString());
    }

    @Test
    void separationPushesCloseNeighboursApartAndNothingSteersAMobAlone() {
        Mob left = add(level, "minecraft:bee", 0.0, 10.0, 0.0, Vec3.ZERO);
        Mob right = add(level, "minecraft:bee", 1.0, 10.0, 0.0, Vec3.ZERO);
        Mob far = add(level, "minecraft:bee", 100.0, 10.0, 0.0, Vec3.ZERO);
        // The two near bees are 1 apart, inside radius 2, and are pushed 1 each way; the far one,
        // 100 away, is past radius 8 and gets zero.
        Map<Mob, Vec3> steering = compute(1.0F, 0.0F, 0.0F);

        assertEquals(-1.0, steering.get(left).x, 5.0E-3);
        assertEquals(1.0, steering.get(right).x, 5.0E-3);
        assertEquals(Vec3.ZERO.toString(), steering.get(far).toString());
    }

    @Test
    void parrotsCountAtMostSevenNeighboursAndSteerSidewaysFirst() {
        // Seven still neighbours and one fast one: all eight average to 1 along x, any seven don't.
        for (String id : new String[] {"minecraft:bee", "minecraft:parrot"}) {
            flock.clear();
            add(level, id, 0.0, 10.0, 0.0, Vec3.ZERO);
            for (int index = 0; index < 8; index++) {
                double angle = index * Math.PI / 4.0;
                // Eight neighbours on a circle of radius 3, inside radius 8; only the first moves,
                // at 8 along x, so eight average 8 / 8 = 1, while any seven give 8 / 7 ≈ 1.14 or
                // 0.
                add(level, id, 3.0 * Math.cos(angle), 10.0, 3.0 * Math.sin(angle), new Vec3(index == 0 ? 8.0 : 0.0, 0.0, 0.0));
            }
            double alignmentX = compute(0.0F, 1.0F, 0.0F).values().iterator().next().x;
            if (id.equals("minecraft:bee")) assertEquals(1.0, alignmentX, 1.0E-4);
            else assertNotEquals(1.0, alignmentX, 1.0E-2);
        }

        // Heading +x with the flock's centre ahead and to the side: the side pull grows, the forward one shrinks.
        flock.clear();
        Mob parrot = add(level, "minecraft:parrot", 0.0, 10.0, 0.0, new Vec3(1.0, 0.0, 0.0));
        add(level, "minecraft:parrot", 4.0, 10.0, 2.0, Vec3.ZERO);
        Vec3 cohesion = compute(0.0F, 0.0F, 1.0F).get(parrot);
        // The raw pull toward the neighbour is (4, 0, 2); the expected direction scales its
        // forward part by 0.65 to 2.6 and its side part by 1.5 to 3.0, then normalises.
        assertEquals(0.0, new Vec3(2.6, 0.0, 3.0).normalize().distanceToSqr(cohesion), 1.0E-4);
    }

    @Test
    void parallelPathFromHundredTwentyEightMobsMatchesTheSerialOne() {
        // Thirteen clusters of ten, far apart: each cluster alone stays on the serial path.
        Map<Mob, Vec3> serial = new LinkedHashMap<>();
        Map<Mob, Boolean> all = new LinkedHashMap<>();
        java.util.Random random = new java.util.Random(7);
        // Clusters lie 100 apart, beyond radius 8, so no mob has a neighbour in another cluster
        // and each serial result should hold in the combined run.
        for (int cluster = 0; cluster < 13; cluster++) {
            flock.clear();
            for (int index = 0; index < 10; index++) {
                add(level, "minecraft:bee", cluster * 100.0 + random.nextDouble() * 6.0, 10.0 + random.nextDouble() * 6.0,
                        random.nextDouble() * 6.0, new Vec3(random.nextDouble() - 0.5, 0.0, random.nextDouble() - 0.5));
            }
            serial.putAll(compute(1.0F, 0.35F, 0.12F));
            all.putAll(flock);
        }
        flock.clear();
        flock.putAll(all);
        Map<Mob, Vec3> parallel = compute(1.0F, 0.35F, 0.12F);

        assertEquals(130, parallel.size());
        // A squared distance within 1e-8 allows for floating-point differences between the two
        // paths; a missing mob makes get return null and fails.
        serial.forEach((mob, steering) -> assertEquals(0.0, steering.distanceToSqr(parallel.get(mob)), 1.0E-8));
    }
}
