// Stand-in for the MaterialSettings library (not served): only what this app calls, written from its callers.
package com.kenumir.materialsettings.storage;

/**
 * Typed key-value store for settings values: each load returns the stored value, or the given
 * default when the key has never been saved.
 */
public interface StorageInterface {

    boolean load(String key, boolean defaultValue);

    int load(String key, int defaultValue);

    long load(String key, long defaultValue);

    String load(String key, String defaultValue);

    void save(String key, boolean value);

    void save(String key, int value);

    void save(String key, long value);

    void save(String key, String value);
}
