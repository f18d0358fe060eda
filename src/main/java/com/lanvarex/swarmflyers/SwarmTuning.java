/*
 * Holds in-memory overrides for the flocking weights and the patrol waypoint interval on top of
 * SwarmConfig. A getter returns the override if one is set and otherwise reads the config value
 * live, so config changes show through until something is overridden. resetAll drops every
 * override. The fields are volatile, so a value set on one thread is visible to reads on another.
 */
package com.lanvarex.swarmflyers;

import java.util.Locale;
import java.util.function.DoubleSupplier;

final class SwarmTuning {
    enum Force {
        COHESION("cohesion", () -> SwarmConfig.COHESION_WEIGHT.get()),
        ALIGNMENT("alignment", () -> SwarmConfig.ALIGNMENT_WEIGHT.get()),
        SEPARATION("separation", () -> SwarmConfig.SEPARATION_WEIGHT.get()),
        SEEK("seek", () -> SwarmConfig.SEEK_WEIGHT.get()),
        /**
         * Block repulsion has no config entry; its default is a fixed 0.35.
         */
        BLOCK_REPULSION("block_repulsion", () -> 0.35),
        PLAYER_REPULSION("player_repulsion", () -> SwarmConfig.PLAYER_REPULSION_WEIGHT.get()),
        INERTIA("inertia", () -> SwarmConfig.INERTIA_WEIGHT.get());

        private final String commandName;
        private final DoubleSupplier configuredValue;
        /**
         * NaN marks "no override", so any real number, including zero or a negative value, can be
         * set as an override.
         */
        private volatile double override = Double.NaN;

        Force(String commandName, DoubleSupplier configuredValue) {
            this.commandName = commandName;
            this.configuredValue = configuredValue;
        }

        String commandName() { return commandName; }

        double value() { return Double.isNaN(override) ? configuredValue.getAsDouble() : override; }

        boolean isOverridden() { return !Double.isNaN(override); }

        void set(double value) { override = value; }

        void reset() { override = Double.NaN; }

        String description() {
            // For example, cohesion with no override prints cohesion=0.120 (default).
            return commandName + "=" + String.format(Locale.ROOT, "%.3f", value())
                    + (isOverridden() ? " (temporary)" : " (default)");
        }
    }

    /**
     * -1 means no override. Any negative value passed to setWaypointInterval also falls back to
     * the config.
     */
    private static volatile int minimumWaypointInterval = -1;
    private static volatile int maximumWaypointInterval = -1;

    private SwarmTuning() {
    }

    static int minimumWaypointInterval() {
        return minimumWaypointInterval < 0 ? SwarmConfig.MIN_PATROL_WAYPOINT_INTERVAL.get() : minimumWaypointInterval;
    }

    static int maximumWaypointInterval() {
        return maximumWaypointInterval < 0 ? SwarmConfig.MAX_PATROL_WAYPOINT_INTERVAL.get() : maximumWaypointInterval;
    }

    static void setWaypointInterval(int minimum, int maximum) {
        minimumWaypointInterval = minimum;
        maximumWaypointInterval = maximum;
    }

    static void resetWaypointInterval() {
        minimumWaypointInterval = -1;
        maximumWaypointInterval = -1;
    }

    static String waypointIntervalDescription() {
        return "waypoint_interval=" + minimumWaypointInterval() + "-" + maximumWaypointInterval() + " ticks"
                + (minimumWaypointInterval < 0 ? " (default)" : " (temporary)");
    }

    static void resetAll() {
        for (Force force : Force.values()) force.reset();
        resetWaypointInterval();
    }
}
