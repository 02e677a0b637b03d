package io.papermc.paper.threadedregions.scheduler;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

/** Stand-in of the Paper/Folia API: runs tasks off the server thread, timed in wall-clock units. */
public interface AsyncScheduler {
    /**
     * These return nothing here; Paper's return the ScheduledTask.
     */
    void runNow(Plugin plugin, Consumer<ScheduledTask> task);

    void runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delay, TimeUnit unit);

    void runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long delay, long period, TimeUnit unit);

    void cancelTasks(Plugin plugin);
}
