/*
 * Builds a "section" command whose entity and block branches each offer one literal per Action,
 * with a section string for named actions and an optional FX location. Running the command fills a
 * packet and sends it either to all players or to the players tracking the target block's chunk.
 * The packet is written and read field by field in a fixed order. On the client, the effect
 * executors cached for the block position or for each entity id receive the action on every
 * running effect's section control, filtered by location when one is given.
 */
package com.lowdragmc.photon.command;

import com.lowdragmc.lowdraglib2.LDLib2;
import com.lowdragmc.photon.Photon;
import com.lowdragmc.photon.client.fx.BlockEffectExecutor;
import com.lowdragmc.photon.client.fx.EntityEffectExecutor;
import com.lowdragmc.photon.client.fx.FXEffectExecutor;
import com.lowdragmc.photon.client.fx.FXRuntime;
import com.lowdragmc.photon.client.fx.timeline.SectionControl;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server command that tells clients to run a {@link SectionControl} action on the effects attached
 * to the given entities or to the effects at a block position.
 */
public class EffectSectionCommand implements CustomPacketPayload {
    public static final Identifier ID = Photon.id("effect_section_command");
    public static final Type<EffectSectionCommand> TYPE = new Type<>(ID);
    /**
     * Both directions delegate to encode and decodePacket, so those two methods must keep the same
     * field order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, EffectSectionCommand> CODEC = StreamCodec.ofMember(
            (instance, buf) -> instance.encode(buf),
            buf -> decodePacket(buf));

    /**
     * The section action to run on the client.
     *
     * @see SectionControl
     */
    public enum Action {
        JUMP, QUEUE, ADVANCE, RELEASE;

        /**
         * This decides which arguments the command tree offers and whether execute reads the
         * "section" argument; ADVANCE and RELEASE take no section name.
         */
        boolean named() {
            return this == JUMP || this == QUEUE;
        }
    }

    /**
     * Holds entity network ids and is used only when pos is null; it starts empty so encode never
     * writes a null array.
     */
    private int[] entities = new int[0];
    /**
     * A non-null value selects block mode; encode writes a flag and then either this or the entity
     * ids, never both.
     */
    @Nullable
    private BlockPos pos;
    private Action action = Action.JUMP;
    /**
     * This stays empty for ADVANCE and RELEASE but is still written, because encode writes it
     * unconditionally.
     */
    private String section = "";
    /**
     * When non-null, only effects whose FX has this location are affected.
     */
    @Nullable
    private Identifier location;

    @Override
    @Nonnull
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static LiteralArgumentBuilder<CommandSourceStack> createServerCommand() {
        return Commands.literal("section")
                .then(Commands.literal("entity")
                        .then(actions(Commands.argument("entities", EntityArgument.entities()), false)))
                .then(Commands.literal("block")
                        .then(actions(Commands.argument("pos", BlockPosArgument.blockPos()), true)));
    }

    /**
     * Generic so the entity and block-position argument builders receive the same subtree; the
     * block flag is captured into each executes lambda and tells execute which argument to read.
     */
    private static <T extends ArgumentBuilder<CommandSourceStack, T>> T actions(T target, boolean block) {
        for (Action action : Action.values()) {
            var literal = Commands.literal(action.name().toLowerCase(Locale.ROOT));
            // A new location node is built for each action, and its lambda passes true so that
            // execute reads the identifier; it hangs after the section argument for named actions
            // or directly after the literal otherwise.
            var location = Commands.argument("location", IdentifierArgument.id())
                    .executes(c -> execute(c, block, action, true));
            if (action.named()) {
                literal.then(Commands.argument("section", StringArgumentType.string())
                        .executes(c -> execute(c, block, action, false))
                        .then(location));
            } else {
                literal.executes(c -> execute(c, block, action, false))
                        .then(location);
            }
            target.then(literal);
        }
        return target;
    }

