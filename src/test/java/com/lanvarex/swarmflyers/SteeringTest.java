/*
 * Exercises flyer movement on a TestServer through config values and /swarmflyer commands. It
 * covers separation while seeking one waypoint, top speed and acceleration, which waypoints get
 * replaced or expire, patrol height, wear under a crowd, player repulsion, and block repulsion by
 * block type and fatigue. Routes are read from the particle lines of showwaypoint, gathered by
 * particlesOver, which end with the route's block centre. headFor is the usual setup before a
 * fixed waypoint is given.
 */
package com.lanvarex.swarmflyers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Flocking in flight, speed, patrol routes and what repels flyers. */
class SteeringTest {
    private final TestServer server = new TestServer();

    @AfterEach
    void stop() {
        server.close();
    }

    /** Joins the flyers, then puts them back still where they were and sends their type to the waypoint. */
    private void headFor(String waypoint, Mob... flyers) throws CommandSyntaxException {
        // Eight ticks first let the flyers join the swarm; they are then put back still at their
        // start, so drift during the join cannot shift the test.
        Vec3[] starts = new Vec3[flyers.length];
        for (int index = 0; index < flyers.length; index++) starts[index] = flyers[index].position();
        server.tick(8);
        for (int index = 0; index < flyers.length; index++) {
            flyers[index].setPos(starts[index].x, starts[index].y, starts[index].z);
            flyers[index].setDeltaMovement(Vec3.ZERO);
        }
        server.run("swarmflyer setwaypoint " + waypoint);
    }

    /**
     * Two bees start 1.5 apart; with cohesion, alignment, inertia and player repulsion at 0 and
     * seek at 1, only seeking the shared waypoint and separation move them.
     */
    private double gapAfterSeparation(String strength) throws CommandSyntaxException {
        Mob left = server.spawn("minecraft:bee", -0.25, 3.0, 0.5);
        Mob right = server.spawn("minecraft:bee", 1.25, 3.0, 0.5);
        for (String force : List.of("cohesion 0", "alignment 0", "seek 1", "inertia 0", "player_repulsion 0", "separation " + strength)) {
            server.run("swarmflyer set " + force);
        }
        headFor("0 12 0", left, right);
        server.tick(8);
        // Discarding both bees lets the next call start with only its new pair.
        left.discard();
        right.discard();
        return right.getX() - left.getX();
    }

    @Test
    void separationSpreadsFlyersThatSeekTheSameWaypoint() throws CommandSyntaxException {
        // The player keeps the waypoint in place, since one with no player near is replaced;
        // separation 0 closes the 1.5 gap and 100 widens it past 2.5.
        server.spawn("minecraft:player", 0.5, 1.0, 10.5);
        assertTrue(gapAfterSeparation("0") < 1.5);
        assertTrue(gapAfterSeparation("100") > 2.5);
    }

    @Test
    void flyersReachTheirSpeedTimesTheMultiplierWithinTheAccelerationLimitAndParrotsFaceTheirFlight() {
        // With multiplier 2, the bee's 0.6 gives the asserted 1.2 and the bat's 0.3 gives 0.6.
        server.configure(SwarmConfig.SPEED_MULTIPLIER, 2.0);
        server.spawn("minecraft:player", 0.5, 1.0, 0.5);
        Mob bee = server.spawn("minecraft:bee", 5.5, 10.0, 0.5);
        Mob bat = server.spawn("minecraft:bat", -5.5, 10.0, 0.5);
        Mob parrot = server.spawn("minecraft:parrot", 0.5, 10.0, 5.5);
        double beeTopSpeed = 0.0;
        double batTopSpeed = 0.0;
        for (int tick = 0; tick < 60; tick++) {
            Vec3 before = bee.getDeltaMovement();
            server.tick(1);
            // In the first ten ticks the velocity may change by at most 0.3 per tick, with 1e-9
            // slack.
            if (tick < 10) assertTrue(bee.getDeltaMovement().subtract(before).length() <= 0.3 + 1.0E-9);
            beeTopSpeed = Math.max(beeTopSpeed, bee.getDeltaMovement().length());
            batTopSpeed = Math.max(batTopSpeed, bat.getDeltaMovement().length());
        }
        // Bees fly at their flying speed, 0.6; bats have none and use their movement speed, 0.3.
        assertEquals(1.2, beeTopSpeed, 1.0E-6);
        assertEquals(0.6, batTopSpeed, 1.0E-6);

        Vec3 heading = new Vec3(parrot.getDeltaMovement().x, 0.0, parrot.getDeltaMovement().z).normalize();
        Vec3 looking = new Vec3(parrot.getLookAngle().x, 0.0, parrot.getLookAngle().z).normalize();
        // A dot product above 0.999 keeps the horizontal look within about 2.6 degrees of the
        // flight, and body yaw must equal yaw exactly.
        assertTrue(heading.dot(looking) > 0.999, heading + " " + looking);
        assertEquals(parrot.getYRot(), parrot.yBodyRot);
    }

