package belnodor.hooks;

import com.safedk.appwrapper.dexInstrumentors.CodeWriter;
import com.safedk.appwrapper.dexInstrumentors.DexInstrumentor;
import com.safedk.appwrapper.dexInstrumentors.MethodWrapper;
import java.util.ArrayList;
import java.util.List;
import belnodor.instruction.Instructions;
import belnodor.opcode.Opcode;
import belnodor.reference.MethodRef;
import belnodor.reference.StringRef;

/**
 * Builds a call whose method name, parameter types and argument registers all come from the
 * constructor. When addTagArgument is set, the SDK name is added as the first argument.
 */
public final class DynamicInvokeHook extends EventHook
{
    private boolean useStaticInvoke = true;
    private boolean addTagArgument = true;
    private boolean hasClassName = true;

    private final List paramTypes = new ArrayList<>();
    private String methodName = "";
    private String returnType = "V";
    private List registers = new ArrayList<>();

    private int rangeStart = 0;

    public DynamicInvokeHook(final DexInstrumentor instrumenter,
                           final String methodName,
                           boolean isDynamic,
                           String invokedMethodName,
                           List invokedMethodParamTypes,
                           List invokedMethodRegisters)
    {
        super(instrumenter, methodName, false);

        this.paramTypes.addAll(invokedMethodParamTypes);
        this.registers.addAll(invokedMethodRegisters);
        // This value is used as the argument count. For example, two invoked registers give 3
        // arguments: the tag followed by both parameters.
        this.rangeStart = invokedMethodRegisters.size() + 1; //+1 for the string argument added at register 0
        this.methodName = invokedMethodName;
    }

    @Override
    public final void emitInvoke(final CodeWriter writer,
                                 final MethodWrapper wrapper,
                                 final int offset)
    {
        //Shift all registers by the first parameter register
        for(int i = 0; i < registers.size(); i++)
        {
            // The constructor's register numbers are relative to the first parameter. For example,
            // if parameters start at register 10, relative register 1 becomes 11.
            registers.set(i, wrapper.firstParameterRegister() + (int)registers.get(i));
        }

        if(addTagArgument)
        {
            writer.add(Instructions.build(Opcode.CONST_STRING, 0, new StringRef(context.sdkName)));
            //Register 0 holds the constant string
            registers.add(0, 0);
        }


        // These flags are private and never reassigned here, so this is always invoke-static on
        // CreativeInfoManager.
        Opcode instruction = useStaticInvoke ? Opcode.INVOKE_STATIC : Opcode.INVOKE_CUSTOM;
        String methodClass = hasClassName ? "Lcom/safedk/android/analytics/brandsafety/creatives/CreativeInfoManager;" : "";

        MethodRef invokeCall = new MethodRef(methodClass,
                methodName,
                paramTypes,
                returnType);

        // The non-range form carries at most five argument registers, so list entries past the
        // fifth are not passed. Empty slots are padded with 1 to 5, which the call ignores beyond
        // the count.
        writer.add(
            Instructions.build(
                instruction,
                rangeStart,
                registers.size() > 0 ? (int)registers.get(0) : 1,
                registers.size() > 1 ? (int)registers.get(1) : 2,
                registers.size() > 2 ? (int)registers.get(2) : 3,
                registers.size() > 3 ? (int)registers.get(3) : 4,
                registers.size() > 4 ? (int)registers.get(4) : 5,
                invokeCall));

        super.emitInvoke(writer, wrapper, offset);
    }
}
