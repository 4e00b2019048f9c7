/*
 * Bridges PlaceholderAPI to the plugin: the expansion keeps the plugin instance it was built with,
 * takes its author and version from the plugin's metadata, and turns the count the plugin keeps
 * for a player's UUID into text.
 */
package thomas.tomDeathLeaderboard;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;

// %tomdeathleaderboard_deaths%: the player's recorded death count
public class TomDeathExpansion extends PlaceholderExpansion {

    private final TomDeathLeaderboard plugin;

    public TomDeathExpansion(TomDeathLeaderboard plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getIdentifier() {
        return "tomdeathleaderboard";
    }

    @Override
    public String getAuthor() {
        // getAuthors may list several names, which come out joined by a comma and a space.
        return String.join(", ", plugin.getPluginMeta().getAuthors());
    }

    @Override
    public String getVersion() {
        return plugin.getPluginMeta().getVersion();
    }

    // Stays registered when PlaceholderAPI reloads.
    @Override
    public boolean persist() {
        return true;
    }

    // Null leaves the placeholder as typed.
    @Override
    public String onRequest(OfflinePlayer player, String params) {
        // A null player, or any parameter but deaths, such as kills, gets null; the match is case
        // sensitive.
        if (player == null || !params.equals("deaths")) return null;
        return String.valueOf(plugin.getDeaths(player.getUniqueId()));
    }
}
