package belnodor.hooks;

import com.safedk.appwrapper.dexInstrumentors.CodeWriter;
import com.safedk.appwrapper.dexInstrumentors.DexInstrumentor;
import com.safedk.appwrapper.dexInstrumentors.MethodWrapper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import belnodor.instruction.Instructions;
import org.jf.dexlib2.Opcode;
import belnodor.parameter.MethodParam;
import belnodor.reference.MethodRef;
import belnodor.reference.StringRef;
import belnodor.tools.JarTools;
import belnodor.util.DexUtils;

/**
 * Uses the same replacement pattern as the ad view hook: rebuild through the constructor with a
 * trailing null StatsEvent, then report the receiver as a ViewGroup and return void.
 */
public final class MaxNativeAdCreatedHook extends MethodHook
{
    public MaxNativeAdCreatedHook(DexInstrumentor instrumenter)
    {
        super(instrumenter);
    }

    @Override
    protected final void emitInvoke(final CodeWriter writer, final MethodWrapper wrapper, final int offset)
    {
        List invokeList = new ArrayList<>(); // used to store invoke parameters
        List types = context.method.getParameterTypes(); // required for move primitive types calls
        // register 0 receives the receiver, the parameters follow it
        writer.add(Instructions.buildMove(Opcode.MOVE_OBJECT_16, 0, offset));
        // nextRegister starts after the receiver in register 0. It advances by two for wide types
        // and by one otherwise. For example, with (int, double, Object): int goes to 1, double to
        // 2-3, Object to 4, and the StatsEvent is named p5.
        int nextRegister = 1;
        for (int i = 0; i < types.size(); i++)
        {
            String paramType = types.get(i).toString();
            Opcode move = Opcode.MOVE_OBJECT_16;
            if (JarTools.isWide(paramType))
            {
                move = Opcode.MOVE_WIDE_16;
            }
            else if (JarTools.isPrimitive(paramType))
            {
                move = Opcode.MOVE_16;
            }

            writer.add(Instructions.buildMove(move, nextRegister,  offset + nextRegister));
            invokeList.add(new MethodParam(paramType, null, "p" + nextRegister));
            if (JarTools.isWide(paramType))
            {
                // Skip a register for wide types
                ++nextRegister;
            }
            ++nextRegister;
        }
        invokeList.add(new MethodParam("Lcom/safedk/android/analytics/events/base/StatsEvent;",
                null,
                "p" + nextRegister));
        // Register offset-1 is the last register of the range call, and zero here stands for the
        // null StatsEvent argument.
        writer.add(Instructions.build(Opcode.CONST_4, offset - 1, 0));
        writer.add(Instructions.buildRange(Opcode.INVOKE_DIRECT_RANGE,
                0,
                offset,
                new MethodRef(context.method.getDefiningClass(), "<init>", invokeList, "V")));

        writer.add(Instructions.build(Opcode.CONST_STRING, 0, new StringRef(DexUtils.signatureOf(context.method))));
        // Passes only the receiver in register offset to onMaxNativeAdCreated. The numbers after
        // the count are not read.
        writer.add(Instructions.build(Opcode.INVOKE_STATIC,
                1,
                offset,
                2,
                3,
                4,
                5,
                new MethodRef("Lcom/safedk/android/analytics/brandsafety/creatives/CreativeInfoManager;",
                        "onMaxNativeAdCreated",
                        Arrays.asList("Landroid/view/ViewGroup;"),
                        "V")));
        // The original body has been replaced, so this return ends the method.
        writer.add(Instructions.build(Opcode.RETURN_VOID));
    }
}
