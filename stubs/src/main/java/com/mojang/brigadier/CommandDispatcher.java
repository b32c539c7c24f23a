// Stand-in for the game's command library (brigadier): holds the command tree, parses input against it and runs the match.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.BuiltInExceptions;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private static final char ARGUMENT_SEPARATOR = ' ';
    private static final BuiltInExceptions ERRORS = CommandSyntaxException.BUILT_IN_EXCEPTIONS;

    private final RootCommandNode<S> root = new RootCommandNode<>();

    public RootCommandNode<S> getRoot() { return root; }

    public CommandDispatcher() {
    }

    /** Adds the command under the root, merging it with an existing command of the same name. */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public ParseResults<S> parse(String command, S source) {
        return parse(new StringReader(command), source);
    }

    /** Does not move the given reader. */
    public ParseResults<S> parse(StringReader command, S source) {
        return parseNodes(root, command, new CommandContextBuilder<>(source, root, command.getCursor()));
    }

    /**
     * Tries the usable candidate children of the node at the reader's position, and keeps the
     * result that got furthest into the input. If none parses, the result stops at this node and
     * carries each child's error.
     */
    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader original, CommandContextBuilder<S> context) {
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        ParseResults<S> best = null;
        for (CommandNode<S> child : candidates(node, original)) {
            if (!child.canUse(context.getSource())) {
                continue;
            }
            StringReader reader = new StringReader(original);
            CommandContextBuilder<S> childContext = context.copy();
            try {
                try {
                    child.parse(reader, childContext);
                } catch (RuntimeException e) {
                    throw ERRORS.dispatcherParseException().createWithContext(reader, e.getMessage());
                }
                if (reader.canRead() && reader.peek() != ARGUMENT_SEPARATOR) {
                    throw ERRORS.dispatcherExpectedArgumentSeparator().createWithContext(reader);
                }
            } catch (CommandSyntaxException e) {
                errors.put(child, e);
                continue;
            }
            childContext.withCommand(child.getCommand());
            ParseResults<S> result;
            if (reader.canRead(2)) {
                reader.skip();
                result = parseNodes(child, reader, childContext);
            } else {
                // End of input, or a lone trailing separator that is left unread.
                result = new ParseResults<>(childContext, reader, Map.of());
            }
            if (best == null || result.getReader().getCursor() > best.getReader().getCursor()) {
                best = result;
            }
        }
        return best != null ? best : new ParseResults<>(context, original, errors);
    }

    /** The literal child named by the next word if there is one (literals win), else all argument children. */
    private static <S> Collection<CommandNode<S>> candidates(CommandNode<S> node, StringReader reader) {
        String rest = reader.getRemaining();
        int end = rest.indexOf(ARGUMENT_SEPARATOR);
        CommandNode<S> literal = node.getChild(end < 0 ? rest : rest.substring(0, end));
        if (literal instanceof LiteralCommandNode) {
            return List.of(literal);
        }
        return node.getChildren().stream().filter(child -> child instanceof ArgumentCommandNode).toList();
    }

    public int execute(String command, S source) throws CommandSyntaxException {
        return execute(new StringReader(command), source);
    }

    public int execute(StringReader command, S source) throws CommandSyntaxException {
        return execute(parse(command, source));
    }

    /**
     * Runs the parsed command. Fails with the single recorded parse error when parsing stopped
     * early, otherwise with "Unknown command" when nothing matched or "Incorrect argument for
     * command" pointing at the end of the matched part; and with "Unknown command" when the last
     * matched node has no command.
     */
    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        ImmutableStringReader reader = parse.getReader();
        CommandContextBuilder<S> context = parse.getContext();
        if (reader.canRead()) {
            if (parse.getExceptions().size() == 1) {
                throw parse.getExceptions().values().iterator().next();
            }
            if (context.getNodes().isEmpty()) {
                throw ERRORS.dispatcherUnknownCommand().createWithContext(reader);
            }
            StringReader parsedEnd = new StringReader(reader.getString());
            parsedEnd.setCursor(context.getRange().getEnd());
            throw ERRORS.dispatcherUnknownArgument().createWithContext(parsedEnd);
        }
        Command<S> command = context.getCommand();
        if (command == null) {
            throw ERRORS.dispatcherUnknownCommand().createWithContext(reader);
        }
        return command.run(context.build(reader.getString()));
    }
}
