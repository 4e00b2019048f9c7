/*
 * Drives the plugin end to end through StandInServer. That server loads the plugin as plugin.yml
 * describes into a temporary folder, turns console lines such as join, die, board, tab and slash
 * commands into events and command calls, and records what gets printed. Each test gets a fresh
 * server from start and checks either the lines returned by run or the YAML files the plugin
 * writes. The update-check tests instead serve canned responses from a local HTTP server and read
 * the plugin's log.
 */
package thomas.tomDeathLeaderboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.*;
import java.nio.file.*;
import java.util.List;
import java.util.logging.*;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInServer;

class TomDeathLeaderboardTest {

    /**
     * JUnit gives each test a new empty folder, so config and data files never carry over from one
     * test to the next.
     */
    @TempDir
    File folder;

    private StandInServer server;
    private Path config;
    private Path data;

    @BeforeEach
    void start() throws Exception {
        // Never answers, so the update check of each start logs nothing.
        ServerSocket silentModrinth = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // Set before StandInServer is built, since the update check made at each start reads this
        // property.
        System.setProperty("tomdeathleaderboard.modrinth", "http://127.0.0.1:" + silentModrinth.getLocalPort());
        server = new StandInServer(folder);
        config = folder.toPath().resolve("plugins/TomDeathLeaderboard/config.yml");
        data = config.resolveSibling("deathdata.yml");
    }

    // Runs console lines and returns what they printed.
    private List<String> run(String... lines) {
        server.output.clear();
        for (String line : lines) server.run(line);
        // Copied, so a later run that clears output leaves lists that were already returned
        // unchanged.
        return List.copyOf(server.output);
    }

    @Test
    void enableWritesItsFilesAndShowsTheSidebar() {
        // Enabling alone, done in start, must already have written these files, bStats' own config
        // included.
        assertTrue(Files.exists(config) && Files.exists(data) && new File(folder, "plugins/bStats/config.yml").exists());
        assertEquals(List.of("§6§lServer Leaderboard", "No deaths yet: 0"), run("join Alice", "board Alice"));
    }

    @Test
    void deathsAreSavedAtOnce() throws Exception {
        // subList(1, 3) skips the title line; board sorts by score, highest first, so Alice with 2
        // comes before Bob with 1.
        assertEquals(List.of("Alice: 2", "Bob: 1"), run("join Alice", "join Bob", "die Alice", "die Alice", "die Bob", "board Bob").subList(1, 3));
        // The file is read without any stop or reload, so the count must have been written when
        // the death happened.
        assertTrue(Files.readString(data).contains("name: Alice\n    count: 2\n"));
    }

    @Test
    void reloadKeepsHiddenPlayersOff() throws Exception {
        // Alice hides her sidebar before the reload; the lines below check that she still has none
        // after the reload and after she rejoins.
        run("join Alice", "join Bob", "die Alice", "/deathadmin set Bob 2", "Alice /deaths toggle");
        // The new file replaces every other key, so with slots at 1 only the top player, Bob with
        // 2, stays on the board.
        Files.writeString(config, "scoreboard-leaderboard:\n  title: Top\n  slots: 1\n");
        assertEquals(List.of("Top", "Bob: 2", "Alice has no sidebar"), run("/deathadmin reload", "board Bob", "join Alice", "board Alice").subList(1, 4));
        // With the leaderboard disabled, even Bob, who never hid it, loses the sidebar.
        Files.writeString(config, "scoreboard-leaderboard:\n  enabled: false\n");
        assertEquals("Bob has no sidebar", run("/deathadmin reload", "board Bob").get(1));
    }

    @Test
    void topDeathsListsTen() {
        assertEquals(List.of("[CONSOLE] No deaths recorded yet on this server!"), run("/topdeaths"));
        // P1 to P11 get 1 to 11 deaths, so the output is eleven lines, a heading and ten entries
        // from P11 down to P2, with P1 left out.
        for (int i = 1; i <= 11; i++) run("/deathadmin set P" + i + " " + i);
        List<String> top = run("/topdeaths");
        assertEquals(List.of(11, "[CONSOLE] 10. P2 - 2 deaths"), List.of(top.size(), top.get(10)));
    }

    @Test
    void deathsTellsCounts() {
        // An unknown name such as Nobody is answered with zero rather than an error.
        assertEquals(List.of("[Alice] You have 1 deaths.", "[Alice] Nobody has 0 deaths.",
                        "[CONSOLE] Please specify a player: /deaths <player> (or use /deaths toggle)"),
                run("join Alice", "die Alice", "Alice /deaths", "Alice /deaths Nobody", "/deaths"));
    }

    @Test
    void toggleIsForPlayers() {
        assertEquals("Alice has no sidebar", run("join Alice", "Alice /deaths toggle", "board Alice").get(1));
        // A second toggle turns the sidebar back on.
        assertEquals("§6§lServer Leaderboard", run("Alice /deaths toggle", "board Alice").get(1));
        assertEquals(List.of("[CONSOLE] Only players can toggle their scoreboard view."), run("/deaths toggle"));
    }