    @Test
    void waypointsInBlocksOrFluidsOrAwayFromPlayersOrPastTheirTimeAreReplaced() throws CommandSyntaxException {
        ServerPlayer player = server.spawn("minecraft:player", 0.5, 1.0, 0.5);
        Mob bee = server.spawn("minecraft:bee", 0.5, 6.0, 0.5);
        server.fill(Blocks.WATER, 8, 1, 8, 8, 2, 8);
        headFor("5 6 5", bee);
        server.run("swarmflyer showwaypoint");
        String open = "at (5.5, 6.5, 5.5)";
        assertTrue(server.particlesOver(5).get(0).endsWith(open));

        // In stone, in water, and just above water.
        for (String blocked : List.of("5 -2 5", "8 1 8", "8 3 8")) {
            server.run("swarmflyer setwaypoint " + blocked);
            String[] at = blocked.split(" ");
            String route = server.particlesOver(5).get(0);
            // Each blocked waypoint must be replaced, so the route may not end at that block's
            // centre.
            assertFalse(route.endsWith("at (" + at[0] + ".5, " + at[1] + ".5, " + at[2] + ".5)"), route);
        }

        server.run("swarmflyer set waypoint_interval 20 20");
        server.run("swarmflyer setwaypoint 5 6 5");
        assertTrue(server.particlesOver(5).get(0).endsWith(open));
        // After the first 5 ticks, the fourth entry of these twenty ticks comes at least 20 ticks
        // after the waypoint was set, past its 20-tick interval; only bees fly, so there is one
        // route.
        assertFalse(server.particlesOver(20).get(3).endsWith(open), "expired");

        player.setGameMode("spectator");
        server.run("swarmflyer reset waypoint_interval");
        server.run("swarmflyer setwaypoint 5 6 5");
        // A spectator does not count as a near player, so the waypoint is replaced even with the
        // default interval.
        assertFalse(server.particlesOver(5).get(0).endsWith(open), "no player near");
    }

    @Test
    void flyersUnderAPlayerFarAboveTheWorldPatrolAtItsTop() throws CommandSyntaxException {
        // More than the patrol range of 96 above the world's top, y 31.
        server.spawn("minecraft:player", 0.5, 200.0, 0.5);
        server.spawn("minecraft:bee", 0.5, 6.0, 0.5);
        server.run("swarmflyer showwaypoint");
        List<String> routes = server.particlesOver(20);
        // Routes sit in block y 30, shown at its centre 30.5, one below the top at 31.
        assertTrue(routes.get(0).contains(", 30.5, "), routes.toString());
    }

