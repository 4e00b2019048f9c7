/*
 * Keeps a per-UUID death count in memory, mirrors it into deathdata.yml under deaths.<uuid>.name
 * and deaths.<uuid>.count, and shows it through chat commands and an optional sidebar scoreboard.
 * onEnable loads the config and the data file, then builds the sidebar. Death events and the admin
 * set and reset commands update the map, write the YAML, save it and refresh the sidebar.
 * onDisable writes the counts back. Ranking counts come from the map while display names come from
 * the YAML, which is why each writer updates both; getSortedDeaths feeds both /topdeaths and the
 * sidebar.
 */
package thomas.tomDeathLeaderboard;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;
import org.jetbrains.annotations.NotNull;

import org.bstats.bukkit.Metrics;

public class TomDeathLeaderboard extends JavaPlugin implements Listener {

    /**
     * Assigned by createDataConfig and used by every save, so it stays null until onEnable has
     * called createDataConfig.
     */
    private File dataFile;
    private FileConfiguration dataConfig;

    /**
     * The in-memory count for each UUID; loadDeathData clears it and rebuilds it from the YAML.
     */
    private final Map<UUID, Integer> deathCounts = new HashMap<>();
    /**
     * Players in this set see the server's main scoreboard instead of the leaderboard; it lives
     * only in memory, so the choice is lost on restart.
     */
    private final Set<UUID> hiddenScoreboardPlayers = new HashSet<>();

    /**
     * Both stay null until setupScoreboard runs, and updateScoreboard returns early while they are
     * null, so with the sidebar disabled at startup, refreshes do nothing.
     */
    private Scoreboard scoreboard;
    private Objective objective;

    @Override
    public void onEnable() {
        // Registers this same object for its death and join handlers.
        getServer().getPluginManager().registerEvents(this, this);

        saveDefaultConfig();
        // createDataConfig must run before loadDeathData, because loadDeathData reads the
        // dataConfig it assigns.
        createDataConfig();
        loadDeathData();

        // bStats
        try {
            // Any exception from the metrics setup is swallowed so that plugin startup continues.
            int pluginId = 31951;
            new Metrics(this, pluginId);
        } catch (Exception e) {
        }

        // Update Checker
        UpdateChecker updater = new UpdateChecker(this, "tomdeathleaderboard");
        updater.checkForUpdates();

        // PlaceholderAPI
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
            // The expansion is only registered when PlaceholderAPI is loaded, so the plugin runs
            // without it.
            new TomDeathExpansion(this).register();
            getLogger().info("Successfully hooked into PlaceholderAPI!");
        }

        // A missing key counts as enabled, because the default here is true; the same default is
        // used at every check.
        if (getConfig().getBoolean("scoreboard-leaderboard.enabled", true)) {
            setupScoreboard();
            updateScoreboard();
        }

