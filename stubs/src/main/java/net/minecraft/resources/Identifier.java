// Stand-in for the game's resource identifier: "namespace:path", with the namespace
// "minecraft" when none is given.
package net.minecraft.resources;

public final class Identifier {
    private final String namespace;
    private final String path;

    private Identifier(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    /** Returns null for text that is no valid id, so callers can reject it. */
    public static Identifier tryParse(String text) {
        int separator = text.indexOf(':');
        String namespace = separator < 0 ? "minecraft" : text.substring(0, separator);
        String path = text.substring(separator + 1);
        if (!validCharacters(namespace, false) || !validCharacters(path, true)) return null;
        return new Identifier(namespace, path);
    }

    private static boolean validCharacters(String text, boolean allowSlash) {
        // Empty parts fail here, while the game's parser keeps an empty path and reads ":stone" as
        // minecraft:stone instead of returning null.
        if (text.isEmpty()) return false;
        for (char character : text.toCharArray()) {
            boolean valid = character >= 'a' && character <= 'z' || character >= '0' && character <= '9'
                    || character == '_' || character == '-' || character == '.' || allowSlash && character == '/';
            if (!valid) return false;
        }
        return true;
    }

    public String getPath() {
        return path;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Identifier identifier && namespace.equals(identifier.namespace) && path.equals(identifier.path);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + path.hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
