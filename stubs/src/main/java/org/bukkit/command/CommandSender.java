package org.bukkit.command;

/** Stand-in of the server API: whoever runs a command, a player or the console. */
public interface CommandSender {
    /**
     * Only two of Bukkit's CommandSender methods exist here.
     */
    void sendMessage(String message);

    boolean hasPermission(String permission);
}
