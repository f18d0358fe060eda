package com.lanvarex.swarmflyers.example;

import com.anobs.mobmoons.api.MobMadnessApi;
import com.lanvarex.swarmflyers.SwarmCommands;
import com.lanvarex.swarmflyers.SwarmConfig;
import com.lanvarex.swarmflyers.SwarmController;
import com.lanvarex.swarmflyers.SwarmFlyers;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ambient.Bat;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * The loader's and the server's part, done by hand on the stand-ins: constructs the mod,
 * registers its event subscribers on the game's bus, builds a small level and runs each console
 * line as the server console, then 20 ticks.
 */
public final class ExampleServer {
    private static final int TICKS_PER_LINE = 20;
    /** A console line that starts so stands in for editing flyingMobs in the config file. */
    private static final String CONFIG_LINE = "flyingMobs=";
    /** A console line that starts so runs as a player who is no operator (permission level 0). */
    private static final String PLAYER_LINE = "player:";

    private ExampleServer() {
    }

    public static void main(String[] arguments) throws IOException {
        new SwarmFlyers(BusBuilder.builder().build(), new ModContainer());
        // Arguments stand in for the flyingMobs entries of the config file the loader reads.
        if (arguments.length > 0) SwarmConfig.FLYING_MOBS.set(List.of(arguments));

        IEventBus gameBus = BusBuilder.builder().build();
        gameBus.register(SwarmController.class);
        gameBus.register(SwarmCommands.class);
        CommandDispatcher<CommandSourceStack> dispatcher =
                gameBus.post(new RegisterCommandsEvent(new CommandDispatcher<>())).getDispatcher();

        ServerLevel level = buildLevel();
        Entity survivor = level.players().get(0);
        // The game's own teleport command, here only for the player, to walk up to the flyers.
        dispatcher.register(Commands.literal("tp").then(Commands.argument("position", BlockPosArgument.blockPos())
                .executes(context -> {
                    BlockPos position = BlockPosArgument.getLoadedBlockPos(context, "position");
                    survivor.setPos(position.getX() + 0.5, position.getY(), position.getZ() + 0.5);
                    context.getSource().sendSuccess(() -> Component.literal("Teleported the player to " + position), true);
                    return 1;
                })));
        MinecraftServer server = new MinecraftServer(gameBus, level);
        CommandSourceStack console = new CommandSourceStack(level, 4, System.out::println);
        CommandSourceStack player = new CommandSourceStack(level, 0, System.out::println);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            String command = line.strip();
            boolean asPlayer = command.startsWith(PLAYER_LINE);
            run(asPlayer ? command.substring(PLAYER_LINE.length()).strip() : command, dispatcher, asPlayer ? player : console);
            for (int tick = 0; tick < TICKS_PER_LINE; tick++) server.tickServer();
            printStatus(level);
        }
        gameBus.post(new ServerStoppedEvent());
    }

    private static void run(String line, CommandDispatcher<CommandSourceStack> dispatcher, CommandSourceStack source) {
        if (line.startsWith(CONFIG_LINE)) {
            SwarmConfig.FLYING_MOBS.set(Arrays.stream(line.substring(CONFIG_LINE.length()).split(";"))
                    .map(String::strip).filter(entry -> !entry.isEmpty()).toList());
            System.out.println("flyingMobs = " + SwarmConfig.FLYING_MOBS.get());
        } else if (!line.isEmpty()) {
            try {
                dispatcher.execute(line, source);
            } catch (CommandSyntaxException exception) {
                System.out.println("Error: " + exception.getMessage());
            }
        }
    }

    /**
     * Stone ground with a magma block in it, a stone roof over the west side for bats to hang
     * from, just under the top of the world, so that patrol points lie beneath it; one survival
     * player, bees, bats, parrots and a zombie.
     */
    private static ServerLevel buildLevel() {
        ServerLevel level = new ServerLevel(64, -8, 21);
        for (int x = -63; x < 64; x++) {
            for (int z = -63; z < 64; z++) {
                // Ground down to the bottom of the world, so no air lies under it within reach.
                for (int y = -8; y <= 0; y++) level.setBlock(new BlockPos(x, y, z), Blocks.STONE.defaultBlockState());
                if (x <= -8) level.setBlock(new BlockPos(x, 20, z), Blocks.STONE.defaultBlockState());
            }
        }
        level.setBlock(new BlockPos(6, 0, 6), Blocks.MAGMA_BLOCK.defaultBlockState());
        spawn(level, "minecraft:player", 0, 1, 0);
        for (int index = 0; index < 4; index++) spawn(level, "minecraft:bee", 4 + index, 4, 2);
        for (int index = 0; index < 3; index++) spawn(level, "minecraft:bat", -14 - index, 6, 0);
        for (int index = 0; index < 3; index++) spawn(level, "minecraft:parrot", 2, 5, -4 - index);
        spawn(level, "minecraft:zombie", 10, 1, 10);
        return level;
    }

    /** Mobs of the type named by the mobMadness system property get a custom attack from that mod's stand-in. */
    private static void spawn(ServerLevel level, String id, int x, int y, int z) {
        Entity entity = BuiltInRegistries.ENTITY_TYPE.getOptional(Identifier.tryParse(id)).orElseThrow()
                .create(level, EntitySpawnReason.EVENT);
        entity.setPos(x + 0.5, y, z + 0.5);
        level.addFreshEntity(entity);
        if (id.equals(System.getProperty("mobMadness"))) MobMadnessApi.setCustomAttack(entity, true);
    }

    private static void printStatus(ServerLevel level) {
        System.out.println("-- tick " + level.getGameTime());
        for (Entity entity : level.getEntities()) {
            StringBuilder status = new StringBuilder(String.format(Locale.ROOT, "%s #%d at %s speed %.3f",
                    BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()), entity.getId(), entity.position(),
                    entity.getDeltaMovement().length()));
            if (entity instanceof LivingEntity living) status.append(String.format(Locale.ROOT, " health %.1f", living.getHealth()));
            if (entity instanceof Mob mob) {
                status.append(' ').append(mob.getMoveControl().getClass().getSimpleName())
                        .append(mob.isNoGravity() ? " no-gravity" : " gravity");
                if (mob.getTarget() != null) status.append(" target #").append(mob.getTarget().getId());
            }
            if (entity.onGround()) status.append(" on-ground");
            if (entity instanceof Bat bat && bat.isResting()) status.append(" resting");
            if (entity instanceof AbstractArrow arrow) {
                status.append(" owner #").append(arrow.getOwner().getId()).append(" damage ").append(arrow.getBaseDamage());
            }
            System.out.println(status);
        }
        level.takeParticles().forEach(particle -> System.out.println("particles: " + particle));
    }
}
