/*
 * Emits a player state report to VideoEventsManager. The SDK name and the label "exo-player" go to
 * registers 0 and 1, and the event type chosen at construction picks which method is called. The
 * first parameter register is passed as the Object. The inherited EventHook emission runs
 * afterwards.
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

public final class PlayerEventHook extends EventHook
{
    /**
     * Set once in the constructor; emitInvoke reads it to choose the reported method.
     */
    private EventType eventType;

    /**
     * Construct a hook.
     *
     * @param instrumenter Associated instrumenter.
     * @param referenced   The method requiring the hook.
     */
    public PlayerEventHook(final DexInstrumentor instrumenter, final String referenced, boolean isCompleted, EventType eventType)
    {
        super(instrumenter, referenced, false);
        this.eventType = eventType;
    }

    @Override
    public final void emitInvoke(final CodeWriter writer,
                                 final MethodWrapper wrapper,
                                 final int offset)
    {
        writer.add(Instructions.build(Opcode.CONST_STRING, 0, new StringRef(context.sdkName)));
        writer.add(Instructions.build(Opcode.CONST_STRING, 1, new StringRef("exo-player")));

        String functionName;
        // PLAY maps to onPlayerPlay, while PAUSE, STOP, RESET and RELEASE all map to onPlayerStop,
        // so the called method cannot tell those four apart. Any other value leaves the name null.
        switch (eventType){
            case PLAY:
                functionName="onPlayerPlay";
                break;
            case PAUSE:
                functionName="onPlayerStop";
                break;
            case STOP:
                functionName="onPlayerStop";
                break;
            case RESET:
                functionName="onPlayerStop";
                break;
            case RELEASE:
                functionName="onPlayerStop";
                break;
            default:
                functionName=null;
                break;

        }
        // A count of 3 passes registers 0, the first parameter register and 1 as (String, Object,
        // String); 3 and 4 only pad the five-register form.
        writer.add(Instructions.build(Opcode.INVOKE_STATIC,
                3,
                0,
                wrapper.firstParameterRegister(),
                1,
                3,
                4,
                new MethodRef("Lcom/safedk/android/analytics/brandsafety/creatives/VideoEventsManager;",
                        functionName,
                        Arrays.asList("Ljava/lang/String;",
                                "Ljava/lang/Object;",
                                "Ljava/lang/String;"),
                        "V")));

        // The inherited emission is added after the report call.
        super.emitInvoke(writer, wrapper, offset);
    }
}
