/*
 * Runs /swarmflyer through TestServer.run and checks its return values, the feedback lines
 * gathered in server.feedback, and parser errors. It covers listing, setting, getting and
 * resetting forces and the waypoint interval, and argument bounds with the operator check. It also
 * covers the showwaypoint particle toggle and the counts reported by regenwaypoint and
 * setwaypoint. Values set by command are reported as temporary, and after close they read as
 * defaults again.
 */
package com.lanvarex.swarmflyers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** /swarmflyer through the dispatcher that RegisterCommandsEvent hands out. */
class SwarmCommandsTest {
    private final TestServer server = new TestServer();

    @AfterEach
    void stop() {
        server.close();
    }

    @Test
    void bareAndGetListEveryForceAndTheWaypointInterval() throws CommandSyntaxException {
        String forces = "SwarmFlyers forces: cohesion=0.120 (default), alignment=0.350 (default), separation=1.000 (default), "
                + "seek=0.080 (default), block_repulsion=0.350 (default), player_repulsion=0.450 (default), inertia=0.550 (default)";
        List<String> expected = List.of(forces, "SwarmFlyers waypoint_interval=2400-6000 ticks (default)");
        // The bare command returns 1 and prints the same two lines as get.
        assertEquals(1, server.run("swarmflyer"));
        assertEquals(expected, server.feedback);
        server.feedback.clear();
        // A leading slash is accepted.
        server.run("/swarmflyer get");
        assertEquals(expected, server.feedback);
    }

    @Test
    void setGetAndResetOneForceOrAll() throws CommandSyntaxException {
        server.run("swarmflyer set block_repulsion 12.5");
        server.run("swarmflyer set inertia 0");
        server.run("swarmflyer get block_repulsion");
        // Set values print with three decimals and are marked temporary, while the reset line
        // prints the default as 0.35.
        server.run("swarmflyer reset block_repulsion");
        server.run("swarmflyer get inertia");
        // Reset with no name resets every force, so inertia reads 0.550 (default) again.
        server.run("swarmflyer reset");
        server.run("swarmflyer get inertia");
        assertEquals(List.of(
                "SwarmFlyers block_repulsion strength set to 12.5 until the server restarts.",
                "SwarmFlyers inertia strength set to 0.0 until the server restarts.",
                "SwarmFlyers block_repulsion=12.500 (temporary)",
                "SwarmFlyers block_repulsion reset to 0.35.",
                "SwarmFlyers inertia=0.000 (temporary)",
                "All SwarmFlyers forces reset to defaults.",
                "SwarmFlyers inertia=0.550 (default)"), server.feedback);
    }

    @Test
    void waypointIntervalIsSetShownAndResetAndAMinimumAboveTheMaximumFails() throws CommandSyntaxException {
        // A minimum above the maximum is no parse error: run returns 0 with a Failed line, while
        // equal bounds are accepted.
        assertEquals(0, server.run("swarmflyer set waypoint_interval 300 200"));
        assertEquals(1, server.run("swarmflyer set waypoint_interval 200 200"));
        server.run("swarmflyer get waypoint_interval");
        server.run("swarmflyer reset waypoint_interval");
        assertEquals(List.of(
                "Failed: Minimum waypoint interval cannot exceed the maximum.",
                "SwarmFlyers waypoint interval set to 200-200 ticks until the server restarts.",
                "SwarmFlyers waypoint_interval=200-200 ticks (temporary)",
                "SwarmFlyers waypoint interval reset to 2400-6000 ticks."), server.feedback);
    }

