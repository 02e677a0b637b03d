package org.bukkit.plugin;

/** Stand-in of the server API: a loaded plug-in, which owns its tasks and listeners. */
public interface Plugin {
}
