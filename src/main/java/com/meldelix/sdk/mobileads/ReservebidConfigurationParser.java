/*
 * Turns a flat map of string settings, some of which hold JSON text, into one
 * ReservebidConfiguration.Snapshot covering interstitial and rewarded ads. parse is the only
 * non-private method. It calls one private helper per setting, lets a per-type increment factor
 * override the global one, and checks that at least one ad type has both an ad unit and usable
 * increment data. A null map, a missing or invalid time delay, having no ad unit at all, or having
 * no usable increment data makes parsing fail. The other helpers fall back to a default, null or
 * empty value on bad input. All members are static, so no state is kept between calls.
 */
package com.meldelix.sdk.mobileads;

import android.text.TextUtils;

import androidx.core.util.Pair;

import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ReservebidConfigurationParser {

    // Config keys
    private static final String KEY_TIME_DELAY_MS = "timeDelayMs";
    private static final String KEY_NETWORK_BLOCKLIST = "networkBlocklist";
    private static final String KEY_AD_SLOT_CONFIGURATION = "adSlotConfiguration";
    /**
     * Read in two places: as a top-level key holding the fallback JSON object, and inside each
     * slot object of adSlotConfiguration.
     */
    private static final String KEY_AD_SLOT_AD_UNIT = "adUnit";
    private static final String KEY_FALLBACK_INCREMENT_FACTOR = "incrementFactor";
    private static final String KEY_INTERSTITIAL_INCREMENT_FACTOR = "interstitialIncrementFactor";
    private static final String KEY_REWARDED_INCREMENT_FACTOR = "rewardedIncrementFactor";
    private static final String KEY_INCREMENT_FACTOR_OPERATOR = "operator";
    private static final String KEY_INCREMENT_FACTOR_VALUE = "value";
    private static final String KEY_INTERSTITIAL_CPM_UPPER_BOUND = "interstitialCpmUpperBound";
    private static final String KEY_INTERSTITIAL_CPM_LOWER_BOUND = "interstitialCpmLowerBound";
    private static final String KEY_REWARDED_CPM_UPPER_BOUND = "rewardedCpmUpperBound";
    private static final String KEY_REWARDED_CPM_LOWER_BOUND = "rewardedCpmLowerBound";
    private static final String KEY_INTERSTITIAL_MIN_IMPRESSION_DEPTH = "minInterstitialImpressionDepth";
    private static final String KEY_REWARDED_MIN_IMPRESSION_DEPTH = "minRewardedImpressionDepth";
    private static final String KEY_FREQUENCY_CAPS = "frequencyCaps";
    private static final String KEY_FREQUENCY_CAP_NAME = "name";

    /** Slot name tokens that imply the ad type of a slot */
    private static final String SLOT_NAME_TOKEN_INTERSTITIAL = "I12";
    /**
     * Both tokens are matched against the upper-cased slot name, so a name such as "level_rwd"
     * also counts as rewarded.
     */
    private static final String SLOT_NAME_TOKEN_REWARDED = "RWD";

    // Defaults
    static final int DEFAULT_MIN_IMPRESSION_DEPTH = 0;
    /**
     * Used whenever a bound is missing, unparsable or not positive; together, 0.0 and
     * Double.MAX_VALUE span every positive CPM.
     */
    private static final double DEFAULT_CPM_LOWER_BOUND = 0.0;
    private static final double DEFAULT_CPM_UPPER_BOUND = Double.MAX_VALUE;

    /**
     * One shared instance returned on every failure path of parseFallbackAdUnits; both entries are
     * null, so neither ad type gets a fallback unit.
     */
    private static final Pair<String, String> DEFAULT_FALLBACK_AD_UNIT = new Pair<>(null, null);

    private static final String LOG_TAG = ReservebidConfigurationParser.class.getSimpleName();

    private ReservebidConfigurationParser() {
        // Should not instantiate
    }

    /**
     * Checks run in a fixed order (time delay, then ad units, then increment data), so a config
     * that fails several checks reports the first failure. Absent keys make configMap.get return
     * null, which every helper treats like empty text.
     */
    static ReservebidConfiguration.Snapshot parse(Map<String, String> configMap) throws JSONException {
        if (configMap == null) {
            throw new IllegalArgumentException("Configuration data is null");
        }

        // Non-optional configs
        final long timeDelayMs = parseTimeDelay(configMap.get(KEY_TIME_DELAY_MS));

        // Optional configs
        final List<String> blocklist = parseNetworkBlocklist(configMap.get(KEY_NETWORK_BLOCKLIST));

        // Null here means the setting is missing or unparsable, or that no slot has a non-blank
        // adUnit, so all these cases are handled alike below.
        final Map<String, ReservebidConfiguration.AdSlotConfiguration> parsedAdSlots = parseAdSlotConfiguration(configMap.get(KEY_AD_SLOT_CONFIGURATION));

        final String fallbackInterstitialAdUnit;
        final String fallbackRewardedAdUnit;
        // A present but empty or malformed value ends the same way as an absent key: both units
        // are null.
        if (configMap.containsKey(KEY_AD_SLOT_AD_UNIT)) {
            final Pair<String, String> adUnits = parseFallbackAdUnits(configMap.get(KEY_AD_SLOT_AD_UNIT));
            fallbackInterstitialAdUnit = adUnits.first;
            fallbackRewardedAdUnit = adUnits.second;
        } else {
            fallbackInterstitialAdUnit = null;
            fallbackRewardedAdUnit = null;
        }

        final boolean hasAdSlots = parsedAdSlots != null && !parsedAdSlots.isEmpty();
        final boolean hasFallbackUnits =
                !TextUtils.isEmpty(fallbackInterstitialAdUnit) || !TextUtils.isEmpty(fallbackRewardedAdUnit);
        // Example: adSlotConfiguration absent and adUnit {"i12":"  "} give no slots and a
        // stripped, null unit, so parsing fails here.
        if (!hasAdSlots && !hasFallbackUnits) {
            throw new JSONException("No ad units available: both adSlotConfiguration and fallback adUnit are missing or empty");
        }

        // Increment factors: fall back to global incrementFactor when per-type is missing/invalid
        final ReservebidConfiguration.IncrementData globalIncrement =
                tryParseIncrementFactor(KEY_FALLBACK_INCREMENT_FACTOR, configMap.get(KEY_FALLBACK_INCREMENT_FACTOR));
        final ReservebidConfiguration.IncrementData parsedInterstitialIncrement =
                tryParseIncrementFactor(KEY_INTERSTITIAL_INCREMENT_FACTOR, configMap.get(KEY_INTERSTITIAL_INCREMENT_FACTOR));
        final ReservebidConfiguration.IncrementData parsedRewardedIncrement =
                tryParseIncrementFactor(KEY_REWARDED_INCREMENT_FACTOR, configMap.get(KEY_REWARDED_INCREMENT_FACTOR));

        // Per-type data wins whenever it parsed. Example: incrementFactor
        // {"operator":"*","value":1.2} with rewardedIncrementFactor {"value":0} gives rewarded the
        // global data, because a value of 0 makes the per-type parse return null.
        final ReservebidConfiguration.IncrementData effectiveInterstitialIncrement =
                parsedInterstitialIncrement != null ? parsedInterstitialIncrement : globalIncrement;
        final ReservebidConfiguration.IncrementData effectiveRewardedIncrement =
                parsedRewardedIncrement != null ? parsedRewardedIncrement : globalIncrement;

        // A slot whose name has neither token counts for both types, so one generic slot makes
        // both types count as configured.
        final boolean configuresInterstitial =
                !TextUtils.isEmpty(fallbackInterstitialAdUnit) || hasAdSlotForAdType(parsedAdSlots, LineItem.AdSlotType.Interstitial);
        // Only a warning: a configured type without increment data is still passed on with a null
        // increment. Parsing fails only when neither type is usable, which is checked next.
        if (configuresInterstitial && effectiveInterstitialIncrement == null) {
            AdLog.w(
                    LOG_TAG,
                    "Interstitial ad units are configured but neither interstitialIncrementFactor nor incrementFactor is valid, skipping interstitial reserve bids");
        }
        final boolean configuresRewarded =
                !TextUtils.isEmpty(fallbackRewardedAdUnit) || hasAdSlotForAdType(parsedAdSlots, LineItem.AdSlotType.Rewarded);
        if (configuresRewarded && effectiveRewardedIncrement == null) {
            AdLog.w(
                    LOG_TAG,
                    "Rewarded ad units are configured but neither rewardedIncrementFactor nor incrementFactor is valid, skipping rewarded reserve bids");
        }

        // Example: only an rwd fallback unit plus a valid incrementFactor makes only rewarded
        // usable, and that is enough to continue.
        final boolean canUseInterstitial = configuresInterstitial && effectiveInterstitialIncrement != null;
        final boolean canUseRewarded = configuresRewarded && effectiveRewardedIncrement != null;
        if (!canUseInterstitial && !canUseRewarded) {
            throw new JSONException("No configured ad type has valid increment data");
        }

        // Each CpmBounds gets the upper bound as its first argument and the lower bound as its
        // second. Each side falls back on its own, so a lower bound given without an upper bound
        // keeps Double.MAX_VALUE as the upper.
        final ReservebidConfiguration.CpmBounds interstitialBounds = new ReservebidConfiguration.CpmBounds(
                parseDouble(configMap.get(KEY_INTERSTITIAL_CPM_UPPER_BOUND), DEFAULT_CPM_UPPER_BOUND),
                parseDouble(configMap.get(KEY_INTERSTITIAL_CPM_LOWER_BOUND), DEFAULT_CPM_LOWER_BOUND)
        );
        final ReservebidConfiguration.CpmBounds rewardedBounds = new ReservebidConfiguration.CpmBounds(
                parseDouble(configMap.get(KEY_REWARDED_CPM_UPPER_BOUND), DEFAULT_CPM_UPPER_BOUND),
                parseDouble(configMap.get(KEY_REWARDED_CPM_LOWER_BOUND), DEFAULT_CPM_LOWER_BOUND)
        );

        // Missing, unparsable or negative depths all become 0.
        final int minInterstitialImpressionDepth =
                parseMinImpressionDepth(configMap.get(KEY_INTERSTITIAL_MIN_IMPRESSION_DEPTH));
        final int minRewardedImpressionDepth =
                parseMinImpressionDepth(configMap.get(KEY_REWARDED_MIN_IMPRESSION_DEPTH));

        // The parsed object is passed on as is, alongside the event-name map built from it; it is
        // null when the setting is missing or is not a JSON object.
        final JSONObject parsedFrequencyCapsJson = parseFrequencyCapsJson(configMap.get(KEY_FREQUENCY_CAPS));
        final Map<LineItem.AdSlotType, Set<String>> frequencyCapEventNamesByAdType =
                frequencyCapEventNamesBySlotTypeFromJson(parsedFrequencyCapsJson);

        return new ReservebidConfiguration.Snapshot(
                effectiveInterstitialIncrement,
                effectiveRewardedIncrement,
                timeDelayMs,
                fallbackInterstitialAdUnit,
                fallbackRewardedAdUnit,
                parsedAdSlots,
                blocklist,
                interstitialBounds,
                rewardedBounds,
                minInterstitialImpressionDepth,
                minRewardedImpressionDepth,
                frequencyCapEventNamesByAdType,
                parsedFrequencyCapsJson
        );
    }

    /**
     * Returns true if any ad slot config supports the given ad type.
     * Slot names are assumed to imply their ad type:
     * - Contains I12 → Interstitial
     * - Contains RWD → Rewarded
     * - Contains both → both
     * - Contains neither → both (all ad types)
     */
    private static boolean hasAdSlotForAdType(
            final Map<String, ReservebidConfiguration.AdSlotConfiguration> adSlotConfigurations,
            final LineItem.AdSlotType adType) {
        // No slot map means no slot can support any type.
        if (adSlotConfigurations == null) {
            return false;
        }
        // Returns on the first matching name. Example: for Interstitial, the names "level_rwd"
        // then "home_i12" give no match on the first and true on the second, while a lone "main"
        // gives true for either type.
        for (final String name : adSlotConfigurations.keySet()) {
            final String upperName = name.toUpperCase(Locale.US);
            final boolean hasI12 = upperName.contains(SLOT_NAME_TOKEN_INTERSTITIAL);
            final boolean hasRwd = upperName.contains(SLOT_NAME_TOKEN_REWARDED);
            if (!hasI12 && !hasRwd) {
                // Neither token: applies to all ad types
                return true;
            }
            if (adType == LineItem.AdSlotType.Interstitial && hasI12) {
                return true;
            }
            if (adType == LineItem.AdSlotType.Rewarded && hasRwd) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the value with Integer.parseInt, so only values within int range are accepted although
     * a long is returned. "1500" gives 1500, while "-5", "1.5" and "3000000000" each end in a
     * JSONException.
     */
    private static long parseTimeDelay(final String timeDelayMsText) throws JSONException {
        if (TextUtils.isEmpty(timeDelayMsText)) {
            AdLog.i(LOG_TAG, "timeDelayMs is missing or empty");
            throw new JSONException("Invalid time delay value");
        }

        try {
            final long timeDelayMs = Integer.parseInt(timeDelayMsText);
            // This JSONException is not caught by the NumberFormatException handler below, so it
            // reaches the caller unchanged.
            if (timeDelayMs < 0) {
                throw new JSONException("Time delay < 0");
            }
            return timeDelayMs;
        } catch (final NumberFormatException numberFormatException) {
            throw new JSONException("Invalid time delay value: " + numberFormatException.getMessage());
        }
    }

    /**
     * Expects a JSON object with optional "i12" and "rwd" fields, and stripped blank values become
     * null. Example: {"i12":" unitA "} gives ("unitA", null).
     */
    private static Pair<String, String> parseFallbackAdUnits(final String adUnitText) {
        if (TextUtils.isEmpty(adUnitText)) {
            AdLog.d(LOG_TAG, "Fallback adUnit value is missing or empty");
            return DEFAULT_FALLBACK_AD_UNIT;
        }

        try {
            final JSONObject json = new JSONObject(adUnitText);
            String interstitialAdUnit = json.optString("i12", "").strip();
            String rewardedAdUnit = json.optString("rwd", "").strip();

            // Normalize empties to null
            interstitialAdUnit = TextUtils.isEmpty(interstitialAdUnit) ? null : interstitialAdUnit;
            rewardedAdUnit = TextUtils.isEmpty(rewardedAdUnit) ? null : rewardedAdUnit;

            return new Pair<>(interstitialAdUnit, rewardedAdUnit);
        } catch (final Exception ex) {
            AdLog.i(LOG_TAG, "Failed to parse fallback adUnit: " + ex);
            return DEFAULT_FALLBACK_AD_UNIT;
        }
    }

    /**
     * Entries are lower-cased with Locale.US, so the result does not depend on the device locale.
     * Example: ["NetA","netB"] gives ["neta","netb"].
     */
    private static List<String> parseNetworkBlocklist(final String blocklistText) {
        final List<String> parsedBlocklist = new ArrayList<>();

        if (TextUtils.isEmpty(blocklistText)) {
            AdLog.d(LOG_TAG, "networkBlocklist is missing or empty, defaulting to empty list");
            return parsedBlocklist;
        }

        try {
            final JSONArray jsonArray = new JSONArray(blocklistText);
            for (int i = 0; i < jsonArray.length(); i++) {
                final String blockedNetwork = jsonArray.getString(i).toLowerCase(Locale.US);
                parsedBlocklist.add(blockedNetwork);
            }
        } catch (final JSONException jsonException) {
            AdLog.i(LOG_TAG, "Failed to parse network blocklist: " + jsonException);
        }

        return parsedBlocklist;
    }

    /**
     * Slot names are kept exactly as written; only the adUnit value is stripped. Example:
     * {"home_I12":{"adUnit":" u1 "},"x":5} gives one entry, home_I12 with "u1", because the value
     * of "x" is not an object.
     */
    private static Map<String, ReservebidConfiguration.AdSlotConfiguration> parseAdSlotConfiguration(
            final String text) {

        if (TextUtils.isEmpty(text)) {
            AdLog.d(LOG_TAG, "adSlotConfiguration is missing or empty, falling back to fallback adUnit");
            return null;
        }

        try {
            final JSONObject json = new JSONObject(text);
            final Map<String, ReservebidConfiguration.AdSlotConfiguration> map = new HashMap<>();

            final Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                final String adSlotName = keys.next();
                final JSONObject slotJson = json.optJSONObject(adSlotName);
                if (slotJson == null) {
                    continue;
                }
                final String adUnit = slotJson.optString(KEY_AD_SLOT_AD_UNIT, "").strip();
                if (TextUtils.isEmpty(adUnit)) {
                    continue;
                }
                map.put(adSlotName, new ReservebidConfiguration.AdSlotConfiguration(adUnit));
            }

            // An empty map becomes null, so the hasAdSlots check in parse and hasAdSlotForAdType
            // see one single no-slots value.
            return map.isEmpty() ? null : map;
        } catch (final JSONException ex) {
            AdLog.i(LOG_TAG, "Failed to parse adSlotConfiguration, falling back to fallback adUnit: " + ex);
            return null;
        }
    }

    /**
     * Accepts JSON such as {"operator":"*","value":1.1}. A missing operator becomes an empty
     * string, while a missing or non-numeric value makes getDouble throw, so the result is null.
     */
    private static ReservebidConfiguration.IncrementData tryParseIncrementFactor(
            final String configKey,
            final String incrementJson) {
        if (TextUtils.isEmpty(incrementJson)) {
            AdLog.d(LOG_TAG, configKey + " is missing or empty");
            return null;
        }

        try {
            final JSONObject json = new JSONObject(incrementJson);
            final String operator = json.optString(KEY_INCREMENT_FACTOR_OPERATOR, "").trim();
            final double value = json.getDouble(KEY_INCREMENT_FACTOR_VALUE);

            // Zero and negative constants are rejected, so a per-type setting of 0 lets the global
            // factor take over in parse.
            if (value <= 0) {
                AdLog.i(LOG_TAG, configKey + " increment constant <= 0");
                return null;
            }

            return new ReservebidConfiguration.IncrementData(operator, value);
        } catch (final Exception ex) {
            AdLog.i(LOG_TAG, "Failed to parse " + configKey + ": " + ex);
            return null;
        }
    }

    /**
     * Example: " 3 " gives 3 after trimming, "-2" is clamped to 0, and "two" gives the default 0.
     */
    private static int parseMinImpressionDepth(final String valueText) {
        if (TextUtils.isEmpty(valueText)) {
            AdLog.d(LOG_TAG, "minImpressionDepth is missing or empty, defaulting to " + DEFAULT_MIN_IMPRESSION_DEPTH);
            return DEFAULT_MIN_IMPRESSION_DEPTH;
        }

        try {
            // Clamp to >= 0
            return Math.max(0, Integer.parseInt(valueText.trim()));
        } catch (final NumberFormatException ex) {
            AdLog.i(LOG_TAG, "Failed to parse minImpressionDepth: " + ex);
            return DEFAULT_MIN_IMPRESSION_DEPTH;
        }
    }

    /**
     * Example: "2.5" gives 2.5, while "0", "-1" and "abc" each give defaultValue.
     */
    private static double parseDouble(final String valueText, final double defaultValue) {
        if (TextUtils.isEmpty(valueText)) {
            AdLog.d(LOG_TAG, "CPM bound value is missing or empty, defaulting to " + defaultValue);
            return defaultValue;
        }

        try {
            final double value = Double.parseDouble(valueText);
            // Only positive values are used; anything else (including NaN) yields the default
            if (value > 0) {
                return value;
            }
            return defaultValue;
        } catch (final NumberFormatException ex) {
            AdLog.i(LOG_TAG, "Failed to parse CPM bound value: " + ex);
            return defaultValue;
        }
    }

    /**
     * Expects {"i12":[{"name":"a"}],"rwd":[...]}. Names are stripped, blank names and non-object
     * elements are skipped, duplicates collapse in the set, and a type left with no names is
     * omitted. Example: {"RWD":[{"name":"e1"},{"name":"e1"},7]} gives Rewarded mapped to {e1}.
     */
    private static Map<LineItem.AdSlotType, Set<String>> frequencyCapEventNamesBySlotTypeFromJson(
            final JSONObject frequencyCapsJson) {

        if (frequencyCapsJson == null || frequencyCapsJson.length() == 0) {
            return Collections.emptyMap();
        }

        try {
            final Map<LineItem.AdSlotType, Set<String>> result = new HashMap<>();

            final Iterator<String> keys = frequencyCapsJson.keys();
            while (keys.hasNext()) {
                final String adTypeKey = keys.next();
                final LineItem.AdSlotType adSlotType = mapAdTypeKeyToAdSlotType(adTypeKey);
                if (adSlotType == null) {
                    AdLog.i(LOG_TAG, "Unrecognized frequency cap ad type key: " + adTypeKey);
                    continue;
                }

                final JSONArray capsArray = frequencyCapsJson.optJSONArray(adTypeKey);
                final Set<String> eventNames = new HashSet<>();
                if (capsArray != null) {
                    for (int i = 0; i < capsArray.length(); i++) {
                        final JSONObject capObj = capsArray.optJSONObject(i);
                        if (capObj == null) {
                            continue;
                        }
                        final String name = capObj.optString(KEY_FREQUENCY_CAP_NAME, "").strip();
                        if (TextUtils.isEmpty(name)) {
                            continue;
                        }
                        eventNames.add(name);
                    }
                }

                // If two keys that differ only in case map to one type, a non-empty set from the
                // key iterated later replaces the earlier one.
                if (!eventNames.isEmpty()) {
                    result.put(adSlotType, eventNames);
                }
            }

            return result;
        } catch (final Exception ex) {
            AdLog.i(LOG_TAG, "Failed to parse frequencyCaps: " + ex);
            // Fail-open: no frequency caps on parse errors.
            return Collections.emptyMap();
        }
    }

    /**
     * Only the object syntax is checked here; the contents are checked when the event-name map is
     * built, so the raw object is passed on even when none of its keys are recognized.
     */
    private static JSONObject parseFrequencyCapsJson(final String frequencyCapsText) {
        if (TextUtils.isEmpty(frequencyCapsText)) {
            return null;
        }
        try {
            return new JSONObject(frequencyCapsText);
        } catch (final JSONException ex) {
            AdLog.i(LOG_TAG, "Failed to parse frequencyCaps as JSONObject: " + ex);
            return null;
        }
    }

    private static LineItem.AdSlotType mapAdTypeKeyToAdSlotType(final String adTypeKey) {
        if (adTypeKey == null) {
            return null;
        }

        // Keys: i12 for Interstitial, rwd for Rewarded (case-insensitive).
        final String k = adTypeKey.toLowerCase(Locale.US);
        if ("i12".equals(k)) {
            return LineItem.AdSlotType.Interstitial;
        }
        if ("rwd".equals(k)) {
            return LineItem.AdSlotType.Rewarded;
        }

        // Any other key, such as "banner", yields null, and the caller logs it and skips it.
        return null;
    }
}
