package org.bukkit.event;

/** Stand-in of the server API: the handler priorities the plug-in names. */
public enum EventPriority {
    /**
     * Bukkit also has LOWEST, LOW, HIGH and HIGHEST.
     */
    NORMAL, MONITOR
}
