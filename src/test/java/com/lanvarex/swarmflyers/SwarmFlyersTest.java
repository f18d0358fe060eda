/*
 * Tests that the mod loads and that mobs join and leave the swarm. Each test gets a new TestServer
 * from the field initializer, spawns mobs, ticks the server, and then checks the mob's move
 * control and gravity flag. stop() runs after every test, so entities are discarded and changed
 * config values are restored before the next test starts.
 */
package com.lanvarex.swarmflyers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Loading, and joining and leaving the swarm. */
class SwarmFlyersTest {
    private final TestServer server = new TestServer();

    @AfterEach
    void stop() {
        server.close();
    }

    @Test
    void loaderFindsTheModAndItRegistersItsCommonConfig() throws IOException {
        ModContainer container = new ModContainer();
        // The constructor must register SwarmConfig.SPEC as the COMMON config on the container
        // passed in; the test does not keep the freshly built bus.
        new SwarmFlyers(BusBuilder.builder().build(), container);
        assertSame(SwarmConfig.SPEC, container.getConfig(ModConfig.Type.COMMON));

        // The modId in the packaged mods.toml must equal the @Mod annotation's value, and the
        // whole file is printed on a mismatch. If the resource is missing, toml is null and
        // readAllBytes fails with a NullPointerException.
        try (InputStream toml = SwarmFlyers.class.getResourceAsStream("/META-INF/neoforge.mods.toml")) {
            String text = new String(toml.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(text.contains("modId = \"" + SwarmFlyers.class.getAnnotation(Mod.class).value() + "\""), text);
        }
    }

    @Test
    void configuredBeeJoinsTheSwarmAndMoves() {
        Mob bee = server.spawn("minecraft:bee", 0.5, 4.0, 0.5);
        server.spawn("minecraft:player", 5.5, 1.0, 5.5);
        server.tick(20);

        assertInstanceOf(SwarmMoveControl.class, bee.getMoveControl());
        assertTrue(bee.isNoGravity());
        // distanceToSqr compares squared distances, so a result above 1.0 means the bee ended more
        // than one block from where it spawned.
        assertTrue(bee.position().distanceToSqr(new Vec3(0.5, 4.0, 0.5)) > 1.0, "the bee flew off");
    }

    @Test
    void mobWhoseTypeLeavesTheListGetsItsOwnControlAndGravityBack() {
        Mob bee = server.spawn("minecraft:bee", 0.5, 4.0, 0.5);
        Mob zombie = server.spawn("minecraft:zombie", 3.5, 1.0, 3.5);
        // Taken before any tick so the later assertSame proves the bee gets back this same object
        // rather than a new control.
        MoveControl ownControl = bee.getMoveControl();
        server.tick(2);
        assertTrue(bee.isNoGravity());

        // A list holding only parrots takes bees out of the swarm; configure records the old list
        // so close() can restore it.
        server.configure(SwarmConfig.FLYING_MOBS, List.of("minecraft:parrot"));
        server.tick(2);

        assertSame(ownControl, bee.getMoveControl());
        assertFalse(bee.isNoGravity());
        // The zombie was never listed, so it must keep gravity and a plain MoveControl. The exact
        // class is compared, so any subclass, SwarmMoveControl included, would fail.
        assertFalse(zombie.isNoGravity());
        assertEquals(MoveControl.class, zombie.getMoveControl().getClass());
    }
}