    /**
     * The location flag is true only when the command was entered through the location node, so
     * "location" is read only when it exists. Returns 1 however many players receive the packet.
     */
    private static int execute(CommandContext<CommandSourceStack> context, boolean block, Action action, boolean location) throws CommandSyntaxException {
        var command = new EffectSectionCommand();
        command.action = action;
        if (action.named()) {
            command.section = StringArgumentType.getString(context, "section");
        }
        if (location) {
            command.location = IdentifierArgument.getId(context, "location");
        }
        if (block) {
            // getLoadedBlockPos rejects positions that aren't loaded with a
            // CommandSyntaxException, so no packet is sent for them.
            command.pos = BlockPosArgument.getLoadedBlockPos(context, "pos");
            // The chunk comes from the block coordinates shifted right by 4; for example, block
            // x=35 falls in chunk x=2.
            PacketDistributor.sendToPlayersTrackingChunk(context.getSource().getLevel(), new ChunkPos(command.pos), command);
        } else {
            // These are per-level network ids resolved later in the receiving player's level;
            // every player gets the packet, and clients that don't know an id skip it.
            command.entities = EntityArgument.getEntities(context, "entities").stream().mapToInt(Entity::getId).toArray();
            PacketDistributor.sendToAllPlayers(command);
        }
        return 1;
    }

    /**
     * Layout: position flag, then the block position or a varint id array, the enum ordinal, the
     * section string, a location flag, and the optional identifier. Reordering the Action
     * constants changes the ordinals on the wire.
     */
    public void encode(RegistryFriendlyByteBuf buf) {
        buf.writeBoolean(pos != null);
        if (pos != null) {
            buf.writeBlockPos(pos);
        } else {
            buf.writeVarIntArray(entities);
        }
        buf.writeEnum(action);
        buf.writeUtf(section);
        buf.writeBoolean(location != null);
        if (location != null) {
            buf.writeIdentifier(location);
        }
    }

    /**
     * Fields not present on the wire keep their defaults; for example, entities stays empty in
     * block mode.
     */
    public static EffectSectionCommand decodePacket(RegistryFriendlyByteBuf buf) {
        EffectSectionCommand packet = new EffectSectionCommand();
        if (buf.readBoolean()) {
            packet.pos = buf.readBlockPos();
        } else {
            packet.entities = buf.readVarIntArray();
        }
        packet.action = buf.readEnum(Action.class);
        packet.section = buf.readUtf();
        if (buf.readBoolean()) {
            packet.location = buf.readIdentifier();
        }
        return packet;
    }

    public static void execute(EffectSectionCommand packet, IPayloadContext context) {
        if (LDLib2.isClient()) {
            Client.execute(packet, context);
        }
    }

    /**
     * Applies this packet's action to the given section control.
     */
    public boolean apply(SectionControl sections) {
        // Returns whatever the section control reports; the switch covers every constant, so a new
        // Action needs a case here.
        return switch (action) {
            case JUMP -> sections.jumpTo(section);
            case QUEUE -> sections.queue(section);
            case ADVANCE -> sections.advance();
            case RELEASE -> sections.release();
        };
    }

    /**
     * Holds the code that touches client-side caches and the player, and is reached only after the
     * isClient check.
     */
    @OnlyIn(Dist.CLIENT)
    private static class Client {
        public static void execute(EffectSectionCommand packet, IPayloadContext context) {
            if (packet.pos != null) {
                // The cache may have nothing for this position; the null result is handled in
                // apply.
                apply(packet, BlockEffectExecutor.CACHE.get(packet.pos));
            } else {
                for (var id : packet.entities) {
                    var entity = context.player().level().getEntity(id);
                    if (entity != null) {
                        apply(packet, EntityEffectExecutor.CACHE.get(entity));
                    }
                }
            }
        }

        /**
         * Applies to running effects only; executors without a runtime are skipped.
         */
        private static void apply(EffectSectionCommand packet, @Nullable List<? extends FXEffectExecutor> effects) {
            if (effects == null) {
                return;
            }
            // Iterates over a snapshot, so changes to the cached list made while actions run don't
            // affect this loop.
            for (var effect : List.copyOf(effects)) {
                var runtime = effect.getRuntime();
                // A null location matches every effect; otherwise the FX location must be equal.
                if (runtime != null && (packet.location == null
                        || packet.location.equals(effect.getFx().getFxLocation()))) {
                    packet.apply(runtime.sections());
                }
            }
        }
    }
}
