package org.bukkit;

/** Stand-in of the server API: the chat colours the plug-in uses; toString() gives the colour code. */
public enum ChatColor {
    /**
     * Only these constants exist here; Bukkit's enum has every colour and format code.
     */
    AQUA('b'), DARK_PURPLE('5'), GRAY('7'), GREEN('a'), LIGHT_PURPLE('d'), RED('c'), WHITE('f'), YELLOW('e'),
    UNDERLINE('n'), RESET('r');

    private final char code;

    ChatColor(char code) { this.code = code; }

    @Override public String toString() { return "\u00a7" + code; }
}
