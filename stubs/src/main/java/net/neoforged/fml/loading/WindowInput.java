// Stand-in for the game window's input, driven from the console: the open screen gets pointer, key and text
// input, and "screen" lists what it shows.
package net.neoforged.fml.loading;

import net.minecraft.client.Minecraft;

import java.util.Locale;

final class WindowInput {
    private static final int MOD_SHIFT = 1, MOD_CONTROL = 2, MOD_ALT = 4, DRAG_STEPS = 8;

    private WindowInput() {}

    /** Handles a window input line; false when the line is none. */
    static boolean handle(Minecraft mc, String line) {
        String[] words = line.split("\\s+");
        String verb = words[0];
        if (!verb.equals("screen") && !verb.equals("click") && !verb.equals("drag") && !verb.equals("key")
                && !verb.equals("type") && !verb.equals("close")) return false;
        var screen = mc.screen;
        if (screen == null && !verb.equals("key")) {
            System.out.println("No screen is open");
            return true;
        }
        try {
            switch (verb) {
                case "screen" -> screen.describe(System.out::println);
                case "click" -> {
                    double x = Double.parseDouble(words[1]), y = Double.parseDouble(words[2]);
                    int button = words.length > 3 ? Integer.parseInt(words[3]) : 0;
                    // Press and release arrive back to back at one point, with no pointer-move
                    // event sent to the screen first, unlike the real window, whose cursor moves
                    // reach the screen through mouseMoved.
                    screen.mouseClicked(x, y, button);
                    screen.mouseReleased(x, y, button);
                }
                case "drag" -> {
                    double x1 = Double.parseDouble(words[1]), y1 = Double.parseDouble(words[2]);
                    double x2 = Double.parseDouble(words[3]), y2 = Double.parseDouble(words[4]);
                    screen.mouseClicked(x1, y1, 0);
                    double lastX = x1, lastY = y1;
                    for (int i = 1; i <= DRAG_STEPS; i++) {
                        double x = x1 + (x2 - x1) * i / DRAG_STEPS, y = y1 + (y2 - y1) * i / DRAG_STEPS;
                        screen.mouseDragged(x, y, 0, x - lastX, y - lastY);
                        lastX = x;
                        lastY = y;
                    }
                    screen.mouseReleased(x2, y2, 0);
                }
                case "key" -> {
                    int mods = 0;
                    for (int i = 2; i < words.length; i++) {
                        mods |= switch (words[i].toLowerCase(Locale.ROOT)) {
                            case "ctrl" -> MOD_CONTROL;
                            case "shift" -> MOD_SHIFT;
                            case "alt" -> MOD_ALT;
                            default -> throw new IllegalArgumentException("Unknown modifier " + words[i]);
                        };
                    }
                    // with no screen open the game gets it (T opens the chat)
                    mc.keyboardHandler.keyPress(keyCode(words[1]), mods);
                }
                case "type" -> {
                    String text = line.substring(line.indexOf(' ') + 1);
                    for (char c : text.toCharArray()) screen.charTyped(c, 0);
                }
                default -> screen.onClose();
            }
        } catch (ArrayIndexOutOfBoundsException | IllegalArgumentException e) {
            System.out.println("Usage: screen | click <x> <y> [button] | drag <x1> <y1> <x2> <y2> | key <name> [ctrl|shift|alt] | type <text> | close");
        }
        return true;
    }

    /** The window key code of a key name: a letter or digit, or escape, enter, tab, backspace, delete, the arrows, space. */
    static int keyCode(String name) {
        String key = name.toLowerCase(Locale.ROOT);
        if (key.length() == 1 && Character.isLetterOrDigit(key.charAt(0))) return Character.toUpperCase(key.charAt(0));
        return switch (key) {
            case "space" -> 32;
            case "escape", "esc" -> 256;
            case "enter" -> 257;
            case "tab" -> 258;
            case "backspace" -> 259;
            case "delete" -> 261;
            case "right" -> 262;
            case "left" -> 263;
            case "down" -> 264;
            case "up" -> 265;
            default -> throw new IllegalArgumentException("Unknown key " + name);
        };
    }
}