    @Test
    void routesExpireBetweenIntervalBoundsGivenInEitherOrderAndWearOutUnderACrowd() throws CommandSyntaxException {
        server.spawn("minecraft:player", 0.5, 1.0, 0.5);
        Mob bee = server.spawn("minecraft:bee", 0.5, 6.0, 0.5);
        server.configure(SwarmConfig.MIN_PATROL_WAYPOINT_INTERVAL, 40);
        server.configure(SwarmConfig.MAX_PATROL_WAYPOINT_INTERVAL, 20);
        server.run("swarmflyer showwaypoint");
        List<String> routes = server.particlesOver(200);
        // The bounds are given reversed; with routes lasting at most 40 ticks, 200 ticks must show
        // at least five distinct ones.
        assertTrue(routes.stream().distinct().count() >= 5, routes.toString());

        server.configure(SwarmConfig.MIN_PATROL_WAYPOINT_INTERVAL, 12_000);
        // Intervals of 12,000 ticks rule out expiry within the 600 ticks below, so only the crowd
        // can change the route.
        server.configure(SwarmConfig.MAX_PATROL_WAYPOINT_INTERVAL, 12_000);
        // Slow flyers hover on the spot instead of circling it.
        server.configure(SwarmConfig.SPEED_MULTIPLIER, 0.05);
        Mob[] crowd = new Mob[12];
        for (int index = 0; index < crowd.length; index++) crowd[index] = server.spawn("minecraft:bee", 20.5, 6.0, 20.5);
        // The first spawned bee is swapped for the earlier one so that it too is reset and sent;
        // the swapped-out bee stays in the level.
        crowd[0] = bee;
        // Beyond the player's repulsion radius, where nothing keeps them off it.
        headFor("20 6 20", crowd);
        String crowded = "at (20.5, 6.5, 20.5)";
        assertTrue(server.particlesOver(5).get(0).endsWith(crowded));
        assertFalse(server.particlesOver(600).stream().allMatch(route -> route.endsWith(crowded)), "worn out");
    }

    @Test
    void untargetedFlyersAreRepelledByPlayers() throws CommandSyntaxException {
        server.spawn("minecraft:player", 0.5, 1.0, 0.5);
        Mob bee = server.spawn("minecraft:bee", 3.5, 2.5, 0.5);
        headFor("3 2 0", bee);
        server.tick(60);
        // The waypoint lies 3 blocks from the player, yet the bee ends past x 9, so repulsion wins
        // over seeking.
        assertTrue(bee.getX() > 9.0, bee.position().toString());
    }

    /** How far toward a wall at x 8 a bee gets on its way to x 16, fresh or tired. */
    private static double reach(Block wall, boolean tired) throws CommandSyntaxException {
        TestServer world = new TestServer();
        try {
            if (tired) world.configure(SwarmConfig.FATIGUE_FILL_TICKS, 20);
            world.fill(wall, 8, 1, -31, 8, 31, 31);
            world.spawn("minecraft:player", 0.5, 1.0, -20.5);
            Mob bee = world.spawn("minecraft:bee", 0.5, 6.0, 0.5);
            world.run("swarmflyer set block_repulsion 2");
            world.run("swarmflyer set player_repulsion 0");
            world.tick(30);
            bee.setPos(0.5, 6.0, 0.5);
            bee.setDeltaMovement(Vec3.ZERO);
            world.run("swarmflyer setwaypoint 16 6 0");
            double reach = 0.0;
            for (int tick = 0; tick < 80; tick++) {
                world.tick(1);
                reach = Math.max(reach, bee.getX());
            }
            return reach;
        } finally {
            world.close();
        }
    }

    @Test
    void hazardsAndFluidsRepelEveryFlyerButPlainBlocksOnlyThoseNotYetTired() throws CommandSyntaxException {
        // The shared server is closed first, since reach builds its own worlds.
        server.close();
        // Fresh bees stop short of stone and tired ones pass 7.5, but magma and water keep even
        // tired bees below 7.
        assertTrue(reach(Blocks.STONE, false) < 7.0);
        assertTrue(reach(Blocks.STONE, true) > 7.5);
        assertTrue(reach(Blocks.MAGMA_BLOCK, true) < 7.0);
        assertTrue(reach(Blocks.WATER, true) < 7.0);
    }
}
