/*
 * Runs the plug-in end to end: each test loads it from target/classes into Server with a temporary
 * root, starts a StorePanel on a free loopback port, writes a config.yml aimed at that panel, and
 * drives the server with console lines. Server, panel and plug-in all print into one stream, so
 * the assertions read what was printed: the panel's ack and heartbeat bodies, the commands the
 * server ran, and the messages sent to the console or a player. await waits for text after mark,
 * and count counts it anywhere.
 */
package uz.elitehost.store;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Pattern;

import org.bukkit.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StorePanel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The plug-in as the stand-in server loads it, against the store panel stand-in on loopback. */
final class StoreTest {

    static final String KEY = "ehs_test0123456789abcdefghij";

    @TempDir File root;
    final ByteArrayOutputStream log = new ByteArrayOutputStream();
    final PrintStream out = new PrintStream(log, true, StandardCharsets.UTF_8);
    Server server;
    int mark;
    StorePanel panel;

    String out() { return log.toString(StandardCharsets.UTF_8); }

    Server start(String name, boolean folia) throws Exception {
        // Also stores the server in the field, so later console lines go to the last server
        // started.
        return server = new Server(new File("target/classes"), root, name, folia, out);
    }

    StorePanel panel(String latest) throws Exception {
        // Port 0 lets the system choose a free port, which config reads back through panel.port().
        return panel = new StorePanel(0, KEY, "Elite Shop", "https://shop.test", latest, out);
    }

