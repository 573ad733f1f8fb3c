/*
 * Emits one call to a method named at construction, using caller-given parameter types and
 * argument registers given relative to the hooked method's first parameter. emitInvoke rebases
 * those registers and, optionally, puts register 0 (loaded with the SDK name) in front. It builds
 * the invoke against CreativeInfoManager with a void return, then runs the inherited EventHook
 * emission.
 */
package belnodor.hooks;

import com.safedk.appwrapper.dexInstrumentors.CodeWriter;
import com.safedk.appwrapper.dexInstrumentors.DexInstrumentor;
import com.safedk.appwrapper.dexInstrumentors.MethodWrapper;
import java.util.ArrayList;
import java.util.List;
import belnodor.instruction.Instructions;
import org.jf.dexlib2.Opcode;
import belnodor.reference.MethodRef;
import belnodor.reference.StringRef;

public final class DynamicInvokeHook extends EventHook
{
    /**
     * These three switches are true at declaration. In emitInvoke they select invoke-static over
     * invoke-custom, add the leading SDK-name argument, and use the CreativeInfoManager class
     * rather than an empty class name.
     */
    private boolean useStaticInvoke = true;
    private boolean addTagArgument = true;
    private boolean hasClassName = true;

    private final List<String> paramTypes = new ArrayList<>();
    private String methodName = "";
    private String returnType = "V";
    /**
     * These are offsets relative to the first parameter register until emitInvoke rewrites them in
     * place as absolute registers. Each call shifts them again and prepends another 0, so one call
     * per instance keeps them right.
     */
    private List<Integer> registers = new ArrayList<>();

    private int argumentCount = 0;

    public DynamicInvokeHook(final DexInstrumentor instrumenter,
                           final String methodName,
                           boolean isDynamic,
                           String invokedMethodName,
                           List<String> invokedMethodParamTypes,
                           List<Integer> invokedMethodRegisters)
    {
        super(instrumenter, methodName, false);

        this.paramTypes.addAll(invokedMethodParamTypes);
        this.registers.addAll(invokedMethodRegisters);
        // Example: relative registers [0, 1] give a count of 3, which is the SDK-name register
        // plus two arguments.
        this.argumentCount = invokedMethodRegisters.size() + 1; //+1 for the string argument added at register 0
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
            // Example: with firstParameterRegister() at 6, relative registers [0, 1] become [6,
            // 7].
            registers.set(i, wrapper.firstParameterRegister() + registers.get(i));
        }

        // Register 0 goes to the front of the list so the SDK name becomes the first argument; in
        // the example the list becomes [0, 6, 7].
        if(addTagArgument)
        {
            writer.add(Instructions.build(Opcode.CONST_STRING, 0, new StringRef(context.sdkName)));
            //Register 0 holds the constant string
            registers.add(0, 0);
        }


        Opcode opcode = useStaticInvoke ? Opcode.INVOKE_STATIC : Opcode.INVOKE_CUSTOM;
        String methodClass = hasClassName ? "Lcom/safedk/android/analytics/brandsafety/creatives/CreativeInfoManager;" : "";

        MethodRef invokeCall = new MethodRef(methodClass,
                methodName,
                paramTypes,
                returnType);

        // Only the first argumentCount registers are passed. Missing entries are filled with 1 to
        // 5 just to complete the five-register form, and any list entries past the fifth are not
        // used.
        writer.add(
            Instructions.build(
                opcode,
                argumentCount,
                registers.size() > 0 ? registers.get(0) : 1,
                registers.size() > 1 ? registers.get(1) : 2,
                registers.size() > 2 ? registers.get(2) : 3,
                registers.size() > 3 ? registers.get(3) : 4,
                registers.size() > 4 ? registers.get(4) : 5,
                invokeCall));

        super.emitInvoke(writer, wrapper, offset);
    }
}
