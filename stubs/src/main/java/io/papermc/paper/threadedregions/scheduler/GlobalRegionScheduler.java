package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.plugin.Plugin;

/** Stand-in of the Folia API: runs tasks on the global region, here the stand-in's server thread. */
public interface GlobalRegionScheduler {
    /**
     * Folia's interface also has run, runDelayed and runAtFixedRate.
     */
    void execute(Plugin plugin, Runnable task);

    void cancelTasks(Plugin plugin);
}
