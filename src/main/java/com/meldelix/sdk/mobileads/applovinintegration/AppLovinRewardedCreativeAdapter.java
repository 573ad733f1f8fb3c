/*
 * Wraps an AppLovin MAX rewarded ad for the mediation SDK and runs two MAX instances: a primary ad
 * loaded through prebid demand fetching, and an optional reservebid ad loaded against the ad unit
 * configured for the slot. MAX load, display, click and reward callbacks are forwarded to the
 * delegate. A reservebid load is held as pending metadata until promoteReservebidAd replays it as
 * the primary load and destroys the primary ad. A lock guards the reservebid lifecycle, so once
 * destroyReservebidAd marks it terminated, loadReservebidAd is ignored until loadAd starts a new
 * attempt. showAd does nothing; display goes through showDirectAd or showReservebidAd.
 */
package com.meldelix.sdk.mobileads.applovinintegration;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.meldelix.sdk.mobileads.AdConfiguration;
import com.meldelix.sdk.mobileads.AdContainer;
import com.meldelix.sdk.mobileads.AdLifeCycleCallbackDetails;
import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.CreativeAdapterDelegate;
import com.meldelix.sdk.mobileads.HighValueAdCustomDataEncoder;
import com.meldelix.sdk.mobileads.ReservebidConfiguration;
import com.meldelix.sdk.mobileads.ReservebidCreativeAdapter;
import com.meldelix.sdk.mobileads.MeldelixAdsManager;
import com.meldelix.sdk.mobileads.applovinintegration.prebid.context.AppLovinRewardedDemandPartnerContext;
import com.meldelix.sdk.mobileads.applovinintegration.reservebid.AppLovinReservebidParameters;
import com.meldelix.sdk.mobileads.applovinintegration.reservebid.AppLovinReservebidRewardedAdEventListener;
import com.meldelix.sdk.mobileads.applovinintegration.reservebid.AppLovinReservebidder;
import com.meldelix.sdk.mobileads.applovinintegration.utils.AppLovinRewardedAd;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.Map;

import org.json.JSONObject;

