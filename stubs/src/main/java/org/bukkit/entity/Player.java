package org.bukkit.entity;

import org.bukkit.command.CommandSender;

/** Stand-in of the server API: a player on the server. */
public interface Player extends CommandSender {
    /**
     * Bukkit's Player has far more methods than this.
     */
    String getName();
}
