package app.layout.model2;

import java.util.HashMap;
import java.util.Map;

/**
 * The accessories of a registry by name, taken once when a batch of accessory updates starts, so
 * every lookup of the batch sees the same items.
 */
public final class AccessoryCache {

    private final Map<String, Block> items = new HashMap<>();

    public AccessoryCache(EventListener<Block, ?, ?> registry) {
        for (Block item : registry.getSnapshot()) {
            items.put(item.getName(), item);
        }
    }

    /**
     * The accessory of the given name, null if there is none.
     */
    public Block find(String name) {
        return items.get(name);
    }
}
