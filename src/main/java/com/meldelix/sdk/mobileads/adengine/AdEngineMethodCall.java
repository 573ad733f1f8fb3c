package com.meldelix.sdk.mobileads.adengine;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.meldelix.sdk.mobileads.googleplayservices.GooglePlayServicesProxy;
import com.meldelix.sdk.mobileads.json.JSONObjectBuilder;
import com.meldelix.sdk.mobileads.resource.ZAPConstants;
import com.meldelix.sdk.mobileads.service.ApiCall;
import com.meldelix.sdk.mobileads.util.MemoryUtils;
import com.meldelix.sdk.mobileads.util.ZadeAppLoadId;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for all adengine service calls.
 *
 */
public abstract class AdEngineMethodCall<Result extends AdEngineResult> extends ApiCall<Result> {

    public interface AdEnginePlugin {
        public static final String PRODUCTION = "adEngine";
        public static final String STAGING = "adEngine-staging";
    }

    static final String LOG_TAG = AdEngineMethodCall.class.getSimpleName();
    /**
     * Not final, but PLUGIN copies it once at class initialization. Changing this field later does
     * not change PLUGIN.
     */
    static String DEFAULT_PLUGIN = AdEnginePlugin.PRODUCTION;
    static final String SCREEN_LAYOUT_ERROR_MESSAGE = "Exception getting screenLayout size";
    /**
     * Read only in the constructor. setPluginName therefore affects calls constructed afterwards,
     * not ones that already exist.
     */
    private static String PLUGIN = DEFAULT_PLUGIN;
    
    private final int mClientId;
    protected final Context mApplicationContext;
    /**
     * Caller-supplied context keys, copied into the request context after every automatically
     * collected field.
     */
    private final JSONObjectBuilder mContextOverrides;
    private String mAdEngineURLOverride = null;
    private boolean mDebugMode = false;
    /**
     * Not assigned in this class. postExecute passes whatever a subclass stored here to the client
     * storage update, including null.
     */
    protected Map<String, Object> mRequestContext;

    public AdEngineMethodCall(Context context, String method, int clientId) {
        // The plugin name is fixed at construction time.
        super(PLUGIN, method);
        // Get the application's context
        mApplicationContext = context.getApplicationContext();
        mClientId = clientId;
        mContextOverrides = new JSONObjectBuilder();
    }

    public static void setPluginName(String plugin) {
        if (plugin != null) {
		    // A null plugin is ignored, so the previous name stays in effect.
		    PLUGIN = plugin;
        }
    }

    /**
     * Returns the Client ID for an implementing class.
     * @return integer Client Id.
     */
    public int getClientId() {
        return mClientId;
    }

    /**
     * Returns the AdEngine URL override
     * @return string with url
     */
    public String getAdEngineURLOverride() {
        return mAdEngineURLOverride;
    }

    /**
     * Sets an AdEngine URL override for use with alternate environments
     * @param adEngineURLOverride
     */
    public void setAdEngineURLOverride(String adEngineURLOverride) {
        mAdEngineURLOverride = adEngineURLOverride;
    }

    /**
     * Sets description for "int" type {@link AdEngineContextParameter} object defined by the @param key.
     * @param key prefix of context keyed string.
     * @param value integer value for the provided key.
     */
    public void setContextParameter(String key, int value) {
        mContextOverrides.put(key, value);
    }

    /**
     * Sets description for "string[]" type {@link AdEngineContextParameter} object defined by the @param key.
     * @param key prefix of context keyed string.
     * @param values string[] value for the provided key.
     */
    public void setContextParameter(String key, List<String> values) {
        mContextOverrides.put(key, new JSONArray(values));
    }

    /**
     * Sets description for "string[]" type {@link AdEngineContextParameter} object defined by the @param key.
     * @param key prefix of context keyed string.
     * @param values {@link JSONArray} value for the provided key.
     */
    public void setContextParameter(String key, JSONArray values) {
        mContextOverrides.put(key, values);
    }

    /**
     * Sets description for "string" type {@link AdEngineContextParameter} object defined by the @param key.
     * @param key prefix of context keyed string.
     * @param value String value for the provided key.
     */
    public void setContextParameter(String key, String value) {
        mContextOverrides.put(key, value);
    }

    /**
     * Sets description for "object" type {@link AdEngineContextParameter} object defined by the @param key.
     * @param key prefix of context keyed string.
     * @param value {@link JSONObject} value for the provided key.
     */
    public void setContextParameter(String key, JSONObject value) {
        mContextOverrides.put(key, value);
    }

