/*
 * Emits a report that a Fyber video has finished. It loads the SDK name into register 0 and the
 * label "fyber exo-player" into register 1, then calls the two-argument
 * CreativeInfoManager.onVideoCompleted(String, String). Unlike the other completion hooks, it
 * passes no register of the hooked method and hands true to EventHook. The inherited emitInvoke
 * runs after these instructions.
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

public final class FyberVideoCompletedHook extends EventHook
{
    /**
     * Construct a hook.
     *
     * @param instrumenter Associated instrumenter.
     * @param referenced   The method requiring the hook.
     */
    public FyberVideoCompletedHook(final DexInstrumentor instrumenter, final String referenced, boolean isCompleted)
    {
        super(instrumenter, referenced, true);
    }

    @Override
    public final void emitInvoke(final CodeWriter writer,
                                 final MethodWrapper wrapper,
                                 final int offset)
    {
        writer.add(Instructions.build(Opcode.CONST_STRING, 0, new StringRef(context.sdkName)));
        writer.add(Instructions.build(Opcode.CONST_STRING, 1, new StringRef("fyber exo-player")));
        // A count of 2 passes only registers 0 and 1, matching the (String, String) signature; 3,
        // 4 and 5 fill the unused slots.
        writer.add(Instructions.build(Opcode.INVOKE_STATIC,
                2,
                0,
                1,
                3,
                4,
                5,
                new MethodRef("Lcom/safedk/android/analytics/brandsafety/creatives/CreativeInfoManager;",
                        "onVideoCompleted",
                        Arrays.asList("Ljava/lang/String;",
                                "Ljava/lang/String;"),
                        "V")));

        super.emitInvoke(writer, wrapper, offset);
    }
}
