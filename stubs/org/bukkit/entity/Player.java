// Paper API stand-in.
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.scoreboard.Scoreboard;

public interface Player extends OfflinePlayer, CommandSender {
    void setScoreboard(Scoreboard scoreboard);
    Scoreboard getScoreboard();
}