    /**
     * Sets description for "boolean" type {@link AdEngineContextParameter} object defined by the @param key.
     * @param key prefix of context keyed string.
     * @param value boolean value for the provided key.
     */
    public void setContextParameter(String key, boolean value) {
        mContextOverrides.put(key, value);
    }

    public void copyContextParameters(JSONObject parameters) {
        mContextOverrides.copyFrom(parameters);
    }

    /**
     * Returns the value for debugMode flag for an implementing class.
     * @return boolean debugMode value.
     */
    public boolean isDebugMode() {
        return mDebugMode;
    }

    /**
     * Sets the value for debugMode flag for an implementing class.
     * @param debugMode boolean value.
     */
    public void setDebugMode(boolean debugMode) {
        mDebugMode = debugMode;
    }

    /**
     * Returns {@link JSONObject} object defining the parameters for the AdEngine server side call.
     * @return {@link JSONObject} which defines AdEngineParameter.Context and AdEngineParameter.Misc object.
     * @throws JSONException
     */
    @Override
    public JSONObject getParameters() throws JSONException {
        // Building the context first means a missing Play Services SDK fails the whole call before
        // misc is built.
        JSONObject context = getContext();
        JSONObject misc = getMisc();
        JSONObject parameters = new JSONObject();
        parameters.put(AdEngineParameter.Context, context);
        parameters.put(AdEngineParameter.Misc, misc);
        parameters.put(AdEngineParameter.OutputFormat, AdEngineValue.OutputFormat.JSON);
        // The override key is sent only when non-empty. The debug flag is sent only when true, so
        // false is never sent explicitly.
        if (!TextUtils.isEmpty(mAdEngineURLOverride)) {
            parameters.put(AdEngineParameter.AdEngineURLOverride, mAdEngineURLOverride);
        }
        if (mDebugMode) {
            parameters.put(AdEngineParameter.DebugMode, mDebugMode);
        }
        return parameters;
    }

    /**
     * Adds connection description to the AdEngine server side.
     * @param context {@link JSONObject} which will contain the Connection mobile related description.
     * @throws JSONException
     */
    protected void addConnectionInfo(JSONObject context) throws JSONException {
        ConnectivityManager connection = (ConnectivityManager)mApplicationContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection and is reported as DISCONNECTED.
        NetworkInfo activeNetwork = connection.getActiveNetworkInfo();
        if (activeNetwork == null) {
            context.put(AdEngineInternalContextParameter.Connection, AdEngineValue.ConnectionType.NoConnection);
        } else {
            switch (activeNetwork.getType()) {
                case ConnectivityManager.TYPE_MOBILE:
                    context.put(AdEngineInternalContextParameter.Connection, AdEngineValue.ConnectionType.Mobile);
                    // The mobile subtype is sent as a string, not a number.
                    context.put(AdEngineInternalContextParameter.ConnectionSubTypeId,
                            String.valueOf(activeNetwork.getSubtype()));
                    break;
                case ConnectivityManager.TYPE_WIFI:
                    context.put(AdEngineInternalContextParameter.Connection, AdEngineValue.ConnectionType.Wifi);
                    break;
                default:
                    context.put(AdEngineInternalContextParameter.Connection,
                            activeNetwork.getTypeName().toUpperCase(Locale.US));
                    break;
            }
        }
    }

    /**
     * Creates and adds device information to the AdEngine Server side object.
     * @param context {@link JSONObject} which will contain the device related information: Os,Manufacturer, etc.
     * @throws JSONException
     */
    protected void addDeviceInfo(JSONObject context) throws JSONException {
        context.put(AdEngineInternalContextParameter.Os, AdEngineValue.Os.Android);
        context.put(AdEngineInternalContextParameter.OsVersion, Build.VERSION.RELEASE);
        context.put(AdEngineInternalContextParameter.Manufacturer, Build.MANUFACTURER);
        context.put(AdEngineInternalContextParameter.Model, Build.MODEL);
        context.put(AdEngineInternalContextParameter.TotalDeviceRAMBytes,
                MemoryUtils.getTotalMemory(mApplicationContext));
    }