        String version = getPluginMeta().getVersion();
        getLogger().info("Enabling TomDeathLeaderboard v" + version);
        getLogger().info("*********************************");
        getLogger().info("     TomDeathLeaderboard v" + version);
        getLogger().info("  Death leaderboards are READY!");
        getLogger().info("*********************************");
    }

    @Override
    public void onDisable() {
        // Pushes the in-memory counts into the YAML and writes the file.
        saveDeathData();
        getLogger().info("TomDeathLeaderboard data saved and disabled.");
    }

    // Recorded death count of a player, 0 if none
    public int getDeaths(UUID uuid) {
        // Players with no entry get 0, the same default the commands and the death handler use.
        return deathCounts.getOrDefault(uuid, 0);
    }

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        UUID uuid = player.getUniqueId();

        // The first death of an unknown UUID gives 0 + 1 = 1.
        int currentDeaths = deathCounts.getOrDefault(uuid, 0) + 1;
        deathCounts.put(uuid, currentDeaths);

        // The name is rewritten on every death, so the leaderboard shows the name the player had
        // at their latest death.
        dataConfig.set("deaths." + uuid + ".name", player.getName());
        dataConfig.set("deaths." + uuid + ".count", currentDeaths);
        // The whole file is saved on every death, so a crash loses at most the in-memory hidden
        // set, not counts.
        saveDataConfig();

        if (getConfig().getBoolean("scoreboard-leaderboard.enabled", true)) {
            updateScoreboard();
        }
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();

        if (getConfig().getBoolean("scoreboard-leaderboard.enabled", true)) {
            // The scoreboard is null when the sidebar was never set up, so joining players then
            // keep whatever scoreboard they already have.
            if (scoreboard != null && !hiddenScoreboardPlayers.contains(player.getUniqueId())) {
                player.setScoreboard(scoreboard);
            }
        }
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // /topdeaths (Server Leaderboard)
        if (command.getName().equalsIgnoreCase("topdeaths")) {
            if (!sender.hasPermission("tomdeathleaderboard.view")) {
                sender.sendMessage(Component.text("You do not have permission to use this command.", NamedTextColor.RED));
                return true;
            }

            // Only the ten highest counts are listed; an empty map gives the message below.
            List<Map.Entry<UUID, Integer>> sortedDeaths = getSortedDeaths(10);

            if (sortedDeaths.isEmpty()) {
                sender.sendMessage(Component.text("No deaths recorded yet on this server!", NamedTextColor.YELLOW));
                return true;
            }

            sender.sendMessage(Component.text("=== SERVER LEADERBOARD ===", NamedTextColor.GOLD));

            int rank = 1;
            for (Map.Entry<UUID, Integer> entry : sortedDeaths) {
                // Name is read from the stored deathdata.yml
                String playerName = dataConfig.getString("deaths." + entry.getKey() + ".name", "Unknown");

                Component message = Component.text(rank + ". ", NamedTextColor.DARK_GRAY)
                        .append(Component.text(playerName, NamedTextColor.AQUA))
                        .append(Component.text(" - ", NamedTextColor.GRAY))
                        .append(Component.text(entry.getValue() + " deaths", NamedTextColor.RED));

                sender.sendMessage(message);
                rank++;
            }
            return true;
        }

        // /deaths [player/toggle]
        if (command.getName().equalsIgnoreCase("deaths")) {
            if (!sender.hasPermission("tomdeathleaderboard.view")) {
                sender.sendMessage(Component.text("You do not have permission to use this command.", NamedTextColor.RED));
                return true;
            }

            if (args.length == 0) {
                if (sender instanceof Player) {
                    Player player = (Player) sender;
                    // Reads the map directly, which gives the same result as getDeaths.
                    int deaths = deathCounts.getOrDefault(player.getUniqueId(), 0);
                    player.sendMessage(Component.text("You have ", NamedTextColor.GREEN)
                            .append(Component.text(deaths, NamedTextColor.RED))
                            .append(Component.text(" deaths.", NamedTextColor.GREEN)));
                } else {
                    sender.sendMessage(Component.text("Please specify a player: /deaths <player> (or use /deaths toggle)", NamedTextColor.RED));
                }
                return true;
            }

            // Any casing of toggle is taken as the subcommand, so no player can be looked up under
            // that name.
            if (args[0].equalsIgnoreCase("toggle")) {
                if (sender instanceof Player) {
                    Player player = (Player) sender;
                    UUID uuid = player.getUniqueId();

                    if (hiddenScoreboardPlayers.contains(uuid)) {
                        hiddenScoreboardPlayers.remove(uuid);
                        if (scoreboard != null) {
                            player.setScoreboard(scoreboard);
                        }
                        player.sendMessage(Component.text("Scoreboard leaderboard is now visible.", NamedTextColor.GREEN));
                    } else {
                        hiddenScoreboardPlayers.add(uuid);
                        // Hiding swaps the player to the main scoreboard rather than removing the
                        // objective, since the leaderboard scoreboard is shared by everyone who
                        // sees it.
                        player.setScoreboard(Bukkit.getScoreboardManager().getMainScoreboard());
                        player.sendMessage(Component.text("Scoreboard leaderboard is now hidden.", NamedTextColor.YELLOW));
                    }
                } else {
                    sender.sendMessage(Component.text("Only players can toggle their scoreboard view.", NamedTextColor.RED));
                }
                return true;
            }

            // Look up specific player
            OfflinePlayer target = Bukkit.getOfflinePlayer(args[0]);
            int deaths = deathCounts.getOrDefault(target.getUniqueId(), 0);

            sender.sendMessage(Component.text(target.getName() + " has ", NamedTextColor.GREEN)
                    .append(Component.text(deaths, NamedTextColor.RED))
                    .append(Component.text(" deaths.", NamedTextColor.GREEN)));
            return true;
        }

        // Admin Command: /deathadmin
        if (command.getName().equalsIgnoreCase("deathadmin")) {
            if (!sender.hasPermission("tomdeathleaderboard.admin")) {
                sender.sendMessage(Component.text("You do not have permission to use admin commands.", NamedTextColor.RED));
                return true;
            }

            if (args.length == 0) {
                sender.sendMessage(Component.text("=== TomDeathLeaderboard Admin ===", NamedTextColor.GOLD));
                sender.sendMessage(Component.text("/deathadmin set <player> <amount> - Set player deaths", NamedTextColor.YELLOW));
                sender.sendMessage(Component.text("/deathadmin reset <player> - Reset player deaths", NamedTextColor.YELLOW));
                sender.sendMessage(Component.text("/deathadmin reload - Reload config files", NamedTextColor.YELLOW));
                return true;
            }

            if (args[0].equalsIgnoreCase("reload")) {
                // Reload order matters: the data file is reopened before the counts are rebuilt
                // from it, and the sidebar is rebuilt only afterwards, so it ranks the fresh
                // counts.
                reloadConfig();
                createDataConfig();
                loadDeathData();

                if (getConfig().getBoolean("scoreboard-leaderboard.enabled", true)) {
                    // setupScoreboard creates a brand-new scoreboard, so players still on the old
                    // one must be moved to it by the loop below; hidden players are skipped.
                    setupScoreboard();
                    updateScoreboard();
                    for (Player p : Bukkit.getOnlinePlayers()) {
                        if (!hiddenScoreboardPlayers.contains(p.getUniqueId())) {
                            p.setScoreboard(scoreboard);
                        }
                    }
                } else {
                    // With the sidebar turned off, every online player is sent back to the main
                    // scoreboard, including hidden ones.
                    for (Player p : Bukkit.getOnlinePlayers()) {
                        p.setScoreboard(Bukkit.getScoreboardManager().getMainScoreboard());
                    }
                }

                sender.sendMessage(Component.text("TomDeathLeaderboard config and data reloaded!", NamedTextColor.GREEN));
                return true;
            }

            if (args[0].equalsIgnoreCase("set")) {
                if (args.length < 3) {
                    sender.sendMessage(Component.text("Usage: /deathadmin set <player> <amount>", NamedTextColor.RED));
                    return true;
                }
                OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
                try {
                    // Input such as "abc" or "3000000000", which is beyond int range, throws
                    // NumberFormatException and ends in the invalid-amount message.
                    int amount = Integer.parseInt(args[2]);
                    // Negative amounts are clamped, so "-5" is stored as 0.
                    if (amount < 0) amount = 0;

                    deathCounts.put(target.getUniqueId(), amount);
                    dataConfig.set("deaths." + target.getUniqueId() + ".name", target.getName());
                    dataConfig.set("deaths." + target.getUniqueId() + ".count", amount);
                    saveDataConfig();
                    // Called without checking the enabled flag; it returns at once if no sidebar
                    // was ever built.
                    updateScoreboard();
                    sender.sendMessage(Component.text("Successfully set " + target.getName() + "'s deaths to " + amount + ".", NamedTextColor.GREEN));
                } catch (NumberFormatException e) {
                    sender.sendMessage(Component.text("Invalid amount number.", NamedTextColor.RED));
                }
                return true;
            }

            if (args[0].equalsIgnoreCase("reset")) {
                if (args.length < 2) {
                    sender.sendMessage(Component.text("Usage: /deathadmin reset <player>", NamedTextColor.RED));
                    return true;
                }
                OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
                // Reset stores 0 instead of removing the entry, so the player still appears in
                // rankings with 0 deaths.
                deathCounts.put(target.getUniqueId(), 0);
                dataConfig.set("deaths." + target.getUniqueId() + ".name", target.getName());
                dataConfig.set("deaths." + target.getUniqueId() + ".count", 0);
                saveDataConfig();
                updateScoreboard();
                sender.sendMessage(Component.text("Successfully reset " + target.getName() + "'s deaths to 0.", NamedTextColor.GREEN));
                return true;
            }
        }

        return false;
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        List<String> completions = new ArrayList<>();

        if (command.getName().equalsIgnoreCase("deaths") && args.length == 1) {
            // An empty argument matches every prefix, so toggle and all online names are offered.
            if ("toggle".startsWith(args[0].toLowerCase())) completions.add("toggle");
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (player.getName().toLowerCase().startsWith(args[0].toLowerCase())) {
                    completions.add(player.getName());
                }
            }
        }

        if (command.getName().equalsIgnoreCase("deathadmin")) {
            // Senders without the admin permission get no suggestions at all for this command.
            if (!sender.hasPermission("tomdeathleaderboard.admin")) return completions;

            if (args.length == 1) {
                List<String> subCommands = Arrays.asList("set", "reset", "reload");
                for (String sub : subCommands) {
                    if (sub.startsWith(args[0].toLowerCase())) completions.add(sub);
                }
            } else if (args.length == 2 && (args[0].equalsIgnoreCase("set") || args[0].equalsIgnoreCase("reset"))) {
                for (Player player : Bukkit.getOnlinePlayers()) {
                    if (player.getName().toLowerCase().startsWith(args[1].toLowerCase())) {
                        completions.add(player.getName());
                    }
                }
            }
        }

        return completions;
    }

    private void setupScoreboard() {
        ScoreboardManager manager = Bukkit.getScoreboardManager();
        // A fresh scoreboard is created on every call, so registering the objective name again
        // below never collides.
        scoreboard = manager.getNewScoreboard();

        // Ampersand codes become section-sign codes, for example "&6&lServer Leaderboard" becomes
        // "§6§lServer Leaderboard", and the result is passed to Component.text as plain text.
        String title = getConfig().getString("scoreboard-leaderboard.title", "&6&lServer Leaderboard").replace("&", "§");
        objective = scoreboard.registerNewObjective("topdeaths", Criteria.DUMMY, Component.text(title));
        objective.setDisplaySlot(DisplaySlot.SIDEBAR);
    }

    private void updateScoreboard() {
        if (objective == null || scoreboard == null) return;

        // Every entry is cleared first so players who have dropped out of the top slots do not
        // linger on the sidebar.
        for (String entry : scoreboard.getEntries()) {
            scoreboard.resetScores(entry);
        }

        // Reads the slot count from the config on each refresh, defaulting to 10, so a reload
        // changes the length without a restart.
        int maxSlots = getConfig().getInt("scoreboard-leaderboard.slots", 10);
        List<Map.Entry<UUID, Integer>> sortedDeaths = getSortedDeaths(maxSlots);

        // With no recorded deaths, a single placeholder line with score 0 is shown instead of an
        // empty sidebar.
        if (sortedDeaths.isEmpty()) {
            Score score = objective.getScore("No deaths yet");
            score.setScore(0);
            return;
        }

        for (Map.Entry<UUID, Integer> entry : sortedDeaths) {
            // Sidebar lines are keyed by name, so two UUIDs that share a stored name, or both lack
            // one and show as Unknown, collapse into one line holding whichever count was written
            // last.
            String playerName = dataConfig.getString("deaths." + entry.getKey() + ".name", "Unknown");
            Score score = objective.getScore(playerName);
            score.setScore(entry.getValue());
        }
    }

    // Helper method used by both the Scoreboard and the /topdeaths command
    private List<Map.Entry<UUID, Integer>> getSortedDeaths(int limit) {
        // Sorts by death count, highest first. Ties come out in HashMap order, which is not stable.
        // The limit must not be negative. The returned list cannot be modified.
        return deathCounts.entrySet().stream()
                .sorted((a, b) -> b.getValue().compareTo(a.getValue()))
                .limit(limit)
                .toList();
    }

    private void createDataConfig() {
        // The file sits in the plugin's data folder next to config.yml.
        dataFile = new File(getDataFolder(), "deathdata.yml");
        if (!dataFile.exists()) {
            // Creates the data folder and an empty file on first run; loading an empty file yields
            // an empty configuration, so loadDeathData finds no deaths section and leaves the map
            // empty.
            dataFile.getParentFile().mkdirs();
            try {
                dataFile.createNewFile();
            } catch (IOException e) {
                // The error is only logged; loading still proceeds below, giving an empty
                // configuration if the file is missing.
                getLogger().severe("Error creating deathdata.yml: " + e.getMessage());
            }
        }
        dataConfig = YamlConfiguration.loadConfiguration(dataFile);
    }

    private void saveDataConfig() {
        try {
            // Writes the whole configuration, names and counts, back to deathdata.yml.
            dataConfig.save(dataFile);
        } catch (IOException e) {
            getLogger().severe("Could not save data to deathdata.yml: " + e.getMessage());
        }
    }

    private void loadDeathData() {
        deathCounts.clear();
        ConfigurationSection section = dataConfig.getConfigurationSection("deaths");

        // A file without a deaths section leaves the map empty, after the clear above.
        if (section == null) return;

        // Only the direct children of deaths are read, which are the UUID strings; their name and
        // count sub-keys are not listed here.
        for (String uuidStr : section.getKeys(false)) {
            try {
                UUID uuid = UUID.fromString(uuidStr);
                // An entry without a count loads as 0.
                int count = dataConfig.getInt("deaths." + uuidStr + ".count");
                deathCounts.put(uuid, count);
            } catch (IllegalArgumentException e) {
                // A key that is not a valid UUID is skipped here but stays in dataConfig, so it is
                // written back unchanged on the next save.
                getLogger().warning("Invalid UUID found in config: " + uuidStr);
            }
        }
    }

    private void saveDeathData() {
        // Only counts are written here; names were already stored whenever each count was first
        // set, by death, set or reset.
        for (Map.Entry<UUID, Integer> entry : deathCounts.entrySet()) {
            String uuidStr = entry.getKey().toString();
            dataConfig.set("deaths." + uuidStr + ".count", entry.getValue());
        }
        // A failed save is logged rather than thrown, so shutdown carries on.
        saveDataConfig();
    }
}
