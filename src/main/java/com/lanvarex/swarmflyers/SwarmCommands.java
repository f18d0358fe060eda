/*
 * Registers the game-master-only /swarmflyer command tree and routes each subcommand to
 * SwarmTuning or SwarmController, reporting the outcome to the command source. The set, get and
 * reset branches get one child per SwarmTuning.Force plus a waypoint_interval child, so a new
 * force gets its commands without further code here. Waypoint subcommands act on the command
 * source's level. When the server stops, tuning is reset and waypoint particles are hidden, which
 * is why set values are reported as lasting only until restart.
 */
package com.lanvarex.swarmflyers;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.Arrays;
import java.util.stream.Collectors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

@EventBusSubscriber(modid = "swarmflyers")
public final class SwarmCommands {
    private SwarmCommands() {
    }

    @SubscribeEvent
    public static void registerCommands(RegisterCommandsEvent event) {
        // The permission check on the root applies to every subcommand beneath it. A bare
        // /swarmflyer lists the current values, the same as get.
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("swarmflyer")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .executes(context -> list(context.getSource()));

        LiteralArgumentBuilder<CommandSourceStack> set = Commands.literal("set");
        LiteralArgumentBuilder<CommandSourceStack> get = Commands.literal("get")
                .executes(context -> list(context.getSource()));
        LiteralArgumentBuilder<CommandSourceStack> reset = Commands.literal("reset")
                .executes(context -> resetAll(context.getSource()));
        LiteralArgumentBuilder<CommandSourceStack> showWaypoint = Commands.literal("showwaypoint")
                .executes(context -> toggleWaypointDisplay(context.getSource()));
        LiteralArgumentBuilder<CommandSourceStack> regenerateWaypoint = Commands.literal("regenwaypoint")
                .executes(context -> regenerateWaypoints(context.getSource()));
        // getLoadedBlockPos rejects positions in unloaded chunks or outside the world before
        // setWaypoint runs.
        LiteralArgumentBuilder<CommandSourceStack> setWaypoint = Commands.literal("setwaypoint")
                .then(Commands.argument("position", BlockPosArgument.blockPos())
                        .executes(context -> setWaypoint(
                                context.getSource(),
                                BlockPosArgument.getLoadedBlockPos(context, "position")
                        )));

        // Each lambda captures the loop's force, so each literal dispatches to its own Force. The
        // argument type limits strength to 0 to 100.
        for (SwarmTuning.Force force : SwarmTuning.Force.values()) {
            set.then(Commands.literal(force.commandName())
                    .then(Commands.argument("strength", DoubleArgumentType.doubleArg(0.0D, 100.0D))
                            .executes(context -> set(
                                    context.getSource(),
                                    force,
                                    DoubleArgumentType.getDouble(context, "strength")
                            ))));
            get.then(Commands.literal(force.commandName())
                    .executes(context -> show(context.getSource(), force)));
            reset.then(Commands.literal(force.commandName())
                    .executes(context -> reset(context.getSource(), force)));
        }

        // The argument types limit each bound to 1 to 72000 ticks separately. Their order is
        // checked in setWaypointInterval, not by the parser.
        set.then(Commands.literal("waypoint_interval")
                .then(Commands.argument("minimum_ticks", IntegerArgumentType.integer(1, 72_000))
                        .then(Commands.argument("maximum_ticks", IntegerArgumentType.integer(1, 72_000))
                                .executes(context -> setWaypointInterval(
                                        context.getSource(),
                                        IntegerArgumentType.getInteger(context, "minimum_ticks"),
                                        IntegerArgumentType.getInteger(context, "maximum_ticks")
                                )))));
        get.then(Commands.literal("waypoint_interval")
                .executes(context -> showWaypointInterval(context.getSource())));
        reset.then(Commands.literal("waypoint_interval")
                .executes(context -> resetWaypointInterval(context.getSource())));

        // All children must be attached to the builders by this point, because register builds the
        // command tree from them here.
        event.getDispatcher().register(root.then(set).then(get).then(reset).then(showWaypoint).then(regenerateWaypoint)
                .then(setWaypoint));
    }

    @SubscribeEvent
    public static void serverStopped(ServerStoppedEvent event) {
        // Clears values set by command so that a later server start in the same process begins
        // from defaults.
        SwarmTuning.resetAll();
        SwarmController.hideWaypointParticles();
    }

