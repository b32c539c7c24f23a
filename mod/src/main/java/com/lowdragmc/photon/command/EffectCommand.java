/*
 * Turns the parsed command into a packet and sends it to clients, which then start the effect
 * locally. A packet is in block mode when pos is set and in entity mode otherwise, and the same
 * field decides the wire layout in encode and decodePacket. The command side always fills the
 * fields before sending. The client side resolves the effect id and the target, and skips any
 * target it cannot find.
 */
package com.lowdragmc.photon.command;

import com.lowdragmc.lowdraglib2.LDLib2;
import com.lowdragmc.photon.Photon;
import com.lowdragmc.photon.client.fx.BlockEffectExecutor;
import com.lowdragmc.photon.client.fx.EntityEffectExecutor;
import com.lowdragmc.photon.client.fx.FXHelper;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Server command that tells clients to play an effect at a block or on entities:
 * {@code /photon fx <fx> block <pos>} and {@code /photon fx <fx> entity <entities>}.
 */
public class EffectCommand implements CustomPacketPayload {
    public static final Identifier ID = Photon.id("effect_command");
    public static final Type<EffectCommand> TYPE = new Type<>(ID);
    /**
     * The codec calls encode to write and decodePacket to read, so the two must keep the same
     * field order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, EffectCommand> CODEC = StreamCodec.ofMember(
            (instance, buf) -> instance.encode(buf),
            buf -> decodePacket(buf));

    /**
     * Replaced by the command's fx argument before sending, and by the read identifier on decode.
     */
    private Identifier fx = Photon.id("empty");
    /**
     * Stays empty in block mode, so a decoded block packet never has a null entities array.
     */
    private int[] entities = new int[0];
    /**
     * Non-null selects block mode; encode writes this as the leading boolean.
     */
    @Nullable
    private BlockPos pos;

    @Override
    @Nonnull
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Both branches end in the same execute, and the boolean tells it which argument to read.
     */
    public static RequiredArgumentBuilder<CommandSourceStack, Identifier> createServerCommand() {
        return Commands.argument("fx", IdentifierArgument.id())
                .then(Commands.literal("block")
                        .then(Commands.argument("pos", BlockPosArgument.blockPos()).executes(c -> execute(c, true))))
                .then(Commands.literal("entity")
                        .then(Commands.argument("entities", EntityArgument.entities()).executes(c -> execute(c, false))));
    }

    private static int execute(CommandContext<CommandSourceStack> context, boolean block) throws CommandSyntaxException {
        var command = new EffectCommand();
        command.fx = IdentifierArgument.getId(context, "fx");
        if (block) {
            // Throws a CommandSyntaxException if the position is not loaded, so nothing is sent
            // for an unloaded block.
            command.pos = BlockPosArgument.getLoadedBlockPos(context, "pos");
            // Only players tracking the chunk that holds the position get the packet.
            PacketDistributor.sendToPlayersTrackingChunk(context.getSource().getLevel(), new ChunkPos(command.pos), command);
            var pos = command.pos;
            context.getSource().sendSuccess(() -> Component.literal("Playing " + command.fx + " at "
                    + pos.getX() + " " + pos.getY() + " " + pos.getZ()), false);
        } else {
            // Stores network entity ids from Entity::getId, which the client resolves again with
            // level.getEntity.
            command.entities = EntityArgument.getEntities(context, "entities").stream().mapToInt(Entity::getId).toArray();
            // Sent to every player, wherever the entities are; a client that does not have an
            // entity skips it.
            PacketDistributor.sendToAllPlayers(command);
            context.getSource().sendSuccess(() -> Component.literal("Playing " + command.fx + " on "
                    + command.entities.length + " entities"), false);
        }
        // One is the command's success result; it does not count the targets.
        return 1;
    }

    /**
     * Writes the identifier, then a block-mode flag, then either the position or a varint array.
     * For example, ids [5, 12] are written as false, then length 2, then 5 and 12.
     */
    public void encode(RegistryFriendlyByteBuf buf) {
        buf.writeIdentifier(fx);
        buf.writeBoolean(pos != null);
        if (pos != null) {
            buf.writeBlockPos(pos);
        } else {
            buf.writeVarIntArray(entities);
        }
    }

    public static EffectCommand decodePacket(RegistryFriendlyByteBuf buf) {
        var packet = new EffectCommand();
        packet.fx = buf.readIdentifier();
        // The flag written by encode picks the branch, so only one of pos and entities is read.
        if (buf.readBoolean()) {
            packet.pos = buf.readBlockPos();
        } else {
            packet.entities = buf.readVarIntArray();
        }
        return packet;
    }

    public static void execute(EffectCommand packet, IPayloadContext context) {
        // Client is marked client-only, so it is referenced only when running on the client.
        if (LDLib2.isClient()) {
            Client.execute(packet, context);
        }
    }

    @OnlyIn(Dist.CLIENT)
    private static class Client {
        public static void execute(EffectCommand packet, IPayloadContext context) {
            var fx = FXHelper.getFX(packet.fx);
            // An unknown effect id is logged and the packet is dropped without starting anything.
            if (fx == null) {
                Photon.LOGGER.warn("Cannot play effect {}: not found", packet.fx);
                return;
            }
            // Targets are looked up in the level of the player who received the packet.
            var level = context.player().level();
            if (packet.pos != null) {
                new BlockEffectExecutor(fx, level, packet.pos).start();
            } else {
                for (var id : packet.entities) {
                    var entity = level.getEntity(id);
                    if (entity != null) new EntityEffectExecutor(fx, level, entity).start();
                }
            }
        }
    }
}
