/*
 * Emits a report that a video has finished playing. At the hooked method it loads the SDK name
 * into register 0 and the label "api-event" into register 1. It then calls
 * CreativeInfoManager.onVideoCompleted, passing those two registers and the register at
 * firstParameterRegister() as the Object. These instructions are written before the inherited
 * EventHook emission, which runs last.
 */
package belnodor.hooks;

import com.safedk.appwrapper.dexInstrumentors.CodeWriter;
import com.safedk.appwrapper.dexInstrumentors.DexInstrumentor;
import com.safedk.appwrapper.dexInstrumentors.MethodWrapper;
import java.util.Arrays;
import belnodor.instruction.Instructions;
import org.jf.dexlib2.Opcode;
import belnodor.reference.MethodRef;
import belnodor.reference.StringRef;

public final class ApiEventCompletedHook extends EventHook
{
    /**
     * Construct a hook.
     *
     * @param instrumenter Associated instrumenter.
     * @param referenced   The method requiring the hook.
     */
    public ApiEventCompletedHook(final DexInstrumentor instrumenter, final String referenced, boolean isCompleted)
    {
        super(instrumenter, referenced, false);
    }

    @Override
    public final void emitInvoke(final CodeWriter writer,
                                 final MethodWrapper wrapper,
                                 final int offset)
    {
        // Register 0 is the first argument of the report call, so the SDK name is loaded there
        // before the call is built.
        writer.add(Instructions.build(Opcode.CONST_STRING, 0, new StringRef(context.sdkName)));
        writer.add(Instructions.build(Opcode.CONST_STRING, 1, new StringRef("api-event")));
        // With an argument count of 3, only the first three listed registers are passed: 0, the
        // first parameter register and 1. Their order matches the (String, Object, String)
        // signature, and 4 and 5 only fill the unused slots of the five-register form.
        writer.add(Instructions.build(Opcode.INVOKE_STATIC,
                3,
                0,
                wrapper.firstParameterRegister(),
                1,
                4,
                5,
                new MethodRef("Lcom/safedk/android/analytics/brandsafety/creatives/CreativeInfoManager;",
                        "onVideoCompleted",
                        Arrays.asList("Ljava/lang/String;",
                                "Ljava/lang/Object;",
                                "Ljava/lang/String;"),
                        "V")));

        // Runs after the report call, so the inherited instructions follow it in the emitted code.
        super.emitInvoke(writer, wrapper, offset);
    }
}
