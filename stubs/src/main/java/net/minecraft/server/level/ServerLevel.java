// Stand-in for the game's server level: a small square world of block states (air wherever
// nothing was placed), the entities in it, its clock, and a record of the particles sent.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;

public final class ServerLevel extends Level {
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final List<ServerPlayer> players = new ArrayList<>();
    private final List<String> particles = new ArrayList<>();
    private final int loadedRadius;
    private final int minY;
    private final int maxY;
    private long gameTime;

    /** Loaded where |x| and |z| are below loadedRadius and minY <= y <= maxY. */
    public ServerLevel(int loadedRadius, int minY, int maxY) {
        this.loadedRadius = loadedRadius;
        this.minY = minY;
        this.maxY = maxY;
    }

    public long getGameTime() {
        return gameTime;
    }

    public void advanceTime() {
        gameTime++;
    }

    public int getMinY() {
        return minY;
    }

    /** The highest block Y, inclusive. */
    public int getMaxY() {
        return maxY;
    }

    public boolean hasChunkAt(BlockPos position) {
        return Math.abs(position.getX()) < loadedRadius && Math.abs(position.getZ()) < loadedRadius
                && position.getY() >= minY && position.getY() <= maxY;
    }

    public BlockState getBlockState(BlockPos position) {
        return blocks.getOrDefault(position, Blocks.AIR.defaultBlockState());
    }

    public void setBlock(BlockPos position, BlockState state) {
        blocks.put(new BlockPos(position.getX(), position.getY(), position.getZ()), state);
    }

    public FluidState getFluidState(BlockPos position) {
        return getBlockState(position).hasFluid() ? FluidState.WATER : FluidState.EMPTY;
    }

    /** The first free Y above the highest solid or fluid block of the column, or the bottom. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        for (int y = maxY; y >= minY; y--) {
            BlockState state = getBlockState(new BlockPos(x, y, z));
            if (state.isSolid() || state.hasFluid()) return y + 1;
        }
        return minY;
    }

    /** Whether a box overlaps any solid block. */
    public boolean collidesWithBlocks(AABB box) {
        for (int x = (int) Math.floor(box.minX); x < box.maxX; x++) {
            for (int y = (int) Math.floor(box.minY); y < box.maxY; y++) {
                for (int z = (int) Math.floor(box.minZ); z < box.maxZ; z++) {
                    if (getBlockState(new BlockPos(x, y, z)).isSolid()) return true;
                }
            }
        }
        return false;
    }

    public boolean addFreshEntity(Entity entity) {
        entities.add(entity);
        if (entity instanceof ServerPlayer player) players.add(player);
        return true;
    }

    /** A copy, so entities may be added while the caller walks it. */
    public List<Entity> getEntities() {
        return new ArrayList<>(entities);
    }

    /** The dead leave the level at the end of a tick; players stay to be seen. */
    public void removeDeadEntities() {
        entities.removeIf(entity -> !entity.isAlive() && !(entity instanceof ServerPlayer));
    }

    /** Players never leave, so the list is kept as they join. */
    public List<ServerPlayer> players() {
        return players;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> predicate) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entities) {
            if (type.isInstance(entity) && entity.getBoundingBox().intersects(box) && predicate.test(type.cast(entity))) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }

    /** Nobody watches the stand-in, so particles are only recorded for the host to show. */
    public int sendParticles(Identifier type, double x, double y, double z, int count,
                             double spreadX, double spreadY, double spreadZ, double speed) {
        particles.add(String.format(Locale.ROOT, "%s x%d at (%.1f, %.1f, %.1f)", type, count, x, y, z));
        return count;
    }

    /** The particles sent since the last call. */
    public List<String> takeParticles() {
        List<String> sent = new ArrayList<>(particles);
        particles.clear();
        return sent;
    }
}