    @Test
    void parserRefusesBadInputAndNonOperators() {
        // Each fails in parsing: a value over 100, a negative or non-numeric value, a missing
        // value, interval bounds 0 and 72001, an unknown subcommand, and setwaypoint with two
        // coordinates or at x 40 or y 40.
        for (String command : List.of("swarmflyer set cohesion 100.5", "swarmflyer set seek -1", "swarmflyer set seek x",
                "swarmflyer set seek", "swarmflyer set waypoint_interval 0 10", "swarmflyer set waypoint_interval 10 72001",
                "swarmflyer fly", "swarmflyer setwaypoint 1 2", "swarmflyer setwaypoint 40 5 0", "swarmflyer setwaypoint 0 40 0")) {
            assertThrows(CommandSyntaxException.class, () -> server.run(command), command);
        }
        // A source at permission level 1 is refused: the run throws and adds no feedback.
        CommandSourceStack player = new CommandSourceStack(server.level, 1, server.feedback::add);
        assertThrows(CommandSyntaxException.class, () -> server.run("swarmflyer get", player));
        assertTrue(server.feedback.isEmpty());
        assertEquals("Number must not be more than 100.0, found 100.5",
                assertThrows(CommandSyntaxException.class, () -> server.run("swarmflyer set cohesion 100.5")).getMessage());
    }

    @Test
    void showWaypointSendsEndRodsAtEachRouteEveryFifthTickUntilToggledOffOrStopped() throws CommandSyntaxException {
        server.spawn("minecraft:player", 0.5, 1.0, 0.5);
        server.spawn("minecraft:bee", 0.5, 5.0, 0.5);
        server.spawn("minecraft:parrot", 5.5, 5.0, 0.5);
        server.tick(8);
        assertEquals(1, server.run("swarmflyer setwaypoint 10 6 10"));
        server.run("swarmflyer showwaypoint");

        List<String> particles = server.particlesOver(10);
        // Bee and parrot are two types with one route each, and 10 ticks hold two emissions, one
        // every fifth tick: 2 × 2 = 4 entries, all at the centre of block 10 6 10.
        assertEquals(4, particles.size(), particles.toString());
        assertTrue(particles.stream().allMatch(line -> line.equals("minecraft:end_rod x4 at (10.5, 6.5, 10.5)")), particles.toString());
        server.run("swarmflyer showwaypoint");
        assertEquals(List.of(), server.particlesOver(10));

        server.run("swarmflyer showwaypoint");
        server.run("swarmflyer set seek 5");
        // Closing stops the particles and drops temporary values, so seek, set to 5 before close,
        // reads as the default 0.080.
        server.close();
        server.run("swarmflyer get seek");
        assertEquals(List.of(), server.particlesOver(10));
        assertEquals("SwarmFlyers seek=0.080 (default)", server.feedback.get(server.feedback.size() - 1));
    }

    @Test
    void regenWaypointDropsTheLevelsRoutesAndSetWaypointSendsFlyersThere() throws CommandSyntaxException {
        server.spawn("minecraft:player", 0.5, 1.0, 0.5);
        Mob bee = server.spawn("minecraft:bee", 0.5, 5.0, 0.5);
        server.spawn("minecraft:bat", 2.5, 5.0, 0.5);
        // No routes exist before any tick, so this reports 0; after 8 ticks the next reports 2,
        // for the bee and the bat.
        server.run("swarmflyer regenwaypoint");
        // Routes are made once a flock snapshot holds the new flyers, within two update intervals.
        server.tick(8);
        server.run("swarmflyer regenwaypoint");
        server.run("swarmflyer setwaypoint -20 8 15");
        assertEquals(List.of("Regenerating 0 SwarmFlyer waypoints.", "Regenerating 2 SwarmFlyer waypoints.",
                "Set waypoint for 2 active SwarmFlyer types at -20 8 15."), server.feedback);

        double closest = Double.MAX_VALUE;
        for (int tick = 0; tick < 100; tick++) {
            server.tick(1);
            closest = Math.min(closest, bee.position().distanceToSqr(new Vec3(-19.5, 8.5, 15.5)));
        }
        // The waypoint shows at block centre (-19.5, 8.5, 15.5), and a squared distance under 4
        // means the bee came within 2 blocks.
        assertTrue(closest < 4.0, "closest " + Math.sqrt(closest));
    }
}
