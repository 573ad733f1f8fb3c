/*
 * Converts Java class names to dex descriptors and descriptors to their outermost class. Also
 * keeps one process-wide Application class descriptor, which WrapperSetup clears and then sets
 * while reading the manifest.
 */
package belnodor.util;

/**
 * Class name forms, and the app's Application class, which stays in the main dex.
 */
public final class ClassNames
{
    /**
     * Null until set; while it is null, isCoreClass gives false for every descriptor.
     */
    private static String coreClass;

    /**
     * "com.a.B" gives "Lcom/a/B;".
     */
    public static String toDescriptor(String className)
    {
        return "L" + className.replace('.', '/') + ";";
    }

    /**
     * The descriptor of the outermost class, e.g. "Lcom/a/B;" for "Lcom/a/B$C$1;"; a top-level
     * class gives itself.
     */
    public static String getCoreClassName(String descriptor)
    {
        int idx = descriptor.indexOf('$');
        // Cuts at the first $ only: "Lcom/a/B$C$1;" has it at index 8, so substring(0, 8) is
        // "Lcom/a/B", and the ; is added back.
        return idx < 0 ? descriptor : descriptor.substring(0, idx) + ';';
    }

    /**
     * True for the Application class that the manifest names.
     */
    public static boolean isCoreClass(String descriptor)
    {
        return descriptor.equals(coreClass);
    }

    /**
     * Sets the Application class's descriptor; null when there is none to keep.
     */
    public static void setCoreClass(String descriptor)
    {
        coreClass = descriptor;
    }
}
