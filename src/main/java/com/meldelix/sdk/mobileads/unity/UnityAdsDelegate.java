/*
 * Forwards SDK-level callbacks to a named Unity object as background messages through UnityHelper.
 * These cover credits, session start, mediator initialization, auth sessions and impression
 * tracking. Each Unity message is skipped when no object name was given, but
 * mediatorSdkInitializationFinished still flushes pending report events. Session and
 * initialization messages carry a small JSON object with sdk, message and isInitSuccessful keys.
 * Impression data can instead go straight to a registered callback.
 */
package com.meldelix.sdk.mobileads.unity;

import android.util.Log;

import com.meldelix.sdk.mobileads.AdsDelegate;
import com.meldelix.sdk.mobileads.MeldelixImpressionData;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;
import com.meldelix.sdk.mobileads.util.AdLog;
import com.meldelix.sdk.mobileads.util.ZMobileAdUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class UnityAdsDelegate implements AdsDelegate, UnityNativeInterface {

    private static String LOG_TAG = "UnityAdsDelegate";
    private final String UNITY_DEFAULT_MESSAGE = ":";
    /**
     * Key strings of the JSON payload that Unity receives for session and initialization messages.
     */
    private final String UNITY_SDK = "sdk";
    private final String UNITY_MESSAGE = "message";
    private final String UNITY_IS_INIT_SUCCESSFUL = "isInitSuccessful";
    private final String UNITY_EMPTY_JSON_STRING = "{}";

    private String m_unityObjectName;

    public UnityAdsDelegate(String unityObjectName) {
        m_unityObjectName = unityObjectName;
    }

    @Override
    public void processCredit(IncentivizedCredit credit) {
        // A credit without an impression id is dropped, since saveCredit takes that id as its
        // first argument.
        if (m_unityObjectName == null || credit.getImpressionId() == null) return;

        try {
            // Serialization runs first, so a JSONException skips both the save and the message and
            // is only logged.
            String serializedCredit = UnityHelper.serializeUnityCredit(credit);
            UnityHelper.saveCredit(credit.getImpressionId(), credit);
            UnityHelper.sendMessageInBackground(m_unityObjectName, "OnCreditAvailable", serializedCredit);
        } catch (JSONException e) {
            AdLog.e(LOG_TAG, String.format("processCredit(): failed to send credit to Unity, impressionId=%s", credit.getImpressionId()));
        }
    }

    @Override
    public void sessionStartSuccessful(String testMode, String adMessage) {
        if (m_unityObjectName != null) {
            // Session callbacks reuse the initialization payload: testMode or errorCode fills the
            // sdk key, the second argument fills message, and isInitSuccessful is false.
            sendSdkOrSessionInitializationMessageInBackground("OnSessionStartSuccess", testMode, adMessage, false);
        }
    }

    @Override
    public void sessionStartFailure(String errorCode, String errorMessage) {
        if (m_unityObjectName != null) {
            sendSdkOrSessionInitializationMessageInBackground("OnSessionStartFailure", errorCode, errorMessage, false);
        }
    }

    @Override
    public void mediatorSdkInitializationFinished(String vendor, String message, boolean isInitializationSuccessful) {
        if (m_unityObjectName != null) {
            sendSdkOrSessionInitializationMessageInBackground("OnMediatorSdkInitializationFinished", vendor, message, isInitializationSuccessful);
        }        
        // Pending report events are flushed even when no Unity object name is set.
        UnityHelper.SendPendingReportEvents();
    }

    private void sendSdkOrSessionInitializationMessageInBackground(String methodName, String vendor, String message, boolean isInitializationSuccessful) {
            Map<String, Object> args = new HashMap<String, Object>();
            args.put(UNITY_SDK, vendor);
            args.put(UNITY_MESSAGE, message);
            args.put(UNITY_IS_INIT_SUCCESSFUL, isInitializationSuccessful);
            // Falls back to an empty JSON object if serialization throws, so the Unity call is
            // still made.
            String jsonArgs = UNITY_EMPTY_JSON_STRING;
            
            try {
                jsonArgs = ZMobileAdUtils.serializeToJson(args);
            } catch (Throwable e) {
                Log.e(LOG_TAG, "Error in parsing parameters in sendSdkOrSessionInitializationMessageInBackground", e);
            }

            UnityHelper.sendMessageInBackground(m_unityObjectName, methodName, jsonArgs);
    }

    @Override
    public void authSessionFetchSuccessful(String sessionId) {
        if (m_unityObjectName != null) {
            UnityHelper.sendMessageInBackground(m_unityObjectName, "OnAuthSessionFetchSuccess", sessionId);
        }
    }

    @Override
    public void authSessionFetchFailure(String errorCode) {
        if (m_unityObjectName != null) {
            UnityHelper.sendMessageInBackground(m_unityObjectName, "OnAuthSessionFetchFailure", errorCode);
        }
    }

    @Override
    public void authSessionRefreshed(String sessionId) {
        if (m_unityObjectName != null) {
            UnityHelper.sendMessageInBackground(m_unityObjectName, "OnAuthSessionRefreshed", sessionId);
        }
    }

    @Override
    public void didTrackImpression(MeldelixImpressionData impressionData) {
        if (m_unityObjectName != null) {
            String data = UNITY_DEFAULT_MESSAGE;
            if (null != impressionData) {
                // The data is the source and the impression data joined by a colon; with null
                // impression data only the colon is sent.
                data = impressionData.getSource() + ":" + impressionData.getImpressionData();
            }
            UnityHelper.sendMessageInBackground(m_unityObjectName, "OnDidTrackImpression", data);
        }
    }

    @Override
    public void didTrackImpressionData(MeldelixImpressionData impressionData) {
        if (m_unityObjectName != null) {
            String data = (null == impressionData) ? UNITY_DEFAULT_MESSAGE : impressionData.toString();

            // When the flag is set and a callback is registered, the callback replaces the Unity
            // message. Its exceptions are logged, and no message is sent in their place.
            if (UnityHelper.immediateImpressionDataBackgroundThreadEnabled && (UnityHelper.impressionDataCallback != null)) {
                try {
                    UnityHelper.impressionDataCallback.onImpressionData(data);
                } catch (Throwable e) {
                    Log.e(LOG_TAG, "Failed to invoke impressionDataCallback.onImpressionData", e);
                }
            } else {
                UnityHelper.sendMessageInBackground(m_unityObjectName, "OnDidTrackImpressionData", data);
            }
        }
    }
}
