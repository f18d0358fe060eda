package com.lanvarex.swarmflyers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.BooleanSupplier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ambient.Bat;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** Fatigue fills in flight, tired flyers land on a safe surface, rest drains it, a near player wakes them. */
class RestTest {
    /** Ticks until the condition holds, at most the given number; false if it never did. */
    private static boolean tickUntil(TestServer server, int ticks, BooleanSupplier condition) {
        for (int tick = 0; tick < ticks; tick++) {
            server.tick(1);
            if (condition.getAsBoolean()) return true;
        }
        return false;
    }

    private static TestServer tiringServer(int maxY) throws CommandSyntaxException {
        TestServer server = new TestServer(maxY);
        server.configure(SwarmConfig.FATIGUE_FILL_TICKS, 20);
        server.configure(SwarmConfig.REST_DURATION_TICKS, 40);
        server.configure(SwarmConfig.REST_SPOOK_DISTANCE, 0.0);
        // Patrol points stay inside the small world.
        server.configure(SwarmConfig.MAX_PATROL_PLAYER_DISTANCE, 16.0);
        server.run("swarmflyer set waypoint_interval 100 200");
        return server;
    }

    @Test
    void tiredBeeLandsOnTheGroundRestsAndFliesOnceRested() throws CommandSyntaxException {
        TestServer server = tiringServer(31);
        try {
            server.spawn("minecraft:player", 0.5, 1.0, 0.5);
            Mob bee = server.spawn("minecraft:bee", 0.5, 6.0, 0.5);
            assertTrue(tickUntil(server, 4000, () -> bee.onGround() && bee.getDeltaMovement().equals(Vec3.ZERO)), "landed");
            Vec3 restingAt = bee.position();
            server.tick(30);
            assertEquals(restingAt.toString(), bee.position().toString());
            // Rest drains the full bar in twice the rest duration.
            assertTrue(tickUntil(server, 60, () -> !bee.getDeltaMovement().equals(Vec3.ZERO)), "woke");
        } finally {
            server.close();
        }
    }

    @Test
    void tiredBatHangsUnderTheRoofAndANearPlayerSpooksIt() throws CommandSyntaxException {
        // The roof is the top of the world, so every patrol point lies under it.
        TestServer server = tiringServer(12);
        try {
            server.fill(Blocks.STONE, -31, 12, -31, 31, 12, 31);
            ServerPlayer player = server.spawn("minecraft:player", 0.5, 1.0, 0.5);
            Bat bat = server.spawn("minecraft:bat", 0.5, 6.0, 0.5);
            assertTrue(tickUntil(server, 4000, bat::isResting), "hanging");
            assertTrue(bat.getBoundingBox().maxY > 11.9);

            server.configure(SwarmConfig.REST_SPOOK_DISTANCE, 8.0);
            player.setPos(bat.getX(), bat.getY() - 4.0, bat.getZ());
            server.tick(1);
            assertFalse(bat.isResting());
        } finally {
            server.close();
        }
    }
}
