/*
 * Builds the instruction list of a method body: the constructor copies an existing body's
 * instructions, addInstruction and addReturn append to it, and getInstructions hands out the list.
 */
package com.safedk.appwrapper.dexInstrumentors;

import java.util.ArrayList;
import java.util.List;

import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.builder.instruction.BuilderInstruction10x;
import org.jf.dexlib2.builder.instruction.BuilderInstruction11x;
import org.jf.dexlib2.iface.MethodImplementation;
import org.jf.dexlib2.iface.instruction.Instruction;

/**
 * Collects the instructions of a method body in order.
 */
final class MethodBodyBuilder
{
    private final List<Instruction> instructions = new ArrayList<>();

    /**
     * Starts with the instructions of base, or with none when base is null.
     */
    MethodBodyBuilder(MethodImplementation base)
    {
        if (base != null)
        {
            for (Instruction instruction : base.getInstructions())
            {
                // Copies the instruction references into its own list, so appending never changes
                // base.
                instructions.add(instruction);
            }
        }
    }

    void addInstruction(Instruction instruction)
    {
        instructions.add(instruction);
    }

    /**
     * Appends the return of a value of the given type from the register; "V" appends return-void,
     * and the register is not read.
     */
    void addReturn(String type, Integer register)
    {
        // Chooses the return opcode from the first character of the type descriptor.
        switch (type.charAt(0))
        {
            case 'V':
                instructions.add(new BuilderInstruction10x(Opcode.RETURN_VOID));
                break;
            // long and double are wide values that span two registers, so they need return-wide.
            case 'J':
            case 'D':
                instructions.add(new BuilderInstruction11x(Opcode.RETURN_WIDE, register));
                break;
            // Class and array types return an object reference.
            case 'L':
            case '[':
                instructions.add(new BuilderInstruction11x(Opcode.RETURN_OBJECT, register));
                break;
            default:
                instructions.add(new BuilderInstruction11x(Opcode.RETURN, register));
                break;
        }
    }

    List<Instruction> getInstructions()
    {
        // The live list, not a copy, so changes to it change the builder.
        return instructions;
    }
}
