/*
 * Holds one ad analytics event as a JSON object of fields, along with a database id and a delivery
 * attempt count. Events are built in memory from a type and a timestamp and filled through chained
 * set calls. serializeToDb writes an event to a database row, and the Cursor constructor rebuilds
 * it, with the whole field object travelling as one JSON string column. incrementAttemptCount and
 * ATTEMPT_COMPARATOR let callers count attempts and order events by them. The nested enums pair
 * each cause or state constant with its string form. UnfulfilledBitmask builds a string of '0' and
 * '1' flags indexed by cause code.
 */
package com.meldelix.sdk.mobileads.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AdEvent extends DatabaseModel {
    public static final String LOG_TAG = "AdEvent";

    public interface Json {
        String TYPE = "type";
        String TIMESTAMP = "timestamp";
        String ATTEMPTS = "attempts";
    }

    public interface DbFields {
        String ID = "_id";
        String ATTEMPTS = "attempts";
        String CUSTOM_FIELDS = "customFields";
        String PENDING = "pending";
    }

    /**
     * Fixed-width string of '0' and '1' flags in which cause code n maps to character n-1; it is
     * at least MAX_CAUSE_CODE characters long and grows to fit a longer input string.
     */
    public static class UnfulfilledBitmask {
        private final char[] mBitmask;

        // Minimum bitmask length
        private static final int MAX_CAUSE_CODE = 40;

        /**
         * Null-tolerant factory: a null string yields null instead of a bitmask, and any other
         * string goes through the copying constructor.
         */
        public static UnfulfilledBitmask createBitmask(String str) {
            if (str == null)
                return null;

            return new UnfulfilledBitmask(str);
        }

        public UnfulfilledBitmask() {
            mBitmask = new char[MAX_CAUSE_CODE];
            Arrays.fill(mBitmask, '0');
        }

        public UnfulfilledBitmask(String str) {
            // Keeps the input's characters unchanged at the front and pads with '0' up to the
            // minimum length. For example, "101" becomes "101" followed by 37 '0' characters, 40
            // in all, while a 50-character input keeps all 50.
            mBitmask = new char[Math.max(MAX_CAUSE_CODE, str.length())];
            Arrays.fill(mBitmask, '0');

            int len = str.length();
            for (int i = 0; i < len; ++i)
                mBitmask[i] = str.charAt(i);
        }

        public void addCauseCode(int causeCode) {
            // Cause codes are 1-based, so code 29 sets index 28, the 29th character. Codes past
            // the end of the array are ignored rather than growing it.
            int index = causeCode - 1;
            if (index < mBitmask.length)
                mBitmask[index] = '1';
        }

        /**
         * Returns a fresh string of the whole array, including the padding zeros.
         */
        public String getBitmask() {
            return new String(mBitmask);
        }

        // Cause codes
        public static final int PROVIDER_FAILED_C29 = 29;
        public static final int CLIENT_TARGETING_FAILED_C28 = 28;
    }

    /**
     * Each cause enum below pairs a constant with the upper-case string read through its public
     * field; the Java name and the string can differ, as with MemoryThreshold and LOW_MEMORY.
     */
    public enum FailedAdCause {
        AdAbandoned("AD_ABANDONED"),
        NoAd("NO_AD"),
        Unfulfilled("UNFULFILLED"),
        LoadFailed("LOAD_FAILED"),
        DisplayFailed("DISPLAY_FAILED"),
        MemoryThreshold("LOW_MEMORY"),
        InvalidURL("INVALID_URL");

        public final String causeString;
        FailedAdCause(String causeString) {
            this.causeString = causeString;
        }
    };

    public  enum FailedLoadAdCause {
        AdAbandoned("AD_ABANDONED"),
        NoSelectAdsResult("NO_SELECT_ADS_RESULT"),
        InvalidSelectAdsResult("INVALID_SELECT_ADS_RESULT"),
        Unfulfilled("UNFULFILLED"),
        LoadLineItemFailed("LOAD_LINE_ITEM_FAILED"),
        Timeout("TIMEOUT"),
        MemoryThreshold("LOW_MEMORY"),
        LoadingContinued("LOADING_CONTINUED");

        public final String causeString;
        FailedLoadAdCause(String causeString) {
            this.causeString = causeString;
        }
    };

    public enum FailedLoadLineItemCause {
        AdAbandoned("AD_ABANDONED"),
        LoadContentTimeout("LOAD_CONTENT_TIMEOUT"),
        InvalidLineItem("INVALID_LINE_ITEM"),
        ContentUnsupported("CONTENT_UNSUPPORTED"),
        InvalidContent("INVALID_CONTENT"),
        ProviderFailed("PROVIDER_FAILED"),
        LoadContentFailed("LOAD_CONTENT_FAILED");

        public final String causeString;
        FailedLoadLineItemCause(String causeString) {
            this.causeString = causeString;
        }
    };

    public enum FailedSelectAdsCause {
        Offline("OFFLINE"),
        Http("HTTP"),
        AuthException("AUTH_EXCEPTION"),
        AuthExpired("AUTH_EXPIRED"),
        NoData("NO_DATA"),
        InvalidData("INVLAID_DATA");

        public final String causeString;
        FailedSelectAdsCause(String causeString) {
            this.causeString = causeString;
        }
    };

    public enum DiscardCause {
        Destroyed("DESTROYED"),
        PrecacheExpired("PRECACHE_EXPIRED");

        public final String causeString;
        DiscardCause(String causeString) {
            this.causeString = causeString;
        }
    }

    public enum ReservebidAbortCause {
        ShowBeforeTimeout("SHOW_BEFORE_TIMEOUT"),
        ShowBeforeLoad("SHOW_BEFORE_LOAD"),
        LoadFailed("LOAD_FAILED"),
        FailedToFetchABetterPrice("FAILED_TO_FETCH_A_BETTER_PRICE"),
        BidfloorDisrespected("BIDFLOOR_DISRESPECTED");

        public final String causeString;
        ReservebidAbortCause(String causeString) {
            this.causeString = causeString;
        }
    }

    public enum ReservebidSkipCause {
        NetworkBlocked("NETWORK_BLOCKED"),
        InvalidCpm("INVALID_CPM"),
        InvalidIncrementData("INVALID_INCREMENT_DATA"),
        InvalidBidfloor("INVALID_BIDFLOOR"),
        AdUnitUnavailable("AD_UNIT_UNAVAILABLE"),
        CpmOutOfBounds("CPM_OUT_OF_BOUNDS"),
        FrequencyCapped("FREQUENCY_CAPPED"),
        FirstPartyAd("FIRST_PARTY_AD"),
        AdUnitInUse("AD_UNIT_IN_USE"),
        ImpressionDepthTooLow("IMPRESSION_DEPTH_TOO_LOW"),
        PalMappedSlotFallback("PAL_MAPPED_SLOT_FALLBACK"),
        AdUnitClaimLost("AD_UNIT_CLAIM_LOST"),
        AdUnitInUseByPrimary("AD_UNIT_IN_USE_BY_PRIMARY");

        /**
         * Detail key strings kept beside the skip causes; this code does not tie them to any
         * particular constant.
         */
        public static final String DETAILS_INVALID_INCREMENT = "invalidIncrement";
        public static final String DETAILS_AD_UNIT_UNAVAILABLE = "adunitUnavailable";

        public final String reasonString;
        ReservebidSkipCause(String reasonString) {
            this.reasonString = reasonString;
        }
    }

    public enum ATSFailureCause {
        CcpaOptOut("CCPA_OPT_OUT"),
        GdprOptOut("GDPR_OPT_OUT"),
        AlreadyInitialized("ALREADY_INITIALIZED"),
        InvalidConfiguration("INVALID_CONFIGURATION"),
        SdkInitializationError("SDK_INITIALIZATION_ERROR"),
        NotInitialized("NOT_INITIALIZED"),
        InvalidHashedIdentifiers("INVALID_HASHED_IDENTIFIERS"),
        NullEnvelope("SDK_NULL_ENVELOPE_GENERATED");

        public final String causeString;
        ATSFailureCause(String causeString) {
            this.causeString = causeString;
        }
    }

    public enum MemoryState {
        BeforePrecache("BEFORE_PRECACHE"),
        AfterPrecache("AFTER_PRECACHE"),
        BeforeShow("BEFORE_SHOW"),
        AfterShow("AFTER_SHOW");

        public final String memoryString;

        MemoryState(String memoryString) {
            this.memoryString = memoryString;
        }
    }

    public enum DisplayState {
        Idle("idle"),
        Waiting("waiting"),
        Opening("opening"),
        Displayed("displayed");

        public final String stateString;
        DisplayState(String stateString) {
            this.stateString = stateString;
        }
    };

    public enum RestartState {
        Never("never"),
        Loading("loading"),
        Complete("complete");

        public final String stateString;
        RestartState(String stateString) {
            this.stateString = stateString;
        }
    };

    /**
     * A new event starts with zero attempts and a null id; the Cursor constructor restores both
     * from the stored row.
     */
    private int mAttempts = 0;
    private Long mId;
    /**
     * Holds every event field, including type and timestamp, so the whole payload serializes as
     * one JSON string.
     */
    private JSONObject mFields = new JSONObject();

    public AdEvent(String type) {
        this(type, System.currentTimeMillis());
    }

    public AdEvent(String type, JSONObject customFields) {
        this(type, System.currentTimeMillis(), customFields);
    }

    public AdEvent(String type, long ts) {
        this(type, ts, null);
    }

    /**
     * The caller's object is not modified, because its keys are copied into this event's own
     * object. If any put throws, the error is only logged and the event keeps whatever fields were
     * set before the failure.
     */
    public AdEvent(String type, long ts, JSONObject customFields) {
        try {
            if (customFields != null)
                copyJSON(customFields, mFields);

            // Overwrite extended fields IN CASE they overlap with any "reserved" fields
            mFields.put(Json.TYPE, type);
            mFields.put(Json.TIMESTAMP, ts);
        }
        catch (JSONException e) {
            Log.e(LOG_TAG, "Error adding to JSON when creating event: " + e.getLocalizedMessage());
        }
    }

    /**
     * Rebuilds an event from a row written by serializeToDb. The id and attempts come from their
     * own columns, and every other field, type and timestamp included, comes from the JSON text in
     * the custom fields column. A null column gives an empty field set, and malformed JSON throws
     * JSONException to the caller.
     */
    public AdEvent(Cursor fromCursor) throws JSONException {
        mId = getLong(fromCursor, DbFields.ID);
        mAttempts = getInt(fromCursor, DbFields.ATTEMPTS);

        String fieldsJson = getString(fromCursor, DbFields.CUSTOM_FIELDS);
        if (fieldsJson != null)
            mFields = new JSONObject(fieldsJson);
        else
            mFields = new JSONObject();
    }

    public AdEvent set(String key, String value) {
        try {
            // A null string value is skipped, which leaves any existing value for the key in
            // place.
            if (value != null)
                mFields.put(key, value);
        }
        catch (JSONException e) {
            Log.e(LOG_TAG, "Error adding to JSON when creating event: " + e.getLocalizedMessage());
        }

        return this;
    }

    public AdEvent set(String key, boolean value) {
        try {
            mFields.put(key, value);
        }
        catch (JSONException e) {
            Log.e(LOG_TAG, "Excption adding to JSON when creating event: " + e.getLocalizedMessage());
        }
        
        return this;
    }

    public AdEvent set(String key, long value) {
        try {
            mFields.put(key, value);
        }
        catch (JSONException e) {
            Log.e(LOG_TAG, "Error adding to JSON when creating event: " + e.getLocalizedMessage());
        }

        return this;
    }

    public AdEvent set(String key, Map value) {
        try {
            // The map is wrapped in a new JSONObject, so it is stored as a nested object rather
            // than as a string.
            mFields.put(key, new JSONObject(value));
        }
        catch (JSONException e) {
            Log.e(LOG_TAG, "Error adding HashMap value to JSON when creating event: " + e.getLocalizedMessage());
        }

        return this;
    }

    public boolean hasKey(String key) {
        return mFields.has(key);
    }

    /**
     * These getters use the org.json opt methods, so a missing key reads as an empty string, false
     * or 0 rather than throwing.
     */
    public String getString(String key) {
        return mFields.optString(key);
    }

    public boolean getBoolean(String key) {
        return mFields.optBoolean(key);
    }

    public long getLong(String key) {
        return mFields.optLong(key);
    }

    public JSONObject toJSONObject() {
        // Copies the top-level keys into a new object, so callers can add or remove keys without
        // touching the event; nested JSONObject values are still shared.
        JSONObject jsonObj = new JSONObject();
        try {
            copyJSON(mFields, jsonObj);
        }
        catch (JSONException e) {
            Log.e(LOG_TAG, "Error adding to JSON when creating event: " + e.getLocalizedMessage());
        }

        return jsonObj;
    }

    public ContentValues serializeToDb() {
        ContentValues values = new ContentValues();
        // mId stays null until setId is called, so a new event's row carries a null id.
        values.put(DbFields.ID, mId);
        values.put(DbFields.ATTEMPTS, mAttempts);
        values.put(DbFields.CUSTOM_FIELDS, mFields.toString());
        return values;
    }

    @Override
    public String toString() {
        return String.valueOf(toJSONObject());
    }

    public Long getId() {
        return mId;
    }

    public AdEvent setId(long newId) {
        mId = newId;
        return this;
    }

    /**
     * The new count is persisted only when serializeToDb is called again.
     */
    public void incrementAttemptCount() {
        ++mAttempts;
    }

    public int getAttemptCount() {
        return mAttempts;
    }

    /**
     * Shallow copy: each top-level value is put into the target by reference, overwriting any key
     * the target already had.
     */
    private static void copyJSON(JSONObject from, JSONObject to) throws JSONException {
        Iterator<String> keys = from.keys();
        String key;
        while (keys.hasNext()) {
            key = keys.next();
            to.put(key, from.get(key));
        }
    }

    /**
     * Orders events by ascending attempt count, so sorting with it puts the least-attempted events
     * first. Equal counts compare as 0 and keep their relative order under a stable sort such as
     * Collections.sort.
     */
    public static Comparator<AdEvent> ATTEMPT_COMPARATOR = new Comparator<AdEvent>() {
        @Override
        public int compare(AdEvent lhs, AdEvent rhs) {
            if(lhs.getAttemptCount() < rhs.getAttemptCount()) {
                return -1;
            } else if (lhs.getAttemptCount() == rhs.getAttemptCount()) {
                return 0;
            } else {
                return 1;
            }
        }

    };
}
