// Stand-in for the game's command library (brigadier): marker for a kind of command syntax error.
package com.mojang.brigadier.exceptions;

public interface CommandExceptionType {
}
