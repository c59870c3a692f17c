// Stand-in for Brigadier's CommandDispatcher: a tree of registered nodes that runs a typed command line.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    public void register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
    }

    /** Walks one node per word; literals must match the word, arguments parse it. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        List<ArgumentBuilder<S, ?>> nodes = roots;
        ArgumentBuilder<S, ?> node = null;
        for (String word : input.trim().split("\\s+")) {
            node = null;
            // Children are tried in registration order, and the first matching literal or first
            // argument node wins; Brigadier instead prefers a matching literal over any argument
            // siblings.
            for (ArgumentBuilder<S, ?> n : nodes) {
                if (n instanceof LiteralArgumentBuilder<?> l && l.getLiteral().equals(word)) {
                    node = n;
                } else if (n instanceof RequiredArgumentBuilder<?, ?> r) {
                    arguments.put(r.getName(), r.getType().parse(word));
                    node = n;
                }
                if (node != null) break;
            }
            if (node == null) break;
            nodes = node.getArguments();
        }
        if (node == null || node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }
}
