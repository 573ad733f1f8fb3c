/*
 * Emits a report that a MediaPlayer video has finished. It loads the SDK name and the label
 * "media-player" into registers 0 and 1, then calls CreativeInfoManager.onVideoCompleted with
 * them. The Object argument is the register one past firstParameterRegister(), not the first
 * parameter register itself. The inherited EventHook emission follows.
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

public final class MediaPlayerCompletedHook extends EventHook
{
    /**
     * Construct a hook.
     *
     * @param instrumenter Associated instrumenter.
     * @param referenced   The method requiring the hook.
     */
    public MediaPlayerCompletedHook(final DexInstrumentor instrumenter, final String referenced, boolean isCompleted)
    {
        super(instrumenter, referenced, false);
    }

    @Override
    public final void emitInvoke(final CodeWriter writer,
                                 final MethodWrapper wrapper,
                                 final int offset)
    {
        // Register 0 is the first argument of the report call, so the SDK name is loaded there.
        writer.add(Instructions.build(Opcode.CONST_STRING, 0, new StringRef(context.sdkName)));
        writer.add(Instructions.build(Opcode.CONST_STRING, 1, new StringRef("media-player")));
        // A count of 3 passes 0, firstParameterRegister() + 1 and 1 as (String, Object, String); 4
        // and 5 only pad the unused slots.
        writer.add(Instructions.build(Opcode.INVOKE_STATIC,
                3,
                0,
                wrapper.firstParameterRegister() + 1,
                1,
                4,
                5,
                new MethodRef("Lcom/safedk/android/analytics/brandsafety/creatives/CreativeInfoManager;",
                        "onVideoCompleted",
                        Arrays.asList("Ljava/lang/String;",
                                "Ljava/lang/Object;",
                                "Ljava/lang/String;"),
                        "V")));

        // Runs after the report call, so the inherited instructions come last.
        super.emitInvoke(writer, wrapper, offset);
    }
}
