/*
 * Holds two sets of descriptor strings, so a reference used many times counts once, and merge is a
 * set union: merging the same weight twice changes nothing.
 */
package belnodor.support;

import java.util.HashSet;
import java.util.Set;

/**
 * The method and field references of a class or a group of classes, which count toward a dex
 * file's 64K limits.
 */
public final class DexWeight
{
    final Set<String> methods = new HashSet<>();
    final Set<String> fields = new HashSet<>();

    /**
     * Adds the references of other to this weight.
     */
    public void merge(DexWeight other)
    {
        methods.addAll(other.methods);
        fields.addAll(other.fields);
    }
}
