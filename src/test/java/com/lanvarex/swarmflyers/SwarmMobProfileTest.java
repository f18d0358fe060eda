/*
 * Checks how SwarmMobProfile.parse reads a flyingMobs entry: an entity id followed by options
 * separated by '|', written as key:value. The tests pin down the defaults, case and spacing, how
 * fatigue overrides landing, target lists, attack fields and their floors, and that one bad option
 * is skipped while the rest of the entry survives. Only the last test needs the server, to set
 * FLYING_MOBS so SwarmConfig can drop entries that do not parse; the others call the parser
 * directly.
 */
package com.lanvarex.swarmflyers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The flyingMobs entry parser, and the config correcting the list with it. */
class SwarmMobProfileTest {
    private final TestServer server = new TestServer();

    @AfterEach
    void stop() {
        server.close();
    }

    @Test
    void defaultsGiveFatigueAndLandInverseOnlyForBats() {
        SwarmMobProfile bee = SwarmMobProfile.parse("minecraft:bee");
        assertEquals(Identifier.tryParse("minecraft:bee"), bee.entityId());
        assertTrue(bee.fatigue());
        assertEquals(SwarmMobProfile.Landing.NORMAL, bee.landing());
        assertTrue(bee.targets().isEmpty());
        assertNull(bee.attack());
        // Surrounding spaces are trimmed, and bats default to INVERSE landing while the bee above
        // got NORMAL.
        assertEquals(SwarmMobProfile.Landing.INVERSE, SwarmMobProfile.parse(" bat ").landing());
    }

    @Test
    void fatigueOffMeansNoLandingWhereverItStands() {
        // With fatigue:false or fatigue:no, landing becomes NONE whatever landing says, in either
        // order of the two options.
        assertEquals(SwarmMobProfile.Landing.NONE, SwarmMobProfile.parse("minecraft:bee | fatigue:false | landing:inverse").landing());
        assertEquals(SwarmMobProfile.Landing.NONE, SwarmMobProfile.parse("minecraft:bee | landing:inverse | fatigue:no").landing());
        // A bare fatigue with no value reads as true. Landing values ignore case, and an explicit
        // NORMAL replaces the bat's INVERSE default.
        SwarmMobProfile bare = SwarmMobProfile.parse("minecraft:bat | fatigue | landing:NORMAL");
        assertTrue(bare.fatigue());
        assertEquals(SwarmMobProfile.Landing.NORMAL, bare.landing());
    }

    @Test
    void targetsAndAttacksAreRead() {
        // Targets are trimmed and lower-cased, and the empty item between the two commas is
        // dropped. passive_aggro fills attack() with type, damage, speed and range (MELEE, 2.0,
        // 1.5, 3.0) and no projectile.
        SwarmMobProfile profile = SwarmMobProfile.parse(
                "minecraft:bee | targets: Players, minecraft:Zombie ,, mobs | passive_aggro:melee:2:1.5:3");
        assertEquals(Set.of("players", "minecraft:zombie", "mobs"), profile.targets());
        assertTrue(profile.targetsPlayers() && profile.targetsMobs());
        assertEquals(new SwarmMobProfile.Attack(SwarmMobProfile.AttackType.MELEE, 2.0, 1.5, 3.0, null), profile.attack());

        // The projectile id minecraft:arrow carries its own colon yet comes out whole, while -1, 0
        // and 0 come out as 0.0, 0.05 and 0.5.
        SwarmMobProfile archer = SwarmMobProfile.parse("minecraft:parrot | attack:projectile:-1:0:0:minecraft:arrow");
        // Damage, speed and range are raised to their floors.
        assertEquals(new SwarmMobProfile.Attack(SwarmMobProfile.AttackType.PROJECTILE, 0.0, 0.05, 0.5,
                Identifier.tryParse("minecraft:arrow")), archer.attack());
    }

    @Test
    void badOptionsAreSkippedWhileTheRestOfTheEntryStands() {
        // Each option fails a different way: an unknown landing value, an unknown key, too few
        // attack fields, an unknown attack type, a non-numeric damage, a projectile id without a
        // namespace, and an id with capitals and '!'.
        for (String option : List.of("landing:sideways", "speed:3", "attack:melee:2:1", "attack:laser:2:1:3",
                "attack:melee:two:1:3", "attack:projectile:2:1:16:arrow", "attack:projectile:2:1:16:minecraft:Arrow!")) {
            // Each bad option sits between a valid id and targets:players. The bat's INVERSE
            // landing and the parsed targets show that parsing went on past it and left the other
            // fields alone.
            SwarmMobProfile profile = SwarmMobProfile.parse("minecraft:bat | " + option + " | targets:players");
            assertEquals(SwarmMobProfile.Landing.INVERSE, profile.landing(), option);
            assertNull(profile.attack(), option);
            assertTrue(profile.targetsPlayers(), option);
        }
    }

    @Test
    void entryWithoutAValidIdIsRejectedAndDroppedFromTheConfig() {
        // An empty entry and an id with capitals both give null, so unlike option values, the id
        // is not lower-cased.
        assertNull(SwarmMobProfile.parse(""));
        assertNull(SwarmMobProfile.parse("Minecraft:Bee | fatigue:true"));

        // Setting the list through the spec corrects it. The entry with no valid id is removed,
        // but minecraft:unicorn stays, so a well-formed id is kept even when no such entity exists
        // in vanilla.
        server.configure(SwarmConfig.FLYING_MOBS, List.of("minecraft:bee", "not an id | fatigue:true", "minecraft:unicorn"));
        assertEquals(List.of("minecraft:bee", "minecraft:unicorn"), SwarmConfig.FLYING_MOBS.get());
    }
}
