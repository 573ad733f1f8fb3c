/*
 * Keeps one process-wide set of properties: load reads a file into it, and getProperty reads keys,
 * returning null for a key the file lacks.
 */
package com.safedk.appwrapper;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * The run's config: a Java properties file. Before load, every property is null.
 */
public class WrapperConfig {

    private static final WrapperConfig instance = new WrapperConfig();

    private Properties properties = new Properties();

    public static WrapperConfig getInstance() {
        return instance;
    }

    /**
     * Replaces the properties with those of the file at path.
     */
    public WrapperConfig load(String path) throws IOException {
        Properties loaded = new Properties();
        try (Reader reader = Files.newBufferedReader(Paths.get(path))) {
            loaded.load(reader);
        }
        // Loads into a fresh object and swaps it in only after the read succeeds, so a failing
        // load leaves the earlier properties in place.
        properties = loaded;
        // Returns this so a caller can load and read in one chain.
        return this;
    }

    public String getProperty(String key) {
        return properties.getProperty(key);
    }
}
