/*
 * Emits a static call to CreativeInfoManager.onMaxNativeAdLoaded at the hooked method, passing the
 * two registers after the first parameter register as the ViewGroup and the MaxAd. It then runs
 * the inherited emission. The BaseHook constructor registers the return type's class and sets the
 * tag "MaxNativeAdLoader render".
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

public final class MaxNativeAdLoadedHook extends BaseHook
{
    /**
     * Construct a hook.
     *
     * @param instrumenter Associated instrumenter.
     */
    public MaxNativeAdLoadedHook(final DexInstrumentor instrumenter)
    {
        // Uses the BaseHook constructor that also stores a tag, so tag holds "MaxNativeAdLoader
        // render" from construction on.
        super(instrumenter, false, "MaxNativeAdLoader render");
    }

    @Override
    public final void emitInvoke(final CodeWriter writer,
                                 final MethodWrapper wrapper,
                                 final int offset)
    {
        writer.add(Instructions.build(Opcode.CONST_STRING, 0, new StringRef(context.sdkName)));
        // A count of 2 passes only firstParameterRegister() + 1 and + 2, in the (ViewGroup, MaxAd)
        // order; 3, 4 and 5 fill the unused slots.
        writer.add(Instructions.build(Opcode.INVOKE_STATIC,
                2,
                wrapper.firstParameterRegister() + 1,
                wrapper.firstParameterRegister() + 2,
                3,
                4,
                5,
                new MethodRef("Lcom/safedk/android/analytics/brandsafety/creatives/CreativeInfoManager;",
                        "onMaxNativeAdLoaded",
                        Arrays.asList("Landroid/view/ViewGroup;",
                                "Lcom/applovin/mediation/MaxAd;"),
                        "V")));

        // The inherited emission is added after the report call.
        super.emitInvoke(writer, wrapper, offset);
    }
}