    void config(String key, int pollSeconds) throws Exception {
        File f = new File(root, "plugins/EliteHostStore/config.yml");
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), "api-url: http://127.0.0.1:" + panel.port() + "/api/store/plugin/v1\napi-key: "
          + key + "\npoll-seconds: " + pollSeconds + "\n");
    }

    /** Waits up to 15 s for the text to be printed after the mark. */
    void await(String text) throws Exception {
        // On timeout the assertion message is the whole output, which shows what arrived instead.
        for (int i = 0; i < 150 && out().indexOf(text, mark) < 0; i++) Thread.sleep(100);
        assertTrue(out().indexOf(text, mark) >= 0, out());
    }

    /**
     * Limit -1 keeps trailing empty parts, so a match at the very end still counts: "xaxa" split
     * on "a" gives 3 parts, so the count is 2. Pattern.quote makes the text literal.
     */
    int count(String text) { return out().split(Pattern.quote(text), -1).length - 1; }

    static String acked(String id) { return "ack {\"done\":[\"" + id + "\"],\"failed\":[]}"; }

    @Test void freshInstallWarnsAndGuardsAdminCommands() throws Exception {
        start("Paper", false);
        assertTrue(new File(root, "plugins/EliteHostStore/config.yml").exists());
        assertTrue(out().contains("[WARNING] [EliteHostStore] api-key sozlanmagan"));
        assertTrue(out().contains("EliteHost Store 1.0.0 yoqildi (PAPER)."));
        server.console("store");
        assertTrue(out().contains("Do'kon hali ulanmagan."));
        server.console("store help");
        server.console("as Steve store help");
        assertEquals(1, count("/store status — ulanish holati"));
        assertEquals(1, count("[to Steve] [EliteHost Store] /store — donat"));
        server.console("as Steve store status");
        server.console("as Steve store reload");
        // Status and reload each refuse Steve, since only the console holds permissions in this
        // server.
        assertEquals(2, count("[to Steve] [EliteHost Store] Ruxsat yo'q."));

        server.console("stop");
    }

    @Test void platformLabels() throws Exception {
        // An unknown name is upper-cased and cut to 20 characters, and CraftBukkit is reported as
        // SPIGOT.
        String[][] cases = { { "Purpur", "PURPUR" }, { "Paper", "PAPER" }, { "Spigot", "SPIGOT" },
          { "CraftBukkit", "SPIGOT" }, { "VeryLongUnknownServer2026", "VERYLONGUNKNOWNSERVE" } };
        for (String[] c : cases) {
            start(c[0], false).console("stop");
            assertTrue(out().contains("yoqildi (" + c[1] + ")."), c[0]);
        }
    }

    @Test void deliversOnceLinksStoreAndSendsHeartbeat() throws Exception {
        start("Paper", false);
        panel("1.1.0");
        config(KEY, 5);
        server.console("store reload");
        // Steve joins before the heartbeat is awaited, which the "online":1 below needs.
        server.console("join Steve");
        await("Do'kon ulandi: Elite Shop");
        server.console("store");
        assertTrue(out().contains("Donat do'koni: https://shop.test"));

        await("heartbeat {");
        // mcVersion is the server name plus Bukkit.getBukkitVersion, and max is
        // Bukkit.getMaxPlayers.
        assertTrue(out().contains("\"pluginVersion\":\"1.0.0\",\"mcVersion\":\"Paper 1.21.4-R0.1-SNAPSHOT\","
          + "\"platform\":\"PAPER\",\"online\":1,\"max\":20}"));
        // The panel's latest is 1.1.0 against the plug-in's 1.0.0, so its heartbeat reply flags an
        // update.
        await("yangi versiyasi bor: 1.1.0");

        String id = panel.order("Steve", true, "give Steve diamond 1");
        await(acked(id));
        assertEquals(1, count("[Server] ran: give Steve diamond 1"));
        // executed.log then holds this one id on one line.
        assertEquals(id, Files.readString(new File(root, "plugins/EliteHostStore/executed.log").toPath()).trim());
        server.console("store status");
        assertTrue(out().contains("Do'kon: Elite Shop"));
        assertTrue(out().contains("s oldin"));
        assertTrue(out().contains("Shu sessiyada yetkazildi: 1"));
        server.console("stop");
        // "still scheduled" is printed when plug-in tasks outlive onDisable.
        assertFalse(out().contains("still scheduled"));

        // Restarted, a new panel offers the same id again: acknowledged, not run again.
        panel.stop();
        panel("1.0.0");
        config(KEY, 5);
        start("Paper", false);
        // mark skips the first run's output, so await cannot match its old ack.
        mark = out().length();
        // The new panel numbers its orders from 1 again, so the same order gets the same id.
        assertEquals(id, panel.order("Steve", false, "give Steve diamond 1"));
        await(acked(id));
        assertEquals(1, count("[Server] ran: give Steve diamond 1"));
        server.console("stop");
    }

    @Test void requireOnlineWaitsForJoinAndQuit() throws Exception {
        panel("1.0.0");
        config(KEY, 120);
        panel.order("Alex", true, "give Alex gold_ingot 2");
        start("Paper", false);
        // Alex is offline and the order needs him online, so nothing may run or be acked yet.
        Thread.sleep(6000);
        assertEquals(0, count("ran: give Alex") + count("ack "));
        // The timer's next poll is 120 s away: only the poll that the join starts can deliver.
        server.console("join alex");
        await(acked("1"));
        assertEquals(1, count("[Server] ran: give Alex gold_ingot 2"));

        server.console("quit alex");
        // Alex has quit, so order 2 must wait; order 3 for Steve does not need him online and is
        // the only one acked.
        panel.order("Alex", true, "give Alex gold_ingot 3");
        panel.order("Steve", false, "say hi");
        server.console("join Steve");
        await(acked("3"));
        assertEquals(0, count("gold_ingot 3"));
        server.console("stop");
    }

    @Test void unsafeCommandsAreAckedAsFailed() throws Exception {
        panel("1.0.0");
        config(KEY, 5);
        panel.order("Steve", false, "say a\nop Steve");
        // With "say " this is 301 characters and is refused like the newline in order 1; the 300
        // characters of order 3 run.
        panel.order("Steve", false, "say " + "x".repeat(297));
        panel.order("Steve", false, "say " + "y".repeat(296));
        start("Paper", false);
        await("ack {\"done\":[\"3\"],\"failed\":[{\"id\":\"1\",\"error\":\"Ruxsat etilmagan belgi\"},"
          + "{\"id\":\"2\",\"error\":\"Ruxsat etilmagan belgi\"}]}");
        assertEquals(1, count("[Server] ran: "));
        server.console("stop");
    }

    @Test void badKeysAreReportedWithoutTheKey() throws Exception {
        panel("1.0.0");
        config("ehs_short", 5);
        start("Paper", false);
        Thread.sleep(6000);
        // A key like ehs_short is treated as unset, so the plug-in sends no request at all.
        assertEquals(0, panel.requests.get());
        server.console("store status");
        assertTrue(out().contains("Xato: api-key sozlanmagan"));

        config("ehs_refused0123456789abcdef", 5);
        server.console("store reload");
        // The panel accepts only KEY, so its 401 and error text come back in the plug-in's
        // message, as ApiClient builds it.
        await("Do'konga ulanib bo'lmadi: HTTP 401: invalid api key");
        server.console("store status");
        assertTrue(out().contains("Xato: HTTP 401: invalid api key"));
        assertFalse(out().contains("ehs_refused"));
        server.console("stop");
    }

    @Test void foliaDeliversOnTheGlobalRegion() throws Exception {
        panel("1.0.0");
        config(KEY, 5);
        panel.order("Steve", false, "give Steve diamond 1");
        start("Folia", true);
        // With folia true the class loader lets the plug-in see RegionizedServer, and the command
        // still has to run on the server thread, which dispatch enforces.
        await(acked("1"));
        assertEquals(1, count("[Server] ran: give Steve diamond 1"));
        server.console("store status");
        assertTrue(out().contains("Platforma: FOLIA"));
        server.console("stop");
        assertFalse(out().contains("still scheduled"));
    }
}
