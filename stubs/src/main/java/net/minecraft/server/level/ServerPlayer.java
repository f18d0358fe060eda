// Stand-in for the game's server-side player, made through the minecraft:player entity type.
package net.minecraft.server.level;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public final class ServerPlayer extends Player {
    public ServerPlayer(EntityType<?> type, Level level) {
        super(type, level);
    }
}
