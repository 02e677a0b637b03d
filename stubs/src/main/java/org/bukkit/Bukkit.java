package org.bukkit;

import java.util.Collection;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;

/** Stand-in of the server API: static access to the running stand-in server. */
public final class Bukkit {
    static Server server;

    public static Collection<? extends Player> getOnlinePlayers() { return server.players.values(); }

    public static String getName() { return server.name; }

    /**
     * Fixed here, not the running server's version; getMaxPlayers below likewise always gives 20,
     * not the configured limit.
     */
    public static String getBukkitVersion() { return "1.21.4-R0.1-SNAPSHOT"; }

    public static int getMaxPlayers() { return 20; }

    public static boolean dispatchCommand(CommandSender sender, String commandLine) { return server.dispatch(sender, commandLine); }

    public static CommandSender getConsoleSender() { return server.console; }

    public static BukkitScheduler getScheduler() { return server.tasks; }

    public static AsyncScheduler getAsyncScheduler() { return server.tasks; }

    public static GlobalRegionScheduler getGlobalRegionScheduler() { return server.tasks; }
}
