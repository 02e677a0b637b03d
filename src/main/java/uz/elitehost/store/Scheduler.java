package uz.elitehost.store;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Rejalashtirish farqlarini bitta joyga jamlab, plugin kodini Folia, Paper, Spigot va Purpur'da
 * bir xil yozishga imkon beruvchi qatlam.
 *
 * Muhimi: DO'KON BUYRUG'I BAJARILADIGAN JOY FARQ QILADI.
 *   • Folia'da serverga buyruq berish faqat "global region" oqimidan xavfsiz.
 *   • Paper/Spigot/Purpur'da esa oddiy sinxron scheduler yetarli.
 *
 * Shuning uchun `runGlobal` har ikkisida ham to'g'ri oqimni beradi.
 */
abstract class Scheduler {

    /** Folia'da ishlayaptimi? */
    static boolean folia() {
        try {
            // Detection relies only on this class being loadable.
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }

    /** Hozirgi platforma yorlig'i — panel va status uchun. */
    static String platform() {
        if (folia()) return "FOLIA";
        String name = Bukkit.getName().toUpperCase();
        if (name.contains("PURPUR")) return "PURPUR";
        if (name.contains("PAPER"))  return "PAPER";
        if (name.contains("SPIGOT") || name.contains("CRAFTBUKKIT")) return "SPIGOT";
        // Unknown server names are cut to 20 chars, for example a 25-char name keeps its first 20.
        return name.length() > 20 ? name.substring(0, 20) : name;
    }

    /** Asosiy oqimda emas — tarmoq so'rovlari uchun (server kutib qolmasin). */
    abstract void runAsync(Runnable task);

    /** Serverga tegishli ish (dispatchCommand) uchun — har platformada xavfsiz joy. */
    abstract void runGlobal(Runnable task);

    /** Soniya o'tib fonda bajarish (join'dan keyingi tezkor aylanish uchun). */
    abstract void laterAsync(Runnable task, int delaySeconds);

    /** Davriy fon vazifa — navbat aylanishi uchun. */
    abstract void repeatAsync(Runnable task, int delaySeconds, int periodSeconds);

    /** Plugin o'chganda hamma vazifani to'xtatamiz. */
    abstract void cancelAll();

    static Scheduler create(Plugin plugin) {
        // Chosen once at enable. Every later task goes through this instance.
        return folia() ? new FoliaScheduler(plugin) : new BukkitScheduler(plugin);
    }

    /** Paper/Spigot/Purpur scheduler'i — vaqtlar tick'larda (1 s = 20 tick). */
    static final class BukkitScheduler extends Scheduler {
        private final Plugin plugin;
        BukkitScheduler(Plugin plugin) { this.plugin = plugin; }

        @Override void runAsync(Runnable task) {
            Bukkit.getScheduler().runTaskAsynchronously(plugin, task);
        }

        @Override void runGlobal(Runnable task) {
            // On non-Folia servers this is the main thread, where dispatchCommand runs.
            Bukkit.getScheduler().runTask(plugin, task);
        }

        @Override void laterAsync(Runnable task, int delaySeconds) {
            // Seconds become ticks at 20 per second, so 2 s gives 40 ticks. Real delay stretches
            // if the server runs below 20 TPS.
            Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, task, delaySeconds * 20L);
        }

        @Override void repeatAsync(Runnable task, int delaySeconds, int periodSeconds) {
            // A 15 s period becomes 300 ticks.
            Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, task, delaySeconds * 20L, periodSeconds * 20L);
        }

        @Override void cancelAll() {
            Bukkit.getScheduler().cancelTasks(plugin);
        }
    }
}
