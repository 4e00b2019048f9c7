// Paper API stand-in.
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

// Paths are dotted, "a.b.c"; a nested map is a section.
@SuppressWarnings("unchecked")
public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map;

    public MemorySection() { this(new LinkedHashMap<>()); }
    protected MemorySection(Map<String, Object> map) { this.map = map; }
    /**
     * Ignores deep and gives only the top-level keys; Bukkit's deep listing also gives nested
     * paths.
     */
    @Override public Set<String> getKeys(boolean deep) { return map.keySet(); }

    public Object get(String path) {
        Object value = map;
        for (String key : path.split("\\.")) value = value instanceof Map<?, ?> section ? section.get(key) : null;
        return value;
    }

    public void set(String path, Object value) {
        Map<String, Object> section = map;
        String[] keys = path.split("\\.");
        for (int i = 0; i < keys.length - 1; i++) {
            section = (Map<String, Object>) section.compute(keys[i], (key, child) -> child instanceof Map ? child : new LinkedHashMap<>());
        }
        section.put(keys[keys.length - 1], value);
    }

    public boolean isSet(String path) { return get(path) != null; }
    public String getString(String path) { return getString(path, null); }
    public String getString(String path, String def) { return isSet(path) ? get(path).toString() : def; }
    public int getInt(String path) { return getInt(path, 0); }
    public int getInt(String path, int def) { return get(path) instanceof Number number ? number.intValue() : def; }
    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean value ? value : def; }
    public ConfigurationSection getConfigurationSection(String path) { return get(path) instanceof Map<?, ?> section ? new MemorySection((Map<String, Object>) section) : null; }
    /**
     * Writes the value into the section itself; Bukkit keeps defaults apart until copyDefaults
     * copies them.
     */
    public void addDefault(String path, Object value) { if (!isSet(path)) set(path, value); }
}
