/*
 * Turns one flying-mob config entry into an immutable profile: entity ID, fatigue flag, landing
 * style, target groups and an optional attack. parse reads the ID and then applies each
 * pipe-separated option over the defaults, logging and skipping any option it cannot read.
 * parseAttack reads the colon-separated attack spec.
 */
package com.lanvarex.swarmflyers;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import net.minecraft.resources.Identifier;

record SwarmMobProfile(Identifier entityId, boolean fatigue, Landing landing, Set<String> targets, Attack attack) {
    enum Landing { NONE, NORMAL, INVERSE }
    enum AttackType { MELEE, PROJECTILE }
    record Attack(AttackType type, double damage, double speed, double range, Identifier projectile) {}

    static SwarmMobProfile parse(String entry) {
        String[] parts = entry.split("\\|");
        Identifier id = Identifier.tryParse(parts[0].trim());
        if (id == null) return null;
        boolean fatigue = true;
        // Landing defaults to inverse for any entity whose path is bat, in any namespace.
        Landing landing = id.getPath().equals("bat") ? Landing.INVERSE : Landing.NORMAL;
        Set<String> targets = new HashSet<>();
        Attack attack = null;
        for (int i = 1; i < parts.length; i++) {
            String option = parts[i].trim();
            int separator = option.indexOf(':');
            String key = (separator < 0 ? option : option.substring(0, separator)).trim().toLowerCase(Locale.ROOT);
            // A bare option such as fatigue counts as true. The value is everything after the
            // first colon, so attack values keep their own colons.
            String value = separator < 0 ? "true" : option.substring(separator + 1).trim();
            try {
                switch (key) {
                    case "fatigue" -> fatigue = Boolean.parseBoolean(value);
                    case "landing" -> landing = Landing.valueOf(value.toUpperCase(Locale.ROOT));
                    case "targets" -> Arrays.stream(value.split(",")).map(String::trim).map(v -> v.toLowerCase(Locale.ROOT))
                            .filter(v -> !v.isEmpty()).forEach(targets::add);
                    case "passive_aggro", "attack" -> attack = parseAttack(value);
                    default -> SwarmFlyers.LOGGER.warn("Unknown flying mob option '{}' in '{}'", key, entry);
                }
            } catch (IllegalArgumentException exception) {
                SwarmFlyers.LOGGER.warn("Invalid flying mob option '{}' in '{}': {}", option, entry, exception.getMessage());
            }
        }
        // Applied after the loop, so fatigue:false gives landing none even when a landing option
        // is present.
        if (!fatigue) landing = Landing.NONE;
        return new SwarmMobProfile(id, fatigue, landing, Set.copyOf(targets), attack);
    }

    private static Attack parseAttack(String value) {
        // For example, projectile:2:1.5:16:minecraft:arrow splits into six fields: type, damage 2,
        // speed 1.5 and range 16, then minecraft and arrow, which are rejoined into the projectile
        // ID.
        String[] fields = value.split(":");
        if (fields.length < 4) throw new IllegalArgumentException("attack requires type:damage:speed:range[:projectile_id]");
        AttackType type = AttackType.valueOf(fields[0].trim().toUpperCase(Locale.ROOT));
        double damage = Double.parseDouble(fields[1].trim());
        double speed = Double.parseDouble(fields[2].trim());
        double range = Double.parseDouble(fields[3].trim());
        Identifier projectile = null;
        if (type == AttackType.PROJECTILE) {
            if (fields.length < 6) throw new IllegalArgumentException("projectile attack requires a namespaced projectile ID");
            projectile = Identifier.tryParse(String.join(":", Arrays.copyOfRange(fields, 4, fields.length)).trim());
            if (projectile == null) throw new IllegalArgumentException("invalid projectile ID");
        }
        // Low values are clamped rather than rejected: damage below 0 becomes 0, speed below 0.05
        // becomes 0.05 and range below 0.5 becomes 0.5.
        return new Attack(type, Math.max(0.0, damage), Math.max(0.05, speed), Math.max(0.5, range), projectile);
    }

    boolean targetsPlayers() { return targets.contains("players"); }
    boolean targetsMobs() { return targets.contains("mobs"); }
}
