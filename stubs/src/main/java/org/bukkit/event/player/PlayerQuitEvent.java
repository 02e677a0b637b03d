package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** Stand-in of the server API: a player left the server. */
public final class PlayerQuitEvent {
    private final Player player;

    public PlayerQuitEvent(Player player) { this.player = player; }

    /**
     * No quit message or Event superclass here, unlike Bukkit.
     */
    public Player getPlayer() { return player; }
}
