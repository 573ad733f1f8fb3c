/*
 * Relays interstitial ad lifecycle callbacks to a named Unity object, tagging each message with
 * the interstitial's hashCode and, for most messages, its loaded ad details. Most callbacks go
 * through private sendJsonMessageInBackground overloads that chain from a vendor-only form down to
 * the one that calls UnityHelper.sendNativeAdMessageInBackground. Dismissal and high-value
 * evaluation call UnityHelper directly with their extra fields. Messages on the overload path are
 * dropped when the ad or the object name is null.
 */
package com.meldelix.sdk.mobileads.unity;

import com.meldelix.sdk.mobileads.InterstitialAd;
import com.meldelix.sdk.mobileads.InterstitialAdDelegate;
import com.meldelix.sdk.mobileads.LoadedAdDetails;
import com.meldelix.sdk.mobileads.model.LineItem;

public class UnityInterstitialAdDelegate implements InterstitialAdDelegate, UnityNativeInterface {

    protected static final String EMPTY_STRING = "";
    protected InterstitialAd m_interstitialAd;
    protected String m_unityObjectName;

    public UnityInterstitialAdDelegate(InterstitialAd interstitialAd, String unityObjectName) {
        m_interstitialAd = interstitialAd;
        m_unityObjectName = unityObjectName;
    }

    /**
     * Turns a null vendor into an empty string, so Unity messages never carry a null surface name.
     */
    protected String formatSurfaceName(String surfaceName) {
        return (surfaceName == null) ? EMPTY_STRING : surfaceName;
    }

    @Override
    public void onLoadedAd(String video) {
        // The creative type is passed in the errorMessage position of the four-argument overload,
        // with vendor and error code null.
        sendJsonMessageInBackground("OnInterstitialAdLoaded", null, null, m_interstitialAd.getAdCreativeType());
    }

    @Override
    public void onLoadedAdInternal(String video) {
        if(m_interstitialAd != null) {
            // Uses the internal loaded ad details rather than getLoadedAdDetails, and a null
            // placement.
            sendJsonMessageInBackground("OnInterstitialAdLoadedInternal", null, null, m_interstitialAd.getAdCreativeType(), null, m_interstitialAd.getInternalLoadedAdDetails());
        }
    }

    @Override
    public void onFailedToLoadAd(String video) {
        sendJsonMessageInBackground("OnInterstitialAdFailedToLoad", EMPTY_STRING);
    }

    @Override
    public void onDisplayedAd(String video, String vendor) {
        sendJsonMessageInBackground("OnInterstitialAdDisplayed", formatSurfaceName(vendor));
    }

    @Override
    public void onSkippedAd(String video) {
        sendJsonMessageInBackground("OnInterstitialAdSkipped", EMPTY_STRING);
    }

    @Override
    public float getVolumeForAd(String video) {
        // Returns 0 for every ad; the video argument is not read.
        return 0;
    }

    @Override
    public void onFailedToDisplayAd(String video, boolean ready, String vendor) {
        sendJsonMessageInBackground("OnInterstitialAdFailedToDisplay", formatSurfaceName(vendor));
    }

    @Override
    public void onDismissedAd(String video, boolean completed, String vendor) {
        // Needs both the ad and the object name, because this method calls UnityHelper directly
        // and reads the loaded details itself. An empty impression id is sent when no details are
        // loaded.
        if (m_interstitialAd == null || m_unityObjectName == null) return;

        LoadedAdDetails loadedAdDetails = m_interstitialAd.getLoadedAdDetails();
        String impressionId = (loadedAdDetails == null) ? EMPTY_STRING : loadedAdDetails.getImpressionId();

        UnityHelper.sendNativeAdMessageInBackground(
                m_unityObjectName,
                "OnInterstitialAdDismissed",
                m_interstitialAd.hashCode(),
                formatSurfaceName(vendor),
                impressionId,
                EMPTY_STRING,
                loadedAdDetails,
                EMPTY_STRING,
                null,
                null,
                completed);
    }

    @Override
    public void onClickedAd(String video, String vendor) {
        sendJsonMessageInBackground("OnInterstitialAdClicked", formatSurfaceName(vendor));
    }

    @Override
    public void onFailedMemoryThreshold(String adPlacement, String impressionId, String vendor) {
        if(m_interstitialAd != null) {
            sendJsonMessageInBackground("OnInterstitialAdFailedMemoryThreshold", formatSurfaceName(vendor), EMPTY_STRING, EMPTY_STRING, adPlacement, m_interstitialAd.getLoadedAdDetails());
        }
    }

    @Override
    public void onHighValueAdEvaluated(InterstitialAd ad, String vendor) {
        sendHighValueAdJsonMessage(ad, vendor);
    }

    protected void sendHighValueAdJsonMessage(InterstitialAd ad, String vendor) {
        if (m_interstitialAd != null && m_unityObjectName != null) {
            // Sends the evaluated ad that was passed in, but tags the message with this delegate's
            // own interstitial hashCode.
            UnityHelper.sendHighValueAdJsonMessageInBackground(
                    m_unityObjectName,
                    "OnHighValueInterstitialAdUpdated",
                    m_interstitialAd.hashCode(),
                    ad,
                    vendor == null ? EMPTY_STRING : vendor,
                    LineItem.AdSlotType.Interstitial);
        }
    }

    private void sendJsonMessageInBackground(String methodName, String vendor, String errorCode, String errorMessage, String placement, LoadedAdDetails loadedAdDetails) {
        // Only this final overload checks the object name. It reads m_interstitialAd.hashCode(),
        // so it must be reached with a non-null ad.
        if (m_unityObjectName != null) {
            UnityHelper.sendNativeAdMessageInBackground(
                    m_unityObjectName,
                    methodName,
                    m_interstitialAd.hashCode(),
                    vendor,
                    errorCode,
                    errorMessage,
                    loadedAdDetails,
                    placement);
        }
    }

    private void sendJsonMessageInBackground(String methodName, String vendor) {
        // Fills in an empty error code and error message.
        sendJsonMessageInBackground(methodName, vendor, "", "");
    }

    private void sendJsonMessageInBackground(String methodName, String vendor, String errorCode, String errorMessage) {
        if (m_interstitialAd != null) {
            // The loaded ad details are fetched at send time, and the placement is empty.
            sendJsonMessageInBackground(methodName, vendor, errorCode, errorMessage, EMPTY_STRING, m_interstitialAd.getLoadedAdDetails());
        }
    }
}
