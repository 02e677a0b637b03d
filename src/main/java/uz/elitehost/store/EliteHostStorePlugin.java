/*
 * Connects the server to a store backend over an HTTP API client: a repeating async poll posts the
 * online player names to the queue endpoint and receives deliveries, which are dispatched as
 * console commands on the global thread and then acknowledged asynchronously. Executed ids go into
 * a persistent log before acknowledgement, so a failed ack cannot cause a second dispatch. A
 * separate heartbeat reports server details every 60 seconds. The api field is the shared switch:
 * when the key is invalid it is null, and every network method returns immediately. Join and quit
 * events keep the online set current, and /store reports status or the store link.
 */
package uz.elitehost.store;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * EliteHost Donat — donat do'konni serveringizdagi komandalarga ulaydi.
 *
 *   • Navbat fonda so'raladi — asosiy oqim tarmoq so'rovlari bilan bloklanmaydi.
 *   • Bajarilgan buyruq id'si executed.log'da eslab qolinadi — qayta bajarilmaydi.
 *   • "requireOnline" buyrug'i faqat nickname egasi onlayn bo'lganda beriladi.
 *
 * Folia, Paper, Spigot va Purpur'da ishlaydi — buyruq global mintaqa oqimida beriladi.
 */
public final class EliteHostStorePlugin extends JavaPlugin implements Listener {

    /**
     * Sent to the API client and in each heartbeat, and shown by /store status.
     */
    static final String VERSION = "1.0.0";

    private static final String PREFIX = ChatColor.DARK_PURPLE + "[" + ChatColor.LIGHT_PURPLE +
      "EliteHost Store" + ChatColor.DARK_PURPLE + "] " + ChatColor.RESET;

    /** Server hozir kimlar onlaynligi — navbat so'rovida yuboriladi. */
    private final Set<String> online = ConcurrentHashMap.newKeySet();

    /**
     * Guard that lets only one poll run at a time; the timer and the join-triggered poll both
     * compete for it.
     */
    private final AtomicBoolean polling = new AtomicBoolean(false);
    private final AtomicLong lastPollAt = new AtomicLong(0L);
    /** Oxirgi muvaffaqiyatli so'rov (ms) — /store status shuni ko'rsatadi. */
    private final AtomicLong lastOkAt = new AtomicLong(0L);
    /**
     * In-memory count of dispatched commands, so it restarts at zero with the plugin.
     */
    private final AtomicLong delivered = new AtomicLong(0L);
    /**
     * These three fields are written on async threads and read by /store on the command thread, so
     * they are volatile.
     */
    private volatile String lastError = null;
    /**
     * storeName and storeUrl stay null until fetchInfo succeeds; /store and /store status treat
     * null as not connected.
     */
    private volatile String storeName = null;
    private volatile String storeUrl  = null;

    /**
     * Null whenever the configured key fails validation, and every async task then does nothing;
     * tasks copy it into a local so a concurrent reload cannot null it mid-call.
     */
    private volatile ApiClient api;
    private Scheduler scheduler;
    private ExecutedLog executed;
    /**
     * Clamped to 5..120 by loadSettings before onEnable uses it as the poll period.
     */
    private int pollSeconds = 15;
    private volatile boolean debug = false;
    private boolean storeCommand = true;

    @Override
    public void onEnable() {
        // Writes the bundled config only if none exists, so the reloadConfig in loadSettings
        // always has a file to read.
        saveDefaultConfig();
        // Must exist before loadSettings, which schedules fetchInfo through it.
        scheduler = Scheduler.create(this);
        executed  = new ExecutedLog(new File(getDataFolder(), "executed.log"), 5000);

        getServer().getPluginManager().registerEvents(this, this);
        // Seeds the set with players already connected when the plugin enables, since join events
        // only cover later arrivals.
        for (Player p : Bukkit.getOnlinePlayers()) online.add(p.getName());

        loadSettings();

        // Asosiy navbat aylanishi — fon oqimida, serverni hech qachon bloklamaydi.
        scheduler.repeatAsync(this::pollSafely, 5, Math.max(5, pollSeconds));
        // Heartbeat — panelda server onlayn ekanini ko'rsatish va yangilanishni aytish uchun.
        scheduler.repeatAsync(this::heartbeatSafely, 3, 60);

        getLogger().info("EliteHost Store " + VERSION + " yoqildi (" + Scheduler.platform() + ").");
    }

