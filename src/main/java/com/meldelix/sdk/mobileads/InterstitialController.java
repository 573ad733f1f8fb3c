/*
 * Controls one interstitial ad slot from request to dismissal: it asks the remote service for line
 * items, loads them one at a time through creative adapters, keeps the loaded ad until it expires,
 * shows it, and passes every life-cycle event on to delegates and observers. A load starts in
 * loadAd, whose selectAds callback lands in onSelectAdsComplete. From there loadNextCreative walks
 * the returned line items, and adapter callbacks (onLoadedAd, onFailedToLoadAd) or timeout
 * runnables posted to getHandler() move on to the next item, retry with backoff, or report
 * failure. Controllers are shared per slot name through static maps that also count surfacing
 * points. A reservebid flow, guarded by mReservebidLock, can load a competing ad after the primary
 * loads and show it in place of the primary.
 */
package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.meldelix.sdk.mobileads.config.ConsentManagementContext;
import com.meldelix.sdk.mobileads.model.AdContent;
import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.mraid.MRAIDWebView;
import com.meldelix.sdk.mobileads.prebid.PrebidContext;
import com.meldelix.sdk.mobileads.util.AdLog;
import com.meldelix.sdk.mobileads.util.MemoryUtils;
import com.meldelix.sdk.mobileads.util.ZMobileAdUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Also acts as the SelectAdsListener for its own selectAds request. It relies on the base class
 * for load and display state, the handler, reporting and the adapter in mCreativeAdapter, and
 * overrides the base hooks for timeouts, delegate notification and adapter teardown.
 */
class InterstitialController extends BaseInterstitialController implements InterstitialAd, SelectAdsListener {
    final private static String LOAD_TIMEOUT_MESSAGE = "timeout";
    final static double LOWEST_REVENUE = 0.d;
    final static int LOWEST_PRIORITY = Integer.MAX_VALUE;
    final private static String LOG_TAG = "InterstitialController";

    /**
     * Slot name to controller, so createInstance hands back the same controller for a slot it has
     * already seen. Entries are removed in destroyInternal unless destruction is deferred.
     */
    private static Map<String, InterstitialController> mInterstitialControllers = new HashMap<>();

    /**
     * Per controller, how many surfacing points currently hold it. createInstance increments the
     * count, decrementActiveNumOfSurfacingPoints lowers it, and hasOtherSurfacingPoints reads it
     * when deciding whether to tell observers about a destroy.
     */
    private static Map<InterstitialController, Integer> mActiveNumOfSurfacingPoints = new ConcurrentHashMap<>();

    private Set<InterstitialAdDelegate> mAdDelegates = new HashSet<InterstitialAdDelegate>();

    /**
     * The delegate most recently passed to addDelegate. Each call overwrites it. getVolumeForAd
     * asks this delegate first, and hasNonDapDelegate reports whether it is set.
     */
    private InterstitialAdDelegate  mAdDelegateWithoutDap;
    /**
     * Ad unit id this controller has claimed as the primary owner through ReservebidSession. It is
     * null when nothing is claimed, and it is read and written only under mReservebidLock.
     */
    private String                  mPrimaryAdUnitId;

    private Set<ExtendedInterstitialAdDelegate> mExtendedDelegates = new HashSet<ExtendedInterstitialAdDelegate>();
    private Set<FullScreenAdObserver>			mFullScreenAdObservers = new HashSet<>();
    /**
     * Rebuilt on each loaded, displayed and dismissed notification by setLoadedAdDetails.
     * mInternalLoadedAdDetails is rebuilt by setInternalLoadedAdDetails and only needs known
     * revenue, not the on-loaded feature flag.
     */
    private LoadedAdDetails mLoadedAdDetails;
    private LoadedAdDetails mInternalLoadedAdDetails;

    /**
     * Seconds before the close control is allowed. It is taken from the chosen line item, and a
     * negative value falls back to the configured default.
     */
    private int mCloseDelaySec;
    private Runnable mCloseDelayRunnable = null;
    private boolean mCloseAllowed = false;

    /**
     * mRemainingCloseDelay holds the milliseconds left when the close timer was paused.
     * mCloseDelayStartTime is set only when a positive delay is actually posted.
     */
    private long mRemainingCloseDelay = 0L;
    private long mCloseDelayStartTime = 0L;

    private long mRequestStartTime = 0l;

    /**
     * When true, the ad is not really shown. show reports a skip instead, and precache reports a
     * load to delegates at once. The flag is drawn again from shouldShowAd after every skip and
     * every reset.
     */
    private boolean mPretendToShowAd;
    private Runnable mDisplayTimeoutRunnable = null;

    private Runnable mCreativeLoadTimeoutRunnable = null;

    // Reservebid
    private final Object mReservebidLock = new Object();
    /**
     * mReservebidSession, mAdShown and mReservebidCreativeAdapter are read and changed under
     * mReservebidLock, because reservebid callbacks can arrive while the main flow is showing or
     * tearing down the adapter.
     */
    private ReservebidSession mReservebidSession;
    private boolean mAdShown;
    private ReservebidCreativeAdapter mReservebidCreativeAdapter;

    private FacebookDelegate mFBDelegate = null;

    // Auto-retry state for interstitial line items.
    private int mRetryCount = 0;
    /**
     * Two-thread scheduler used for the precache expiry timer and for scheduling reservebid
     * sessions. destroyInternal shuts it down, and both users check isShutdown before scheduling.
     */
    private ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(2);
    private ScheduledFuture mExpiryTimeoutFuture;
    private Runnable mExpiryTimeoutRunnable;

    /**
     * Overall load deadline across all line items, posted by startLoadTimeout only when retrying
     * is allowed. When it fires it ends the whole load rather than moving to another line item.
     */
    private final Runnable mLoadTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            AdLog.i(LOG_TAG, "Failed to load a creative on time");

            // Teardown comes before the failure report so that no adapter callback, creative timer
            // or pending retry can start another load after failure is reported.
            destroyCreativeAdapter();
            cancelCreativeLoadTimeout();
            cancelRetryLoadWaitDelay();

