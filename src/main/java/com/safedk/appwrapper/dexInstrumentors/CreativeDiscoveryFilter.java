/*
 * Filters the creative discovery classes under the brandsafety discoveries package by whether
 * their SDKs are detected and their dependency classes are present, and keeps the result in two
 * static collections. registerDiscoveryClass reads each class's annotations, checks dependency
 * classes against the class cache and SDK detection in the registry, and then records the class
 * under its SDK packages or as undetected. isUndetectedClass and hasSdkPackages answer later
 * questions from that state. MethodIterator reads sdkPackagesByDiscovery directly when it rebuilds
 * the init method, so every discovery class must be registered before then. reset replaces both
 * collections between runs.
 */
package com.safedk.appwrapper.dexInstrumentors;

import com.safedk.appwrapper.WrapperSetup;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeMap;

import org.jf.dexlib2.iface.Annotation;
import org.jf.dexlib2.iface.AnnotationElement;
import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.immutable.ImmutableClassDef;
import belnodor.support.ClassCache;
import belnodor.support.SdkInfo;
import belnodor.support.SdkRegistry;
import belnodor.util.ClassNames;
import org.jf.dexlib2.iface.value.StringEncodedValue;

/**
 * Removes discovery classes for SDKs that are not detected
 */
public final class CreativeDiscoveryFilter
{
    /**
     * Maps each kept discovery class descriptor to the SDK package names it was registered for.
     * Because it is a TreeMap, the keys stay sorted by descriptor, so the rebuilt init method
     * creates discovery classes in a stable order. It is package-private because MethodIterator
     * reads it directly.
     */
    static TreeMap<String, ArrayList<String>> sdkPackagesByDiscovery = new TreeMap<>();

    /**
     * Descriptors of discovery classes with at least one package whose SDK was not detected or
     * whose dependency class was missing.
     */
    private static Set<String> undetectedDiscoveries = new HashSet<>();

    public static boolean isCreativeInfoManagerInitializer(ClassDef clz)
    {
        return clz.getType().equals("Lcom/safedk/android/analytics/brandsafety/creatives/CreativeInfoManagerInitializer;");
    }

    public static void registerDiscoveryClass(ClassDef clz)
    {
        // Only classes under the discoveries package are considered, and any other class leaves
        // both collections untouched.
        if (clz.getType().startsWith("Lcom/safedk/android/analytics/brandsafety/creatives/discoveries/"))
        {
            // Make sure SDK and SDK Dependency are present
            ClassCache classCache = ClassCache.getInstance();
            ArrayList<String> sdkPackages = new ArrayList<>();
            // Once any AdNetworkDependency className is missing, this flag is checked for every
            // package afterwards. One missing dependency therefore sends all of the class's
            // packages to the undetected branch, whatever the annotation order.
            boolean dependencyMissing = false;

            for (Annotation annotation : clz.getAnnotations())
            {
                if (annotation.getType().equals("Lcom/safedk/android/utils/annotations/AdNetworkDependency;"))
                {
                    for (AnnotationElement element : annotation.getElements())
                    {
                        if (element.getName().equals("className"))
                        {
                            // The discovery class is dropped if its dependency class is missing
                            String dependencyClass = ((StringEncodedValue)element.getValue()).getValue();
                            if (classCache.findClass(ClassNames.toDescriptor(dependencyClass)) == null)
                            {
                                WrapperSetup.getLogger().debug("Dependency class was not found: " + dependencyClass);
                                dependencyMissing = true;
                            }
                        }
                    }
                }
                else if (annotation.getType().equals("Lcom/safedk/android/utils/annotations/AdNetworkIdentifier;"))
                {
                    for (AnnotationElement element : annotation.getElements())
                    {
                        if (element.getName().equals("packageName") || element.getName().equals("corePackageName"))
                        {
                            // Collect the SDK packages this discovery class belongs to
                            sdkPackages.add(((StringEncodedValue)element.getValue()).getValue());
                        }
                    }
                }
            }

            // A class with no packageName or corePackageName element is recorded nowhere. Packages
            // are judged one by one, so a class with one detected and one undetected SDK lands in
            // both collections, and a package listed twice is appended twice.
            for (String sdkPackageName : sdkPackages)
            {
                SdkInfo sdk = SdkRegistry.getInstance().findSdk(sdkPackageName);
                if (sdk != null && sdk.isDetected() && !dependencyMissing)
                {
                    // At least one package is present add the discovery class to the list
                    ArrayList<String> currentSdkPackages = sdkPackagesByDiscovery.get(clz.getType());
                    // The list is created on the first detected package. Later puts store the same
                    // list again, so they change nothing but its contents.
                    if (currentSdkPackages == null)
                        currentSdkPackages = new ArrayList<>();
                    currentSdkPackages.add(sdkPackageName);
                    sdkPackagesByDiscovery.put(clz.getType(), currentSdkPackages);
                }
                else
                {
                    // Not detected
                    WrapperSetup.getLogger().debug("Removing discovery class for undetected SDK " + sdkPackageName);
                    undetectedDiscoveries.add(clz.getType());
                }
            }
        }
    }

    public static boolean isUndetectedClass(ClassDef clz)
    {
        String className = clz.getType();
        // Inner classes are matched through their outer discovery class: for Lcom/a/D$1; the text
        // before '$' plus ';' gives Lcom/a/D;, which is the descriptor registerDiscoveryClass
        // stored. Only the first '$' counts, so deeper nested classes also map to the top-level
        // class.
        int idx = className.indexOf('$');

        return idx >= 0
                ? undetectedDiscoveries.contains(className.substring(0, idx) + ';')
                : undetectedDiscoveries.contains(className);
    }

    public static boolean hasSdkPackages(ClassDef clz)
    {
        // This is true only for classes that had at least one detected SDK package and no missing
        // dependency.
        return sdkPackagesByDiscovery.containsKey(clz.getType());
    }

    public static ClassDef withoutAnnotations(ClassDef clz)
    {
        // Copies the class with the same type, flags, hierarchy, fields and methods, but passes
        // null for the class-level annotations.
        return new ImmutableClassDef(
                clz.getType(),
                clz.getAccessFlags(),
                clz.getSuperclass(),
                clz.getInterfaces(),
                clz.getSourceFile(),
                null,
                clz.getStaticFields(),
                clz.getInstanceFields(),
                clz.getDirectMethods(),
                clz.getVirtualMethods()
        );
    }

    public static ClassDef withWrappedMethods(ClassDef clz)
    {
        // Same copy, except that the direct methods are replaced by a ClassMethodHolder built from
        // the original class. Annotations and virtual methods are kept.
        return new ImmutableClassDef(
                clz.getType(),
                clz.getAccessFlags(),
                clz.getSuperclass(),
                clz.getInterfaces(),
                clz.getSourceFile(),
                clz.getAnnotations(),
                clz.getStaticFields(),
                clz.getInstanceFields(),
                new ClassMethodHolder(clz),
                clz.getVirtualMethods()
        );
    }

    public static void reset()
    {
        // Fresh collections are assigned instead of clearing the old ones. MethodIterator reads
        // the field each time it needs it, so it sees the new map.
        sdkPackagesByDiscovery = new TreeMap<>();
        undetectedDiscoveries = new HashSet<>();
    }


}
