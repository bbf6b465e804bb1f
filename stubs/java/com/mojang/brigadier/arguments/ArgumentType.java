// Stand-in for Mojang's brigadier command library, written from the mod's calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Parses one argument from the start of the remaining input. */
public interface ArgumentType<T> {

    /** The length of the input that this argument takes: a word, or all that is left. */
    default int length(String remaining) {
        int space = remaining.indexOf(' ');
        return space < 0 ? remaining.length() : space;
    }

    T parse(String text) throws CommandSyntaxException;
}
