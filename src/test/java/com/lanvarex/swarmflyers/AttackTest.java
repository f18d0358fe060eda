/*
 * Checks on a TestServer how configured flyers pick targets and how often melee flyers hit. It
 * also checks that projectile flyers shoot arrows they own with the configured damage, and that a
 * mob given a MobMadness custom attack keeps its own behaviour. Each test sets FLYING_MOBS
 * entries, spawns entities at fixed spots, ticks the server, and reads targets, health or the
 * arrows in the level.
 */
package com.lanvarex.swarmflyers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.anobs.mobmoons.api.MobMadnessApi;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Configured targets, melee and projectile attacks, and mobs that keep their own attacks. */
class AttackTest {
    private final TestServer server = new TestServer();

    @AfterEach
    void stop() {
        // JUnit makes a new test instance, and so a new server, for every test method, and this
        // closes it.
        server.close();
    }

    /** The ticks between successive hits on the target over the coming ticks. */
    private List<Integer> gapsBetweenHits(LivingEntity target, int ticks) {
        // A hit counts only when health falls below the last recorded value, and that value
        // changes only on a drop, so a hit after healing that stays above it is not seen.
        List<Integer> gaps = new ArrayList<>();
        float health = target.getHealth();
        // -1 means no hit yet, so the first hit only starts the count; hits at ticks 3, 13 and 23
        // give gaps [10, 10].
        int lastHit = -1;
        for (int tick = 0; tick < ticks; tick++) {
            server.tick(1);
            if (target.getHealth() < health) {
                if (lastHit >= 0) gaps.add(tick - lastHit);
                lastHit = tick;
                health = target.getHealth();
            }
        }
        return gaps;
    }

    @Test
    void meleeFlyersHitTheirTargetEveryTwentyOverSpeedTicksButNeverFasterThanFive() {
        // The middle attack number is 2 for the bee and 8 for the parrot: 20 / 2 gives the
        // asserted 10 ticks, while 20 / 8 = 2.5 is held at the floor of 5.
        server.configure(SwarmConfig.FLYING_MOBS, List.of(
                "minecraft:bee | targets:players | attack:melee:0.5:2:500",
                "minecraft:parrot | targets:minecraft:zombie | attack:melee:0.5:8:500"));
        ServerPlayer player = server.spawn("minecraft:player", 0.5, 1.0, 0.5);
        Mob zombie = server.spawn("minecraft:zombie", 20.5, 1.0, 0.5);
        Mob bee = server.spawn("minecraft:bee", 3.5, 3.0, 0.5);
        Mob parrot = server.spawn("minecraft:parrot", 17.5, 3.0, 0.5);
        server.tick(12);
        assertSame(player, bee.getTarget());
        assertSame(zombie, parrot.getTarget());

        // The range covers wherever they fly: attack speed speeds up their flight too.
        List<Integer> beeGaps = gapsBetweenHits(player, 60);
        // Only the shortest gap is checked; orElseThrow fails the test if fewer than two hits land
        // in the 60 ticks.
        assertEquals(10, beeGaps.stream().min(Integer::compare).orElseThrow(), beeGaps.toString());
        List<Integer> parrotGaps = gapsBetweenHits(zombie, 60);
        assertEquals(5, parrotGaps.stream().min(Integer::compare).orElseThrow(), parrotGaps.toString());
    }

    @Test
    void playersAreTargetedOnlyInSurvivalAndMobsMeansOtherTypes() {
        server.configure(SwarmConfig.FLYING_MOBS, List.of("minecraft:bee | targets:players", "minecraft:parrot | targets:mobs"));
        // The spectator and the survival player are each 2 blocks from the bee along x, so only
        // game mode decides.
        ServerPlayer spectator = server.spawn("minecraft:player", 0.5, 1.0, 0.5);
        spectator.setGameMode("spectator");
        ServerPlayer player = server.spawn("minecraft:player", 4.5, 1.0, 0.5);
        Mob bee = server.spawn("minecraft:bee", 2.5, 3.0, 0.5);
        Mob parrot = server.spawn("minecraft:parrot", -20.5, 3.0, 0.5);
        // This parrot is 1 block from the first, far nearer than the bee, so picking the bee shows
        // that mobs leaves out the flyer's own type.
        server.spawn("minecraft:parrot", -21.5, 3.0, 0.5);
        server.tick(12);
        assertSame(player, bee.getTarget());
        assertSame(bee, parrot.getTarget());

        player.setGameMode("creative");
        // Creative mode drops the target on the next tick, and 40 more ticks bring no new one.
        server.tick(1);
        assertNull(bee.getTarget());
        server.tick(40);
        assertNull(bee.getTarget());
    }

    @Test
    void projectileFlyersShootTheirProjectileOwnedAndWithTheirDamage() {
        server.configure(SwarmConfig.FLYING_MOBS, List.of("minecraft:parrot | targets:minecraft:zombie | attack:projectile:3:1:16:minecraft:arrow"));
        Mob zombie = server.spawn("minecraft:zombie", 8.5, 1.0, 0.5);
        Mob parrot = server.spawn("minecraft:parrot", 0.5, 3.0, 0.5);
        // A one-element array lets the lambda record the arrow; if none appears in 40 ticks,
        // shot[0] stays null and getOwner fails.
        AbstractArrow[] shot = new AbstractArrow[1];
        for (int tick = 0; tick < 40 && shot[0] == null; tick++) {
            server.tick(1);
            server.level.getEntities().forEach(entity -> {
                if (entity instanceof AbstractArrow arrow) shot[0] = arrow;
            });
        }
        assertSame(parrot, shot[0].getOwner());
        assertEquals(3.0, shot[0].getBaseDamage());
        server.tick(20);
        // A zombie starts at 20 health, so 17 means one hit of the base damage 3 in these 20
        // ticks.
        assertEquals(17.0F, zombie.getHealth());
    }

    @Test
    void mobWithAMobMadnessAttackKeepsItsOwnTargetingAndAttacks() {
        server.configure(SwarmConfig.FLYING_MOBS, List.of("minecraft:bee | targets:players | attack:melee:2:1:8"));
        ServerPlayer player = server.spawn("minecraft:player", 0.5, 1.0, 0.5);
        Mob bee = server.spawn("minecraft:bee", 2.5, 3.0, 0.5);
        // Once marked, the bee takes no target and deals no damage in 60 ticks, yet keeps gravity
        // off.
        MobMadnessApi.setCustomAttack(bee, true);
        server.tick(60);
        assertNull(bee.getTarget());
        assertEquals(20.0F, player.getHealth());
        assertTrue(bee.isNoGravity(), "still in the swarm");
    }
}
