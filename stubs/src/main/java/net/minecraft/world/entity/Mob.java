// Stand-in for the game's mob: a target, a move control, senses and a random seeded by its id.
// It runs no AI goals of its own.
package net.minecraft.world.entity;

import java.util.Random;

import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.sensing.Sensing;
import net.minecraft.world.level.Level;

public class Mob extends LivingEntity {
    public MoveControl moveControl = new MoveControl(this);

    private final Sensing sensing = new Sensing(this);
    private final Random random = new Random(getId());
    private LivingEntity target;

    public Mob(EntityType<?> type, Level level) {
        super(type, level);
    }

    public MoveControl getMoveControl() {
        return moveControl;
    }

    public LivingEntity getTarget() {
        return target;
    }

    public void setTarget(LivingEntity target) {
        this.target = target;
    }

    public Sensing getSensing() {
        return sensing;
    }

    public Random getRandom() {
        return random;
    }

    @Override
    public boolean tick() {
        moveControl.tick();
        return super.tick();
    }
}