    /**
     * Fetches ScreenResolution, ScreenDensity and layoutSize information for the device and creates to the AdEngine server side object.
     * @param context {@link JSONObject} which will contain the ScreenResolution, ScreenDensity and layoutSize information for the device.
     * @throws JSONException
     */
    protected void addDisplayMetrics(JSONObject context) throws JSONException {
        WindowManager windowManager = (WindowManager)mApplicationContext
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        context.put(AdEngineInternalContextParameter.ScreenResolution,
                metrics.widthPixels + "x" + metrics.heightPixels);
        context.put(AdEngineInternalContextParameter.ScreenDensity,
                Integer.toString(metrics.densityDpi));
        // -1 is sent when the configuration cannot be read. Otherwise the value is Android's
        // screen-size bucket, where 0 is undefined and 1 to 4 run from small to xlarge.
        int layoutSize = -1;
        try {
            // Extract the layout size bucket information.
            // It extracts the last 4 bits from screenlayout. (0xf == 1111 in binary).
            layoutSize = mApplicationContext.getResources().getConfiguration().screenLayout & 0xf;
        } catch (Exception e) {
            // Log the exception, but don't throw an error.
            Log.e(LOG_TAG, SCREEN_LAYOUT_ERROR_MESSAGE, e);
        }
        context.put(AdEngineInternalContextParameter.LayoutSize, Integer.toString(layoutSize));
    }

    /**
     * Fetches and adds Locale, Country Code and UTC offset information for the device and creates to the AdEngine server side object.
     * @param context {@link JSONObject} object that will contain the Locale, Country Code and UTC offset information fetched from the device.
     * @throws JSONException
     */
    protected void addLocaleInfo(JSONObject context) throws JSONException {
        context.put(AdEngineInternalContextParameter.Locale, Locale.getDefault().toString());
        context.put(AdEngineInternalContextParameter.CountryCode, Locale.getDefault().getCountry());
        // Milliseconds are converted to minutes at the current instant, so daylight saving is
        // included. For example, UTC+5:30 gives 19,800,000 ms, which is 330, and UTC-5 gives -300.
        context.put(AdEngineInternalContextParameter.UtcOffset,
                TimeZone.getDefault().getOffset(System.currentTimeMillis()) / (60 * 1000L));
    }

    /**
     * Fetches and adds data coming from {@link TelephonyManager} such as Carrier name and Phone Type information for the device and creates to the AdEngine server side object.
     * @param context {@link JSONObject} object that will contain the Carrier name and Phone Type information fetched from the device.
     * @throws JSONException
     */
    protected void addTelephonyInfo(JSONObject context) throws JSONException {
        TelephonyManager telephonyManager = (TelephonyManager)mApplicationContext
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Without a telephony service, carrier and phone type are omitted rather than sent empty.
        if (telephonyManager == null) {
            return;
        }
        context.put(AdEngineInternalContextParameter.Carrier,
                telephonyManager.getNetworkOperatorName());
        context.put(AdEngineInternalContextParameter.PhoneType,
                telephonyManager.getPhoneType());
    }

