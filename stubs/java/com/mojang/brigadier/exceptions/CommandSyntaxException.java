// Stand-in for Mojang's brigadier command library, written from the mod's calls.
package com.mojang.brigadier.exceptions;

/** A typed command that cannot be parsed; the message is what the user is shown. */
public class CommandSyntaxException extends Exception {

    public CommandSyntaxException(String message) {
        super(message);
    }
}
