/*
 * Counts, for each output dex, the distinct method and field references of the classes placed in
 * it. measure turns a class into a DexWeight. weightWith tells how big a dex would grow with that
 * weight without committing it, and add commits it, so a caller can test a class against a dex
 * before placing it. reset drops all counts, and WrapperSetup.run calls it before each dex plan.
 */
package belnodor.support;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.Field;
import org.jf.dexlib2.iface.Method;
import org.jf.dexlib2.iface.instruction.Instruction;
import org.jf.dexlib2.iface.instruction.ReferenceInstruction;
import org.jf.dexlib2.iface.reference.FieldReference;
import org.jf.dexlib2.iface.reference.MethodReference;
import org.jf.dexlib2.iface.reference.Reference;
import org.jf.dexlib2.util.ReferenceUtil;

/**
 * The weight of each output dex, by its number from 1, as its classes are added.
 */
public final class DexWeightTracker
{
    /**
     * Not final because reset swaps in a new tracker; a reference kept from before reset still
     * points at the old counts, so call getInstance again after each reset.
     */
    private static DexWeightTracker instance = new DexWeightTracker();

    /**
     * A TreeMap keeps dex numbers sorted, so toString lists dex 1, 2, 3 in order, whatever order
     * they were first used in.
     */
    private final Map<Integer, DexWeight> weights = new TreeMap<>();

    public static DexWeightTracker getInstance()
    {
        return instance;
    }

    /**
     * Starts a new run with every dex empty.
     */
    public static void reset()
    {
        instance = new DexWeightTracker();
    }

    /**
     * The method and field references that the class defines or that its code uses.
     */
    public static DexWeight measure(ClassDef clz)
    {
        DexWeight weight = new DexWeight();
        for (Field field : clz.getFields())
        {
            // The class's own fields and methods count even when no code refers to them, since the
            // dex defines them.
            weight.fields.add(ReferenceUtil.getFieldDescriptor(field));
        }
        for (Method method : clz.getMethods())
        {
            weight.methods.add(ReferenceUtil.getMethodDescriptor(method));
            // Abstract and native methods have no implementation, so only their own descriptor
            // counts.
            if (method.getImplementation() == null)
            {
                continue;
            }
            for (Instruction instruction : method.getImplementation().getInstructions())
            {
                // Only instructions that carry a reference are read; string and type references
                // are neither method nor field references, so they fall through both checks.
                if (instruction instanceof ReferenceInstruction)
                {
                    Reference reference = ((ReferenceInstruction) instruction).getReference();
                    if (reference instanceof MethodReference)
                    {
                        weight.methods.add(ReferenceUtil.getMethodDescriptor((MethodReference) reference));
                    }
                    else if (reference instanceof FieldReference)
                    {
                        weight.fields.add(ReferenceUtil.getFieldDescriptor((FieldReference) reference));
                    }
                }
            }
        }
        return weight;
    }

    /**
     * The larger of the method and field reference counts that the dex would have with weight
     * added.
     */
    public int weightWith(int dex, DexWeight weight)
    {
        DexWeight current = weightOf(dex);
        // Example: the dex holds methods {a, b, c} and field {x}, and weight brings methods {c, d}
        // and fields {x, y, z}; methods give 4 and fields 3, so the result is 4.
        return Math.max(unionSize(current.methods, weight.methods), unionSize(current.fields, weight.fields));
    }

    public void add(int dex, DexWeight weight)
    {
        weightOf(dex).merge(weight);
    }

    private DexWeight weightOf(int dex)
    {
        // Creates an empty weight for a dex number not seen yet, so even weightWith on a new
        // number adds it to the map, and toString then lists it with zero counts.
        return weights.computeIfAbsent(dex, key -> new DexWeight());
    }

    private static int unionSize(Set<String> current, Set<String> added)
    {
        // Counts the union without building it: start from the current size and add one for each
        // new reference, e.g. current {a, b} with added {b, c} gives 3.
        int size = current.size();
        for (String reference : added)
        {
            if (!current.contains(reference))
            {
                size++;
            }
        }
        return size;
    }

    /**
     * A line a dex: its number, method references and field references.
     */
    @Override
    public String toString()
    {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<Integer, DexWeight> entry : weights.entrySet())
        {
            text.append("dex ").append(entry.getKey()).append(": ")
                .append(entry.getValue().methods.size()).append(" method references, ")
                .append(entry.getValue().fields.size()).append(" field references\n");
        }
        return text.toString();
    }
}