    @Test
    void adminSetsResetsAndRefuses() throws Exception {
        // A negative amount is stored as 0, as the board line shows.
        assertEquals("Alice: 0", run("join Alice", "/deathadmin set Alice -4", "board Alice").get(2));
        assertEquals("Alice: 7", run("/deathadmin set Alice 7", "board Alice").get(2));
        assertTrue(Files.readString(data).contains("count: 7"));
        assertEquals("Alice: 0", run("/deathadmin reset Alice", "board Alice").get(2));
        assertTrue(Files.readString(data).contains("count: 0"));
        assertEquals(List.of("[Alice] You do not have permission to use admin commands.", "[CONSOLE] Invalid amount number.",
                        "[CONSOLE] Usage: /deathadmin reset <player>", "[CONSOLE] /deathadmin <set|reset|reload>"),
                run("Alice /deathadmin set Alice 3", "/deathadmin set Alice x", "/deathadmin reset", "/deathadmin bogus"));
        assertEquals(4, run("/deathadmin").size());
    }

    @Test
    void tabCompletes() {
        // Bob is an operator, so he sees the admin subcommands while Alice gets an empty list;
        // completions follow the typed prefix regardless of case, so b gives Bob.
        assertEquals(List.of("[toggle, Alice, Bob]", "[Bob]", "[reset, reload]", "[Alice, Bob]", "[]"),
                run("join Alice", "join Bob", "op Bob", "tab Bob /deaths ", "tab Alice /deaths b", "tab Bob /deathadmin re",
                        "tab Bob /deathadmin set ", "tab Alice /deathadmin "));
    }

    @Test
    void countsSurviveARestart() throws Exception {
        run("join Alice", "die Alice", "die Alice", "stop");
        // A second server in the same folder has to read the counts back from the saved file.
        server = new StandInServer(folder);
        assertEquals(List.of("[CONSOLE] Alice has 2 deaths."), run("/deaths Alice"));
        // The added entry's count of 9 would rank first if it were read, so the assertion shows
        // that the reload skips keys that are not UUIDs.
        Files.writeString(data, Files.readString(data).replace("deaths:\n", "deaths:\n  not-a-uuid:\n    count: 9\n"));
        assertEquals("[CONSOLE] 1. Alice - 2 deaths", run("/deathadmin reload", "/topdeaths").get(2));
    }

    @Test
    void placeholderGivesDeaths() {
        // An unknown parameter, kills, leaves the placeholder text untouched.
        assertEquals(List.of("Deaths: 1", "%tomdeathleaderboard_kills%"),
                run("join Alice", "die Alice", "papi Alice Deaths: %tomdeathleaderboard_deaths%", "papi Alice %tomdeathleaderboard_kills%"));
    }

    // Logs of an update check against a local Modrinth; status 0: nothing listens.
    private String checkForUpdates(int status, String body) throws Exception {
        HttpServer modrinth = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        modrinth.createContext("/v2/project/tomdeathleaderboard/version", exchange -> {
            exchange.sendResponseHeaders(status, body.length());
            exchange.getResponseBody().write(body.getBytes());
            exchange.close();
        });
        modrinth.start();
        // Port 1 on loopback normally has no listener, so status 0 makes the connection fail.
        System.setProperty("tomdeathleaderboard.modrinth", "http://127.0.0.1:" + (status > 0 ? modrinth.getAddress().getPort() : 1));
        // The plugin enabled in start is reused, so its metadata supplies the running version,
        // 1.0.0.
        TomDeathLeaderboard plugin = (TomDeathLeaderboard) server.getPlugin("TomDeathLeaderboard");
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        StreamHandler handler = new StreamHandler(log, new SimpleFormatter());
        plugin.getLogger().addHandler(handler);
        // join waits until the result is logged; failures become a warning and are never thrown.
        new UpdateChecker(plugin, "tomdeathleaderboard").checkForUpdates().join();
        // StreamHandler buffers its output, so flush is needed before the bytes are read.
        handler.flush();
        modrinth.stop(0);
        return log.toString();
    }

    @Test
    void updateCheckWarnsOfNewerVersion() throws Exception {
        assertTrue(checkForUpdates(200, "[{\"version_number\":\"1.1.0\"},{\"version_number\":\"1.0.0\"}]")
                .contains("available: v1.1.0 (running v1.0.0). Download it at https://modrinth.com/plugin/tomdeathleaderboard"));
    }

    @Test
    void updateCheckSaysUpToDate() throws Exception {
        assertTrue(checkForUpdates(200, "[{\"version_number\":\"1.0.0\"}]").contains("INFO: TomDeathLeaderboard is up to date (v1.0.0)."));
    }

    @Test
    void updateCheckWarnsOnFailure() throws Exception {
        for (String log : List.of(checkForUpdates(500, "[]"), checkForUpdates(200, "[]"), checkForUpdates(0, ""))) {
            // Splitting on the warning prefix gives two pieces only when it appears exactly once;
            // the log itself is the failure message.
            assertEquals(2, log.split("WARNING: Could not check for updates: ").length, log);
        }
    }
}
