/*
 * Emits a body that copies the hooked method's receiver and parameters down from register offset
 * to register 0 and passes them to another constructor of the same class, which takes an extra
 * trailing StatsEvent. It then reports the object to CreativeInfoManager.onMaxAdViewCreated along
 * with its ad format and ad unit id, and returns void. Registers 0 and 1 are reused to hold the
 * results of getAdFormat and getAdUnitId.
 */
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

public final class MaxAdViewCreatedHook extends MethodHook
{
    public MaxAdViewCreatedHook(DexInstrumentor instrumenter)
    {
        super(instrumenter);
    }

    @Override
    protected final void emitInvoke(final CodeWriter writer, final MethodWrapper wrapper, final int offset)
    {
        List invokeList = new ArrayList<>(); // used to store invoke parameters
        List types = context.method.getParameterTypes(); // required for move primitive types calls
        // register 0 receives the receiver, the parameters follow it
        int first = 0;
        // The receiver is copied from register offset to register 0, where the range passed to the
        // constructor call begins.
        writer.add(Instructions.buildMove(Opcode.MOVE_OBJECT_16, first, offset));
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

            // Each parameter is copied to the same distance from 0 as it sits from offset. The
            // move is move-wide for types JarTools reports as wide, plain move for other
            // primitives, and move-object otherwise.
            writer.add(Instructions.buildMove(move, first + i + 1,  offset + (first + i + 1)));
            // Each name follows its target register, so the first parameter is p1.
            invokeList.add(new MethodParam(paramType, null, "p" + (i + first + 1)));
            // first grows by one for each wide type so later targets skip the pair's second
            // register. For example, (int, double, Object) copies the int to 1, the double to 2
            // and 3, the Object to 4, and names the StatsEvent p5.
            if (JarTools.isWide(paramType))
            {
                // Skip a register for wide types
                ++first;
            }
        }
        invokeList.add(new MethodParam("Lcom/safedk/android/analytics/events/base/StatsEvent;",
                null,
                "p" + (first + types.size() + 1)));
        // Puts 0, which acts as null for a reference, into register offset - 1 to fill the
        // StatsEvent slot of the constructor.
        writer.add(Instructions.build(Opcode.CONST_4, offset - 1, 0));
        writer.add(Instructions.buildRange(Opcode.INVOKE_DIRECT_RANGE,
                0,
                offset,
                new MethodRef(context.method.getDefiningClass(), "<init>", invokeList, "V")));

        writer.add(Instructions.build(Opcode.CONST_STRING, 0, new StringRef(DexUtils.signatureOf(context.method))));
        // A count of 1 passes only the receiver at offset; the zeros pad the unused slots. The
        // next move-result picks up the returned MaxAdFormat.
        writer.add(Instructions.build(Opcode.INVOKE_VIRTUAL,
                1,
                offset,
                0,
                0,
                0,
                0,
                new MethodRef(context.method.getDefiningClass(),
                        "getAdFormat",
                        null,
                        "Lcom/applovin/mediation/MaxAdFormat;")));

        // The ad format is stored in register 0, which replaces the signature string loaded just
        // before.
        writer.add(Instructions.build(Opcode.MOVE_RESULT_OBJECT, 0));
        writer.add(Instructions.build(Opcode.INVOKE_VIRTUAL,
                1,
                offset,
                0,
                0,
                0,
                0,
                new MethodRef(context.method.getDefiningClass(),
                        "getAdUnitId",
                        null,
                        "Ljava/lang/String;")));

        // The ad unit id goes to register 1. The report call then passes the receiver at offset,
        // the format in 0 and the id in 1, while 4 and 5 pad the unused slots.
        writer.add(Instructions.build(Opcode.MOVE_RESULT_OBJECT, 1));
// Signature: Lcom/safedk/android/analytics/brandsafety/creatives/CreativeInfoManager;.onMaxAdViewCreated(Lcom/applovin/mediation/ads/MaxAdView;
        // Lcom/applovin/mediation/MaxAdFormat; Ljava/lang/String;)V
        writer.add(Instructions.build(Opcode.INVOKE_STATIC,
                3,
                offset,
                0, // adFormat is stored in register 0
                1, // adUnitId is stored in register 1
                4,
                5,
                new MethodRef("Lcom/safedk/android/analytics/brandsafety/creatives/CreativeInfoManager;",
                        "onMaxAdViewCreated",
                        Arrays.asList("Lcom/applovin/mediation/ads/MaxAdView;",
                                "Lcom/applovin/mediation/MaxAdFormat;",
                                "Ljava/lang/String;"),
                        "V")));
        // Ends the emitted body with return-void once the report call has been made.
        writer.add(Instructions.build(Opcode.RETURN_VOID));
    }
}