public class AppLovinRewardedCreativeAdapter extends BaseAppLovinCreativeAdapter
    implements ReservebidCreativeAdapter, MaxRewardedAdListener, AppLovinReservebidder {

    private static final String LOG_TAG = AppLovinRewardedCreativeAdapter.class.getSimpleName();

    protected MaxRewardedAd mRewardedAd;
    /**
     * Guards the terminated flag and the creation and destruction of the reservebid ad, so a load
     * cannot build an ad while a destroy is tearing it down.
     */
    private final Object mReservebidLock = new Object();
    /**
     * Volatile because isReservebidAdCreated and showReservebidAd read it without taking the lock.
     */
    protected volatile MaxRewardedAd mReservebidRewardedAd;
    /**
     * Written by resolveReservebidAdUnit before the reservebid ad is created; promoteReservebidAd
     * reads its incrementedBidfloor.
     */
    volatile AppLovinReservebidAttemptContext mReservebidAttemptContext;
    /**
     * Set by destroyReservebidAd and cleared by loadAd; it is only touched while holding
     * mReservebidLock.
     */
    private boolean mReservebidTerminated;
    /**
     * Holds the reservebid load result from onReservebidAdLoaded until promoteReservebidAd
     * consumes it or destroyReservebidAd drops it.
     */
    private volatile MaxAd mPendingReservebidAdMetadata;

    AppLovinRewardedCreativeAdapter(LineItem lineItem,
                                    CreativeAdapterDelegate delegate,
                                    AdReportService adReportService,
                                    AdConfiguration config,
                                    AppLovinBidFloorParameters bidFloorParameters) {
        super(lineItem, delegate, adReportService, config, bidFloorParameters);
    }

    @Override
    public void loadAd(Context context) {
        mContext = context;
        if (mDelegate == null) return;

        // A new full load attempt clears any previous reservebid-terminated state
        synchronized (mReservebidLock) {
            // Without this reset, one destroyReservebidAd call would block reservebid loading for
            // every later load attempt on this adapter.
            mReservebidTerminated = false;
        }

        // The previous MAX instance is destroyed before the field is overwritten, so its callbacks
        // stop reaching this adapter.
        if (mRewardedAd != null) {
            AdLog.d(LOG_TAG, "Destroying the existing MAX rewarded ad: " + mRewardedAd);
            mRewardedAd.destroy();
        }
        mRewardedAd = MaxRewardedAd.getInstance(getVic());
        mRewardedAd.setListener(this);
        mRewardedAd.setRevenueListener(this);
        // Parameters are applied only after mRewardedAd is assigned, because setExtraParameter and
        // setLocalExtraParameter write to getRewardedAd().
        setExtraParameters();
        setLocalExtraParameters();
        // Loading is handed to the prebid path with a context that carries the MAX ad, its
        // wrapper, and the slot, reporting and request identifiers.
        fetchPrebidDemandAndLoadAd(new AppLovinRewardedDemandPartnerContext(
                mRewardedAd,
                new AppLovinRewardedAd(mRewardedAd),
                getVic(),
                getAdSlotType(),
                getReportService(),
                getAdSlotName(),
                getImpressionId(),
                getLineItemId(),
                MeldelixAdsManager.getMediatorContext().getMediatorType(),
                getRequestId(),
                mContext));
    }

    @Override
    public void loadReservebidAd(String aboveLineItemId) {
        final MaxRewardedAd reservebidAd;
        synchronized (mReservebidLock) {
            if (mReservebidTerminated) {
                AdLog.i(LOG_TAG, "loadReservebidAd: reservebid was already terminated for this adapter, ignoring load");
                return;
            }
            // Returns null when there is no delegate, a reservebid ad already exists, or no ad
            // unit is configured. On success it stores mReservebidAttemptContext, which the next
            // line reads.
            final String reservebidAdUnitId = resolveReservebidAdUnit(aboveLineItemId);
            if (reservebidAdUnitId == null) {
                return;
            }
            reservebidAd = MaxRewardedAd.getInstance(mReservebidAttemptContext.adUnitId);
            mReservebidRewardedAd = reservebidAd;
            // Ad events go to a separate reservebid listener, while revenue events still come to
            // this adapter.
            reservebidAd.setListener(new AppLovinReservebidRewardedAdEventListener(this, this));
            reservebidAd.setRevenueListener(this);
            AppLovinReservebidParameters.setExtraParameters(this, aboveLineItemId);
        }
        // loadAd is called on the local reference outside the lock, so a concurrent
        // destroyReservebidAd clearing the field cannot cause a null dereference here.
        reservebidAd.loadAd();
    }

    @Override
    public boolean isReservebidAdCreated() {
        return mReservebidRewardedAd != null;
    }

    /**
     * Sets the extra parameters on the rewarded ad object
     */
    @Override
    protected void setExtraParameters() {
        AppLovinMediationParameters.setExtraParameters(this);
        mBidFloorParameters.setExtraParameters(this);
    }

    @Override
    protected void setExtraParameter(String key, String value) {
        setExtraParameter(key, value, getRewardedAd());
    }

    /**
     * Sets an extra parameter on the given object
     *
     * @param key   key of extra parameter
     * @param value value of extra parameter
     * @param rewardedAd           object to set extra parameter on
     */
    public void setExtraParameter(String key, String value, MaxRewardedAd rewardedAd) {
        // An empty key or value is skipped; for example, ("floor", "") only logs. Valid pairs are
        // also recorded as targeting keywords.
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            AdLog.i(LOG_TAG, "setExtraParameter: Unable to set extra parameter, one of key or value was null or empty");
            return;
        }
        rewardedAd.setExtraParameter(key, value);
        addTargetingKeyword(key, value);
    }

    @Override
    protected void setLocalExtraParameter(String key, String value) {
        // Returns silently when there is no primary ad, for example after promoteReservebidAd has
        // destroyed it.
        if (getRewardedAd() == null) {
            return;
        }
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            AdLog.i(LOG_TAG, "setLocalExtraParameter: Unable to set local extra parameter, one of key " +
                    "or value was null or empty");
            return;
        }
        getRewardedAd().setLocalExtraParameter(key, value);
        addTargetingKeyword(key, value);
    }

    @Override
    protected void setLocalExtraParameter(String key, Map<String, String> localExtras) {
        if (getRewardedAd() == null) {
            return;
        }
        // A null or empty map is rejected. Accepted maps are recorded as targeting keywords in
        // their toString form.
        if (TextUtils.isEmpty(key) || localExtras == null || localExtras.isEmpty()) {
            AdLog.i(LOG_TAG, "setLocalExtraParameter: Unable to set local extra parameter, one of key " +
                    "or value was null or empty");
            return;
        }
        getRewardedAd().setLocalExtraParameter(key, localExtras);
        addTargetingKeyword(key, localExtras.toString());
    }

    @Override
    public void showAd(AdContainer container) {
        // no-op
    }

    /**
     * Returns the instance of the max ad object.
     */
    public MaxRewardedAd getRewardedAd() {
        return mRewardedAd;
    }

    /**
     * Returns the instance of the max ad object for reservebid.
     */
    public MaxRewardedAd getReservebidRewardedAd() {
        return mReservebidRewardedAd;
    }

    /**
     * Destroys the primary and reservebid ads
     */
    @Override
    public void destroyAd() {
        // The primary ad is torn down first, then the base cleanup runs, then the reservebid ad;
        // the last step also marks reservebid as terminated.
        logDebug(LOG_TAG, "destroyAd");
        destroyPrimaryAd();
        super.destroyAd();
        destroyReservebidAd();
    }

    @Override
    public void showDirectAd(String uuid) {
        // Requires the Context passed to loadAd to be an Activity, because it is cast for showing.
        mRewardedAd.showAd(null, createCustomData(uuid), (Activity) mContext);
    }

    @Override
    public boolean showReservebidAd(String uuid) {
        // A local copy is taken so that a destroy between the null check and showAd cannot null
        // the reference. Returns false when there is nothing to show.
        final MaxRewardedAd reservebidAd = mReservebidRewardedAd;
        if (reservebidAd == null) {
            AdLog.i(LOG_TAG, "showReservebidAd: the reservebid ad was already destroyed, nothing to show");
            return false;
        }
        reservebidAd.showAd(null, createCustomData(uuid), (Activity) mContext);
        return true;
    }

    @Override
    protected JSONObject populateCustomDataJson(String uuid) throws Exception {
        final JSONObject result = super.populateCustomDataJson(uuid);
        final Long encodedValue = HighValueAdCustomDataEncoder.getEncodedValueIfEnabled(getDelegate());
        // The encoded entry is added only when the encoder returns a value; otherwise the base
        // JSON is returned unchanged.
        if (encodedValue != null) {
            result.put("7f3a9c2e", encodedValue);
        }
        return result;
    }

    @Override
    public void destroyReservebidAd() {
        synchronized (mReservebidLock) {
            // The flag is set even when no reservebid ad exists, so a later loadReservebidAd is
            // ignored until loadAd runs. Listeners are detached before destroy, so no late
            // callbacks reach the adapter.
            mReservebidTerminated = true;
            mPendingReservebidAdMetadata = null;
            final MaxRewardedAd reservebidAd = mReservebidRewardedAd;
            mReservebidRewardedAd = null;
            if (reservebidAd != null) {
                logDebug(LOG_TAG, "Destroying reservebid ad");
                reservebidAd.setListener(null);
                reservebidAd.setRevenueListener(null);
                reservebidAd.destroy();
            }
        }
    }

    @Override
    public void promoteReservebidAd() {
        // Replays the stored reservebid load through the base onAdLoaded, bypassing this class's
        // override, so the delegate's onLoadedAd is not called again. The bid floor then moves to
        // the incremented value. The primary ad is destroyed whether or not anything was pending.
        if (mPendingReservebidAdMetadata != null) {
            super.onAdLoaded(mPendingReservebidAdMetadata);
            if (mReservebidAttemptContext != null) {
                updateLastBidfloorForReservebid(mReservebidAttemptContext.incrementedBidfloor);
            }
            mPendingReservebidAdMetadata = null;
        }
        destroyPrimaryAd();
    }

    /**
     * Clearing mRewardedAd makes getRewardedAd return null, which the local extra setters check
     * for.
     */
    private void destroyPrimaryAd() {
        if (mRewardedAd != null) {
            mRewardedAd.setListener(null);
            mRewardedAd.setRevenueListener(null);
            mRewardedAd.destroy();
            mRewardedAd = null;
        }
    }

    /**
     * BaseAppLovinCreativeAdapter overrides
     */
    @Override
    protected String getReportingAdType() {
        return ":RWD";
    }

    /**
     * MaxRewardedAdListener Overrides
     */

    @Override
    public void onAdLoaded(MaxAd maxAd) {
        // The base handling runs first. The ad's revenue is kept in mLoadedAdRevenue before the
        // delegate is told the load succeeded.
        super.onAdLoaded(maxAd);
        if (mDelegate != null) {
            final AdLifeCycleCallbackDetails callbackDetails = createAdLifeCycleCallbackDetailsFromAppLovinObjects(maxAd, null);
            mLoadedAdRevenue = maxAd.getRevenue();
            mDelegate.onLoadedAd(this, callbackDetails);
        }
    }

    @Override
    public void onAdDisplayed(MaxAd maxAd) {
        super.onAdDisplayed(maxAd);
        if (mDelegate != null) {
            mDelegate.onDisplayedDirectAd(this);
        }
    }

    @Override
    public void onAdHidden(MaxAd maxAd) {
        // Ad details are refreshed from the MAX ad before the delegate is told the ad closed.
        updateAdDetailsFromMaxAd(maxAd);
        if (mDelegate != null) {
            mDelegate.onDirectAdClosed(this);
        }
    }

    @Override
    public void onAdClicked(MaxAd maxAd) {
        onAdClick(maxAd);
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError maxError) {
        // Records the ad unit that failed, even when there is no delegate to notify.
        mAdUnitId = adUnitId;
        if (mDelegate != null) {
            final String errorMessage = maxError.getMessage();
            final AdLifeCycleCallbackDetails callbackDetails = createAdLifeCycleCallbackDetailsFromAppLovinObjects(null,
                    maxError);
            mDelegate.onFailedToLoadAd(this, errorMessage, callbackDetails);
        }
    }

    @Override
    public void onAdDisplayFailed(MaxAd maxAd, MaxError maxError) {
        if (mDelegate != null) {
            mDelegate.onFailedToDisplayDirectAd(this, createAdLifeCycleCallbackDetailsFromAppLovinObjects(maxAd,
                    maxError));
        }
    }

    @Override
    public void onUserRewarded(MaxAd maxAd, MaxReward maxReward) {
        if (mDelegate != null) {
            mDelegate.onIncentivizedAdCredit();
        }
    }

    /**
     * AppLovinReservebidder implementation
     */

    @Override
    public void onReservebidAdLoaded(MaxAd maxAd) {
        // Stored until promoteReservebidAd or destroyReservebidAd runs. The delegate receives the
        // ad's revenue for this load.
        mPendingReservebidAdMetadata = maxAd;
        if (mDelegate != null) {
            mDelegate.onReservebidAdLoaded(this, maxAd.getRevenue());
        }
    }

    @Override
    public void onReservebidAdLoadFailed(String adUnitId, MaxError maxError) {
        // The delegate gets true only for no-fill and false for any other MAX error.
        if (mDelegate != null) {
            // 204 is the no-fill error code
            mDelegate.onReservebidAdLoadFailed(this, maxError.getCode() == 204);
        }
    }

    /**
     * Returns the reservebid ad unit configured for this ad slot, or null if a prerequisite fails.
     */
    private String resolveReservebidAdUnit(String aboveLineItemId) {
        // The ad unit is looked up by slot name and type in the shared reservebid configuration.
        final ReservebidConfiguration reservebidConfiguration = ReservebidConfiguration.getInstance();
        final String reservebidAdUnitId = reservebidConfiguration.getAdUnitForAdSlot(
                getAdSlotName(), getAdSlotType());
        if (mDelegate == null || isReservebidAdCreated() || TextUtils.isEmpty(reservebidAdUnitId)) {
            AdLog.i(LOG_TAG, "Unable to load reservebid ad due to a failing prerequisite");
            return null;
        }
        // Pairs the chosen ad unit with the line item that ranks above it; loadReservebidAd then
        // uses this context's adUnitId.
        mReservebidAttemptContext = new AppLovinReservebidAttemptContext(reservebidAdUnitId, aboveLineItemId);
        return reservebidAdUnitId;
    }
}
