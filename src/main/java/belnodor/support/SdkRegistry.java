/*
 * Keeps a run's SDK list as SdkInfo objects in list order. setSdks replaces them, detect marks
 * them from app class descriptors, and the lookups read the result.
 */
package belnodor.support;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The SDKs of the run's SDK list, by package name, e.g. "com.applovin". A listed SDK is enabled;
 * it is detected once the app is seen to hold one of its classes.
 */
public final class SdkRegistry
{
    private static final SdkRegistry instance = new SdkRegistry();

    private Map<String, SdkInfo> sdks = new LinkedHashMap<>();

    public static SdkRegistry getInstance()
    {
        return instance;
    }

    /**
     * Replaces the listed SDKs, none of them detected yet.
     */
    public void setSdks(Collection<String> packageNames)
    {
        Map<String, SdkInfo> listed = new LinkedHashMap<>();
        for (String packageName : packageNames)
        {
            // A package listed twice keeps one entry, at the place where it first appears.
            listed.put(packageName, new SdkInfo(packageName));
        }
        // Built in a new map and then swapped in, so an earlier run's detected flags never carry
        // over.
        sdks = listed;
    }

    /**
     * Marks detected each listed SDK whose package holds the app class with this descriptor,
     * directly or in a package below it.
     */
    public void detect(String classDescriptor)
    {
        for (SdkInfo sdk : sdks.values())
        {
            // The trailing slash keeps a package from matching a longer sibling: "com.a.b" gives
            // the prefix "Lcom/a/b/", which matches "Lcom/a/b/c/D;" but not "Lcom/a/bc/D;". One
            // class may mark several SDKs when listed packages nest.
            if (classDescriptor.startsWith("L" + sdk.getPackageName().replace('.', '/') + "/"))
            {
                sdk.setDetected();
            }
        }
    }

    public Collection<SdkInfo> getSdks()
    {
        return sdks.values();
    }

    /**
     * The listed SDK with this package name, or null for an unlisted one.
     */
    public SdkInfo findSdk(String packageName)
    {
        return sdks.get(packageName);
    }

    public boolean isSdkEnabled(String packageName)
    {
        return sdks.containsKey(packageName);
    }
}
