/*
 * Builds a call to a BrandSafetyUtils static method named at construction. It passes the SDK name,
 * the two registers after the first parameter register, the WebView held in a field of the hooked
 * class, and the tag. emitInvoke first runs the inherited emission, resets the writer, and writes
 * its own instructions using registers 0, 4 and 5. It ends with the inherited emitReturn for the
 * hooked method's return type.
 */
package belnodor.hooks;

import com.safedk.appwrapper.WrapperSetup;
import com.safedk.appwrapper.dexInstrumentors.CodeWriter;
import com.safedk.appwrapper.dexInstrumentors.DexInstrumentor;
import com.safedk.appwrapper.dexInstrumentors.MethodWrapper;
import java.util.Arrays;
import belnodor.instruction.Instructions;
import belnodor.model.FieldDef;
import org.jf.dexlib2.Opcode;
import belnodor.reference.FieldRef;
import belnodor.reference.MethodRef;
import belnodor.reference.StringRef;
import belnodor.registry.ClassRegistry;
import belnodor.util.DexUtils;

public final class WebViewBridgeHook extends BaseHook
{
    /**
     * Name of the BrandSafetyUtils method to call; its signature is fixed below to (String,
     * String, String, WebView, String) with a void return.
     */
    private final String utilsMethod;

    /**
     * Construct a hook.
     *
     * @param instrumenter Associated instrumenter.
     * @param tagName      The tag passed to the utility method.
     */
    public WebViewBridgeHook(final DexInstrumentor instrumenter,
                             final String tagName,
                             final String utilsMethod,
                             boolean isDynamic)
    {
        super(instrumenter, false);
        // Set here because the BaseHook constructor used here takes no tag; emitInvoke loads this
        // value into register 5.
        this.tag = tagName;
        this.utilsMethod = utilsMethod;
    }

    @Override
    public final void emitInvoke(final CodeWriter writer,
                                 final MethodWrapper wrapper,
                                 final int offset)
    {
        super.emitInvoke(writer, wrapper, offset);

        // Comes after the inherited emission, so every instruction of this hook is added after the
        // reset.
        writer.reset();
        writer.add(Instructions.build(Opcode.CONST_STRING, 0, new StringRef(context.sdkName)));
        FieldDef webViewField = null;
        // Scans the fields of the hooked class in order and keeps the first one whose type, as a
        // class name, ClassRegistry counts as a WebView.
        for(Object item : context.classDef.getFields())
        {
            FieldDef field = (FieldDef) item;
            String type = DexUtils.toClassName(field.getType());
            if(ClassRegistry.getInstance().isWebView(type))
            {
                webViewField = field;
                break;
            }
        }
        // A class with no such field is reported through WrapperSetup.reportError.
        if(webViewField == null)
        {
            WrapperSetup.reportError(new Exception("Could not find mandatory field of type WebView in class JavaScriptBridge"));
        }
        // Reads the WebView field from the object in the first parameter register into register 4,
        // which is the fourth argument of the call below.
        writer.add(Instructions.build(Opcode.IGET_OBJECT,
                4,
                wrapper.firstParameterRegister(), //"this" register
                new FieldRef(context.classDef.getType(),
                    webViewField.getName(),
                    webViewField.getType())));

        writer.add(Instructions.build(Opcode.CONST_STRING, 5, new StringRef(tag)));
        MethodRef invokeCall = new MethodRef("Lcom/safedk/android/analytics/brandsafety/BrandSafetyUtils;",
                utilsMethod,
                Arrays.asList("Ljava/lang/String;",
                        "Ljava/lang/String;",
                        "Ljava/lang/String;",
                        "Landroid/webkit/WebView;",
                        "Ljava/lang/String;"),
                "V");
        // A count of 5 passes every listed register in signature order: the SDK name in 0, the two
        // parameter registers, the WebView in 4 and the tag in 5.
        writer.add(Instructions.build(Opcode.INVOKE_STATIC,
                5,
                0,
                wrapper.firstParameterRegister() + 1,
                wrapper.firstParameterRegister() + 2,
                4,
                5,
                invokeCall));
        // Closes the emitted code with the inherited return sequence for the hooked method's
        // return type.
        emitReturn(writer, lookupTable, context.method.getReturnType(), 2);
    }
}
