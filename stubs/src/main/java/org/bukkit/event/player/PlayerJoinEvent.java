package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** Stand-in of the server API: a player joined the server. */
public final class PlayerJoinEvent {
    private final Player player;

    public PlayerJoinEvent(Player player) { this.player = player; }

    /**
     * No join message or Event superclass here, unlike Bukkit.
     */
    public Player getPlayer() { return player; }
}
