package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in of the server: the API's Server, and a console program that loads one plug-in (a jar or a
 * classes folder) and runs typed lines on one server thread. Usage: PLUGIN.jar [--name=Paper] [--folia]
 */
public final class Server {
    final String name;
    final Map<String, Player> players = new ConcurrentHashMap<>();
    final Tasks tasks = new Tasks();
    final CommandSender console = new Sender("CONSOLE", true);
    private final PluginManager pluginManager = new PluginManager();
    private final PrintStream out;
    private final JavaPlugin plugin;
    private final Set<String> commands;

    @SuppressWarnings("unchecked")
    public Server(File pluginJar, File root, String name, boolean folia, PrintStream out) throws Exception {
        this.name = name;
        this.out = out;
        // Each new instance replaces Bukkit's static server, whereas Bukkit.setServer refuses a
        // second one.
        Bukkit.server = this;
        // The plug-in's own classes come from its jar first; Folia's marker only on Folia.
        URLClassLoader loader = new URLClassLoader(new URL[]{ pluginJar.toURI().toURL() }, getClass().getClassLoader()) {
            @Override protected Class<?> loadClass(String n, boolean resolve) throws ClassNotFoundException {
                if (!folia && n.equals("io.papermc.paper.threadedregions.RegionizedServer")) throw new ClassNotFoundException(n);
                synchronized (getClassLoadingLock(n)) {
                    Class<?> c = findLoadedClass(n);
                    try {
                        return c != null ? c : findClass(n);
                    } catch (ClassNotFoundException e) {
                        return super.loadClass(n, resolve);
                    }
                }
            }
        };
        Map<String, Object> desc;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            desc = new Yaml().load(in);
        }
        commands = ((Map<String, Object>) desc.get("commands")).keySet();
        String pluginName = (String) desc.get("name");
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord r) { out.println("[" + r.getLevel() + "] [" + pluginName + "] " + r.getMessage()); }
            @Override public void flush() {}
            @Override public void close() {}
        });
        plugin = (JavaPlugin) loader.loadClass((String) desc.get("main")).getConstructor().newInstance();
        plugin.init(this, new File(root, "plugins/" + pluginName), logger);
        tasks.main.submit(() -> { plugin.onEnable(); return null; }).get();
    }

    public PluginManager getPluginManager() { return pluginManager; }

    /** Runs one console line on the server thread; false once the line was "stop". */
    public boolean console(String line) throws Exception {
        String[] w = line.trim().split(" ", 3);
        return tasks.main.submit(() -> {
            switch (w[0]) {
                case "join" -> {
                    Player p = new Sender(w[1], false);
                    players.put(w[1], p);
                    pluginManager.callEvent(new PlayerJoinEvent(p));
                }
                case "quit" -> {
                    Player p = players.remove(w[1]);
                    if (p != null) pluginManager.callEvent(new PlayerQuitEvent(p));
                }
                case "as" -> dispatch(new Sender(w[1], false), w[2]);
                case "stop" -> {
                    try {
                        plugin.onDisable();
                        long left = tasks.byPlugin.getOrDefault(plugin, List.of()).stream().filter(f -> !f.isDone()).count();
                        if (left > 0) out.println("[WARNING] " + left + " task(s) of the plug-in still scheduled after onDisable");
                    } finally {
                        tasks.main.shutdown();
                        tasks.async.shutdownNow();
                    }
                    return false;
                }
                default -> dispatch(console, line.trim());
            }
            return true;
        }).get();
    }

    boolean dispatch(CommandSender sender, String line) {
        if (Thread.currentThread() != tasks.thread) throw new IllegalStateException("Asynchronous command dispatch: " + line);
        String[] w = line.split(" +");
        if (commands.contains(w[0].toLowerCase())) {
            return plugin.onCommand(sender, new Command(), w[0], Arrays.copyOfRange(w, 1, w.length));
        }
        // A line naming none of the plug-in's commands is only printed as "ran", not executed as a
        // real server would.
        out.println("[Server] ran: " + line);
        return true;
    }

    /** A player, or the console, which alone has every permission. */
    private final class Sender implements Player {
        private final String name;
        private final boolean console;

        Sender(String name, boolean console) { this.name = name; this.console = console; }

        @Override public String getName() { return name; }

        /**
         * Players here hold no permission at all and the console holds every one, unlike a real
         * server, where ops and granted permissions decide.
         */
        @Override public boolean hasPermission(String permission) { return console; }

        @Override public void sendMessage(String message) {
            // Colour codes (§ and the next character) are stripped before printing, unlike a real
            // client, which shows them as colours.
            out.println((console ? "" : "[to " + name + "] ") + message.replaceAll("\u00a7.", ""));
        }
    }

    /** One server thread for sync and global-region tasks, a pool for async ones; 1 tick = 50 ms. */
    static final class Tasks implements org.bukkit.scheduler.BukkitScheduler, AsyncScheduler, GlobalRegionScheduler {
        private static final ScheduledTask TASK = new ScheduledTask() {};
        volatile Thread thread;
        final ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor(r -> thread = new Thread(r, "Server thread"));
        final ScheduledExecutorService async = Executors.newScheduledThreadPool(4);
        final Map<Plugin, List<Future<?>>> byPlugin = new ConcurrentHashMap<>();

        private void keep(Plugin plugin, Future<?> f) {
            List<Future<?>> list = byPlugin.computeIfAbsent(plugin, p -> new CopyOnWriteArrayList<>());
            list.removeIf(Future::isDone);
            list.add(f);
        }

        /**
         * Runs as soon as the server thread is free, not on the next tick as in Bukkit.
         */
        @Override public void runTask(Plugin plugin, Runnable task) { keep(plugin, main.submit(task)); }

        @Override public void execute(Plugin plugin, Runnable task) { runTask(plugin, task); }

        @Override public void runTaskAsynchronously(Plugin plugin, Runnable task) { keep(plugin, async.submit(task)); }

        @Override public void runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
            // A tick is a fixed 50 ms of wall time here; on a real server delays count actual
            // server ticks, which slow down under load.
            runDelayed(plugin, t -> task.run(), delay * 50, TimeUnit.MILLISECONDS);
        }

        @Override public void runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
            runAtFixedRate(plugin, t -> task.run(), delay * 50, period * 50, TimeUnit.MILLISECONDS);
        }

        @Override public void runNow(Plugin plugin, Consumer<ScheduledTask> task) { keep(plugin, async.submit(() -> task.accept(TASK))); }

        @Override public void runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delay, TimeUnit unit) {
            keep(plugin, async.schedule(() -> task.accept(TASK), delay, unit));
        }

        @Override public void runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long delay, long period, TimeUnit unit) {
            keep(plugin, async.scheduleAtFixedRate(() -> task.accept(TASK), delay, period, unit));
        }

        @Override public void cancelTasks(Plugin plugin) {
            List<Future<?>> list = byPlugin.remove(plugin);
            if (list != null) list.forEach(f -> f.cancel(false));
        }
    }

    public static void main(String[] args) throws Exception {
        String name = "Paper";
        boolean folia = false;
        File jar = null;
        for (String a : args) {
            if (a.startsWith("--name=")) name = a.substring(7);
            else if (a.equals("--folia")) folia = true;
            else jar = new File(a);
        }
        Server server = new Server(jar, new File("."), name, folia, System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        do {
            line = in.readLine();
            if (line == null) line = "stop";
            try {
                if (!line.isBlank() && !server.console(line)) return;
            } catch (Exception e) {
                System.out.println("[ERROR] " + (e.getCause() != null ? e.getCause() : e));
            }
        } while (!line.trim().equals("stop"));
    }
}
