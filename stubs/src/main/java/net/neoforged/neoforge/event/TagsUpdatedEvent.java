// Stand-in for the loader's tags-updated event (game bus), fired once the tags are bound.
package net.neoforged.neoforge.event;

import net.neoforged.bus.api.Event;

public class TagsUpdatedEvent extends Event {
    public enum UpdateCause { SERVER_DATA_LOAD, CLIENT_PACKET_RECEIVED }

    public TagsUpdatedEvent(UpdateCause cause) {}
}
