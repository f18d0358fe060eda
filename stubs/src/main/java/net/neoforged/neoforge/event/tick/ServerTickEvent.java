// Stand-in for the loader's server tick events, posted before and after each tick's work.
package net.neoforged.neoforge.event.tick;

import net.neoforged.bus.api.Event;

public abstract class ServerTickEvent extends Event {
    public static final class Pre extends ServerTickEvent {
    }

    public static final class Post extends ServerTickEvent {
    }
}