    @Override
    public void onDisable() {
        // Null check covers the case where enabling failed before the scheduler was created.
        if (scheduler != null) scheduler.cancelAll();
    }

    // ─── Sozlamalar ───

    private void loadSettings() {
        reloadConfig();
        String url = getConfig().getString("api-url", "https://store.example/api/store/plugin/v1");
        String key = getConfig().getString("api-key", "");
        // Example: poll-seconds 3 becomes 5, 600 becomes 120, 30 stays 30.
        pollSeconds  = Math.max(5, Math.min(120, getConfig().getInt("poll-seconds", 15)));
        debug        = getConfig().getBoolean("debug", false);
        storeCommand = getConfig().getBoolean("store-command", true);

        // Accepts "ehs_" followed by 20 to 64 letters, digits, underscores or hyphens; anything
        // else, including a missing key, disables all network work.
        if (key == null || !key.matches("ehs_[A-Za-z0-9_-]{20,64}")) {
            api = null;
            lastError = "api-key sozlanmagan";
            getLogger().warning("api-key sozlanmagan — plugins/EliteHostStore/config.yml ga do'kon panelidagi kalitni yozing va /store reload qiling.");
            return;
        }
        api = new ApiClient(url, key, VERSION);
        lastError = null;
        // Runs off the calling thread because /store reload calls this from the command thread.
        scheduler.runAsync(this::fetchInfo);
    }

    private void fetchInfo() {
        ApiClient a = api;
        if (a == null) return;
        try {
            // A missing "store", "name" or "url" field throws and is caught below, leaving the
            // earlier store name and URL in place.
            JsonObject info  = a.get("/info");
            JsonObject store = info.getAsJsonObject("store");
            storeName = store.get("name").getAsString();
            storeUrl  = store.get("url").getAsString();
            lastError = null;
            getLogger().info("Do'kon ulandi: " + storeName + " — " + storeUrl);
        } catch (Exception e) {
            lastError = safeMessage(e);
            getLogger().warning("Do'konga ulanib bo'lmadi: " + lastError);
        }
    }

    // ─── Navbat ───

    private void pollSafely() {
        ApiClient a = api;
        if (a == null) return;
        // Bir vaqtda faqat bitta so'rov — oqimlar to'planib ketmasligi uchun.
        if (!polling.compareAndSet(false, true)) return;
        try {
            lastPollAt.set(System.currentTimeMillis());
            JsonObject body = new JsonObject();
            JsonArray names = new JsonArray();
            for (String n : online) names.add(new JsonPrimitive(n));
            body.add("online", names);

            JsonObject res = a.post("/queue", body);
            // Only reached when the post returns without throwing, so status shows the age of the
            // last real success.
            lastOkAt.set(System.currentTimeMillis());
            lastError = null;

            JsonArray deliveries = res.getAsJsonArray("deliveries");
            // The early return still passes through finally, which releases the poll guard.
            if (deliveries == null || deliveries.size() == 0) return;

            List<Delivery> batch = new ArrayList<>();
            // A single entry lacking any of the four fields throws here, so the whole response is
            // dropped and nothing from it is dispatched.
            for (JsonElement el : deliveries) {
                JsonObject d = el.getAsJsonObject();
                batch.add(new Delivery(
                  d.get("id").getAsString(),
                  d.get("nickname").getAsString(),
                  d.get("command").getAsString(),
                  d.get("requireOnline").getAsBoolean()));
            }
            // Buyruq serverga topshirilishi KERAK — global oqimda.
            scheduler.runGlobal(() -> execute(batch));
        } catch (Exception e) {
            lastError = safeMessage(e);
            // Failures are logged only in debug mode, but the message is always visible through
            // /store status.
            if (debug) getLogger().log(Level.WARNING, "Navbat xatosi: " + lastError);
        } finally {
            polling.set(false);
        }
    }

