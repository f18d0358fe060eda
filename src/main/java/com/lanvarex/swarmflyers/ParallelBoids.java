/*
 * Takes a snapshot of living mobs into parallel primitive arrays, buckets them into a spatial hash
 * grid, and computes a boids steering vector for each one. Each vector combines cohesion,
 * alignment and separation against nearby mobs of the same entity type in the same level.
 * snapshotAndCompute runs the snapshot, grid and compute stages in that order, and the accessors
 * then read slot-indexed results until the next call overwrites them. Snapshots of 128 or more
 * mobs are computed in parallel on a dedicated fork-join pool, which works because each compute
 * call writes only its own output slots.
 */
package com.lanvarex.swarmflyers;

import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.ForkJoinPool;
import java.util.stream.IntStream;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Mob;

final class ParallelBoids {
    /**
     * Snapshots with fewer mobs than this are computed inline on the calling thread, and larger
     * ones are handed to the pool.
     */
    private static final int PARALLEL_THRESHOLD = 128;
    /**
     * This is the neighbour cap per mob; parrots use 7 instead. Once the cap is reached the cell
     * search stops, so which neighbours count depends on the order in which cells and bucket lists
     * are walked.
     */
    private static final int MAX_NEIGHBORS = 10;

    private final ForkJoinPool pool = new ForkJoinPool(Math.max(1, Runtime.getRuntime().availableProcessors()));

    /**
     * These are parallel per-slot arrays: slot i describes the i-th living mob copied in the last
     * snapshot. ensureCapacity grows them all together, while heads is sized separately by
     * buildGrid.
     */
    private Mob[] mobs = new Mob[64];
    private int[] groups = new int[64];
    private int[] dimensions = new int[64];
    private boolean[] parrotProfile = new boolean[64];
    private int[] cellX = new int[64];
    private int[] cellY = new int[64];
    private int[] cellZ = new int[64];
    private int[] next = new int[64];
    private int[] heads = new int[128];

    /**
     * Position and velocity are only read during compute. outX, outY and outZ hold the steering
     * result, and each slot is written only by the compute call for that slot.
     */
    private float[] x = new float[64];
    private float[] y = new float[64];
    private float[] z = new float[64];
    private float[] vx = new float[64];
    private float[] vy = new float[64];
    private float[] vz = new float[64];
    private float[] outX = new float[64];
    private float[] outY = new float[64];
    private float[] outZ = new float[64];

    /**
     * Maps each entity type object, by identity, to a dense group number in first-seen order. It
     * is cleared every snapshot, so the numbers are only comparable within one snapshot.
     */
    private final IdentityHashMap<Object, Integer> groupIds = new IdentityHashMap<>();

    private int count;
    /**
     * This is the bucket count minus one. The bucket count is a power of two, so hash & headMask
     * picks a valid bucket.
     */
    private int headMask;
    private float radiusSquared;
    private float cellSize;
    private float separationRadiusSquared;
    private float separationWeight;
    private float alignmentWeight;
    private float cohesionWeight;

    void snapshotAndCompute(Map<Mob, ?> memberships, float radius, float separationRadius,
                            float separationWeight, float alignmentWeight, float cohesionWeight) {
        count = 0;
        groupIds.clear();
        ensureCapacity(memberships.size());

        // Null or dead keys are skipped without taking a slot, so count can end below
        // memberships.size(). The map's values are never read.
        for (Map.Entry<Mob, ?> membership : memberships.entrySet()) {
            Mob mob = membership.getKey();
            if (mob == null || !mob.isAlive()) {
                continue;
            }

            Object group = mob.getType();
            int index = count++;
            mobs[index] = mob;
            groups[index] = groupIds.computeIfAbsent(group, ignored -> groupIds.size());
            // Levels are told apart by their identity hash code, and both the grid hash and the
            // neighbour test compare this value.
            dimensions[index] = System.identityHashCode(mob.level());
            // Only the registry id path is compared, so any type whose path is "parrot" gets the
            // parrot profile whatever its namespace.
            parrotProfile[index] = BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()).getPath().equals("parrot");
            x[index] = (float) mob.getX();
            y[index] = (float) mob.getY();
            z[index] = (float) mob.getZ();
            vx[index] = (float) mob.getDeltaMovement().x;
            vy[index] = (float) mob.getDeltaMovement().y;
            vz[index] = (float) mob.getDeltaMovement().z;
        }

