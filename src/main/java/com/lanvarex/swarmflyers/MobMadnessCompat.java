/*
 * Answers whether an entity has a custom attack by calling an optional mod's static API method
 * through reflection. The Method is resolved once when the class loads and stays null if that
 * fails. In that case, or if the call throws or returns anything but true, the answer is false.
 */
package com.lanvarex.swarmflyers;

import java.lang.reflect.Method;

import net.minecraft.world.entity.Entity;

final class MobMadnessCompat {
    private static final Method HAS_CUSTOM_ATTACK = findMethod();

    private MobMadnessCompat() {
    }

    static boolean hasCustomAttack(Entity entity) {
        if (HAS_CUSTOM_ATTACK == null) {
            return false;
        }
        try {
            // The target is null because the looked-up method is called as a static method; a null
            // or false result both count as false.
            return Boolean.TRUE.equals(HAS_CUSTOM_ATTACK.invoke(null, entity));
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return false;
        }
    }

    // Looked up reflectively so the optional mod is not required at runtime.
    private static Method findMethod() {
        try {
            return Class.forName("com.anobs.mobmoons.api.MobMadnessApi").getMethod("hasCustomAttack", Entity.class);
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return null;
        }
    }
}
