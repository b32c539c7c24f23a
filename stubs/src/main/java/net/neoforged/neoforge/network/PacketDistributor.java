// Stand-in for the loader's packet sender: encodes the payload to bytes with its codec and
// hands the decoded copy to the client handler of the integrated client, when it should receive it.
package net.neoforged.neoforge.network;

import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class PacketDistributor {
    private PacketDistributor() {}

    /** To players whose client has the chunk loaded. */
    public static void sendToPlayersTrackingChunk(ServerLevel level, ChunkPos chunk, CustomPacketPayload payload, CustomPacketPayload... more) {
        var mc = Minecraft.getInstance();
        if (mc == null || mc.level.getChunkSource().getChunk(chunk.x(), chunk.z(), false) == null) return;
        deliver(payload);
        for (CustomPacketPayload p : more) deliver(p);
    }

    public static void sendToAllPlayers(CustomPacketPayload payload, CustomPacketPayload... more) {
        deliver(payload);
        for (CustomPacketPayload p : more) deliver(p);
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(T payload) {
        var mc = Minecraft.getInstance();
        if (mc == null) return;
        var bound = (PayloadRegistrar.ClientBound<T>) PayloadRegistrar.clientBound(payload.type().id());
        var out = new RegistryFriendlyByteBuf();
        ((StreamCodec<RegistryFriendlyByteBuf, T>) bound.codec()).encode(out, payload);
        var in = new RegistryFriendlyByteBuf(out.toByteArray());
        T received = ((StreamCodec<RegistryFriendlyByteBuf, T>) bound.codec()).decode(in);
        if (in.readableBytes() != 0) throw new IllegalStateException("Packet " + payload.type().id() + " was larger than its codec read");
        ((IPayloadHandler<T>) bound.handler()).handle(received, () -> mc.player);
    }
}
