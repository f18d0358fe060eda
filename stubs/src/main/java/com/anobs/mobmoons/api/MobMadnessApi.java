// Stand-in for the optional Mob Madness mod's API: it answers false unless the host has said
// that a mob has its own custom attack.
package com.anobs.mobmoons.api;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.world.entity.Entity;

public final class MobMadnessApi {
    private static final Set<Entity> CUSTOM_ATTACKERS = Collections.newSetFromMap(new WeakHashMap<>());

    private MobMadnessApi() {
    }

    public static boolean hasCustomAttack(Entity entity) {
        return CUSTOM_ATTACKERS.contains(entity);
    }

    public static void setCustomAttack(Entity entity, boolean customAttack) {
        if (customAttack) CUSTOM_ATTACKERS.add(entity);
        else CUSTOM_ATTACKERS.remove(entity);
    }
}
