// Stand-in for the game's player: a living entity with a game mode.
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private String gameMode = "survival";

    protected Player(EntityType<?> type, Level level) {
        super(type, level);
    }

    /** "survival", "creative" or "spectator". */
    public void setGameMode(String gameMode) {
        this.gameMode = gameMode;
    }

    public boolean isSpectator() {
        return gameMode.equals("spectator");
    }

    public boolean isCreative() {
        return gameMode.equals("creative");
    }
}
