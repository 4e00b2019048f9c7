// Paper API stand-in.
package org.bukkit.configuration.file;

public class YamlConfigurationOptions {
    String header;

    public YamlConfigurationOptions header(String header) {
        this.header = header;
        return this;
    }

    // addDefault has already set each missing value.
    public YamlConfigurationOptions copyDefaults(boolean value) { return this; }
}