    /** GLOBAL OQIMDA chaqiriladi. */
    private void execute(List<Delivery> batch) {
        // done collects ids to confirm; failed collects pairs of id and error text.
        List<String> done = new ArrayList<>();
        List<String[]> failed = new ArrayList<>();
        for (Delivery d : batch) {
            // Avval bajarilganmi — qayta bajarmaymiz, lekin tasdiqlaymiz.
            if (executed.contains(d.id)) { done.add(d.id); continue; }
            // Deliveries for offline players are put in neither list, so they are not acknowledged
            // at all.
            if (d.requireOnline && !isOnline(d.nickname)) continue;
            // Boshqarish belgili yoki juda uzun buyruqni rad etamiz.
            if (!safeCommand(d.command)) {
                failed.add(new String[]{ d.id, "Ruxsat etilmagan belgi" });
                continue;
            }
            try {
                // A false result still counts as delivered; it is only noted in the log line.
                boolean ok = Bukkit.dispatchCommand(Bukkit.getConsoleSender(), d.command);
                // Bajarilgan id'ni darhol eslab qolamiz — qayta bajarilmasin.
                executed.add(d.id);
                done.add(d.id);
                delivered.incrementAndGet();
                getLogger().info("Yetkazildi → " + d.nickname + ": /" + d.command + (ok ? "" : " (buyruq natijasi: false)"));
            } catch (Exception e) {
                // Thrown commands are reported as failed and are not written to the executed log.
                failed.add(new String[]{ d.id, safeMessage(e) });
                getLogger().warning("Buyruq bajarilmadi (" + d.nickname + "): " + safeMessage(e));
            }
        }
        // Skips the ack entirely when every delivery was waiting for an offline player.
        if (!done.isEmpty() || !failed.isEmpty()) {
            // Moves the acknowledgement network call off the global thread.
            scheduler.runAsync(() -> ack(done, failed));
        }
    }

    /**
     * Posts {"done": [ids], "failed": [{"id", "error"}]}; the response body is ignored.
     */
    private void ack(List<String> done, List<String[]> failed) {
        ApiClient a = api;
        if (a == null) return;
        try {
            JsonObject body = new JsonObject();
            JsonArray dn = new JsonArray();
            for (String id : done) dn.add(new JsonPrimitive(id));
            JsonArray fl = new JsonArray();
            for (String[] f : failed) {
                JsonObject o = new JsonObject();
                o.addProperty("id", f[0]);
                o.addProperty("error", f[1]);
                fl.add(o);
            }
            body.add("done", dn);
            body.add("failed", fl);
            a.post("/ack", body);
        } catch (Exception e) {
            lastError = safeMessage(e);
            // Takror bajarmaslik uchun id executed.log'da saqlab qo'yilgan.
            getLogger().warning("Tasdiq yuborilmadi: " + lastError);
        }
    }

    /**
     * Runs every 60 seconds after a 3 second delay; the update notice appears only when the
     * response has "update" set to true.
     */
    private void heartbeatSafely() {
        ApiClient a = api;
        if (a == null) return;
        try {
            JsonObject body = new JsonObject();
            body.addProperty("pluginVersion", VERSION);
            body.addProperty("mcVersion", Bukkit.getName() + " " + Bukkit.getBukkitVersion());
            body.addProperty("platform", Scheduler.platform());
            body.addProperty("online", online.size());
            body.addProperty("max", Bukkit.getMaxPlayers());
            JsonObject res = a.post("/heartbeat", body);
            if (res.has("update") && res.get("update").getAsBoolean()) {
                getLogger().info("EliteHostStore ning yangi versiyasi bor: " + res.get("latest").getAsString() + " — do'kon panelidan yuklab oling.");
            }
        } catch (Exception e) {
            // Heartbeat failures are never logged, only stored for /store status.
            lastError = safeMessage(e);
        }
    }

    /**
     * Buyruq tekshiruvi: bo'sh bo'lmasligi, 300 belgidan oshmasligi va
     * boshqarish belgilari (yangi qator va h.k.) bo'lmasligi kerak.
     */
    static boolean safeCommand(String cmd) {
        // Example: a 301 character command, or "say a\nop b" with its newline (0x0A), returns
        // false.
        if (cmd == null || cmd.isEmpty() || cmd.length() > 300) return false;
        for (int i = 0; i < cmd.length(); i++) {
            char c = cmd.charAt(i);
            if (c < 0x20 || c == 0x7F) return false; // boshqarish belgilari
        }
        return true;
    }

    /**
     * The online set itself is case-sensitive, so this lookup scans it linearly rather than
     * calling contains.
     */
    private boolean isOnline(String nick) {
        // Nickname farqlanishi mumkin (kichik-katta harf) — shuning uchun taqqoslash IGNORECASE.
        for (String n : online) if (n.equalsIgnoreCase(nick)) return true;
        return false;
    }

    static String safeMessage(Exception e) {
        // Falls back to the class name, such as "NullPointerException", when the exception has no
        // message.
        String m = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
        // Hech qachon kalitni xatoga aralashtirmaymiz.
        return m.replaceAll("ehs_[A-Za-z0-9_-]+", "ehs_***");
    }

