/*
 * Move control that leaves steering to the flocking code: tick does nothing, and
 * requestedDestination returns the wanted position, switching to WAIT and returning null once the
 * mob is within one block of it.
 */
package com.lanvarex.swarmflyers;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.phys.Vec3;

final class SwarmMoveControl extends MoveControl {
    SwarmMoveControl(Mob mob) {
        super(mob);
    }

    @Override
    public void tick() {
        // Boids owns steering; intentionally do not walk to vanilla move-control targets.
    }

    Vec3 requestedDestination() {
        if (!hasWanted()) return null;
        Vec3 target = new Vec3(getWantedX(), getWantedY(), getWantedZ());
        if (target.distanceToSqr(mob.position()) < 1.0) {
            operation = MoveControl.Operation.WAIT;
            return null;
        }
        return target;
    }
}
