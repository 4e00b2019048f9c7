// Paper API stand-in.
package org.bukkit.scoreboard;

import net.kyori.adventure.text.Component;

public interface Objective {
    void setDisplaySlot(DisplaySlot slot);
    Score getScore(String entry);
    Component displayName();
}
