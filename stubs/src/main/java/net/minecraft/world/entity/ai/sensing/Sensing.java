// Stand-in for the game's mob senses: sight from eye to eye, blocked only by solid blocks.
package net.minecraft.world.entity.ai.sensing;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public final class Sensing {
    private final Mob mob;

    public Sensing(Mob mob) {
        this.mob = mob;
    }

    public boolean hasLineOfSight(Entity target) {
        ServerLevel level = (ServerLevel) mob.level();
        Vec3 from = mob.getEyePosition();
        Vec3 path = target.getEyePosition().subtract(from);
        // Samples every quarter block along the way.
        int samples = (int) Math.ceil(path.length() * 4.0);
        for (int sample = 1; sample < samples; sample++) {
            Vec3 point = from.add(path.scale(sample / (double) samples));
            if (level.getBlockState(BlockPos.containing(point)).isSolid()) return false;
        }
        return true;
    }
}
