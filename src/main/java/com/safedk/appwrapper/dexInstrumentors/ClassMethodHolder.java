/*
 * Wraps a ClassDef so that each for-each loop over it starts a new MethodIterator, which reads the
 * class through the package-visible classDef field.
 */
package com.safedk.appwrapper.dexInstrumentors;

import java.util.Iterator;

import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.Method;

/**
 * The direct methods of a class as MethodIterator yields them: "init" rebuilt to register the
 * kept discovery classes, the methods of disabled SDKs or with a missing dependency class left out.
 */
final class ClassMethodHolder implements Iterable<Method>
{
    final ClassDef classDef;

    ClassMethodHolder(ClassDef classDef)
    {
        this.classDef = classDef;
    }

    @Override
    public Iterator<Method> iterator()
    {
        return new MethodIterator(this);
    }
}
