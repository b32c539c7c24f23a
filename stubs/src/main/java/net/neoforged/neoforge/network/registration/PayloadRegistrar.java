// Stand-in for the loader's payload registrar: payload types with their codec and handler.
package net.neoforged.neoforge.network.registration;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

import java.util.HashMap;
import java.util.Map;

public class PayloadRegistrar {
    /** A registered client-bound payload. */
    public record ClientBound<T extends CustomPacketPayload>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {}

    /**
     * One table is shared by all registrars, and the stored version is never compared, unlike the
     * loader's version check when a connection is set up.
     */
    static final Map<Identifier, ClientBound<?>> TO_CLIENT = new HashMap<>();
    private final String version;

    public PayloadRegistrar(String version) { this.version = version; }

    public String version() { return version; }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        if (TO_CLIENT.putIfAbsent(type.id(), new ClientBound<>(codec, handler)) != null)
            throw new IllegalStateException("Payload " + type.id() + " is already registered");
        return this;
    }

    public static ClientBound<?> clientBound(Identifier id) {
        ClientBound<?> bound = TO_CLIENT.get(id);
        if (bound == null) throw new IllegalStateException("Payload " + id + " was never registered");
        return bound;
    }
}
