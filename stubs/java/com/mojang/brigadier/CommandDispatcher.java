// Stand-in for Mojang's brigadier command library, written from the mod's calls.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/** Holds the registered command trees; runs typed input through them and completes it. */
public class CommandDispatcher<S> {
    private final LiteralArgumentBuilder<S> root = LiteralArgumentBuilder.literal("");

    public void register(LiteralArgumentBuilder<S> command) {
        root.then(command);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        Command<S> command = follow(input, arguments, source).getCommand();
        if (command == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return command.run(new CommandContext<>(source, arguments));
    }

    /** The completions for the last word of the input. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(String input, S source) {
        // Brigadier's own getCompletionSuggestions takes the ParseResults from parse(); this stub
        // parses the raw input and source itself.
        int start = input.lastIndexOf(' ') + 1;
        Map<String, Object> arguments = new HashMap<>();
        SuggestionsBuilder builder = new SuggestionsBuilder(input, start);
        try {
            ArgumentBuilder<S, ?> node = start == 0 ? root : follow(input.substring(0, start - 1), arguments, source);
            for (ArgumentBuilder<S, ?> child : node.getChildren()) {
                if (child.canUse(source)) {
                    child.listSuggestions(new CommandContext<>(source, arguments), builder);
                }
            }
        } catch (CommandSyntaxException e) {
            return CompletableFuture.completedFuture(new Suggestions(List.of()));
        }
        return builder.buildFuture();
    }

    /**
     * Walks the tree word by word; the first child that the source may use and that reads the
     * next word is taken.
     */
    private ArgumentBuilder<S, ?> follow(String input, Map<String, Object> arguments, S source) throws CommandSyntaxException {
        ArgumentBuilder<S, ?> node = root;
        int cursor = 0;
        while (cursor < input.length()) {
            if (node != root && input.charAt(cursor++) != ' ') {
                throw new CommandSyntaxException("Expected whitespace at position " + cursor + ": " + input);
            }
            ArgumentBuilder<S, ?> next = null;
            CommandSyntaxException error = null;
            // The first usable child in registration order that reads the word wins; brigadier
            // prefers a matching literal and compares all parses.
            for (ArgumentBuilder<S, ?> child : node.getChildren()) {
                if (!child.canUse(source)) {
                    continue;
                }
                try {
                    int length = child.parse(input.substring(cursor), arguments);
                    if (length >= 0) {
                        next = child;
                        cursor += length;
                        break;
                    }
                } catch (CommandSyntaxException e) {
                    error = e;
                }
            }
            if (next == null) {
                throw error != null ? error : new CommandSyntaxException("Unknown or incomplete command: " + input);
            }
            node = next;
        }
        return node;
    }
}
