// Stand-in for the loader's client reload-listener registration event (mod bus): listeners run in the order added.
package net.neoforged.neoforge.client.event;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AddClientReloadListenersEvent extends Event implements IModBusEvent {
    private final Map<Identifier, PreparableReloadListener> listeners = new LinkedHashMap<>();

    public void addListener(Identifier key, PreparableReloadListener listener) {
        if (listeners.putIfAbsent(key, listener) != null) throw new IllegalArgumentException("Duplicate reload listener " + key);
    }

    /** What was added; read by the game once the event has run. */
    public List<PreparableReloadListener> listeners() { return new ArrayList<>(listeners.values()); }
}