        // Cell size is at least the radius, so every mob within radius lies in the same cell or
        // one of the 26 cells around it. The floor of 1 keeps small radii from producing tiny
        // cells.
        cellSize = Math.max(1.0F, radius);
        radiusSquared = radius * radius;
        separationRadiusSquared = separationRadius * separationRadius;
        this.separationWeight = separationWeight;
        this.alignmentWeight = alignmentWeight;
        this.cohesionWeight = cohesionWeight;

        // The grid must be built after cellSize is set and before compute, which reads cellX/Y/Z,
        // heads and next.
        buildGrid();

        if (count < PARALLEL_THRESHOLD) {
            for (int index = 0; index < count; index++) {
                compute(index);
            }
            return;
        }

        // Running the parallel stream inside pool.submit makes its tasks run in this pool rather
        // than the common pool. join blocks until every slot's output is written.
        pool.submit(() -> IntStream.range(0, count).parallel().forEach(this::compute)).join();
    }

    /**
     * This is the number of slots filled by the last snapshot; the mob and steering accessors are
     * valid for indices 0 to size() - 1.
     */
    int size() {
        return count;
    }

    Mob mob(int index) {
        return mobs[index];
    }

    float steeringX(int index) {
        return outX[index];
    }

    float steeringY(int index) {
        return outY[index];
    }

    float steeringZ(int index) {
        return outZ[index];
    }

    // Spatial hash: each bucket holds a linked list of mob indices through heads/next.
    private void buildGrid() {
        // The bucket count is the smallest power of two at least twice the mob count, with a
        // minimum of 2. For example, 5 mobs give 16 buckets and mask 15, and 0 mobs give 2
        // buckets.
        int capacity = 1;
        while (capacity < count * 2) {
            capacity <<= 1;
        }
        capacity = Math.max(2, capacity);

        // heads only ever grows. Only its first capacity entries are reset and used.
        if (heads.length < capacity) {
            heads = new int[capacity];
        }
        Arrays.fill(heads, 0, capacity, -1);
        headMask = capacity - 1;

        for (int index = 0; index < count; index++) {
            cellX[index] = floorCell(x[index]);
            cellY[index] = floorCell(y[index]);
            cellZ[index] = floorCell(z[index]);
            int bucket = hash(dimensions[index], cellX[index], cellY[index], cellZ[index]) & headMask;
            // Pushes the slot onto the front of its bucket's list. A bucket can mix cells that
            // hash alike, and compute filters those out.
            next[index] = heads[bucket];
            heads[bucket] = index;
        }
    }

    /**
     * Sums position and velocity over same-level, same-type mobs within radius found in the 3x3x3
     * block of cells, up to the neighbour cap. It then adds the unit direction to their centre,
     * their mean velocity and a unit separation push, each scaled by its weight.
     */
    private void compute(int index) {
        float cohesionX = 0.0F;
        float cohesionY = 0.0F;
        float cohesionZ = 0.0F;
        float alignmentX = 0.0F;
        float alignmentY = 0.0F;
        float alignmentZ = 0.0F;
        float separationX = 0.0F;
        float separationY = 0.0F;
        float separationZ = 0.0F;
        int neighbors = 0;

        search:
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    int searchX = cellX[index] + dx;
                    int searchY = cellY[index] + dy;
                    int searchZ = cellZ[index] + dz;
                    for (int other = heads[hash(dimensions[index], searchX, searchY, searchZ) & headMask]; other >= 0; other = next[other]) {
                        // Bucket lists can hold mobs from other cells, levels or groups through
                        // hash collisions, so the exact cell is rechecked before any distance
                        // work.
                        if (other == index || dimensions[other] != dimensions[index] || groups[other] != groups[index]
                                || cellX[other] != searchX || cellY[other] != searchY || cellZ[other] != searchZ) {
                            continue;
                        }

                        float offsetX = x[other] - x[index];
                        float offsetY = y[other] - y[index];
                        float offsetZ = z[other] - z[index];
                        float distance = offsetX * offsetX + offsetY * offsetY + offsetZ * offsetZ;
                        // Keeps only neighbours within radius. Mobs at almost the same position
                        // are skipped because they give no direction, and the negated form also
                        // drops NaN distances.
                        if (!(distance > 0.000001F && distance <= radiusSquared)) {
                            continue;
                        }

                        cohesionX += x[other];
                        cohesionY += y[other];
                        cohesionZ += z[other];
                        alignmentX += vx[other];
                        alignmentY += vy[other];
                        alignmentZ += vz[other];

                        if (distance <= separationRadiusSquared) {
                            // Dividing the offset by the squared distance gives a push of length
                            // 1/distance away from the neighbour. Along x, distance 0.5 gives -2
                            // and distance 2 gives -0.5. The 0.01 floor caps the push at 10,
                            // reached at distance 0.1.
                            float inverseDistance = 1.0F / Math.max(0.01F, distance);
                            separationX -= offsetX * inverseDistance;
                            separationY -= offsetY * inverseDistance;
                            separationZ -= offsetZ * inverseDistance;
                        }

                        // The cap counts accepted neighbours including this one. Breaking the
                        // labelled loop leaves all 27 cells at once.
                        int maximumNeighbors = parrotProfile[index] ? 7 : MAX_NEIGHBORS;
                        if (++neighbors >= maximumNeighbors) {
                            break search;
                        }
                    }
                }
            }
        }

        // With no neighbours the steering is zeroed rather than left over from an earlier
        // snapshot.
        if (neighbors == 0) {
            outX[index] = 0.0F;
            outY[index] = 0.0F;
            outZ[index] = 0.0F;
            return;
        }

        float inverseNeighbors = 1.0F / neighbors;
        float toCenterX = cohesionX * inverseNeighbors - x[index];
        float toCenterY = cohesionY * inverseNeighbors - y[index];
        float toCenterZ = cohesionZ * inverseNeighbors - z[index];

        // These scale each vector to unit length. inverseSqrt returns 0 for a zero vector, so an
        // empty separation sum or a mob sitting at the centre adds nothing instead of dividing by
        // zero.
        float centerInverseLength = inverseSqrt(toCenterX * toCenterX + toCenterY * toCenterY + toCenterZ * toCenterZ);
        float separationInverseLength = inverseSqrt(separationX * separationX + separationY * separationY + separationZ * separationZ);

        if (parrotProfile[index]) {
            float speedInverseLength = inverseSqrt(vx[index] * vx[index] + vy[index] * vy[index] + vz[index] * vz[index]);
            float directionX = vx[index] * speedInverseLength;
            float directionY = vy[index] * speedInverseLength;
            float directionZ = vz[index] * speedInverseLength;

            // A mob with zero velocity has no flight direction, so the parrot reshaping is
            // skipped.
            if (speedInverseLength > 0.0F) {
                // Favour sideways cohesion over pulling along the flight direction.
                float centerForward = toCenterX * directionX + toCenterY * directionY + toCenterZ * directionZ;
                // Splits toCenter into its part along the flight direction, scaled by 0.65, and
                // the rest, scaled by 1.5. With direction (1,0,0) and toCenter (2,1,0) the result
                // is (1.3,1.5,0).
                toCenterX = directionX * centerForward * 0.65F + (toCenterX - directionX * centerForward) * 1.5F;
                toCenterY = directionY * centerForward * 0.65F + (toCenterY - directionY * centerForward) * 1.5F;
                toCenterZ = directionZ * centerForward * 0.65F + (toCenterZ - directionZ * centerForward) * 1.5F;

                // Separation loses its forward component entirely, so parrots are pushed apart
                // only sideways.
                float separationForward = separationX * directionX + separationY * directionY + separationZ * directionZ;
                separationX -= directionX * separationForward;
                separationY -= directionY * separationForward;
                separationZ -= directionZ * separationForward;

                // The lengths are recomputed because the reshaped vectors are normalised below.
                centerInverseLength = inverseSqrt(toCenterX * toCenterX + toCenterY * toCenterY + toCenterZ * toCenterZ);
                separationInverseLength = inverseSqrt(separationX * separationX + separationY * separationY + separationZ * separationZ);
            }
        }

        // Cohesion and separation add unit vectors times their weights. Alignment uses the
        // unnormalised mean neighbour velocity, so its strength also grows with neighbour speed.
        outX[index] = toCenterX * centerInverseLength * cohesionWeight
                + alignmentX * inverseNeighbors * alignmentWeight
                + separationX * separationInverseLength * separationWeight;
        outY[index] = toCenterY * centerInverseLength * cohesionWeight
                + alignmentY * inverseNeighbors * alignmentWeight
                + separationY * separationInverseLength * separationWeight;
        outZ[index] = toCenterZ * centerInverseLength * cohesionWeight
                + alignmentZ * inverseNeighbors * alignmentWeight
                + separationZ * separationInverseLength * separationWeight;
    }

    // Fast approximate 1/sqrt with one Newton step; returns 0 for near-zero input.
    private static float inverseSqrt(float value) {
        // Returning 0 here lets callers multiply a zero vector by the result without getting NaN
        // or infinity.
        if (value <= 0.000001F) {
            return 0.0F;
        }

        int bits = Float.floatToRawIntBits(value);
        float result = Float.intBitsToFloat(0x5f3759df - (bits >> 1));
        return result * (1.5F - 0.5F * value * result * result);
    }

    private int floorCell(float coordinate) {
        // Floor division keeps negative coordinates in the right cell: with cell size 4, x = -0.5
        // maps to cell -1, not 0.
        return (int) Math.floor(coordinate / cellSize);
    }

    private static int hash(int dimension, int x, int y, int z) {
        // Mixes the level code and cell coordinates with multiplications that wrap on overflow.
        // The final shift folds high bits down because callers keep only the low bits through
        // headMask.
        int hash = dimension * 0x9e3779b9;
        hash ^= x * 0x8da6b343;
        hash ^= y * 0xd8163841;
        hash ^= z * 0xcb1ab31f;
        return hash ^ (hash >>> 16);
    }

    /**
     * Doubles the slot arrays from their current length until required fits, copying the existing
     * contents; for example, 200 mobs take the arrays from 64 to 256. The map size passed in is an
     * upper bound on the number of living mobs.
     */
    private void ensureCapacity(int required) {
        if (required <= mobs.length) {
            return;
        }

        int capacity = mobs.length;
        while (capacity < required) {
            capacity <<= 1;
        }

        mobs = Arrays.copyOf(mobs, capacity);
        groups = Arrays.copyOf(groups, capacity);
        dimensions = Arrays.copyOf(dimensions, capacity);
        parrotProfile = Arrays.copyOf(parrotProfile, capacity);
        cellX = Arrays.copyOf(cellX, capacity);
        cellY = Arrays.copyOf(cellY, capacity);
        cellZ = Arrays.copyOf(cellZ, capacity);
        next = Arrays.copyOf(next, capacity);
        x = Arrays.copyOf(x, capacity);
        y = Arrays.copyOf(y, capacity);
        z = Arrays.copyOf(z, capacity);
        vx = Arrays.copyOf(vx, capacity);
        vy = Arrays.copyOf(vy, capacity);
        vz = Arrays.copyOf(vz, capacity);
        outX = Arrays.copyOf(outX, capacity);
        outY = Arrays.copyOf(outY, capacity);
        outZ = Arrays.copyOf(outZ, capacity);
    }
}
