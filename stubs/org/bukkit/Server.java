// Paper API stand-in.
package org.bukkit;

import java.util.Collection;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scoreboard.ScoreboardManager;

public interface Server {
    PluginManager getPluginManager();
    ScoreboardManager getScoreboardManager();
    OfflinePlayer getOfflinePlayer(String name);
    Collection<? extends Player> getOnlinePlayers();
}