    private static int set(CommandSourceStack source, SwarmTuning.Force force, double value) {
        force.set(value);
        // The true flag lets the change be broadcast to other operators and logged, while
        // read-only replies pass false.
        source.sendSuccess(() -> Component.literal(
                "SwarmFlyers " + force.commandName() + " strength set to " + value + " until the server restarts."
        ), true);
        return 1;
    }

    private static int show(CommandSourceStack source, SwarmTuning.Force force) {
        source.sendSuccess(() -> Component.literal("SwarmFlyers " + force.description()), false);
        return 1;
    }

    private static int list(CommandSourceStack source) {
        // Joins every force's description into one line, then sends the waypoint interval as a
        // second message.
        String values = Arrays.stream(SwarmTuning.Force.values())
                .map(SwarmTuning.Force::description)
                .collect(Collectors.joining(", "));
        source.sendSuccess(() -> Component.literal("SwarmFlyers forces: " + values), false);
        source.sendSuccess(() -> Component.literal("SwarmFlyers " + SwarmTuning.waypointIntervalDescription()), false);
        return 1;
    }

    private static int reset(CommandSourceStack source, SwarmTuning.Force force) {
        force.reset();
        // value() is read after the reset, so the message shows the value the force now holds.
        source.sendSuccess(() -> Component.literal(
                "SwarmFlyers " + force.commandName() + " reset to " + force.value() + "."
        ), true);
        return 1;
    }

    private static int resetAll(CommandSourceStack source) {
        SwarmTuning.resetAll();
        source.sendSuccess(() -> Component.literal("All SwarmFlyers forces reset to defaults."), true);
        return 1;
    }

    private static int toggleWaypointDisplay(CommandSourceStack source) {
        // The toggle returns the new state, which picks the wording.
        boolean enabled = SwarmController.toggleWaypointParticles();
        source.sendSuccess(() -> Component.literal(
                "SwarmFlyers waypoint particles " + (enabled ? "enabled." : "disabled.")
        ), true);
        return 1;
    }

    private static int regenerateWaypoints(CommandSourceStack source) {
        int count = SwarmController.regenerateWaypoints(source.getLevel());
        // The reply reports success even when count is 0; a count of 1 gets the singular noun.
        source.sendSuccess(() -> Component.literal(
                "Regenerating " + count + " SwarmFlyer waypoint" + (count == 1 ? "." : "s.")
        ), true);
        return 1;
    }

    private static int setWaypoint(CommandSourceStack source, BlockPos position) {
        int count = SwarmController.setWaypoint(source.getLevel(), position);
        source.sendSuccess(() -> Component.literal(
                "Set waypoint for " + count + " active SwarmFlyer type" + (count == 1 ? "" : "s") + " at "
                        + position.getX() + " " + position.getY() + " " + position.getZ() + "."
        ), true);
        // A count of 0 gives a result of 0, so the command does not count as succeeded, though the
        // message is still sent as a success.
        return count > 0 ? 1 : 0;
    }

    private static int setWaypointInterval(CommandSourceStack source, int minimum, int maximum) {
        // A reversed pair is rejected before SwarmTuning is touched, so the current interval stays
        // as it was.
        if (minimum > maximum) {
            source.sendFailure(Component.literal("Minimum waypoint interval cannot exceed the maximum."));
            return 0;
        }
        SwarmTuning.setWaypointInterval(minimum, maximum);
        source.sendSuccess(() -> Component.literal(
                "SwarmFlyers waypoint interval set to " + minimum + "-" + maximum + " ticks until the server restarts."
        ), true);
        return 1;
    }

    private static int showWaypointInterval(CommandSourceStack source) {
        source.sendSuccess(() -> Component.literal("SwarmFlyers " + SwarmTuning.waypointIntervalDescription()), false);
        return 1;
    }

    private static int resetWaypointInterval(CommandSourceStack source) {
        SwarmTuning.resetWaypointInterval();
        // The bounds are read back after the reset, so the message shows the values now in force.
        source.sendSuccess(() -> Component.literal(
                "SwarmFlyers waypoint interval reset to "
                        + SwarmTuning.minimumWaypointInterval() + "-" + SwarmTuning.maximumWaypointInterval()
                        + " ticks."
        ), true);
        return 1;
    }
}
