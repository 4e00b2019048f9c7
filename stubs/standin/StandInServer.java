// Paper server stand-in: loads the plug-in and does the host's part.
package standin;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.*;

import io.papermc.paper.plugin.configuration.PluginMeta;
import me.clip.placeholderapi.PlaceholderAPI;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.*;
import org.bukkit.command.*;
import org.bukkit.entity.Player;
import org.bukkit.event.*;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scoreboard.*;
import org.yaml.snakeyaml.Yaml;

@SuppressWarnings("unchecked")
public class StandInServer implements Server, PluginManager, ScoreboardManager {
    /** What the console printed, log records aside. */
    public final List<String> output = new ArrayList<>();

    private final Map<String, Object> description;
    private final Map<String, Plugin> plugins = new HashMap<>();
    private final List<Map.Entry<Listener, Method>> handlers = new ArrayList<>();
    private final Map<String, Human> online = new LinkedHashMap<>();
    private final Board mainScoreboard = new Board();
    private final JavaPlugin plugin;
    private final CommandSender console = new Sender("CONSOLE") {
        @Override public boolean hasPermission(String permission) { return true; }
    };

    public StandInServer(File folder) throws Exception {
        Bukkit.setServer(this);
        // bStats is relocated only in the jar; here it runs from its own package.
        System.setProperty("bstats.relocatecheck", "false");
        description = new Yaml().load(getClass().getClassLoader().getResourceAsStream("plugin.yml"));
        // PlaceholderAPI is installed beside the plug-in, so the plug-in's hook runs.
        JavaPlugin placeholderApi = new JavaPlugin() { };
        placeholderApi.init(this, new Meta("PlaceholderAPI", "stand-in", List.of()), new File(folder, "plugins/PlaceholderAPI"));
        plugins.put(placeholderApi.getName(), placeholderApi);

        String name = (String) description.get("name");
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getConstructor().newInstance();
        plugin.init(this, new Meta(name, String.valueOf(description.get("version")), List.of((String) description.get("author"))),
                new File(folder, "plugins/" + name));
        plugins.put(name, plugin);
        plugin.onEnable();
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%n");
        // The update check asks stubs/modrinth served here, unless told otherwise.
        System.getProperties().putIfAbsent("tomdeathleaderboard.modrinth", "http://127.0.0.1:8099");
        StandInServer server = new StandInServer(new File(args.length > 0 ? args[0] : "run"));
        Scanner in = new Scanner(System.in, StandardCharsets.UTF_8);
        while (in.hasNextLine()) {
            try {
                if (!server.run(in.nextLine())) return;
            } catch (RuntimeException e) {
                System.out.println(e);
            }
        }
        server.run("stop");
    }

    /** Runs a console line (see the README); false once stopped. */
    public boolean run(String line) {
        String[] words = line.strip().split(" ", 2);
        String rest = words.length > 1 ? words[1] : "";
        // Keeps a trailing space, which tab completes as an empty last argument.
        String[] parts = line.stripLeading().split(" ", 3);
        switch (words[0]) {
            case "stop" -> {
                plugin.onDisable();
                plugins.clear();
                return false;
            }
            case "join" -> {
                Human player = online.computeIfAbsent(rest.toLowerCase(), key -> new Human(rest));
                player.scoreboard = mainScoreboard;
                callEvent(new PlayerJoinEvent(player));
            }
            case "op" -> ((Human) player(rest)).op = true;
            case "die" -> callEvent(new PlayerDeathEvent(player(rest)));
            case "board" -> printSidebar(player(rest));
            case "papi" -> print(PlaceholderAPI.setPlaceholders(getOfflinePlayer(parts[1]), parts[2]));
            case "tab" -> dispatch(parts[1].equals("console") ? console : player(parts[1]), parts[2], true);
            default -> {
                if (words[0].startsWith("/")) dispatch(console, line.strip(), false);
                else if (!line.isBlank()) dispatch(player(words[0]), rest, false);
            }
        }
        return true;
    }

    private Player player(String name) {
        return Objects.requireNonNull(online.get(name.toLowerCase()), name + " is not online");
    }

