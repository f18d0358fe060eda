/*
 * Gives each test its own server to drive. spawn places entities, tick advances the game, and run
 * sends a command line through the dispatcher taken from the posted RegisterCommandsEvent.
 * particlesOver and the feedback list expose what the level and the console emitted. The
 * constructor's order matters: the dispatcher comes from the posted event, and the level must
 * exist before the server and console that wrap it. configure and close work as a pair: the first
 * records a setting's original value, and the second writes it back.
 */
package com.lanvarex.swarmflyers;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * Joins the mod to the stand-in host as the example's start does: the mod constructed with a
 * container, its subscribers on a game bus, and a level of stone ground ticked by the server.
 * close() stops the server and puts back the config values a test changed.
 */
final class TestServer {
    /**
     * Collects, in order, every feedback string handed to the console source built in the
     * constructor.
     */
    final List<String> feedback = new ArrayList<>();
    final ServerLevel level;
    final CommandSourceStack console;

    private final IEventBus gameBus = BusBuilder.builder().build();
    private final CommandDispatcher<CommandSourceStack> dispatcher;
    private final MinecraftServer server;
    /**
     * One entry per changed setting, mapped to the value it had before this server first changed
     * it.
     */
    private final Map<ModConfigSpec.ConfigValue<Object>, Object> changedConfig = new HashMap<>();

    /** Stone from the bottom of the world (y -8) up to y 0 where |x| and |z| are below 32. */
    TestServer(int maxY) {
        // Constructed only for its side effects, such as registering the config; the bus and
        // container are then dropped.
        new SwarmFlyers(BusBuilder.builder().build(), new ModContainer());
        gameBus.register(SwarmController.class);
        gameBus.register(SwarmCommands.class);
        // post hands the fresh dispatcher to the subscribers registered above and returns the
        // event, whose dispatcher is kept for run.
        dispatcher = gameBus.post(new RegisterCommandsEvent(new CommandDispatcher<>())).getDispatcher();
        level = new ServerLevel(32, -8, maxY);
        // The stone covers y -8 to 0 inclusive, so mobs spawned at y 1.0 stand on its top layer.
        fill(Blocks.STONE, -31, -8, -31, 31, 0, 31);
        server = new MinecraftServer(gameBus, level);
        // Permission level 4 passes every requirement of level 4 or lower, such as
        // Commands.LEVEL_GAMEMASTERS (2).
        console = new CommandSourceStack(level, 4, feedback::add);
    }

    TestServer() {
        this(31);
    }

    void fill(Block block, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        // Bounds are inclusive on every axis, so the constructor's call sets 63 × 9 × 63 = 35,721
        // blocks.
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) level.setBlock(new BlockPos(x, y, z), block.defaultBlockState());
            }
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Entity> T spawn(String id, double x, double y, double z) {
        // An id that names no registered entity type throws NoSuchElementException from
        // orElseThrow.
        Entity entity = BuiltInRegistries.ENTITY_TYPE.getOptional(Identifier.tryParse(id)).orElseThrow()
                .create(level, EntitySpawnReason.EVENT);
        entity.setPos(x, y, z);
        level.addFreshEntity(entity);
        // The cast is not checked here; asking for the wrong type fails with ClassCastException
        // where the caller assigns the result.
        return (T) entity;
    }

    void tick(int ticks) {
        // Each pass is one full server tick, so tick(20) is one game second.
        for (int tick = 0; tick < ticks; tick++) server.tickServer();
    }

    int run(String command) throws CommandSyntaxException {
        return dispatcher.execute(command, console);
    }

    /**
     * Runs a command as a source other than the console, for example one with a lower permission
     * level.
     */
    int run(String command, CommandSourceStack source) throws CommandSyntaxException {
        return dispatcher.execute(command, source);
    }

    /** The particles sent over the coming ticks. */
    List<String> particlesOver(int ticks) {
        // Throws away particles sent before the call, so the returned list holds only those from
        // the coming ticks.
        level.takeParticles();
        tick(ticks);
        return level.takeParticles();
    }

    @SuppressWarnings("unchecked")
    <T> void configure(ModConfigSpec.ConfigValue<T> value, T setting) {
        // putIfAbsent keeps the first original when the same setting is configured twice. The cast
        // only lets settings of different types share one map.
        changedConfig.putIfAbsent((ModConfigSpec.ConfigValue<Object>) value, value.get());
        value.set(setting);
    }

    void close() {
        // Config values come back last, after every entity is discarded and ServerStoppedEvent is
        // posted.
        level.getEntities().forEach(Entity::discard);
        gameBus.post(new ServerStoppedEvent());
        changedConfig.forEach(ModConfigSpec.ConfigValue::set);
    }
}
