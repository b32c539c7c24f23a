// Stand-in for the game's entity selector argument: @s, @p, @a, @e or a player name.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.entity.Entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

public class EntityArgument implements ArgumentType<EntityArgument.Selector> {
    private static final SimpleCommandExceptionType NOT_FOUND = new SimpleCommandExceptionType(new LiteralMessage("No entity was found"));
    private static final DynamicCommandExceptionType UNKNOWN = new DynamicCommandExceptionType(s -> new LiteralMessage("Unknown selector type '" + s + "'"));

    /** What a typed selector picks, resolved against the source at execution. */
    public record Selector(char kind, String name) {
        List<Entity> select(CommandSourceStack source) {
            var level = source.getLevel();
            List<Entity> out = new ArrayList<>();
            switch (kind) {
                case 's' -> { if (source.getEntity() != null) out.add(source.getEntity()); }
                // Only players of the source's level are taken; the game's @a reaches players in
                // every level.
                case 'a' -> out.addAll(level.players());
                case 'e' -> out.addAll(level.getEntities().stream().filter(e -> !e.isRemoved()).toList());
                case 'p' -> level.players().stream()
                        .min(Comparator.comparingDouble(p -> p.position().distanceTo(source.getPosition())))
                        .ifPresent(out::add);
                default -> level.players().stream().filter(p -> p.getScoreboardName().equals(name)).forEach(out::add);
            }
            return out;
        }
    }

    public static EntityArgument entities() { return new EntityArgument(); }

    public static Collection<? extends Entity> getEntities(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        List<Entity> found = context.getArgument(name, Selector.class).select(context.getSource());
        if (found.isEmpty()) throw NOT_FOUND.create();
        return found;
    }

    @Override
    public Selector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            char kind = reader.canRead() ? reader.read() : ' ';
            // Unlike the game, @r and selector arguments in brackets are not read, and no
            // permission is needed to use a selector.
            if ("spae".indexOf(kind) < 0) {
                reader.setCursor(start);
                throw UNKNOWN.createWithContext(reader, "@" + kind);
            }
            return new Selector(kind, "");
        }
        String name = reader.readUnquotedString();
        if (name.isEmpty()) throw NOT_FOUND.createWithContext(reader);
        return new Selector('n', name);
    }
}
