// Stand-in for the loader's event posted once the server has stopped.
package net.neoforged.neoforge.event.server;

import net.neoforged.bus.api.Event;

public final class ServerStoppedEvent extends Event {
}