    // ─── O'yin hodisalari ───

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent e) {
        // MONITOR priority means the name is added after other listeners have handled the join.
        online.add(e.getPlayer().getName());
        // Kirgan zahoti bir aylanish — xarid qilgan o'yinchi keyingi davrni kutmasin.
        scheduler.laterAsync(this::pollSafely, 2);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent e) {
        // Removes the exact name that onJoin added.
        online.remove(e.getPlayer().getName());
    }

    // ─── /store ───

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // No arguments gives "", which falls through to the store link branch, as do unknown
        // subcommands.
        String sub = args.length > 0 ? args[0].toLowerCase(Locale.ROOT) : "";

        if (sub.equals("help")) {
            sender.sendMessage(PREFIX + ChatColor.GRAY + "/store" + ChatColor.WHITE + " — donat do'koni havolasi");
            // Admin lines are listed only to senders who can run them.
            if (sender.hasPermission("elitehoststore.admin")) {
                sender.sendMessage(PREFIX + ChatColor.GRAY + "/store status" + ChatColor.WHITE + " — ulanish holati");
                sender.sendMessage(PREFIX + ChatColor.GRAY + "/store reload" + ChatColor.WHITE + " — sozlamalarni qayta yuklash");
            }
            return true;
        }

        if (sub.equals("reload")) {
            if (!sender.hasPermission("elitehoststore.admin")) return deny(sender);
            // Reload rereads the key and settings but not the repeat periods, which were fixed
            // when onEnable scheduled them.
            loadSettings();
            sender.sendMessage(PREFIX + ChatColor.GREEN + "Sozlamalar qayta yuklandi.");
            return true;
        }

        if (sub.equals("status")) {
            if (!sender.hasPermission("elitehoststore.admin")) return deny(sender);
            // A value of 0 means no poll has succeeded yet; otherwise the age is whole seconds,
            // for example 15400 ms shows as 15 s.
            long ok = lastOkAt.get();
            sender.sendMessage(PREFIX + ChatColor.WHITE + "Versiya: " + ChatColor.AQUA + VERSION
              + ChatColor.WHITE + " · Platforma: " + ChatColor.AQUA + Scheduler.platform());
            sender.sendMessage(PREFIX + ChatColor.WHITE + "Do'kon: " + (storeName == null
              ? ChatColor.RED + "ulanmagan" : ChatColor.GREEN + storeName));
            sender.sendMessage(PREFIX + ChatColor.WHITE + "Oxirgi muvaffaqiyatli so'rov: " + (ok == 0
              ? ChatColor.RED + "yo'q" : ChatColor.GREEN.toString() + (System.currentTimeMillis() - ok) / 1000 + " s oldin"));
            sender.sendMessage(PREFIX + ChatColor.WHITE + "Shu sessiyada yetkazildi: " + ChatColor.AQUA + delivered.get());
            if (lastError != null) sender.sendMessage(PREFIX + ChatColor.RED + "Xato: " + lastError);
            return true;
        }

        // With store-command off, the bare command and unknown subcommands reply nothing but still
        // return true.
        if (!storeCommand) return true;
        if (storeUrl == null) {
            sender.sendMessage(PREFIX + ChatColor.YELLOW + "Do'kon hali ulanmagan.");
            return true;
        }
        sender.sendMessage(PREFIX + ChatColor.WHITE + "Donat do'koni: " + ChatColor.AQUA + ChatColor.UNDERLINE + storeUrl);
        sender.sendMessage(PREFIX + ChatColor.GRAY + "Nickname'ingizni kiriting — xarid o'yinda avtomatik beriladi.");
        return true;
    }

    /**
     * Returning true stops Bukkit from also printing the command's usage text.
     */
    private boolean deny(CommandSender sender) {
        sender.sendMessage(PREFIX + ChatColor.RED + "Ruxsat yo'q.");
        return true;
    }

    /**
     * Immutable record of one queue entry, built in pollSafely and read by execute on the global
     * thread.
     */
    static final class Delivery {
        final String id;
        final String nickname;
        final String command;
        final boolean requireOnline;
        Delivery(String id, String nickname, String command, boolean requireOnline) {
            this.id = id; this.nickname = nickname; this.command = command; this.requireOnline = requireOnline;
        }
    }

    static List<String> emptyList() { return Collections.emptyList(); }
}
