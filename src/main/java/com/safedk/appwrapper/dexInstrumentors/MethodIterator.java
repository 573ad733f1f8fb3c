/*
 * Yields a class's direct methods one by one. It leaves out methods whose SDK is disabled or whose
 * dependency class is absent, and gives any method named init a generated body. That body puts one
 * instance of each discovery class from CreativeDiscoveryFilter.sdkPackagesByDiscovery into a Map,
 * keyed by each of that class's SDK packages, so the filter must be filled before iteration.
 * hasNext fetches ahead into a pending slot and next hands it out, so the two can be called in any
 * order.
 */
package com.safedk.appwrapper.dexInstrumentors;

import com.safedk.appwrapper.WrapperSetup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.jf.dexlib2.builder.instruction.BuilderInstruction21c;
import org.jf.dexlib2.builder.instruction.BuilderInstruction35c;
import org.jf.dexlib2.iface.Method;
import org.jf.dexlib2.iface.MethodImplementation;
import org.jf.dexlib2.immutable.ImmutableMethod;
import org.jf.dexlib2.immutable.ImmutableMethodImplementation;
import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.immutable.reference.ImmutableMethodReference;
import org.jf.dexlib2.immutable.reference.ImmutableStringReference;
import org.jf.dexlib2.immutable.reference.ImmutableTypeReference;
import belnodor.support.ClassCache;
import belnodor.support.SdkAnnotations;
import belnodor.support.SdkRegistry;
import belnodor.util.ClassNames;

/**
 * Removes methods for SDKs that are not supported and rebuilds the init method that registers the discovery classes
 */
final class MethodIterator implements Iterator<Method>
{
    /**
     * Supplies the class whose direct methods are read. Its type becomes the defining class of the
     * rebuilt init.
     */
    private ClassMethodHolder owner;
    private Iterator<? extends Method> methods;
    /**
     * The next method to return, already checked. Null means nothing has been fetched yet.
     */
    private Method pending;

    MethodIterator(ClassMethodHolder owner)
    {
        this.owner = owner;
        this.methods = owner.classDef.getDirectMethods().iterator();
    }

    @Override
    public final boolean hasNext()
    {
        // Looks ahead past the methods that are left out, so that none is yielded unchecked.
        while (pending == null && methods.hasNext())
            pending = yielded(methods.next());
        return pending != null;
    }

    @Override
    public final void remove()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public final Method next()
    {
        if (! hasNext())
            throw new NoSuchElementException();
        // Clearing pending makes the next hasNext fetch a new method instead of returning this one
        // again.
        Method method = pending;
        pending = null;
        return method;
    }

    /**
     * The method as it is yielded: the rebuilt "init", the method itself, or null when it is left
     * out.
     */
    private Method yielded(Method method)
    {

        // Methods are matched by name only, so every direct method called init gets the same
        // generated body and its original code is dropped.
        if (method.getName().equals("init"))
        {
            MethodBodyBuilder builder = new MethodBodyBuilder(null);

            for (String discoveryClass : CreativeDiscoveryFilter.sdkPackagesByDiscovery.keySet())
            {
                // Add a discovery class instance to the map
                ArrayList<String> packages = CreativeDiscoveryFilter.sdkPackagesByDiscovery.get(discoveryClass);

                // new-instance of the discovery class into v1.
                builder.addInstruction(new BuilderInstruction21c(

                    Opcode.NEW_INSTANCE,

                    1,
                    new ImmutableTypeReference(discoveryClass)
                ));

                // With a register count of 1 only v1 is passed, so this calls the constructor,
                // whose reference has no parameter types, on the fresh instance. The remaining
                // register arguments are not used.
                builder.addInstruction(new BuilderInstruction35c(

                    Opcode.INVOKE_DIRECT,

                    1,
                    1,
                    1,
                    2,
                    3,
                    4,
                    new ImmutableMethodReference(discoveryClass, "<init>", null, "V")

                ));

                // Each package becomes one put. A discovery class with packages p and q yields
                // map.put(p, instance) and map.put(q, instance), both pointing to the same object.
                for (String sdkPackage : packages)
                {
                    builder.addInstruction(new BuilderInstruction21c(

                        Opcode.CONST_STRING,

                        0,
                        new ImmutableStringReference(sdkPackage)

                    ));

                    // invoke-interface Map.put with v2 as the receiver, v0 (the package string) as
                    // the key and v1 (the instance) as the value. The returned previous value is
                    // not read, so a later discovery class registered for the same package
                    // replaces the earlier one in the map.
                    builder.addInstruction(new BuilderInstruction35c(

                        Opcode.INVOKE_INTERFACE,

                        3,
                        2,
                        0,
                        1,
                        0,
                        0,
                        new ImmutableMethodReference(

                            "Ljava/util/Map;",
                            "put",
                            Arrays.asList("Ljava/lang/Object;", "Ljava/lang/Object;"),
                            "Ljava/lang/Object;"

                        )

                    ));
                }
            }

            // return-void is added out of the loop
            builder.addReturn("V", null);

            // Three registers: v0 and v1 hold the string and the instance, and v2, the last one,
            // is where Dalvik places the last incoming argument, which the put calls use as the
            // map. No try blocks or debug items are attached.
            MethodImplementation implementation = new ImmutableMethodImplementation
            (
                    3,
                    builder.getInstructions(),
                    null,
                    null
            );

            // Keeps the original name, parameters, return type, flags and hidden API restrictions,
            // takes the annotations from SdkAnnotations, and swaps in the generated
            // implementation.
            return new ImmutableMethod
                    (
                            owner.classDef.getType(),
                            method.getName(),
                            method.getParameters(),
                            method.getReturnType(),
                            method.getAccessFlags(),
                            SdkAnnotations.getMethodAnnotations(method),
                            method.getHiddenApiRestrictions(),
                            implementation
                    );
        }
            else
            {
                String sdkPackage = SdkAnnotations.getSdkPackageName(method);
                // A method with no SDK package annotation is never filtered by this test.
                boolean filteredOut = sdkPackage != null && ! SdkRegistry.getInstance().isSdkEnabled(sdkPackage);

                if (! filteredOut)
                {
                    // The dependency check runs only for methods not already filtered. A null
                    // dependency name means there is nothing to check.
                    String dependencyClass = SdkAnnotations.getDependencyClassName(method);
                    if (dependencyClass != null)
                    {
                        if (ClassCache.getInstance().findClass(ClassNames.toDescriptor(dependencyClass)) == null)
                        {
                            WrapperSetup.getLogger().debug("Dependency class was not found: " + dependencyClass);
                            filteredOut = true;
                        }
                    }
                }

                if (! filteredOut)
                {
                    WrapperSetup.getLogger().debug("getInstrumentedDirectMethods : " + method.getName());
                    return method;
                }
                else
                {
                    // Null tells hasNext to go on to the next method.
                    return null;
                }
            }
    }
}
