package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** Stand-in of the server API: tasks on the server thread or off it, timed in ticks (1 tick = 50 ms). */
public interface BukkitScheduler {
    /**
     * These return nothing here; Bukkit's return a BukkitTask.
     */
    void runTask(Plugin plugin, Runnable task);

    void runTaskAsynchronously(Plugin plugin, Runnable task);

    void runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delayTicks);

    void runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delayTicks, long periodTicks);

    void cancelTasks(Plugin plugin);
}
