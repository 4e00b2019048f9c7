// Paper API stand-in.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    @SuppressWarnings("unchecked")
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (!file.exists()) return config;
        try {
            if (new Yaml().load(Files.readString(file.toPath())) instanceof Map<?, ?> values) config.map.putAll((Map<String, Object>) values);
        } catch (IOException e) {
            // A read error throws here; Bukkit logs it and returns the empty configuration.
            throw new IllegalStateException("Cannot read " + file, e);
        }
        return config;
    }

    public YamlConfigurationOptions options() { return options; }

    @Override
    public void save(File file) throws IOException {
        DumperOptions dumper = new DumperOptions();
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        String header = options.header == null ? "" : "# " + options.header.replace("\n", "\n# ") + "\n\n";
        file.getAbsoluteFile().getParentFile().mkdirs();
        Files.writeString(file.toPath(), header + new Yaml(dumper).dump(map));
    }
}
