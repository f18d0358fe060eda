// Stand-in for the game's registries: ids both ways, fixed when the host starts.
package net.minecraft.core;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;

public final class Registry<T> {
    private final Map<Identifier, T> byId = new HashMap<>();
    private final Map<T, Identifier> byValue = new IdentityHashMap<>();

    /**
     * A repeated id overwrites here; the game's registries reject duplicates.
     */
    public void register(String id, T value) {
        Identifier identifier = Identifier.tryParse(id);
        byId.put(identifier, value);
        byValue.put(value, identifier);
    }

    public Identifier getKey(T value) {
        return byValue.get(value);
    }

    public boolean containsKey(Identifier id) {
        return byId.containsKey(id);
    }

    public Optional<T> getOptional(Identifier id) {
        return Optional.ofNullable(byId.get(id));
    }
}