            // send back that we failed to load an ad.
            handleAdLoadFailure(AdEvent.FailedLoadAdCause.Timeout, LOAD_TIMEOUT_MESSAGE, null);
        }
    };

    /**
     * Posted by waitAndRetryLoad after the backoff delay, and removed by cancelRetryLoadWaitDelay,
     * by reset and by the overall load timeout.
     */
    private final Runnable mRetryLoadRunnable = new Runnable() {
        public void run() {
            retryLoad();
        }
    };

    private final Random mRandom = new Random();

    protected HighValueAd.HighValueAdState mHighValueAdState = HighValueAd.HighValueAdState.DISABLED;

    /**
     * The show-or-pretend decision is made once at construction so that the first precache and
     * show already know whether the ad will really be shown.
     */
    protected InterstitialController(Context context, InterstitialControllerParameters params) {
        super(context, params);
        mPretendToShowAd = !shouldShowAd();
    }

    // For testing
    void setExecutorForTests(ScheduledThreadPoolExecutor scheduler) {
        executor = scheduler;
    }

    /**
     * Returns the existing controller for the slot name when there is one, and only otherwise
     * builds and registers a new one. Either way the caller counts as one more surfacing point, so
     * two calls for the same slot give a count of 2.
     */
    public static InterstitialController createInstance(Context context, InterstitialControllerParameters params) {
        InterstitialController controller = (InterstitialController) getFullScreenAd(params.mSlotName);

        if (controller == null) {
            controller = new InterstitialController(context, params);
            mInterstitialControllers.put(params.mSlotName, controller);
        }
        incrementActiveNumOfSurfacingPoints(controller);
        return controller;
    }

    protected static InterstitialController getFullScreenAd(String adslotName) {
        if (mInterstitialControllers.containsKey(adslotName)) {
            return mInterstitialControllers.get(adslotName);
        }
        return null;
    }

    protected static void clearInterstitialControllers() {
        mInterstitialControllers.clear();
    }

    protected static void addInterstitialController(String adslotName, InterstitialController interstitialController) {
        mInterstitialControllers.put(adslotName, interstitialController);
    }

    /**
     * Synchronized so that the read and the put act as one step. An absent controller starts from
     * 0, so the first call stores 1.
     */
    protected static synchronized void incrementActiveNumOfSurfacingPoints(InterstitialController controller) {
        Integer previousValue = mActiveNumOfSurfacingPoints.containsKey(controller) ?
                mActiveNumOfSurfacingPoints.get(controller) : 0;
        mActiveNumOfSurfacingPoints.put(controller, previousValue + 1);
    }

    /**
     * An absent controller is treated as 1, so decrementing it stores 0. The result is clamped at
     * 0, so extra decrements never store a negative count.
     */
    protected static synchronized void decrementActiveNumOfSurfacingPoints(InterstitialController controller) {
        Integer previousValue = mActiveNumOfSurfacingPoints.containsKey(controller) ?
                mActiveNumOfSurfacingPoints.get(controller) : 1;
        Integer nextValue = Integer.max(previousValue - 1, 0);
        mActiveNumOfSurfacingPoints.put(controller, nextValue);
    }

    public void decrementActiveNumOfSurfacingPoints() {
        decrementActiveNumOfSurfacingPoints(this);
    }

    /**
     * True only when more than one surfacing point holds this controller. A count of 1 or no entry
     * gives false.
     */
    protected boolean hasOtherSurfacingPoints() {
        if (!mActiveNumOfSurfacingPoints.containsKey(this)) {
            return false;
        } else {
            return mActiveNumOfSurfacingPoints.get(this) > 1;
        }
    }

    /**
     * The configured frequency is a percentage. Values of 0 or below never show and values of 100
     * or above always show. Otherwise a draw from 1 to 100 is compared with it: at a frequency of
     * 30, draws 1 to 30 show, which is 30 of the 100 equally likely values.
     */
    protected boolean shouldShowAd() {
        int interstitialAdFrequency = getConfiguration().getDefaultInterstitialAdFrequency();
        if (interstitialAdFrequency <= 0) {
            return false;
        } else if (interstitialAdFrequency >= 100) {
            return true;
        }
        int randomChance = mRandom.nextInt(100) + 1; // [0,99] -> [1-100]
        return randomChance <= interstitialAdFrequency;
    }

    /**
     * Picks the adapter class from the line item's creative type. Every adapter gets this
     * controller as its listener and the report service.
     */
    CreativeAdapter createCreativeAdapter(LineItem ad) {
        CreativeAdapter creativeAdapter = null;
        switch (ad.getAdCreativeType()) {
            case Image:
                creativeAdapter = new ImageCreativeAdapter(ad,
                        ImageCreativeAdapter.PlacementType.Interstitial,
                        this,
                        getReportService());
                break;
            case Rich:
                // Only line items with internal-features access get the adapter that receives
                // mFBDelegate and the configuration. The other rich path passes null for both
                // extra arguments.
                if (ad.hasInternalFeaturesAccess()) {
                    // Creative adapter with internal features
                    creativeAdapter = new MRAIDInternalCreativeAdapter(ad,
                            MRAIDWebView.PlacementType.Interstitial,
                            this,
                            mFBDelegate,
                            getReportService(),
                            getConfiguration());
                } else {
                    creativeAdapter = new MRAIDCreativeAdapter(ad,
                            MRAIDWebView.PlacementType.Interstitial,
                            this,
                            getReportService(),
                            null, null);       // No internal features
                }
                break;
            case ThirdParty:
                creativeAdapter = thirdPartyCreativeHandler(ad, CreativeAdapterType.CreativeInterstitialAdapter);
                break;
            case Video:
                creativeAdapter = new VideoCreativeAdapter(ad, this, getReportService());
                break;
            case Cmp:
                creativeAdapter = new ConsentManagementCreativeAdapter(ad, this, getReportService());
                break;
            case MediationDebugger:
                creativeAdapter = new MediationDebuggerCreativeAdapter(ad, this, getReportService());
                break;
            // An unsupported type leaves the adapter null. Callers report that case as
            // ContentUnsupported and move on to the next line item.
            default:
                AdLog.e(LOG_TAG, "CreativeAdapter not implemented for [" + ad.getAdCreativeType() + ", " + ad.getProviderId() + "]");
                break;
        }
        return creativeAdapter;
    }

    // Precache TTL

    private int getPrecacheTTL() {
        // A positive TTL on the loaded line item wins. Zero or negative falls back to the
        // configured TTL. Both are in seconds.
        if (mAdResult != null && mAdResult.ad != null && mAdResult.ad.getPrecacheTTL() > 0) {
            return mAdResult.ad.getPrecacheTTL();
        }
        return getConfiguration().getPrecacheTTL();
    }

    private boolean isPrecacheExpired() {
        if (MeldelixAdsManager.isEagerReloadExpiredAdEnabled()) {
            // If the feature is enabled, the precache timeout is handled in the runnable. Never
            // return expired here if that is the case.
            return false;
        }
        // Only a ready ad can expire. In any other load state, or with no loaded line item, this
        // returns false.
        if (mAdResult != null && mAdResult.ad != null && (mLoadState == Interstitial.LoadState.AD_READY)) {
            long durationMs = System.currentTimeMillis() - mLoadCompleteTime;
            if (durationMs < 0) {
                // The clock on this device is way off.  We'll just have to consider the
                // precache to be expired to avoid using some antiquated ad.
                return true;
            }

            long startDurationMs = System.currentTimeMillis() - mLoadStartTime;
            if (startDurationMs < 0) {
                // The clock on this device is way off.  We'll just have to consider the
                // precache to be expired to avoid using some antiquated ad.
                return true;
            }

            // The age is floored to whole seconds and must be strictly greater than the TTL. With
            // a TTL of 300, an ad loaded 300999 ms ago (300 s) is still valid, while one loaded
            // 301000 ms ago (301 s) is expired.
            int precacheTTLSec = getPrecacheTTL();
            long durationSeconds = durationMs / 1000L;
            if (durationSeconds > precacheTTLSec) {
                // The precache is expired.
                return true;
            }
        }
        return false;
    }

    /**
     * Reports the discard with the time since the load completed, then returns the controller to
     * an empty idle state so that a following precache starts a fresh request.
     */
    private void discardPrecache() {
        clearLastLoadedNetworkName();

        if (mAdResult != null) {
            long timeSinceDiscard = System.currentTimeMillis() - mLoadCompleteTime;
            // Report that we've discarded this precache.
            getReportService().reportDiscardedAd(
                    mAdResult.ad,
                    timeSinceDiscard,
                    AdEvent.DiscardCause.PrecacheExpired
            );
        }

        // Remove cached data for this request id.
        mLoadState = Interstitial.LoadState.IDLE;
        // The state is set to IDLE before reset so that the precache and retryPrecache paths,
        // which call loadAd next, pass its IDLE check.
        reset(true);
    }
    
    //============================================
    // FullScreenAd
    //============================================

    @Override
    public String getRequestId() {
        return mRequestId;
    }

    @Override
    public void precache() {
        // Decides whether to start a new load. A failed load is reset and retried, an expired ad
        // is discarded and reloaded, and an idle controller loads. A ready ad only repeats the
        // loaded notifications, and any other state, such as loading, returns without doing
        // anything.
        if (getLoadState() == Interstitial.LoadState.FAILED) {
            // The previous load failed, so jump right into reset and try again.
            reset(true);
        } else if (isPrecacheExpired()) {
            discardPrecache();
        } else if (getLoadState() == Interstitial.LoadState.IDLE) {
            // we're good to go
        } else if (getLoadState() == Interstitial.LoadState.AD_READY) {
            // the ad is precached already
            notifyDelegatesLoadedAdInternal();
            // Both the internal and the public loaded notifications fire again with the callback
            // details cached from the original load, so a late subscriber still hears about the
            // ready ad.
            notifyDelegatesLoadedAd(mCachedAdLifeCycleCallbackDetails);
            return;
        } else {
            // if loading, do nothing
            return;
        }

        // In pretend mode delegates hear of a load right away, with null details, while the real
        // load below still runs.
        if (mPretendToShowAd) {
            notifyDelegatesLoadedAdInternal();
            notifyDelegatesLoadedAd(null);
            //Do not set mPretendToShowAd here because it is not dependent on
            //if the ad loaded or not. Check code in show().
        }

        // When memory reporting is on, memory use is reported before the load. The values are read
        // from the map returned by MemoryUtils under fixed keys and cast to the types stored
        // there.
        if (MeldelixAdsManager.memoryFeatureEnabled) {

            AdLog.m(LOG_TAG, "precaching " + getAdSlotName(), getActivityContext());

            HashMap<String, Object> memoryInfo = MemoryUtils.getWithinMemoryThresholdInfo(
                    getActivityContext(),
                    "Precaching " + getAdSlotName()
            );

            getReportService().reportMemoryStats(
                    getAdSlotName(),
                    null,
                    AdEvent.MemoryState.BeforePrecache,
                    (Long) memoryInfo.get("USED_PSS"),
                    (Long) memoryInfo.get("AVAILABLE_PSS"),
                    MeldelixAdsManager.getMemoryThreshold(),
                    (Long) memoryInfo.get("THRESHOLD_PSS"),
                    (Long) memoryInfo.get("TOTAL_DEVICE_MEM"),
                    (String) memoryInfo.get("MESSAGE")
            );

            // With the threshold check enabled, a device outside the memory threshold fails the
            // load with MemoryThreshold and skips both loadAd and the after-load report.
            if (MeldelixAdsManager.isMemoryThresholdEnabled()
                    && !(Boolean) memoryInfo.get("IS_WITHIN_MEMORY_THRESHOLD")) {

                handleAdLoadFailure(
                        AdEvent.FailedLoadAdCause.MemoryThreshold,
                        (String) memoryInfo.get("MESSAGE"),
                        null
                );

                return;
            }
        } // end if memory feature enabled

        // Returns at once unless the state is IDLE, so a FAILED state only reaches here after the
        // reset above.
        loadAd();

        // report memory after loading ad
        if (MeldelixAdsManager.memoryFeatureEnabled) {
            HashMap<String, Object> memoryInfo = MemoryUtils.getWithinMemoryThresholdInfo(
                    getActivityContext(),
                    "After precaching " + getAdSlotName()
            );

            getReportService().reportMemoryStats(
                    getAdSlotName(),
                    null,
                    AdEvent.MemoryState.AfterPrecache,
                    (Long) memoryInfo.get("USED_PSS"),
                    (Long) memoryInfo.get("AVAILABLE_PSS"),
                    MeldelixAdsManager.getMemoryThreshold(),
                    (Long) memoryInfo.get("THRESHOLD_PSS"),
                    (Long) memoryInfo.get("TOTAL_DEVICE_MEM"),
                    (String) memoryInfo.get("MESSAGE")
            );
        } // end if memory feature enabled
    }

    @Override
    public void show(String surfaceName) {
        show(null, false, surfaceName);
    }

    public void show(Activity activity, String surfaceName) {
        show(activity, false, surfaceName);
    }

    @Override
    public void show(boolean useTransitions, String surfaceName) {
        show(null, useTransitions, surfaceName);
    }

    @Override
    public void show(String surfaceName, boolean forceShow) {
        show(null, false, surfaceName, forceShow);
    }

    @Override
    protected void show(Activity activity, boolean useTransitions, String surfaceName) {
        show(activity, useTransitions, surfaceName, false);
    }

    @Override
    protected void show(Activity activity, boolean useTransitions, String surfaceName, boolean forceShow) {
        // Only an idle display state may start a show. A second call while an ad is being shown or
        // dismissed is ignored.
        if (getDisplayState() != Interstitial.DisplayState.IDLE) {
            return;
        }
        // The skip is reported instead of a show, and a new draw decides whether the next show is
        // real.
        if(mPretendToShowAd) {
            getReportService().reportSkippedAd(getReportingAdSlotName(), getAdSlotType());
            notifyDelegatesSkippedAd();
            // Decide again whether the next ad should really be shown.
            mPretendToShowAd = !shouldShowAd();
            return;
        }

        // An expired ad is dropped before showing so that the base show sees an empty state
        // instead of the stale creative.
        if (isPrecacheExpired()) {
            discardPrecache();
        }

        // A client-targeted line item can only be chosen at show time. When one starts loading
        // here, transitions are turned off for this show.
        if (tryLoadingClientTargetedCreative()) { // we kicked off a targeted creative
            useTransitions = false;
        }
        super.show(activity, useTransitions, surfaceName, forceShow);
    }

    @Override
    public boolean isAvailable() {
        // With eager reload enabled, isPrecacheExpired returns false here, so availability then
        // depends only on the load state and on the expiry timer having discarded the ad.
        return getLoadState() == Interstitial.LoadState.AD_READY
                && !isPrecacheExpired();
    }

    @Override
    public void onResumeActivity() {
        if (mCreativeAdapter != null) {
            mCreativeAdapter.onCallerActivityResume();
        }
    }

    @Override
    public void onPauseActivity() {
        if (mCreativeAdapter != null) {
            mCreativeAdapter.onCallerActivityPause();
        }
    }


    @Override
    public void destroy() {
        // Observers are told first, while the surfacing count they depend on is still in place,
        // because destroyInternal removes this controller from the count map.
        notifyFullScreenAdObserversAdDestroyed();
        destroyInternal();
    }

    @Override
    void destroyInternal() {
        // Reservebid state is cleared before the base teardown so that no reservebid ad survives
        // the primary adapter.
        resetReservebidState();
        super.destroy();
        // When the base class defers destruction, delegates, observers and the static
        // registrations stay in place.
        if (!mDestroyDeferred) {
            // Reset whatever fields get torn down here.
            mFBDelegate = null;
            mAdDelegateWithoutDap = null;
            mAdDelegates = new HashSet<>();
            mFullScreenAdObservers = new HashSet<>();
            mInterstitialControllers.remove(getAdSlotName());
            mActiveNumOfSurfacingPoints.remove(this);
        }

        if (mPrebidContext != null) {
            mPrebidContext.shutdown();
        }
        // shutdownNow stops queued expiry and reservebid tasks. Later calls to startExpiryTimeout
        // or scheduleReservebid see isShutdown and do not schedule.
        executor.shutdownNow();
    }

    @Override
    public void addDelegate(InterstitialAdDelegate delegate) {
        //Save the delegate that does not take DAP related info
        mAdDelegateWithoutDap = delegate;
        // The delegate is recorded as the non-DAP delegate above and also joins the delegate set,
        // so it receives every notification.
        addDelegateInternal(delegate);
    }

    public void removeDelegate(InterstitialAdDelegate delegate) {
        mAdDelegates.remove(delegate);
    }

    @Override
    public void addExtendedDelegate(ExtendedInterstitialAdDelegate delegate) {
        mExtendedDelegates.add(delegate);
    }

    public void removeExtendedDelegate(ExtendedInterstitialAdDelegate delegate) {
        mExtendedDelegates.remove(delegate);
    }

    @Override
    void addDelegateInternal(InterstitialAdDelegate delegate) {
        mAdDelegates.add(delegate);
    }

    public Set<InterstitialAdDelegate> getDelegates(){
        return mAdDelegates;
    }

    @Override
    public void setFacebookDelegate(FacebookDelegate fbDelegate) { mFBDelegate = fbDelegate;}


    public void subscribeFullScreenAd(FullScreenAdObserver fullScreenAdObserver) {
        mFullScreenAdObservers.add(fullScreenAdObserver);
    }

    public void unsubscribeFullScreenAd(FullScreenAdObserver fullScreenAdObserver) {
        mFullScreenAdObservers.remove(fullScreenAdObserver);
    }

    @Override
    public void onSelectAdsComplete(String requestId, List<AdSlotResult> results) {
        // Tracing call with the number of slot results and the milliseconds since loadAd sent the
        // request.
        MeldelixAdsManager.makeTrackCall("ZADE_tracing", "i12_selectAdsDidComplete", getAdSlotName(), null, null, null, Integer.toString(results.size()), Long.toString(System.currentTimeMillis()-mRequestStartTime));
        // A result for any request id other than the current one is ignored, so a late answer to
        // an earlier request cannot replace the current load.
        if (mRequestId != null && mRequestId.equals(requestId)) {
            if (mPrebidContext != null) {
                mPrebidContext.shutdown();
            }
            mPrebidContext = null;

            mAdResult = null;
            // Only the first slot result is used, since loadAd asks for a single slot.
            if (results.size() > 0) {
                mAdResult = results.get(0);
            }

            // No result fails as NoSelectAdsResult. A result with a non-empty unfulfilled bitmask
            // fails as Unfulfilled, with the server's error message.
            if (mAdResult == null) {
                handleAdLoadFailure(AdEvent.FailedLoadAdCause.NoSelectAdsResult, "mAdResult was null", null);
            } else if (!TextUtils.isEmpty(mAdResult.serverUnfulfilledBitmask)) {
                handleAdLoadFailure(AdEvent.FailedLoadAdCause.Unfulfilled, mAdResult.errorMessage, null);
            } else {
                // A fresh result starts the backoff from retry 0. The overall load deadline is
                // armed only when both the configuration and the result allow retries.
                mRetryCount = 0;
                if (canRetryLoad()) {
                    startLoadTimeout();
                }
                // Unfulfilled is the default failure cause. loadNextCreative overwrites it with
                // LoadLineItemFailed as soon as a line item fails validation or adapter creation.
                mFailedLoadAdCause = AdEvent.FailedLoadAdCause.Unfulfilled;
                loadNextCreative();
            }
        }
    }

    //============================================
    // Retry Logic
    //============================================

    private void startLoadTimeout() {
        // The delay is taken from the current result, so this needs mAdResult to be set, as it is
        // in onSelectAdsComplete.
        long timeoutMS = getLoadTimeoutMS();
        getHandler().postDelayed(mLoadTimeoutRunnable, timeoutMS);
        AdLog.i(LOG_TAG, "Started load timeout for " + timeoutMS + "ms");
    }

    private long getLoadTimeoutMS() {
        // Check if the loadTimeout is set, and then set accordingly
        long timeout = mAdResult.loadTimeoutSeconds;
        // A result without a positive timeout uses the configured one. For example, 0 seconds
        // becomes the default, and a result value of 8 gives 8000 ms.
        if (timeout <= 0) {
            timeout = getConfiguration().getLoadTimeoutSeconds();
        }
        return timeout * 1000L;
    }

    private void cancelLoadTimeout() {
        getHandler().removeCallbacks(mLoadTimeoutRunnable);
    }

    /**
     * Both the configuration and the server result must allow retries. Reading shouldRetryLoad
     * needs a non-null mAdResult.
     */
    private boolean canRetryLoad() {
        return canRetryLoadForConfiguration(getConfiguration()) && mAdResult.shouldRetryLoad;
    }

    protected boolean canRetryLoadForConfiguration(AdConfiguration config) {
        return config.shouldRetryInterstitialLoad();
    }

    private void waitAndRetryLoad() {
        // The wait grows with mRetryCount, which retryLoad increments before each new pass.
        long duration = getRetryWaitDurationMS(mRetryCount);

        getHandler().postDelayed(mRetryLoadRunnable, duration);

        AdLog.i(LOG_TAG, "Started retry load timeout for " + duration + "ms");
    }

    /**
     * Server values override the configured duration and exponent only when positive. The wait is
     * duration × exponent^retry seconds, truncated to whole seconds before the conversion to
     * milliseconds: 5 s with exponent 2 gives 5000, 10000 and 20000 ms for retries 0, 1 and 2,
     * while 1 s with exponent 1.5 at retry 1 gives 1.5, truncated to 1000 ms.
     */
    private long getRetryWaitDurationMS(int currentRetry) {
        AdConfiguration config = getConfiguration();
        long defaultDurationSeconds = config.getLoadRetryDurationSeconds();
        float defaultBackoffMultiplier = config.getLoadRetryBackoffExponent();

        long overrideDurationSeconds = mAdResult.loadRetryDurationSeconds;
        float overrideBackoffMultiplier = mAdResult.loadRetryBackoffExponent;

        // Resolve the override values over the defaults if they exist.
        long durationSeconds = overrideDurationSeconds > 0 ? overrideDurationSeconds : defaultDurationSeconds;
        float backoffExponent = overrideBackoffMultiplier > 0 ? overrideBackoffMultiplier : defaultBackoffMultiplier;

        return (long) (durationSeconds * Math.pow(backoffExponent, currentRetry)) * 1000L;
    }

    private void cancelRetryLoadWaitDelay() {
        getHandler().removeCallbacks(mRetryLoadRunnable);
    }


    private void retryLoad() {
        // Clearing every attempted flag lets the next pass consider all line items again, in their
        // original order.
        ++mRetryCount;
        AdLog.i(LOG_TAG, "Retrying to load line items.  Retry count=" + mRetryCount);
        for (LineItem lineItem : mAdResult.ads) {
            // Make sure all the LineItems are back at the starting point and can be tried again.
            lineItem.resetAttemptedLoad();
        }

        loadNextCreative();
    }

    // Goes through the line items and kicks off a load with the first valid one.
    // While nothing is being displayed, client targeted line items are skipped here;
    // they are tried when the ad is shown.
    private void loadNextCreative() {
        loadNextCreative(null);
    }

    /**
     * Tries line items in result order and starts loading the first one that passes all checks.
     * Every line item is marked attempted before it is checked, so a failing item is not tried
     * again until retryLoad clears the flags. callbackDetails is passed on to any failure report.
     */
    private void loadNextCreative(AdLifeCycleCallbackDetails callbackDetails) {
        boolean foundAd = false;
        if (mAdResult == null) {
            handleAdLoadFailure(AdEvent.FailedLoadAdCause.NoSelectAdsResult, "mAdResult was null", callbackDetails);
            return;
        } else if (mAdResult.ads == null || mAdResult.ads.size() == 0) {
            handleAdLoadFailure(AdEvent.FailedLoadAdCause.InvalidSelectAdsResult, mAdResult.errorMessage, callbackDetails);
            return;
        }

        // Can't assume that there aren't any retried line items that have already
        // been loaded and may or may not have already been shown or dismissed.
        Iterator<LineItem> i = mAdResult.ads.iterator();
        // The loop stops as soon as one line item is accepted, so at most one adapter is created
        // and kept per call.
        while(!foundAd && i.hasNext()) {
            LineItem item = i.next();
            // While no show is under way, client-targeted items are left unattempted so that
            // tryLoadingClientTargetedCreative can still pick them at show time.
            if ( getDisplayState() == Interstitial.DisplayState.IDLE && item.hasClientTargeting() ) {
                continue;
            }

            if (item.hasAttemptedLoad()) {
                continue;
            }

            // Marked attempted before targeting and validation, so a line item that fails a check
            // counts as tried.
            item.onAttemptedLoad();

            // A targeting failure sets a flag for the base class but is neither reported as a line
            // item load nor counted in mCreativesAttempted.
            if (!isClientTargetingValid(item)) {
                mClientTargetingFailed = true;
                continue;
            }

            getReportService().reportLoadLineItem(item, System.currentTimeMillis() - mLoadStartTime, item.getBidFloor());

            // Counts only line items that pass targeting. The count is sent in the tracing call
            // after the loop.
            mCreativesAttempted++;

            AdValidation lineItemValidation = validateAdModel(item);
            if (!lineItemValidation.isValid()) {
                mFailedLoadAdCause = AdEvent.FailedLoadAdCause.LoadLineItemFailed;
                getReportService().reportFailedLoadLineItem(item, System.currentTimeMillis() - mLoadStartTime, AdEvent.FailedLoadLineItemCause.InvalidLineItem, lineItemValidation.errorMessage);
                continue;
            }
            CreativeAdapter creativeAdapter = createCreativeAdapter(item);
            if (creativeAdapter == null) {
                mFailedLoadAdCause = AdEvent.FailedLoadAdCause.LoadLineItemFailed;
                getReportService().reportFailedLoadLineItem(item, System.currentTimeMillis() - mLoadStartTime, AdEvent.FailedLoadLineItemCause.ContentUnsupported, "could not create adapter");
                continue;
            }

            AdValidation creativeValidation = creativeAdapter.validateAd();
            if (!creativeValidation.isValid()) {
                if (creativeAdapter != null) {
                    creativeAdapter.destroyAd();
                }

                mFailedLoadAdCause = AdEvent.FailedLoadAdCause.LoadLineItemFailed;
                getReportService().reportFailedLoadLineItem(item, System.currentTimeMillis() - mLoadStartTime, AdEvent.FailedLoadLineItemCause.InvalidContent, creativeValidation.errorMessage);
                continue;
            }

            // The close delay is fixed from the accepted line item, and a negative value means the
            // configured default is used.
            mCloseDelaySec = item.getInterstitialCloseDelay();
            if (mCloseDelaySec < 0) {
                mCloseDelaySec = getConfiguration().getDefaultInterstitialCloseDelaySeconds();
            }

            // Any previous adapter is destroyed before the new one is installed, which also ends
            // any reservebid state tied to it.
            if (mCreativeAdapter != null) {
                destroyCreativeAdapter();
            }

            mCreativeAdapter = creativeAdapter;

            // Initialize Prebid context
            AdContent adContent = mCreativeAdapter.getAdContent();
            // The new Prebid context is built from the previous one and the content's vic, which
            // is null when the adapter has no content.
            mPrebidContext = new PrebidContext(mPrebidContext, adContent != null ? adContent.getVic() : null);
            mCreativeAdapter.setPrebidContext(mPrebidContext);
            mAdResult.ad = item;

            onCreatedCreativeAdapter(mCreativeAdapter);

            foundAd = true;
        }

        String validLineItem = foundAd ? "foundAd" : "failed";
        MeldelixAdsManager.makeTrackCall("ZADE_tracing", "i12_loadNextCreative", getAdSlotName(), validLineItem, null, null, null, Integer.toString(mCreativesAttempted));

        if (foundAd) {
            // we found a valid creative to load

            loadAdCreative();
            return;
        }

        // With nothing left to try, the load fails when retrying is not allowed or a show is
        // already in progress. Otherwise a backoff wait is scheduled and the list is tried again.
        if (!canRetryLoad() || mDisplayState != Interstitial.DisplayState.IDLE) {
            handleAdLoadFailure(mFailedLoadAdCause, "No more creatives to fallback to", callbackDetails);
            return;
        }

        waitAndRetryLoad();
    }

    // Tries to load the next client targeted line item in the list.

    private boolean tryLoadingClientTargetedCreative() {
        // Called from show. Starts loading the first unattempted, valid client-targeted line item,
        // replacing any load in progress, and returns true only when such a load has started.
        if (mAdResult == null) {
            return false;
        }
        // Can't assume that there aren't any retried line items that have already
        // been loaded and may or may not have already been shown or dismissed.
        if (mAdResult.ads == null || mAdResult.ads.size() == 0) {
            return false;
        }

        // Line items are treated as ordered by preference. While a load is in progress, reaching
        // the line item already loading before any client-targeted candidate ends the search, so
        // only earlier items can replace it.
        for (LineItem item: mAdResult.ads) {
            // If we are in the loading state, and we line item we are looking at is
            // the same as the one we already loaded, just break.
            if (getLoadState() == Interstitial.LoadState.LOADING_AD &&
                    item == mAdResult.ad) {
                return false;
            }

            if (!item.hasClientTargeting()) {
                continue;
            }

            if (item.hasAttemptedLoad()) {
                continue;
            }

            item.onAttemptedLoad();

            if (!isClientTargetingValid(item)) {
                mClientTargetingFailed = true;
                continue;
            }

            getReportService().reportLoadLineItem(item, System.currentTimeMillis() - mLoadStartTime, item.getBidFloor());

            mCreativesAttempted++;

            AdValidation lineItemValidation = validateAdModel(item);
            if (!lineItemValidation.isValid()) {
                getReportService().reportFailedLoadLineItem(item, System.currentTimeMillis() - mLoadStartTime, AdEvent.FailedLoadLineItemCause.InvalidLineItem, lineItemValidation.errorMessage);
                continue;
            }

            CreativeAdapter creativeAdapter = createCreativeAdapter(item);
            if (creativeAdapter == null) {
                getReportService().reportFailedLoadLineItem(item, System.currentTimeMillis() - mLoadStartTime, AdEvent.FailedLoadLineItemCause.ContentUnsupported, "could not create adapter");
                continue;
            }

            AdValidation creativeValidation = creativeAdapter.validateAd();
            if (!creativeValidation.isValid()) {
                if (creativeAdapter != null) {
                    creativeAdapter.destroyAd();
                }

                getReportService().reportFailedLoadLineItem(item, System.currentTimeMillis() - mLoadStartTime, AdEvent.FailedLoadLineItemCause.InvalidContent, creativeValidation.errorMessage);
                continue;
            }

            // we found a valid creative. try to load it.
            if (getLoadState() == Interstitial.LoadState.LOADING_AD &&
                    item != mAdResult.ad) {
                // The line item that was loading is reported as abandoned before it is replaced.
                getReportService().reportFailedLoadLineItem(
                        mAdResult.ad,
                        System.currentTimeMillis() - mLoadStartTime,
                        AdEvent.FailedLoadLineItemCause.AdAbandoned,
                        "abandoned for client targeting"
                );
            }

            // Load this line item.
            mAdResult.ad.resetAttemptedLoad();
            // The replaced item's attempted flag is cleared on the line above so it can be tried
            // again. The reported duration covers the previous load only when one was under way
            // and stays 0 from IDLE.
            long duration = 0;
            if (getLoadState() != Interstitial.LoadState.IDLE) {
                duration = System.currentTimeMillis() - mLoadStartTime;
            }

            // Reset this data so we get the correct information on the report.
            mLoadStartTime = System.currentTimeMillis();

            // The restart report carries the state being left, before mLoadState is set to
            // LOADING_AD below.
            getReportService().reportRestartLoadAd(
                    item,
                    getAdSlotName(),
                    getAdSlotType(),
                    mLoadState.getJsonValue(),
                    duration
            );

            // Records whether the restart interrupted a running load or replaced one that had
            // finished.
            mRestartState = mLoadState == Interstitial.LoadState.LOADING_AD ?
                    AdEvent.RestartState.Loading : AdEvent.RestartState.Complete;

            mCloseDelaySec = item.getInterstitialCloseDelay();
            if (mCloseDelaySec < 0) {
                mCloseDelaySec = getConfiguration().getDefaultInterstitialCloseDelaySeconds();
            }

            if (mCreativeAdapter != null) {
                destroyCreativeAdapter();
            }

            mCreativeAdapter = creativeAdapter;
            mAdResult.ad = item;
            // Unlike loadNextCreative, this path sets the loading state itself, because it can
            // start from IDLE or from a completed load.
            mLoadState = Interstitial.LoadState.LOADING_AD;

            onCreatedCreativeAdapter(mCreativeAdapter);

            loadAdCreative();
            return true;
        }

        return false;
    }
    //============================================
    // Close Delay
    //============================================

    @Override
    public boolean isCloseAllowed() {
        return mCloseAllowed;
    }

    @Override
    protected void startCloseDelay() {
        // A new runnable is made on each start, and cancelCloseDelay removes exactly this
        // instance.
        mCloseDelayRunnable = new Runnable() {
            public void run() {
                InterstitialController.this.setCloseAllowed(DismissalOptions.CloseButtonPosition.NONE);
            }
        };

        // A positive delay is posted in milliseconds and its start is recorded for
        // pauseCloseDelayTimer. A zero or negative delay allows closing at once.
        if (mCloseDelaySec > 0) {
            getHandler().postDelayed(
                    mCloseDelayRunnable,
                    mCloseDelaySec * 1000L
            );
            mCloseDelayStartTime = System.currentTimeMillis();
        } else {
            setCloseAllowed(DismissalOptions.CloseButtonPosition.NONE);
        }
    }

    @Override
    void cancelCloseDelay() {
        // Clearing the reference keeps a later cancel from removing a runnable that was never
        // posted.
        if (mCloseDelayRunnable != null) {
            getHandler().removeCallbacks(mCloseDelayRunnable);
            mCloseDelayRunnable = null;
        }
    }

    @Override
    public void restartCloseDelay() {
        cancelCloseDelay();
        startCloseDelay();
    }

    @Override
    public void pauseCloseDelayTimer() {
        // Remaining time is the full delay minus the time already waited: a 5 s delay paused after
        // 2000 ms leaves 3000 ms. When no positive delay was posted, the start time is 0 or from
        // an earlier show, so the result is 0 or less and resume posts nothing.
        long elapsed = System.currentTimeMillis() - mCloseDelayStartTime;
        mRemainingCloseDelay = (mCloseDelaySec * 1000L) - elapsed;
        cancelCloseDelay();
    }

    @Override
    public void resumeCloseDelayTimer() {
        // The remainder is cleared after use, so a second resume without a new pause does not post
        // again.
        if (mRemainingCloseDelay > 0) {
            // Call post delay with the remaining time.
            mCloseDelayRunnable = new Runnable() {
                public void run() {
                    InterstitialController.this.setCloseAllowed(DismissalOptions.CloseButtonPosition.NONE);
                }
            };
            getHandler().postDelayed(
                    mCloseDelayRunnable,
                    mRemainingCloseDelay
            );
        }
        mRemainingCloseDelay = 0l;
    }

    @Override
    public void setCloseAllowed(DismissalOptions.CloseButtonPosition position) {
        // The adapter is told about the change so that it can present the close control.
        mCloseAllowed = true;

        if (mCreativeAdapter != null) {
            mCreativeAdapter.onCloseAllowedChanged(DismissalOptions.CloseButtonPosition.NONE);
        }
    }


    @Override
    void startCreativeLoadTimeout() {
        // The line item's provider timeout wins unless it is negative. Zero or less after the
        // fallback, or a line item that is the result's lastAd, means no creative timer is
        // started.
        if (mAdResult!=null && mAdResult.ad != null) {
            int timeout = mAdResult.ad.getProviderTimeout();
            if (timeout < 0) {
                timeout = getConfiguration().getProviderTimeout();
            }
            if (timeout <= 0 || mAdResult.ad == mAdResult.lastAd) {
                AdLog.i(LOG_TAG,"Not Starting Creative load time out");
                return;
            }
            if(AdLog.isEnabled()) {
                String lineItemId="null";
                if (mAdResult!=null && mAdResult.ad != null) {
                    lineItemId = Long.toString(mAdResult.ad.getLineItemId());
                }
                AdLog.i(LOG_TAG,"Start to load this creative with LineItem["+lineItemId+"] with timeout "+timeout+"s");
            }
            // A new runnable per creative, held so that cancelCreativeLoadTimeout removes the one
            // for the current line item.
            mCreativeLoadTimeoutRunnable = new Runnable() {
                @Override
                public void run() {
                    onCreativeLoadTimeout();
                }
            };

            // Start the time out
            getHandler().postDelayed(mCreativeLoadTimeoutRunnable, timeout*1000L);
        } else {
            AdLog.w(LOG_TAG,"No ad creative, will not start time out");
        }
    }

    private void onCreativeLoadTimeout() {
        // The timer is ignored unless a creative is still loading. This covers a timer that fires
        // after the load already succeeded or failed.
        if (getLoadState() != Interstitial.LoadState.LOADING_AD) {
            return;
        }

        if(AdLog.isEnabled()) {
            String lineItemId="null";
            if (mAdResult!=null && mAdResult.ad != null) {
                lineItemId = Long.toString(mAdResult.ad.getLineItemId());
            }
            AdLog.i(LOG_TAG,"Failed to load this creative with LineItem["+lineItemId+"] due to timeout");
        }

        getReportService().reportFailedLoadLineItem(mAdResult != null ? mAdResult.ad : null,
                System.currentTimeMillis() - mLoadStartTime,
                AdEvent.FailedLoadLineItemCause.LoadContentTimeout,
                "onCreativeLoadTimeout");
        // A timed-out creative moves on to the next line item, without the adapter's own callback
        // details.
        loadNextCreative();
    }

    @Override
    void cancelCreativeLoadTimeout() {
        if (mCreativeLoadTimeoutRunnable != null) {
            if(AdLog.isEnabled()) {
                String lineItemId="null";
                if (mAdResult!=null && mAdResult.ad != null) {
                    lineItemId = Long.toString(mAdResult.ad.getLineItemId());
                }
                AdLog.i(LOG_TAG,"Cancel the timeout thread for this creative with LineItem["+lineItemId+"]");
            }
            getHandler().removeCallbacks(mCreativeLoadTimeoutRunnable);
            mCreativeLoadTimeoutRunnable = null;
        }
    }

    //============================================
    // Display Timeout
    //============================================

    @Override
    void startDisplayTimeout() {
        // Uses the configured interstitial timeout, in seconds, converted to milliseconds.
        long timeout = getConfiguration().getDefaultInterstitialTimeoutSeconds() * 1000L;
        AdLog.d(LOG_TAG, "startDisplayTimeout: "+ timeout);

        mDisplayTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                onDisplayTimeout();
            }
        };

        // Start the time out
        getHandler().postDelayed(mDisplayTimeoutRunnable, timeout);
    }

    private void onDisplayTimeout() {
        AdLog.d(LOG_TAG, "onDisplayTimeout");

        // The abandon report is sent only when a creative is actually mid-load. The load failure
        // that follows is reported in every case.
        if (mLoadState == Interstitial.LoadState.LOADING_AD &&
                mCreativeAdapter != null &&
                mAdResult != null) {
            getReportService().reportFailedLoadLineItem(mAdResult.ad,
                    (System.currentTimeMillis() - mLoadStartTime),
                    AdEvent.FailedLoadLineItemCause.AdAbandoned, "displayTimeout");
        }
        handleAdLoadFailure(AdEvent.FailedLoadAdCause.Timeout,
                "onDisplayTimeout", null);
    }

    @Override
    void cancelDisplayTimeout() {
        AdLog.d(LOG_TAG, "cancelDisplayTimeout");

        if(mDisplayTimeoutRunnable != null) {
            getHandler().removeCallbacks(mDisplayTimeoutRunnable);
            mDisplayTimeoutRunnable = null;
        }
    }

    /**
     * The executor's expiry timeout posts this to getHandler(), so it runs on the thread of the
     * other load state changes.
     */
    private void retryPrecache() {
        // discardPrecache sets the state to IDLE, so the precache call that follows goes straight
        // to a new load.
        discardPrecache();

        precache();
    }

    @Override
    void startExpiryTimeout() {
        // Without eager reload no timer is started, and expiry is checked lazily in
        // isPrecacheExpired.
        if (MeldelixAdsManager.isEagerReloadExpiredAdEnabled()) {
            long timeout = getPrecacheTTL() * 1000L;
            AdLog.d(LOG_TAG, "startExpiryTimeout: "+ timeout);

            mExpiryTimeoutRunnable = new Runnable() {
                @Override
                public void run() {
                    // The scheduled task runs on an executor thread, so the discard and reload are
                    // posted to getHandler() to run where the other load-state changes happen.
                    getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            retryPrecache();
                        }
                    });
                }
            };

            // After destroyInternal has shut the executor down, no expiry task is scheduled.
            if (!executor.isShutdown()) {
                // Start the timeout, this will call the retryPrecache function after timeout ms.
                mExpiryTimeoutFuture = executor.schedule(mExpiryTimeoutRunnable, timeout, TimeUnit.MILLISECONDS);
            }
        }
    }

    @Override
    void cancelExpiryTimeout() {
        AdLog.d(LOG_TAG, "cancelExpiryTimeout");

        // cancel(true) interrupts the executor task if it is running. A retryPrecache already
        // posted to the handler is not removed by this.
        if(mExpiryTimeoutRunnable != null) {
            if (mExpiryTimeoutFuture != null) {
                // Cancel the scheduled retryPrecache call
                mExpiryTimeoutFuture.cancel(true);
                mExpiryTimeoutFuture = null;
            }
            mExpiryTimeoutRunnable = null;
        }
    }

    @Override
    protected void loadAd() {
        // A load starts only from IDLE, so repeated precache calls during a load do not send a
        // second request.
        if (getLoadState() != Interstitial.LoadState.IDLE) {
            return;
        }

        // Reservebid state from the previous ad is cleared, and mAdShown is reset, before the base
        // class starts the new request.
        resetReservebidState();
        super.loadAd();

        mRequestStartTime = System.currentTimeMillis();

        // Consent flags, the last loaded network name and demand parameters are added to the
        // targeting before the request is built from it.
        addConsentManagementValuesToTargetingParameters();

        String lastLoadedNetworkName = getLastLoadedNetworkName();
        if (lastLoadedNetworkName != null) {
            addTargetingParameter("lastLoadedNetworkName", new AdTargetingValue(lastLoadedNetworkName));
        }

        addDemandParametersToTargeting();

        // Requests line items for this single slot, capped at the configured maximum. The answer
        // arrives in onSelectAdsComplete with the same mRequestId.
        getRemoteService().selectAds(
                Collections.singletonList(getAdSlotName()),
                mRequestId,
                getLocalTargetingParameters(),
                getConfiguration().getMaxInterstitialLineItems(),
                this);
        MeldelixAdsManager.makeTrackCall("ZADE_tracing", "i12_loadAd", getAdSlotName(), null, null, null, Integer.toString(getConfiguration().getMaxInterstitialLineItems()), "madeSelectAdsCall");
    }

    @Override
    void loadAdCreative() {
        // The primary ad unit is claimed before the creative loads, so a reservebid session sees
        // the unit as taken.
        claimPrimaryAdUnit();
        super.loadAdCreative();
    }

    @Override
    protected void onBeforeDestroy(CreativeAdapter adapter) {
        // The claim is released before the base class destroys the adapter.
        releasePrimaryAdUnit();
        super.onBeforeDestroy(adapter);
    }


    private void addConsentManagementValuesToTargetingParameters (){
        // Sends the consent platform name and the current consent flags from
        // ConsentManagementContext as targeting values.
        addTargetingParameter("custom.cmpVendor", new AdTargetingValue("Usercentrics"));
        addTargetingParameter("custom.cmpEnable", new AdTargetingValue(ConsentManagementContext.cmpEnable));
        addTargetingParameter("custom.cmpShouldReprompt", new AdTargetingValue(ConsentManagementContext.cmpShouldReprompt));
        addTargetingParameter("custom.shouldCollectConsent", new AdTargetingValue(ConsentManagementContext.cmpShouldCollectConsent));
    }

    private boolean hasRevenue(){
        return mCreativeAdapter != null
                && mCreativeAdapter.getPublisherRevenue() != null;
    }

    /**
     * Public loaded-ad details need the on-loaded impression feature enabled and a known publisher
     * revenue.
     */
    private boolean canSetLoadedAdDetails(){
        return MeldelixAdsManager.isOnLoadedIlrdEnabled() && hasRevenue();
    }

    protected void setLoadedAdDetails(){
        mLoadedAdDetails = null;

        // The details are cleared first, so they stay null whenever the conditions are not met.
        if (canSetLoadedAdDetails()) {
            mLoadedAdDetails = new LoadedAdDetails(mAdResult.ad, mCreativeAdapter);
        }
    }

    private void skipReservebidIfFirstPartyAd(String currentAdNetwork) {
        ReservebidConfiguration config = ReservebidConfiguration.getInstance();
        // Only a report is sent here. No reservebid session is started for a first-party network.
        // The active slot is written as lineItemId:creativeId, for example 42:7.
        if (config.isEnabled() && ZMobileAdUtils.isFirstPartyAd(currentAdNetwork)) {
            String adUnitId = config.getAdUnitForAdSlot(getAdSlotName(), getAdSlotType());
            String activeSlot = mAdResult.ad.getLineItemId() + ":" + mAdResult.ad.getCreativeId();
            getReportService().reportReservebidSkipped(
                    getAdSlotName(),
                    mAdResult.ad.getImpressionId(),
                    adUnitId,
                    AdEvent.ReservebidSkipCause.FirstPartyAd,
                    activeSlot
            );
        }
    }

    protected void setInternalLoadedAdDetails(){
        mInternalLoadedAdDetails = null;

        // Needs a known publisher revenue and mAdResult.ad set, as it is after a creative has been
        // chosen.
        if (hasRevenue()) {
            mInternalLoadedAdDetails = new LoadedAdDetails(mAdResult.ad, mCreativeAdapter);
        }
    }


    @Override
    protected void reset(boolean force) {
        // Pending retries, the overall load deadline and the expiry timer are cancelled first, so
        // none can fire into the freshly reset state.
        cancelRetryLoadWaitDelay();
        cancelLoadTimeout();
        cancelExpiryTimeout();

        mHighValueAdState = HighValueAd.HighValueAdState.DISABLED;

        super.reset(force);
        // Each reset draws again whether the next ad is shown for real.
        mPretendToShowAd = !shouldShowAd();
        mGrantReward = false;

        mCloseAllowed = false;
    }

    @Override
    public void onLoadedAd(CreativeAdapter creativeAdapter, AdLifeCycleCallbackDetails callbackDetails) {
        // The network name is recorded even when the callback comes from an adapter that is no
        // longer current.
        setLastLoadedNetworkName(creativeAdapter.getEosNetworkName());
        // Make sure is from the expected CreativeAdapter instance
        if (mCreativeAdapter == creativeAdapter) {
            // On a current load, the value state is evaluated and the load and display timers are
            // stopped. The expiry timer is started before the base class announces the ad.
            refreshHighValueAdState(creativeAdapter);
            cancelLoadTimeout();
            cancelDisplayTimeout();
            startExpiryTimeout();

            super.onLoadedAd(creativeAdapter, callbackDetails);

            skipReservebidIfFirstPartyAd(creativeAdapter.getNetworkType());
        }
    }

    @Override
    public void onLoadedAd(ReservebidCreativeAdapter reservebidAdapter, AdLifeCycleCallbackDetails callBackDetails) {
        // Records the reservebid-capable adapter for later sessions, then follows the same load
        // steps as a regular adapter.
        this.mReservebidCreativeAdapter = reservebidAdapter;
        String adapterNetworkName = reservebidAdapter.getEosNetworkName();
        setLastLoadedNetworkName(adapterNetworkName);
        refreshHighValueAdState(reservebidAdapter);
        cancelLoadTimeout();
        cancelDisplayTimeout();
        startExpiryTimeout();

        super.onLoadedAd((CreativeAdapter) reservebidAdapter, callBackDetails);
        // Runs after the base load handling, so the reservebid session sees the primary as loaded
        // and still checks that nothing is displayed yet.
        scheduleReservebid();
    }

    @Override
    public void onFailedToLoadAd(CreativeAdapter creativeAdapter, String err, AdLifeCycleCallbackDetails callBackDetails) {
        // Make sure is from the expected CreativeAdapter instance
        if (mCreativeAdapter != creativeAdapter) {
            return;
        }

        // The creative timer is cancelled before the next line item's timer can be started.
        cancelCreativeLoadTimeout();

        // A third-party failure is reported as a provider failure, with an auction result marked
        // as not won. Its error is kept for a later unfulfilled report.
        if (mAdResult != null && mAdResult.ad != null && mAdResult.ad.getAdCreativeType() == LineItem.AdCreativeType.ThirdParty) {
            mProviderFailed = true;
            getReportService().reportFailedLoadLineItem(mAdResult.ad, System.currentTimeMillis() - mLoadStartTime, AdEvent.FailedLoadLineItemCause.ProviderFailed, err);
            getReportService().reportAuctionResults(
                    creativeAdapter.getPublisherRevenue(),
                    mAdResult.ad.getLineItemId(),
                    mAdResult.ad.getCreativeId(),
                    mAdResult.ad.getBidfloorEvaluationExpressionId(),
                    mAdResult.ad.getImpressionId(),
                    getTargetingKeywordsForReporting(creativeAdapter),
                    false,
                    err
            );
            mLastProviderError = err;
        } else {
            mFailedLoadAdCause = AdEvent.FailedLoadAdCause.LoadLineItemFailed;
            getReportService().reportFailedLoadLineItem(getAdSlotName(), mRequestId, null, System.currentTimeMillis() - mLoadStartTime, AdEvent.FailedLoadLineItemCause.LoadContentFailed, err);
        }

        // Falls through to the next line item, passing the adapter's callback details on to any
        // failure report.
        loadNextCreative(callBackDetails);
    }

    //============================================
    // Delegate methods
    //============================================

    @Override
    public float getVolumeForAd() {
        // With no delegates the volume is full, 1.0.
        if (mAdDelegates == null || mAdDelegates.isEmpty()) {
            return 1.0f;
        }

        if (mAdDelegateWithoutDap != null) {
            return mAdDelegateWithoutDap.getVolumeForAd(getAdSlotName());
        } else {
            // With no non-DAP delegate, the first delegate in the set's iteration order answers.
            return mAdDelegates.toArray(new InterstitialAdDelegate[]{})[0].getVolumeForAd(getAdSlotName());
        }
    }

    @Override
    void notifyDelegatesLoadedAd(AdLifeCycleCallbackDetails callBackDetails) {

        // Rebuilds the loaded-ad details before delegates are called, so a delegate reading them
        // during onLoadedAd sees the current ad.
        setLoadedAdDetails();
        Iterator<InterstitialAdDelegate> delegateIterator = createAdDelegatesIterator();
        while (delegateIterator.hasNext()) {
            delegateIterator.next().onLoadedAd(getAdSlotName());
        }

        // Extended delegates get the callback details in addition to the slot name.
        if (!mExtendedDelegates.isEmpty()) {
            Iterator<ExtendedInterstitialAdDelegate> extendedDelegatesIterator = createExtendedAdDelegatesIterator();
            while (extendedDelegatesIterator.hasNext()) {
                extendedDelegatesIterator.next().onLoadedAd(getAdSlotName(), callBackDetails);
            }
        }
    }

    @Override
    void notifyDelegatesLoadedAdInternal() {
        // Internal details are rebuilt here from revenue alone, independent of the on-loaded
        // feature flag.
        setInternalLoadedAdDetails();
        Iterator<InterstitialAdDelegate> delegateIterator = createAdDelegatesIterator();
        while (delegateIterator.hasNext()) {
            delegateIterator.next().onLoadedAdInternal(getAdSlotName());
        }

        if (!mExtendedDelegates.isEmpty()) {
            Iterator<ExtendedInterstitialAdDelegate> extendedDelegatesIterator = createExtendedAdDelegatesIterator();
            while (extendedDelegatesIterator.hasNext()) {
                extendedDelegatesIterator.next().onLoadedAdInternal(getAdSlotName());
            }
        }
    }

    @Override
    void notifyDelegatesFailedToLoadAd(AdLifeCycleCallbackDetails callBackDetails) {
        Iterator<InterstitialAdDelegate> delegateIterator = createAdDelegatesIterator();
        while (delegateIterator.hasNext()) {
            delegateIterator.next().onFailedToLoadAd(getAdSlotName());
        }

        if (!mExtendedDelegates.isEmpty()) {
            Iterator<ExtendedInterstitialAdDelegate> extendedDelegatesIterator = createExtendedAdDelegatesIterator();
            while (extendedDelegatesIterator.hasNext()) {
                extendedDelegatesIterator.next().onFailedToLoadAd(getAdSlotName(), callBackDetails);
            }
        }
    }

    @Override
    void notifyDelegatesFailedMemoryThreshold(String message) {
        Iterator<InterstitialAdDelegate> delegateIterator = createAdDelegatesIterator();
        while (delegateIterator.hasNext()) {
            delegateIterator.next().onFailedMemoryThreshold(message, getAdSlotName(), mSurfaceName);
        }

        if (!mExtendedDelegates.isEmpty()) {
            Iterator<ExtendedInterstitialAdDelegate> extendedDelegatesIterator = createExtendedAdDelegatesIterator();
            while (extendedDelegatesIterator.hasNext()) {
                extendedDelegatesIterator.next().onFailedMemoryThreshold(message, getAdSlotName(), mSurfaceName);
            }
        }
    }

    @Override
    void notifyDelegatesDisplayedAd() {
        setLoadedAdDetails();
        Iterator<InterstitialAdDelegate> delegateIterator = createAdDelegatesIterator();
        while (delegateIterator.hasNext()) {
            delegateIterator.next().onDisplayedAd(getAdSlotName(), mSurfaceName);
        }

        if (!mExtendedDelegates.isEmpty()) {
            Iterator<ExtendedInterstitialAdDelegate> extendedDelegatesIterator = createExtendedAdDelegatesIterator();
            while (extendedDelegatesIterator.hasNext()) {
                extendedDelegatesIterator.next().onDisplayedAd(getAdSlotName(), mSurfaceName);
            }
        }
    }

    @Override
    void notifyDelegatesFailedToDisplayAd(boolean onscreen, AdLifeCycleCallbackDetails callBackDetails) {
        Iterator<InterstitialAdDelegate> delegateIterator = createAdDelegatesIterator();
        while (delegateIterator.hasNext()) {
            delegateIterator.next().onFailedToDisplayAd(getAdSlotName(), onscreen, mSurfaceName);
        }

        if (!mExtendedDelegates.isEmpty()) {
            Iterator<ExtendedInterstitialAdDelegate> extendedDelegatesIterator = createExtendedAdDelegatesIterator();
            while (extendedDelegatesIterator.hasNext()) {
                extendedDelegatesIterator.next().onFailedToDisplayAd(getAdSlotName(), onscreen, mSurfaceName, callBackDetails);
            }
        }
    }

    @Override
    void notifyDelegatesDismissedAd() {
        setLoadedAdDetails();
        Iterator<InterstitialAdDelegate> delegateIterator = createAdDelegatesIterator();
        while (delegateIterator.hasNext()) {
            // The dismiss callback reports whether reward credit was granted, along with the
            // surface name.
            delegateIterator.next().onDismissedAd(getAdSlotName(), mRewardCreditGranted, mSurfaceName);
        }

        if (!mExtendedDelegates.isEmpty()) {
            Iterator<ExtendedInterstitialAdDelegate> extendedDelegatesIterator = createExtendedAdDelegatesIterator();
            while (extendedDelegatesIterator.hasNext()) {
                extendedDelegatesIterator.next().onDismissedAd(getAdSlotName(), mRewardCreditGranted, mSurfaceName);
            }
        }
    }

    @Override
    void notifyDelegatesSkippedAd() {
        Iterator<InterstitialAdDelegate> delegateIterator = createAdDelegatesIterator();
        while (delegateIterator.hasNext()) {
            delegateIterator.next().onSkippedAd(getAdSlotName());
        }

        if (!mExtendedDelegates.isEmpty()) {
            Iterator<ExtendedInterstitialAdDelegate> extendedDelegatesIterator = createExtendedAdDelegatesIterator();
            while (extendedDelegatesIterator.hasNext()) {
                extendedDelegatesIterator.next().onSkippedAd(getAdSlotName());
            }
        }
    }
    private Iterator<InterstitialAdDelegate> createAdDelegatesIterator() {
        // Iterates over a copy, so a delegate that adds or removes delegates during a callback
        // does not change the set being iterated.
        Set<InterstitialAdDelegate> tempHashSet = new HashSet<InterstitialAdDelegate>();
        tempHashSet.addAll(mAdDelegates);
        return tempHashSet.iterator();
    }

    private Iterator<ExtendedInterstitialAdDelegate> createExtendedAdDelegatesIterator() {
        Set<ExtendedInterstitialAdDelegate> tempHashSet = new HashSet<ExtendedInterstitialAdDelegate>();
        tempHashSet.addAll(mExtendedDelegates);
        return tempHashSet.iterator();
    }

    //============================================
    // AdTracker
    //============================================

    @Override
    public void onClickedAd(CreativeAdapter creativeAdapter) {
        // Delegates are told of the click only when the line item's slot type is Interstitial,
        // while the base click handling runs in every case. mAdResult.ad must be set.
        if (mAdResult.ad.getAdSlotType().equals(LineItem.AdSlotType.Interstitial)) {
            Iterator<InterstitialAdDelegate> delegateIterator = createAdDelegatesIterator();
            while (delegateIterator.hasNext()) {
                delegateIterator.next().onClickedAd(getAdSlotName(), mSurfaceName);
            }

            if (!mExtendedDelegates.isEmpty()) {
                Iterator<ExtendedInterstitialAdDelegate> extendedDelegatesIterator = createExtendedAdDelegatesIterator();
                while (extendedDelegatesIterator.hasNext()) {
                    extendedDelegatesIterator.next().onClickedAd(getAdSlotName(), mSurfaceName);
                }
            }
        }

        super.onClickedAd(creativeAdapter);
    }

    @Override
    public void onReservebidAdLoaded(ReservebidCreativeAdapter creativeAdapter, double reservebidPublisherRevenue) {
        // The callback counts only for the current adapter and a live session. Results arriving
        // after teardown or a new load are dropped.
        synchronized (mReservebidLock) {
            if (mCreativeAdapter != creativeAdapter || mReservebidSession == null) {
                return;
            }
            mReservebidSession.onLoadComplete();

            // Once the primary ad has been shown, the reservebid result is not used and its ad is
            // destroyed.
            if (mAdShown) {
                AdLog.d(LOG_TAG, "onReservebidAdLoaded: Ignoring because primary ad was already shown");
                terminateReservebid();
                return;
            }

            double primaryRevenue = creativeAdapter.getRevenue();
            // The reservebid ad must pay strictly more. With a primary revenue of 0.004 and a
            // reservebid revenue of 0.004 the session is aborted and the primary stays.
            if (primaryRevenue >= reservebidPublisherRevenue) {
                AdLog.d(LOG_TAG, "onReservebidAdLoaded: Reservebid revenue not greater than primary. " +
                        "Primary=" + primaryRevenue + " Reservebid=" + reservebidPublisherRevenue);
                getReportService().reportReservebidAborted(
                        getAdSlotName(),
                        mAdResult.ad.getImpressionId(),
                        mReservebidSession.getReservebidAdUnitId(),
                        mReservebidSession.calculateLoadTime(),
                        AdEvent.ReservebidAbortCause.BidfloorDisrespected
                );
                terminateReservebid();
                return;
            }

            // Promotion happens while the lock is still held, so showDirectAd sees either the old
            // state or the fully promoted one.
            creativeAdapter.promoteReservebidAd();
            onReservebidAdPromoted(creativeAdapter, reservebidPublisherRevenue);
        }
    }

    protected void onReservebidAdPromoted(ReservebidCreativeAdapter creativeAdapter, double reservebidPublisherRevenue) {
        // Once the reservebid ad is promoted, both the primary claim and the session's claim on
        // the ad unit are released.
        releasePrimaryAdUnit();
        if (mReservebidSession != null) {
            mReservebidSession.releaseAdUnit();
        }
        refreshHighValueAdState(creativeAdapter);
        if (mAdResult != null) {
            trackLoadedAdForDemand(mAdResult.ad, creativeAdapter);
        }
        // The load report needs the session's ad unit and load time, so it is skipped without a
        // session.
        if (mReservebidSession == null) return;

        String impressionId = mAdResult != null && mAdResult.ad != null ? mAdResult.ad.getImpressionId() : null;
        getReportService().reportReservebidAdLoaded(
                getAdSlotName(),
                impressionId,
                creativeAdapter.getCreativeId(),
                mReservebidSession.getReservebidAdUnitId(),
                creativeAdapter.getNetworkType(),
                creativeAdapter.getLoadedAdRevenue(),
                reservebidPublisherRevenue,
                mReservebidSession.calculateLoadTime(),
                creativeAdapter.getNetworkType());
    }

    @Override
    public boolean isHighValueAd() {
        return mHighValueAdState == HighValueAd.HighValueAdState.HIGH_VALUE;
    }

    @Override
    public HighValueAd.HighValueAdState getHighValueAdState() {
        return mHighValueAdState;
    }

    protected void refreshHighValueAdState(CreativeAdapter creativeAdapter) {
        // Only third-party line items are evaluated, using the adapter's publisher revenue and the
        // slot type.
        if (mAdResult != null && mAdResult.ad != null && mAdResult.ad.getAdCreativeType() == LineItem.AdCreativeType.ThirdParty) {
            HighValueAd.HighValueAdState newState = HighValueAdEvaluator.evaluate(
                    creativeAdapter != null ? creativeAdapter.getPublisherRevenue() : null,
                    mAdResult.ad.getAdSlotType(),
                    MeldelixAdsManager.getHighValueAdConfig()
            );

            // Delegates are notified only on a real change. A DISABLED result never replaces the
            // current state, which only reset returns to DISABLED.
            if (newState != mHighValueAdState && newState != HighValueAd.HighValueAdState.DISABLED) {
                mHighValueAdState = newState;
                notifyDelegatesHighValueAdEvaluated();
            }
        }
    }

    protected void notifyDelegatesHighValueAdEvaluated() {
        // The impression id comes from the current result, or is derived from the request id.
        String impressionId = getImpressionId(mAdResult, getRequestId());

        Iterator<InterstitialAdDelegate> delegateIterator = createAdDelegatesIterator();
        while (delegateIterator.hasNext()) {
            delegateIterator.next().onHighValueAdEvaluated(this, impressionId);
        }

        if (!mExtendedDelegates.isEmpty()) {
            Iterator<ExtendedInterstitialAdDelegate> extendedDelegatesIterator = createExtendedAdDelegatesIterator();
            while (extendedDelegatesIterator.hasNext()) {
                extendedDelegatesIterator.next().onHighValueAdEvaluated(this, impressionId);
            }
        }
    }

    @Override
    public void onReservebidAdLoadFailed(ReservebidCreativeAdapter creativeAdapter, boolean noFill) {
        synchronized (mReservebidLock) {
            // Same guard as for a successful load: stale adapters and finished sessions are
            // ignored.
            if (mCreativeAdapter != creativeAdapter || mReservebidSession == null) {
                return;
            }
            mReservebidSession.onLoadComplete();
            // No fill is reported as failing to find a better price. Any other failure is reported
            // as a load failure.
            getReportService().reportReservebidAborted(
                    getAdSlotName(),
                    mAdResult.ad.getImpressionId(),
                    mReservebidSession.getReservebidAdUnitId(),
                    mReservebidSession.calculateLoadTime(),
                    noFill ? AdEvent.ReservebidAbortCause.FailedToFetchABetterPrice :
                            AdEvent.ReservebidAbortCause.LoadFailed
            );
            terminateReservebid();
        }
    }

    @Override
    protected void showDirectAd(String surface) {
        CreativeAdapter primary;
        boolean reservebidEligible;
        ReservebidCreativeAdapter reservebid;
        // The choice of ad is made under the lock, but the adapter is shown after the lock is
        // released.
        synchronized (mReservebidLock) {
            primary = mCreativeAdapter;
            if (mReservebidSession == null) {
                reservebid = null;
                reservebidEligible = false;
            } else {
                if (mAdShown) {
                    return;
                }
                // mAdShown is set once per session, so a second show during the same session
                // returns early. Reservebid callbacks arriving later see the flag and stop.
                mAdShown = true;
                reservebid = mReservebidCreativeAdapter;

                // The reservebid ad is used only when the adapter reports it as the reservebid ad
                // and its ad has been created. Otherwise a running session is cancelled and
                // reported.
                reservebidEligible = isReservebidAd() &&
                        reservebid != null &&
                        reservebid.isReservebidAdCreated();

                if (!reservebidEligible) {
                    cancelReservebidAndReport();
                }
            }
        }
        // Without reservebid the primary adapter is shown. A null adapter means teardown already
        // happened, and that is reported as a display failure.
        if (!reservebidEligible) {
            if (primary != null) {
                primary.showDirectAd(surface);
            } else {
                handleShowFailedAfterTeardown("showDirectAd: the creative adapter was already destroyed");
            }
            return;
        }
        // showReservebidAd returning false is treated as the reservebid ad having been destroyed.
        if (reservebid != null) {
            if (!reservebid.showReservebidAd(surface)) {
                handleShowFailedAfterTeardown("showReservebidAd: the reservebid ad was already destroyed");
            }
        } else {
            handleShowFailedAfterTeardown("showDirectAd: the reservebid adapter was already destroyed");
        }
    }

    private void handleShowFailedAfterTeardown(String msg) {
        AdLog.i(LOG_TAG, msg);
        // Reported as a display failure with code 0 in the callback details.
        handleAdFailure(AdEvent.FailedAdCause.DisplayFailed, msg, false,
                new AdLifeCycleCallbackDetails(AdEvent.FailedAdCause.DisplayFailed.toString(), msg, 0));
    }

    private void cancelReservebidAndReport() {
        if (mReservebidCreativeAdapter == null) {
            return;
        }
        // A session that is missing or already finished has nothing to cancel or report.
        if (mReservebidSession == null || mReservebidSession.isFinished()) {
            return;
        }

        mReservebidSession.cancel();
        // The abort cause depends on whether the reservebid ad had been created before the show.
        getReportService().reportReservebidAborted(
                getAdSlotName(),
                mAdResult.ad.getImpressionId(),
                mReservebidSession.getReservebidAdUnitId(),
                mReservebidSession.calculateLoadTime(),
                mReservebidCreativeAdapter.isReservebidAdCreated() ?
                        AdEvent.ReservebidAbortCause.ShowBeforeLoad :
                        AdEvent.ReservebidAbortCause.ShowBeforeTimeout
        );
        terminateReservebid();
    }

    @Override
    public void setReportingAdSlotName(String adslotName) {
        // Empty names are ignored. A valid name also goes to the current line item, so its reports
        // use the same name.
        if (!TextUtils.isEmpty(adslotName)) {
            super.setReportingAdSlotName(adslotName);
            if (mAdResult != null && mAdResult.ad != null) {
                mAdResult.ad.setReportingAdSlotName(adslotName);
            }
        }
    }

    @Override
    public void resetReportingAdSlotName() {
        this.setReportingAdSlotName(getAdSlotName());
    }

    //============================================
    // SurfacingManager
    //============================================

    @Override
    public void didSurface() {
        // Each no-argument surfacing method forwards a null location. Reports are sent only when a
        // select-ads result exists.
        didSurface(null);
    }

    @Override
    public void didSurface(String location) {
        AdLog.d(LOG_TAG, String.format("didSurface at '%s'", location));
        if (mAdResult != null) {
            getReportService().reportSurfaced(mAdResult.ad, location);
        }
    }

    @Override
    public void didSurfaceClick() {
        didSurfaceClick(null);
    }

    @Override
    public void didSurfaceClick(String location) {
        AdLog.d(LOG_TAG, String.format("didSurfaceClick at '%s'", location));
        if (mAdResult != null) {
            getReportService().reportSurfaceClick(mAdResult.ad, location);
        }
    }

    @Override
    public void didPrompt() {
        didPrompt(null);
    }

    @Override
    public void didPrompt(String location) {
        AdLog.d(LOG_TAG, String.format("didPrompt at '%s'", location));
        if (mAdResult != null) {
            getReportService().reportPrompted(mAdResult.ad, location);
        }
    }

    @Override
    public void didPromptAccept() {
        didPromptAccept(null);
    }

    @Override
    public void didPromptAccept(String location) {
        AdLog.d(LOG_TAG, String.format("didPromptAccept at '%s'", location));
        if (mAdResult != null) {
            getReportService().reportPromptAccept(mAdResult.ad, location);
        }
    }

    @Override
    public void didNotOfferAd() {
        // Nothing is reported once an ad is displayed.
        if (getDisplayState() == Interstitial.DisplayState.DISPLAYED_AD ) {
            return;
        }
        String impressionId = getImpressionId(mAdResult, getRequestId());
        // No result is reported as NoAd, a server-unfulfilled result as unfulfilled with the last
        // provider error, and anything else as LoadFailed.
        if (mAdResult == null) {
            getReportService().reportUnavailable(getAdSlotName(), null, null, AdEvent.FailedAdCause.NoAd);
        } else if (!TextUtils.isEmpty(mAdResult.serverUnfulfilledBitmask)) {
            getReportService().reportUnfulfilled(getAdSlotName(), impressionId, getUnfulfilledMask(mAdResult), mLastProviderError);
        } else {
            getReportService().reportUnavailable(getAdSlotName(), impressionId, mAdResult, AdEvent.FailedAdCause.LoadFailed);
        }
    }

    @Override
    public String offerImageUrl() {
        if (mAdResult == null) {
            return null;
        }
        LineItem ad = mAdResult.ad;
        // Only an available ad offers an image. The first branded asset with a non-empty payload
        // supplies it.
        if (ad != null && isAvailable()) {
            for (AdContent content: ad.getAdContents()) {
                if (content != null &&
                        content.getContentClass() == AdContent.ContentClass.BRANDED_ASSET &&
                        !TextUtils.isEmpty(content.getPayload()) ) {
                    return content.getPayload();
                }
            }
        }
        return null;
    }

    @Override
    public BrandedHudIcon getBrandedHudIcon() {
        if (mAdResult == null) {
            return null;
        }
        LineItem ad = mAdResult.ad;
        if (ad != null && isAvailable()) {
            // Same search as offerImageUrl, but the branded asset's text and size also go into the
            // icon.
            for (AdContent content: ad.getAdContents()) {
                if (content != null &&
                        content.getContentClass().equals(AdContent.ContentClass.BRANDED_ASSET) &&
                        !TextUtils.isEmpty(content.getPayload())) {
                    return new BrandedHudIcon(
                            content.getPayload(),
                            content.getOfferText(),
                            content.getOfferSubText(),
                            content.getHeight(),
                            content.getWidth()
                    );
                }
            }
        }
        return null;
    }

    @Override
    public LoadedAdDetails getLoadedAdDetails(){
        return mLoadedAdDetails;
    }

    @Override
    public LoadedAdDetails getInternalLoadedAdDetails(){
        return mInternalLoadedAdDetails;
    }

    @Override
    public String getAdCreativeType() {
        if (mAdResult != null && mAdResult.ad != null && mAdResult.ad.getAdCreativeType() != null) {
            return mAdResult.ad.getAdCreativeType().getKey();
        }
        return null;
    }

    double getRevenue() {
        // Without an adapter or a known revenue, this returns LOWEST_REVENUE, which is 0.
        double revenue = LOWEST_REVENUE;
        if (mCreativeAdapter != null && mCreativeAdapter.getRevenue() != null) {
            revenue = mCreativeAdapter.getRevenue();
        }
        return revenue;
    }

    int getPriority() {
        // Without a line item from the adapter, this returns LOWEST_PRIORITY, the largest int
        // value.
        int priority = LOWEST_PRIORITY;
        LineItem lineItem = getCreativeLineItem();
        if (lineItem != null) {
            priority = lineItem.getPriority();
        }
        return priority;
    }

    private LineItem getCreativeLineItem() {
        LineItem lineItem = null;
        // Only a BaseCreativeAdapter exposes its line item. Any other adapter type yields null.
        if (mCreativeAdapter instanceof BaseCreativeAdapter) {
            lineItem = ((BaseCreativeAdapter) mCreativeAdapter).mAd;
        }
        return lineItem;
    }

    public boolean hasNonDapDelegate() {
        return (mAdDelegateWithoutDap != null);
    }

    private void notifyFullScreenAdObserversAdDestroyed() {
        // Observers are told only when another surfacing point still holds this controller, that
        // is, when the count is above 1.
        if (!mFullScreenAdObservers.isEmpty() && hasOtherSurfacingPoints()) {
            for (FullScreenAdObserver fullScreenAdObserver : mFullScreenAdObservers) {
                fullScreenAdObserver.destroyFullScreenAd();
            }
        }

    }

    @Override
    public void onReceivedIlrd(String ilrdToken) {
        // Impression-level revenue data is sent to the client and reported, and a pending reward
        // is granted afterwards.
        sendIlrdToClient(mAdResult, mCreativeAdapter);

        reportImpressionIlrd();

        if(mGrantReward){
            onIncentivizedAdCredit();
        }
    }

    //============================================
    // Reservebid
    //============================================

    // Should be called in a locked context
    private void terminateReservebid() {
        // The reservebid ad is destroyed and the session cancelled. Clearing both fields makes
        // later reservebid callbacks fail their session check.
        if (mReservebidCreativeAdapter != null) {
            mReservebidCreativeAdapter.destroyReservebidAd();
        }
        if (mReservebidSession != null) {
            mReservebidSession.cancel();
        }

        mReservebidSession = null;
        mReservebidCreativeAdapter = null;
    }

    // Overrides destroyCreativeAdapter in BaseInterstitialController
    @Override
    void destroyCreativeAdapter() {
        // Reservebid teardown and adapter destruction happen under one lock, so a reservebid
        // callback cannot act in between.
        synchronized (mReservebidLock) {
            terminateReservebid();

            super.destroyCreativeAdapter();
        }
    }

    private void resetReservebidState() {
        synchronized (mReservebidLock) {
            // The extra cancel before terminateReservebid repeats what terminateReservebid does.
            // mAdShown is cleared so that the next ad can be shown.
            if (mReservebidSession != null) {
                mReservebidSession.cancel();
            }
            terminateReservebid();
            mAdShown = false;
        }
    }

    private void claimPrimaryAdUnit() {
        // The ad unit id is the vic of the current adapter's content, or null.
        AdContent adContent = mCreativeAdapter != null ? mCreativeAdapter.getAdContent() : null;
        String primaryAdUnitId = adContent != null ? adContent.getVic() : null;

        synchronized (mReservebidLock) {
            // Nothing is done when the same unit is already held, or when both ids are null.
            if (Objects.equals(mPrimaryAdUnitId, primaryAdUnitId)) {
                // The ad unit is already claimed or is null
                return;
            }

            releasePrimaryAdUnitLocked();

            // Any earlier claim is released first. The new id is recorded only when the claim
            // succeeds, so a failed claim leaves nothing held.
            if (ReservebidSession.claimActiveAdUnit(
                    primaryAdUnitId,
                    getAdSlotName(),
                    ReservebidSession.AdUnitOwner.Primary
            )) {
                mPrimaryAdUnitId = primaryAdUnitId;
            }
        }
    }

    private void releasePrimaryAdUnit() {
        synchronized (mReservebidLock) {
            releasePrimaryAdUnitLocked();
        }
    }

    // Should be called in a locked context
    private void releasePrimaryAdUnitLocked() {
        // Releasing with nothing claimed does nothing, so teardown may call this more than once.
        if (mPrimaryAdUnitId == null) {
            return;
        }
        ReservebidSession.releaseActiveAdUnit(
                mPrimaryAdUnitId,
                getAdSlotName(),
                ReservebidSession.AdUnitOwner.Primary
        );

        mPrimaryAdUnitId = null;
    }

    private void scheduleReservebid() {
        ReservebidConfiguration config = ReservebidConfiguration.getInstance();
        // Eligibility checks run outside the lock. The adapter is checked again under the lock
        // before the session is created.
        if (!config.isEnabled()) {
            return;
        }
        if (executor.isShutdown() || mReservebidCreativeAdapter == null ||
                getDisplayState() != Interstitial.DisplayState.IDLE) {
            AdLog.d(LOG_TAG, "Unable to schedule reservebid load");
            return;
        }

        // Loaded revenue is scaled by 1000 to a CPM: a revenue of 0.002 becomes 2.0.
        double loadedRevenueCpm = mReservebidCreativeAdapter.getLoadedAdRevenue() * 1000.0d;

        String adUnitId = config.getAdUnitForAdSlot(getAdSlotName(), getAdSlotType());
        // Frequency-cap results from the server and the current impression depth for this slot
        // type also feed the eligibility check.
        Map sessionFrequencyCapResults = mAdResult != null ? mAdResult.sessionFrequencyCapResults : null;
        int currentImpressionDepth =
                MeldelixAdsImpressionTracker.getInstance().getImpressionDepth(getAdSlotType());
        ReservebidConfiguration.ReservebidEligibilityResult eligibilityResult = config.evaluateEligibility(
                getAdSlotType(),
                loadedRevenueCpm,
                getAdSlotName(),
                mReservebidCreativeAdapter.getNetworkName(),
                sessionFrequencyCapResults,
                currentImpressionDepth);

        if (!eligibilityResult.isEligible()) {
            AdLog.d(LOG_TAG, "Reservebid skipped: " + eligibilityResult.skipCause.reasonString);
            getReportService().reportReservebidSkipped(
                    getAdSlotName(),
                    mAdResult.ad.getImpressionId(),
                    adUnitId,
                    eligibilityResult.skipCause,
                    eligibilityResult.skipDetails
            );
            return;
        }

        boolean adUnitClaimLost;
        synchronized (mReservebidLock) {
            // The adapter may have been torn down since the check above, and then nothing is
            // scheduled.
            if (mReservebidCreativeAdapter == null) {
                AdLog.d(LOG_TAG, "Unable to schedule reservebid load");
                return;
            }

            ReservebidSession session = new ReservebidSession(
                    mReservebidCreativeAdapter,
                    loadedRevenueCpm,
                    getAdSlotName(),
                    mAdResult.ad.getImpressionId(),
                    eligibilityResult
            );

            // If another owner already holds the ad unit, no session is stored. The skip is
            // reported after the lock is released, naming the slot that holds the unit.
            if (!session.claimAdUnit()) {
                adUnitClaimLost = true;
            } else {
                adUnitClaimLost = false;

                mReservebidSession = session;
                session.schedule(executor, getReportService());
            }
        }
        if (adUnitClaimLost) {
            AdLog.d(LOG_TAG, "Reservebid skipped: "
                    + AdEvent.ReservebidSkipCause.AdUnitClaimLost.reasonString);
            getReportService().reportReservebidSkipped(
                    getAdSlotName(),
                    mAdResult.ad.getImpressionId(),
                    eligibilityResult.adUnitId,
                    AdEvent.ReservebidSkipCause.AdUnitClaimLost,
                    ReservebidSession.getActiveSlotName(eligibilityResult.adUnitId)
            );
        }
    }

    @Override
    public void onAdCollapsed() {}

    @Override
    public void onAdResized() {}
}
