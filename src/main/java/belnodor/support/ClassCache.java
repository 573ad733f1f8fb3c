/*
 * Maps each dex class descriptor to its ClassDef so any class of the run can be looked up.
 * WrapperSetup.run calls clear before loading, then loadDexFiles calls add for every class of the
 * app's dex files and then of the SDK's.
 */
package belnodor.support;

import java.util.HashMap;
import java.util.Map;

import org.jf.dexlib2.iface.ClassDef;

/**
 * Every class of the run's dex files, the app's and the SDK's, by descriptor.
 */
public final class ClassCache
{
    private static final ClassCache instance = new ClassCache();

    private final Map<String, ClassDef> classes = new HashMap<>();

    public static ClassCache getInstance()
    {
        return instance;
    }

    /**
     * Empties the cache for a new run.
     */
    public void clear()
    {
        classes.clear();
    }

    public void add(ClassDef clz)
    {
        // Keyed by descriptor, so a second class with the same descriptor replaces the first; the
        // SDK's files load after the app's, so an SDK class wins over an app class of the same
        // name.
        classes.put(clz.getType(), clz);
    }

    /**
     * The class with this descriptor, e.g. "Lcom/a/B;", or null when no dex file holds it.
     */
    public ClassDef findClass(String descriptor)
    {
        return classes.get(descriptor);
    }
}
