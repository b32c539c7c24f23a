// Stand-in for the game's id argument (namespace:path, namespace defaulting to minecraft).
package net.minecraft.commands.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.resources.Identifier;

/**
 * Reads the longest run of characters allowed in an id and parses it, throwing with the cursor
 * reset to the start when parsing fails.
 */
public class IdentifierArgument implements ArgumentType<Identifier> {
    private static final SimpleCommandExceptionType INVALID = new SimpleCommandExceptionType(new LiteralMessage("Invalid ID"));

    public static IdentifierArgument id() { return new IdentifierArgument(); }

    public static Identifier getId(CommandContext<?> context, String name) {
        return context.getArgument(name, Identifier.class);
    }

    @Override
    public Identifier parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && Identifier.isAllowedInIdentifier(reader.peek())) reader.skip();
        Identifier id = Identifier.tryParse(reader.getString().substring(start, reader.getCursor()));
        if (id == null) {
            reader.setCursor(start);
            throw INVALID.createWithContext(reader);
        }
        return id;
    }
}
