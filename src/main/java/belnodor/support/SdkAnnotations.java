/*
 * Reads string elements of two annotation types from dex methods, and holds, for the whole
 * process, the set of SDK class descriptors that WrapperSetup.run fills before planning dex files.
 * The static helpers go through each method's annotations by type descriptor, and findString does
 * the lookup for both getters.
 */
package belnodor.support;

import java.util.HashSet;
import java.util.Set;

import org.jf.dexlib2.iface.Annotation;
import org.jf.dexlib2.iface.AnnotationElement;
import org.jf.dexlib2.iface.Method;
import org.jf.dexlib2.iface.value.StringEncodedValue;

/**
 * Reads the SDK annotations of the SDK's own methods, and holds the SDK's own classes, which a
 * multidex keep list adds to the main dex.
 */
public final class SdkAnnotations
{
    /**
     * Type descriptors in the dex form, with L and ;, that annotation types must match exactly.
     */
    private static final String IDENTIFIER = "Lcom/safedk/android/utils/annotations/AdNetworkIdentifier;";
    private static final String DEPENDENCY = "Lcom/safedk/android/utils/annotations/AdNetworkDependency;";

    private static final SdkAnnotations instance = new SdkAnnotations();

    /**
     * setMainDexClasses stores the given set itself, so the caller's later changes show here, and
     * getMainDexClasses hands out that same set.
     */
    private Set<String> mainDexClasses = new HashSet<>();

    public static SdkAnnotations getInstance()
    {
        return instance;
    }

    /**
     * The descriptors of the SDK's own classes.
     */
    public Set<String> getMainDexClasses()
    {
        return mainDexClasses;
    }

    public void setMainDexClasses(Set<String> descriptors)
    {
        mainDexClasses = descriptors;
    }

    /**
     * The SDK package that the method's AdNetworkIdentifier names, or null.
     */
    public static String getSdkPackageName(Method method)
    {
        return findString(method, IDENTIFIER, "packageName");
    }

    /**
     * The class that the method's AdNetworkDependency names, or null.
     */
    public static String getDependencyClassName(Method method)
    {
        return findString(method, DEPENDENCY, "className");
    }

    /**
     * The method's annotations less AdNetworkIdentifier and AdNetworkDependency.
     */
    public static Set<Annotation> getMethodAnnotations(Method method)
    {
        // A new set on each call, so the caller may change it without touching the method.
        Set<Annotation> annotations = new HashSet<>();
        for (Annotation annotation : method.getAnnotations())
        {
            if (!annotation.getType().equals(IDENTIFIER) && !annotation.getType().equals(DEPENDENCY))
            {
                annotations.add(annotation);
            }
        }
        return annotations;
    }

    private static String findString(Method method, String annotationType, String elementName)
    {
        // The first annotation of the type that has an element of that name gives the result; a
        // method with neither gives null.
        for (Annotation annotation : method.getAnnotations())
        {
            if (annotation.getType().equals(annotationType))
            {
                for (AnnotationElement element : annotation.getElements())
                {
                    if (element.getName().equals(elementName))
                    {
                        // The element's value must be a string value; any other kind fails with a
                        // ClassCastException.
                        return ((StringEncodedValue) element.getValue()).getValue();
                    }
                }
            }
        }
        return null;
    }
}