    /**
     * Creates and gets the context information based on the client preferences.
     * @return {@link JSONObject} object that will contain the context information based on the client preferences.
     * @throws JSONException
     */
    protected JSONObject getContext() throws JSONException {
        JSONObject context = new JSONObject();
        context.put(AdEngineInternalContextParameter.ClientVersion, ZAPConstants.ClientVersion);
        context.put(AdEngineInternalContextParameter.ClientType, AdEngineValue.ClientType.MobileNative);
        // Sends a snapshot of the shared client storage. postExecute writes the server's updates
        // back into that same storage.
        context.put(AdEngineInternalContextParameter.ClientStorage,
                AdEngineClientStorage.getSharedStorage(mApplicationContext).getValuesAsJSON());
        context.put(AdEngineInternalContextParameter.MraidVersion, "1.0");
        GooglePlayServicesProxy proxy = GooglePlayServicesProxy.getInstance();
        try {
            proxy.loadAdvertisingInfo(mApplicationContext);
        } catch(ClassNotFoundException e) {
            throw new IllegalStateException("GooglePlayServices SDK is missing!", e);
        }
        String advertisingId = proxy.getAdId();
        // Exactly one identifier path is used: the advertising ID with its limit-ad-tracking flag,
        // or else ANDROID_ID.
        if (advertisingId != null) {
            context.put(AdEngineInternalContextParameter.DeviceAdvertisingIdentifier, advertisingId);
            context.put(AdEngineInternalContextParameter.LimitedAdTracking, proxy.getLimitedAdTracking());
        } else {
            String androidId = Settings.Secure.getString(mApplicationContext.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            context.put(AdEngineInternalContextParameter.AndroidId, androidId);
        }
        addConnectionInfo(context);
        addDeviceInfo(context);
        addDisplayMetrics(context);
        addLocaleInfo(context);
        addTelephonyInfo(context);
        // Applied last, so an override whose key matches a built-in field name is copied in after
        // that field.
        mContextOverrides.copyTo(context);
        return context;
    }

    /**
     * Fetches and adds AppLoadId information based on the client preferences.
     * @return {@link JSONObject} returns the AppLoadId.
     * @throws JSONException
     */
    protected JSONObject getMisc() throws JSONException {
        JSONObject misc = new JSONObject();
        misc.put(AdEngineParameter.ClientId, mClientId);
        
        // appLoadId is omitted from misc when none has been set.
        Long appLoadId = ZadeAppLoadId.INSTANCE.get();
        if (appLoadId != null) {
            misc.put(AdEngineParameter.AppLoadId, appLoadId);
        }

        return misc;
    }

    /**
     * Updates Shared {@link AdEngineClientStorage} object based on {@link AdEngineResult}.
     * @param result {@link AdEngineResult} object.
     */
    @Override
    protected void postExecute(AdEngineResult result) {
        // Storage is shared per application context, so every call reads and updates the same
        // instance.
        AdEngineClientStorage clientStorage =
                AdEngineClientStorage.getSharedStorage(mApplicationContext);

        clientStorage.update(
                result.getClientStorageUpdates(),
                mRequestContext
        );
    }

    /**
     * These are wire names; renaming a value changes the request the server receives.
     */
    interface AdEngineParameter {
        static final String Context = "context";
        static final String Misc = "misc";
        static final String OutputFormat = "outputFormat";
        static final String ClientId = "clientId";
        static final String AdEngineURLOverride = "adEngineUrlOverride";
        static final String DebugMode = "debugMode";
        static final String AppLoadId = "appLoadId";
    }

    /**
     * Public keys for callers of setContextParameter. They are flat keys containing dots, not
     * nested JSON paths.
     */
    public interface AdEngineContextParameter {
        static final String GwfId = "alternateUserId.gwfId";
        static final String GwfToken = "alternateUserToken.gwfToken";
        static final String ZLiveId = "alternateUserId.zLiveId";
        static final String ZLiveToken = "alternateUserToken.zliveToken";
        static final String FacebookId = "alternateUserId.facebookId";
        static final String FacebookToken = "alternateUserToken.facebookToken";
        static final String AppNetworkUserId = "alternateUserId.appNetworkUserId";
        static final String AppVersion = "appClient.appVersion";
    }

    /**
     * The dotted names are single literal keys in the context object. JSONObject.put does not nest
     * them.
     */
    interface AdEngineInternalContextParameter {
        static final String AndroidId = "device.androidId";
        static final String ClientVersion = "client.version";
        static final String ClientType = "client.type";
        static final String ClientStorage = "clientStorage";
        static final String MraidVersion = "client.mraidVersion";
        static final String Connection = "device.connection";
        static final String Os = "device.os";
        static final String OsVersion = "device.osVersion";
        static final String Manufacturer = "device.manufacturer";
        static final String Model = "device.model";
        static final String Carrier = "device.carrier";
        static final String PhoneType = "device.phoneType";
        static final String ScreenResolution = "device.screenResolution";
        static final String ScreenDensity = "device.screenDensity";
        static final String LayoutSize = "device.layoutSize";
        static final String Locale = "device.locale";
        static final String CountryCode = "geo.countryCode";
        static final String DeviceAdvertisingIdentifier = "device.idfa";
        static final String LimitedAdTracking = "device.limitedAdTracking";
        static final String UtcOffset = "client.utcOffset";
        static final String TotalDeviceRAMBytes = "device.ramBytes";
        static final String ConnectionSubTypeId = "device.connectionSubTypeId";
    }

    interface AdEngineValue {
        interface ClientType {
            static final String MobileNative = "MobileNative";
        }

        interface ConnectionType {
            static final String Wifi = "WIFI";
            static final String Mobile = "MOBILE";
            static final String NoConnection = "DISCONNECTED";
        }

        interface OutputFormat {
            static final String JSON = "json";
        }

        interface Os {
            static final String Android = "Android";
        }
    }

}
