// Paper API stand-in.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

public interface Plugin {
    File getDataFolder();
    Logger getLogger();
    boolean isEnabled();
    String getName();
}
