package org.bukkit.configuration.file;

import java.util.Map;

/** Stand-in of the server API: a plug-in's config.yml as read; a missing or mistyped key gives the default. */
public class FileConfiguration {
    private final Map<String, Object> values;

    public FileConfiguration(Map<String, Object> values) { this.values = values; }

    public String getString(String key, String def) {
        // Flat lookup: a dotted path never reaches nested sections, unlike Bukkit.
        Object v = values.get(key);
        return v == null ? def : String.valueOf(v);
    }

    public int getInt(String key, int def) { return values.get(key) instanceof Number n ? n.intValue() : def; }

    public boolean getBoolean(String key, boolean def) { return values.get(key) instanceof Boolean b ? b : def; }
}
