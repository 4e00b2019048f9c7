// Paper API stand-in.
package org.bukkit.scoreboard;

import java.util.Set;

import net.kyori.adventure.text.Component;

public interface Scoreboard {
    Objective registerNewObjective(String name, Criteria criteria, Component displayName);
    Set<String> getEntries();
    void resetScores(String entry);
    Objective getObjective(DisplaySlot slot);
}