    // Runs or completes a command that plugin.yml declares.
    private void dispatch(CommandSender sender, String text, boolean complete) {
        String[] parts = text.substring(1).split(" ", -1);
        String label = parts[0].toLowerCase();
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        Map<String, Object> declared = ((Map<String, Map<String, Object>>) description.get("commands")).get(label);
        if (declared == null) {
            sender.sendMessage(Component.text("Unknown command."));
            return;
        }
        Command command = new Command(label, (String) declared.get("usage"));
        if (complete) {
            print(String.valueOf(plugin.onTabComplete(sender, command, label, args)));
        } else if (!plugin.onCommand(sender, command, label, args)) {
            sender.sendMessage(Component.text(command.getUsage().replace("<command>", label)));
        }
    }

    private void printSidebar(Player player) {
        Board board = (Board) player.getScoreboard();
        if (board.slot == null) {
            print(player.getName() + " has no sidebar");
            return;
        }
        print(PlainTextComponentSerializer.plainText().serialize(board.displayName));
        board.scores.entrySet().stream().sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                .forEach(entry -> print(entry.getKey() + ": " + entry.getValue()));
    }

    private void print(String line) {
        System.out.println(line);
        output.add(line);
    }

    @Override public PluginManager getPluginManager() { return this; }
    @Override public ScoreboardManager getScoreboardManager() { return this; }
    @Override public OfflinePlayer getOfflinePlayer(String name) { return online.getOrDefault(name.toLowerCase(), new Human(name)); }
    @Override public Collection<? extends Player> getOnlinePlayers() { return online.values(); }
    @Override public Plugin getPlugin(String name) { return plugins.get(name); }
    @Override public Scoreboard getMainScoreboard() { return mainScoreboard; }
    @Override public Scoreboard getNewScoreboard() { return new Board(); }

    @Override
    public void registerEvents(Listener listener, Plugin owner) {
        // Only public methods are found, and their parameters are not checked; Bukkit also takes
        // non-public handlers and skips invalid ones with an error.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class)) handlers.add(Map.entry(listener, method));
        }
    }

    @Override
    public void callEvent(Event event) {
        for (Map.Entry<Listener, Method> handler : handlers) {
            if (!handler.getValue().getParameterTypes()[0].isInstance(event)) continue;
            try {
                handler.getValue().invoke(handler.getKey(), event);
            } catch (ReflectiveOperationException e) {
                // A failing handler stops the event here, where Bukkit logs the failure and goes
                // on with the other handlers.
                throw new IllegalStateException(e);
            }
        }
    }

    private record Meta(String getName, String getVersion, List<String> getAuthors) implements PluginMeta { }

    private abstract class Sender implements CommandSender {
        final String name;

        Sender(String name) { this.name = name; }
        @Override public String getName() { return name; }
        @Override public void sendMessage(Component message) { print("[" + name + "] " + PlainTextComponentSerializer.plainText().serialize(message)); }
    }

    private class Human extends Sender implements Player {
        boolean op;
        Scoreboard scoreboard;

        Human(String name) { super(name); }
        @Override public void setScoreboard(Scoreboard scoreboard) { this.scoreboard = scoreboard; }
        @Override public Scoreboard getScoreboard() { return scoreboard; }

        // Offline-mode UUID: the same for a name whether or not it joined.
        @Override public UUID getUniqueId() { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)); }

        // plugin.yml's default; an undeclared permission is for operators.
        @Override
        public boolean hasPermission(String permission) {
            Map<String, Object> declared = ((Map<String, Map<String, Object>>) description.get("permissions")).get(permission);
            String value = declared == null ? "op" : String.valueOf(declared.get("default"));
            // Only true and op grant access here, while Bukkit also knows not op, which grants to
            // non-operators.
            return value.equals("true") || value.equals("op") && op;
        }
    }

    // One objective a board, as the plug-in registers.
    private static class Board implements Scoreboard, Objective {
        final Map<String, Integer> scores = new HashMap<>();
        Component displayName;
        DisplaySlot slot;

        @Override
        public Objective registerNewObjective(String name, Criteria criteria, Component displayName) {
            this.displayName = displayName;
            return this;
        }

        @Override public Set<String> getEntries() { return new HashSet<>(scores.keySet()); }
        @Override public void resetScores(String entry) { scores.remove(entry); }
        @Override public Objective getObjective(DisplaySlot slot) { return slot == this.slot ? this : null; }
        @Override public void setDisplaySlot(DisplaySlot slot) { this.slot = slot; }
        @Override public Component displayName() { return displayName; }

        @Override
        public Score getScore(String entry) {
            return new Score() {
                @Override public void setScore(int score) { scores.put(entry, score); }
                @Override public int getScore() { return scores.getOrDefault(entry, 0); }
            };
        }
    }
}
