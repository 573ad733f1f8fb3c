/*
 * Base for hooks that, at construction, register the class name of the hooked method's return type
 * with the shared ClassRegistry. They ask for at least one register more than a WebView field
 * needs. Both constructors pass 0 to MethodInstrumenter; the second one also stores a tag.
 */
package belnodor.hooks;

import com.safedk.appwrapper.dexInstrumentors.DexInstrumentor;
import belnodor.model.Definition;
import belnodor.registry.ClassRegistry;
import belnodor.util.DexUtils;

public class BaseHook extends MethodInstrumenter
{
    private boolean initialized = false;

    private Definition webViewField;

    public BaseHook(final DexInstrumentor instrumenter, boolean isDynamic)
    {
        super(instrumenter, (byte) 0);
        registerClass();
    }

    public BaseHook(final DexInstrumentor instrumenter,
                    boolean isDynamic,
                    final String tagName)
    {
        super(instrumenter, (byte) 0);
        this.tag = tagName;
        registerClass();
    }


    @Override
    protected final int initialRegisterCount()
    {
        int count = super.initialRegisterCount();
        // The count is one register plus the field's register count, or just one when webViewField
        // is null. For example, a field needing 1 register gives 2, and the parent count is kept
        // when it is larger.
        int needed = (null == webViewField ? 0 : DexUtils.registerCount(webViewField)) + 1;
        return Math.max(count, needed);
    }

    /**
     * Registers the class referenced by the hooked method with the class registry.
     */
    private void registerClass()
    {
        // This uses the return type of the hooked method, not its defining class.
        ClassRegistry.getInstance().register(DexUtils.toClassName(context.method.getReturnType()));
    }
}
