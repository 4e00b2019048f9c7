// Paper API stand-in.
package io.papermc.paper.plugin.configuration;

import java.util.List;

public interface PluginMeta {
    String getName();
    String getVersion();
    List<String> getAuthors();
}
