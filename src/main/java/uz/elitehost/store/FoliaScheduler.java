/*
 * Implements the scheduler operations with Folia's async and global-region schedulers, taking
 * delays directly in seconds rather than ticks.
 */
package uz.elitehost.store;

import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/** Folia scheduler'lari (region'larga bo'lingan server). */
final class FoliaScheduler extends Scheduler {
    private final Plugin plugin;
    FoliaScheduler(Plugin plugin) { this.plugin = plugin; }

    @Override void runAsync(Runnable task) {
        // Folia's scheduler passes the task handle to a consumer, so the plain Runnable is
        // wrapped.
        Bukkit.getAsyncScheduler().runNow(plugin, t -> task.run());
    }

    @Override void runGlobal(Runnable task) {
        // Buyruqlar aynan shu yerda bajariladi — Folia'da global mintaqa oqimi kerak.
        Bukkit.getGlobalRegionScheduler().execute(plugin, task);
    }

    @Override void laterAsync(Runnable task, int delaySeconds) {
        // Delays use TimeUnit.SECONDS, so no conversion to ticks is done here.
        Bukkit.getAsyncScheduler().runDelayed(plugin, t -> task.run(), delaySeconds, TimeUnit.SECONDS);
    }

    @Override void repeatAsync(Runnable task, int delaySeconds, int periodSeconds) {
        Bukkit.getAsyncScheduler().runAtFixedRate(plugin, t -> task.run(),
          delaySeconds, periodSeconds, TimeUnit.SECONDS);
    }

    @Override void cancelAll() {
        // Both schedulers are cancelled because this class queues work on each of them.
        Bukkit.getAsyncScheduler().cancelTasks(plugin);
        Bukkit.getGlobalRegionScheduler().cancelTasks(plugin);
    }
}
