// Stand-in for the game's entity: a box that moves by its delta movement each tick, stopped by
// solid blocks, falling unless it has no gravity.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private static int lastId;

    public float yRotO;
    public float xRotO;

    private final int id = ++lastId;
    private final EntityType<?> type;
    private final ServerLevel level;
    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot;
    private float xRot;
    private boolean onGround;
    private boolean noGravity;
    private boolean removed;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = (ServerLevel) level;
    }

    public Level level() {
        return level;
    }

    public EntityType<?> getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    public Vec3 position() {
        return position;
    }

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    /** The height at this fraction of the entity's own height. */
    public double getY(double heightFraction) {
        return position.y + type.height() * heightFraction;
    }

    public double getEyeY() {
        // Every kind's eyes sit at 0.85 of its height here; the game lets a type set its own, so a
        // player's eyes are at 1.62, not 1.53.
        return getY(0.85);
    }

    public Vec3 getEyePosition() {
        return new Vec3(getX(), getEyeY(), getZ());
    }

    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(position);
    }

    public AABB getBoundingBox() {
        double halfWidth = type.width() / 2.0;
        return new AABB(getX() - halfWidth, getY(), getZ() - halfWidth, getX() + halfWidth, getY(1.0), getZ() + halfWidth);
    }

    public double distanceToSqr(Entity other) {
        return position.distanceToSqr(other.position);
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 deltaMovement) {
        this.deltaMovement = deltaMovement;
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    /** Yaw 0 looks along +Z; a positive pitch looks down. */
    public Vec3 getLookAngle() {
        double yaw = Math.toRadians(yRot);
        double pitch = Math.toRadians(xRot);
        return new Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    public boolean isNoGravity() {
        return noGravity;
    }

    public void setNoGravity(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public boolean onGround() {
        return onGround;
    }

    public boolean isAlive() {
        return !removed;
    }

    public void discard() {
        removed = true;
    }

    /** Nobody listens to the stand-in. */
    public void playSound(Identifier sound, float volume, float pitch) {
    }

    public DamageSources damageSources() {
        return new DamageSources();
    }

    /**
     * The host's physics for one tick: moves axis by axis, stopping short of solid blocks, and
     * returns whether a block stopped it.
     */
    public boolean tick() {
        // The game's Entity.tick returns nothing and leaves movement to each kind of entity; here
        // this one method moves every entity and reports a block stop.
        if (!noGravity) deltaMovement = deltaMovement.add(0.0, -0.08, 0.0);
        boolean blocked = false;
        double[] wanted = {deltaMovement.x, deltaMovement.y, deltaMovement.z};
        for (int axis = 0; axis < 3; axis++) {
            double allowed = wanted[axis];
            // Backs off in twentieths of the step, so a stopped entity ends up close to the face.
            for (int part = 20; part > 0 && level.collidesWithBlocks(moved(axis, allowed)); part--) {
                allowed = wanted[axis] * (part - 1) / 20.0;
            }
            if (allowed != wanted[axis]) {
                blocked = true;
                wanted[axis] = 0.0;
            }
            position = position.add(axis == 0 ? allowed : 0.0, axis == 1 ? allowed : 0.0, axis == 2 ? allowed : 0.0);
        }
        onGround = level.collidesWithBlocks(getBoundingBox().move(0.0, -0.05, 0.0));
        // Ground friction is 0.6 here; the game multiplies the block's friction, 0.6 for most
        // blocks, by 0.91, giving 0.546.
        double friction = noGravity ? 1.0 : onGround ? 0.6 : 0.91;
        deltaMovement = new Vec3(wanted[0] * friction, wanted[1] * (noGravity ? 1.0 : 0.98), wanted[2] * friction);
        if (getY() < level.getMinY() - 64) discard();
        return blocked;
    }

    private AABB moved(int axis, double amount) {
        return getBoundingBox().move(axis == 0 ? amount : 0.0, axis == 1 ? amount : 0.0, axis == 2 ? amount : 0.0);
    }
}
