// Stand-in for the game's server loop: one level, ticked with the loader's tick events around
// the entities' own ticks.
package net.minecraft.server;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class MinecraftServer {
    private final IEventBus gameBus;
    private final ServerLevel level;

    public MinecraftServer(IEventBus gameBus, ServerLevel level) {
        this.gameBus = gameBus;
        this.level = level;
    }

    public void tickServer() {
        gameBus.post(new ServerTickEvent.Pre());
        level.advanceTime();
        for (Entity entity : level.getEntities()) {
            if (!entity.isAlive()) continue;
            entity.tick();
            gameBus.post(new EntityTickEvent.Post(entity));
        }
        level.removeDeadEntities();
        gameBus.post(new ServerTickEvent.Post());
    }
}
