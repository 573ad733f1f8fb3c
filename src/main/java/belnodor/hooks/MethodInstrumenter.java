/*
 * Builds the hook that replaces a method in an Android app's dex code: a new body that loads the
 * SDK id, calls a copy of the method stored under another name, and then hands off to callback and
 * return emitters. The static create method picks the concrete hook subclass. It does this by
 * matching the method's name and parameter descriptors, its class descriptor and the flags on
 * InstrumentedMethod against a fixed rule list, and it falls back to HookRegistry. buildWrapper
 * must run before the register fields are meaningful, because it sets registerBase and
 * totalRegisters, which emitInvoke and registerShift then read. wrapMethod produces the method
 * definition that carries the other body under the name held in signature, which is the name the
 * wrapper body invokes.
 */
package belnodor.hooks;

import com.safedk.appwrapper.dexInstrumentors.InstructionRewriter;
import com.safedk.appwrapper.dexInstrumentors.InstrumentationLog;
import com.safedk.appwrapper.dexInstrumentors.InstrumentationType;
import com.safedk.appwrapper.dexInstrumentors.InstrumentedMethod;
import com.safedk.appwrapper.dexInstrumentors.Instrumentor;
import com.safedk.appwrapper.dexInstrumentors.MethodBuilder;
import belnodor.dex.AccessFlag;
import belnodor.dex.DexOpcode;
import belnodor.impl.MethodBodyImpl;
import belnodor.impl.MethodDefinition;
import belnodor.impl.Parameter;
import belnodor.instruction.Instructions;
import belnodor.model.DexMethod;
import belnodor.model.MethodBody;
import belnodor.reference.InvokeTarget;
import belnodor.reference.StringConstant;
import belnodor.registry.ClassCache;
import belnodor.registry.HookInfo;
import belnodor.registry.HookRegistry;
import belnodor.registry.MethodFilter;
import belnodor.util.Descriptors;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Base class for every method hook. buildWrapper is final, so subclasses change the generated body
 * through overrides of emitInvoke, initialRegisterCount or descriptorOf, or by setting lookupTable
 * and tag.
 */
public abstract class MethodInstrumenter extends Instrumentor {

    /**
     * The method being wrapped, with its class definition, flags and SDK id. Every emitter below
     * reads from it.
     */
    protected InstrumentedMethod hook;
    /**
     * Passed to both emitCallback and emitReturn in emitInvoke. It stays empty unless a subclass
     * assigns it.
     */
    protected Instructions lookupTable = Instructions.EMPTY;
    /**
     * Name under which wrapMethod defines the method it builds. The invoke emitted by emitInvoke
     * targets this name in the same class.
     */
    String signature;
    /**
     * Label stored with the instrumentation record in buildWrapper. It stays null unless a
     * subclass sets it.
     */
    String tag = null;
    /**
     * True when the constructor got injectable == false. buildWrapper then returns the method's
     * existing implementation and wrapMethod returns null, so no renamed method is produced.
     */
    private boolean skipInjection = false;
    /**
     * First register of the incoming this/parameter range. It stays 0 until buildWrapper runs, so
     * registerShift called earlier computes with a base of zero.
     */
    private int registerBase = 0;
    /**
     * Frame size of the generated body. buildWrapper writes it and uses it as the register count
     * of the returned MethodBodyImpl.
     */
    private int totalRegisters = 0;

    /**
     * descriptorOf is called during construction, so an override of it runs before the subclass's
     * own field initializers. With trackClass set, the SDK id is registered in ClassCache unless
     * the id is empty.
     */
    protected MethodInstrumenter(InstrumentedMethod methodInfo, boolean trackClass, boolean injectable) {
        hook = methodInfo;
        signature = descriptorOf(methodInfo.method);
        skipInjection = !injectable;
        if (trackClass && !methodInfo.sdkId.isEmpty()) {
            ClassCache.instance().register(methodInfo.sdkId, true);
        }
    }

    /**
     * Picks the hook in two passes. The first pass matches a few Android callbacks and two
     * package-specific cases whatever sdkInfo holds. Only when none of those match does the else
     * branch run. There a registry hook found by createFallback wins over the built-in rules, a
     * null sdkInfo ends with null, and otherwise the first matching rule returns. A null result
     * means the method gets no hook.
     */
    public static MethodInstrumenter create(InstrumentedMethod methodInfo) {
        MethodInstrumenter m = null;

        //*** Activity hooks***
        String methodNamePlusParams = methodInfo.method.getName() + Descriptors.paramsOf(methodInfo.method);
        String classDesc = Descriptors.toInternalName(methodInfo.classDef.getType());
        // Runs on every call before any match, so the class is added to MethodFilter even when no
        // hook results.
        MethodFilter.instance().add(classDesc);

        // Each rule needs both the class-kind flag and the exact key. A method with the same name
        // in a class without the flag is not matched here.
        if (methodInfo.isActivity && methodNamePlusParams.equals("onNewIntent(Landroid/content/Intent;)")) {
            m = new NewIntentHook(methodInfo);
        } else if (methodInfo.isActivity && methodNamePlusParams.equals("dispatchTouchEvent(Landroid/view/MotionEvent;)")) {
            m = new ActivityTouchHook(methodInfo, "Activity dispatchTouchEvent", false, "activityOnTouch");
        }

        //*** ViewClient Hooks
        else if (methodInfo.isWebViewClient && methodNamePlusParams.equals("shouldOverrideUrlLoading(Landroid/webkit/WebView;Ljava/lang/String;)")) {
            // The two shouldOverrideUrlLoading overloads differ only in the second parameter type,
            // String versus WebResourceRequest, and each gets its own hook class.
            m = new ShouldOverrideUrlHook(methodInfo, "WebViewClient shouldOverrideUrlLoading", false);
        } else if (methodInfo.isWebViewClient && methodNamePlusParams.equals("shouldOverrideUrlLoading(Landroid/webkit/WebView;Landroid/webkit/WebResourceRequest;)")) {
            m = new ShouldOverrideUrlWithHeadersHook(methodInfo, "WebViewClient shouldOverrideUrlLoadingWithHeaders", false);
        }

        //*** Web Chrome Client Hooks
        else if (methodInfo.isWebChromeClient && methodNamePlusParams.equals("onCreateWindow(Landroid/webkit/WebView;ZZLandroid/os/Message;)")) {
            m = new CreateWindowHook(methodInfo);
        }

        //*** WebView Hooks
        else if (methodInfo.isView && methodNamePlusParams.equals("dispatchTouchEvent(Landroid/view/MotionEvent;)")) {
            m = new ViewTouchHook(methodInfo, "View dispatchTouchEvent", false);
        }

        //**** Amazon Hooks
        else if (methodInfo.isViewGroup &&
                methodInfo.method.toString().contains("Lcom/amazon/device/ads") &&
                methodNamePlusParams.equals("onInterceptTouchEvent(Landroid/view/MotionEvent;)")) {
            // This rule needs three things together: the view-group flag, the method's string form
            // containing a fixed package prefix, and the onInterceptTouchEvent key.
            m = new InterceptTouchHook(methodInfo, "ViewGroup onInterceptTouchEvent");
        }

        // Braze
        else if ((classDesc.contains("com/braze/ui/inappmessage/")) &&
                methodNamePlusParams.equals("addInAppMessageViewToViewGroup(Landroid/view/ViewGroup;Lcom/braze/models/inappmessage/IInAppMessage;Landroid/view/View;Lcom/braze/ui/inappmessage/listeners/IInAppMessageViewLifecycleListener;)")) {
            // Class matching here uses contains on the class descriptor, so any class under that
            // package path qualifies, including nested classes.
            m = new BrazeViewAddedHook(methodInfo, "Braze viewAddedToViewGroupByExternalLib");
        }


        //*** Unregistered Hooks
        else {
            // Registry lookup comes first in this branch. A hit returns at once, so none of the
            // built-in rules below can replace a registered hook.
            m = createFallback(methodInfo);

            if (m != null) {
                return m;
            }
            // no registered hook found - try the built-in SDK hooks
            if (methodInfo.sdkInfo == null) {
                // m is null at this point, so a method with no SDK info and no registry hook gets
                // no instrumenter.
                return m;
            }
            // methodClass is the defining-class descriptor in "L...;" form, which the exact and
            // prefix class rules below compare against. The key and class descriptor are
            // recomputed from the same inputs as above.
            String methodName = methodInfo.method.getName();
            methodNamePlusParams = methodName + Descriptors.paramsOf(methodInfo.method);
            String methodClass = methodInfo.method.getDefiningClass();
            classDesc = Descriptors.toInternalName(methodInfo.classDef.getType());
            MethodFilter.instance().add(classDesc);

            //*** Activity Hooks
            if (methodInfo.isActivity) {
                // onCreate is matched only in this pass, so it requires SDK info to be present.
                if (methodNamePlusParams.equals("onCreate(Landroid/os/Bundle;)")) {
                    return new ActivityCreateHook(methodInfo);
                } else if (methodNamePlusParams.equals("onNewIntent(Landroid/content/Intent;)")) {
                    return new NewIntentHook(methodInfo);
                } else if (methodNamePlusParams.equals("dispatchTouchEvent(Landroid/view/MotionEvent;)")) {
                    return new ActivityTouchHook(methodInfo, "Activity dispatchTouchEvent", false, "activityOnTouch");
                }
            }

            //*** ViewClient Hooks
            if (methodInfo.isWebViewClient) {
                // Each class-kind block is checked on its own, in order. A method whose flags put
                // it in several families is tried against each block, and the first match returns.
                if (methodNamePlusParams.equals("onLoadResource(Landroid/webkit/WebView;Ljava/lang/String;)")) {
                    return new LoadResourceHook(methodInfo, "WebViewClient onLoadResource", false);
                } else if (methodNamePlusParams.equals("shouldInterceptRequest(Landroid/webkit/WebView;Ljava/lang/String;)")) {
                    return new InterceptRequestHook(methodInfo, "WebViewClient shouldInterceptRequest", false);
                } else if (methodNamePlusParams.equals("shouldInterceptRequest(Landroid/webkit/WebView;Landroid/webkit/WebResourceRequest;)")) {
                    return new InterceptRequestWithHeadersHook(methodInfo, "WebViewClient shouldInterceptRequestWithHeaders", false);
                } else if (methodNamePlusParams.equals("onPageStarted(Landroid/webkit/WebView;Ljava/lang/String;Landroid/graphics/Bitmap;)")) {
                    return new PageStartedHook(methodInfo, "WebViewClient onPageStarted", false);
                } else if (methodNamePlusParams.equals("onReceivedError(Landroid/webkit/WebView;ILjava/lang/String;Ljava/lang/String;)")) {
                    return new ReceivedErrorHook(methodInfo, "WebViewClient onReceivedError", false);
                } else if (methodNamePlusParams.equals("onReceivedError(Landroid/webkit/WebView;Landroid/webkit/WebResourceRequest;Landroid/webkit/WebResourceError;)")) {
                    return new ReceivedErrorWithRequestHook(methodInfo, "WebViewClient onReceivedError", false);
                } else if (methodNamePlusParams.equals("shouldOverrideUrlLoading(Landroid/webkit/WebView;Ljava/lang/String;)")) {
                    return new ShouldOverrideUrlHook(methodInfo, "WebViewClient shouldOverrideUrlLoading", false);
                } else if (methodNamePlusParams.equals("shouldOverrideUrlLoading(Landroid/webkit/WebView;Landroid/webkit/WebResourceRequest;)")) {
                    return new ShouldOverrideUrlWithHeadersHook(methodInfo, "WebViewClient shouldOverrideUrlLoadingWithHeaders", false);
                }
            }

            //*** Web Chrome Client Hooks
            if (methodInfo.isWebChromeClient) {
                if (methodNamePlusParams.equals("onCreateWindow(Landroid/webkit/WebView;ZZLandroid/os/Message;)")) {
                    return new CreateWindowHook(methodInfo);
                } else if (methodNamePlusParams.equals("onConsoleMessage(Landroid/webkit/ConsoleMessage;)") &&
                        methodInfo.method.toString().contains("Lcom/chartboost/sdk")) {
                    // Besides the key, the method's string form must contain a fixed package
                    // prefix, which limits this hook to one SDK.
                    return new ChartboostConsoleHook(methodInfo);
                } else if (methodNamePlusParams.equals("onJsPrompt(Landroid/webkit/WebView;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Landroid/webkit/JsPromptResult;)") &&
                        methodInfo.method.toString().contains("Lcom/mbridge/msdk")) {
                    return new MbridgeJsPromptHook(methodInfo);
                }
            }

            //*** Media Player Hooks
            if (methodInfo.isCompletionListener) {
                if (methodNamePlusParams.equals("onCompletion(Landroid/media/MediaPlayer;)")) {
                    // Only the single-argument onCompletion key is matched. Any other method of a
                    // completion listener falls through.
                    return new MediaPlayerCompletedHook(methodInfo, "MediaPlayer.OnCompletionListener onCompletion", false);
                }
            }

            //*** View Hooks
            if (methodInfo.isClickListener && (methodInfo.method.toString().contains("Lcom/fyber/inneractive/sdk")
                    || methodInfo.method.toString().contains("Lcom/bytedance/sdk/openadsdk")
                    || methodInfo.method.toString().contains("Lcom/inmobi/media"))) {
                if (methodNamePlusParams.equals("onClick(Landroid/view/View;)")) {
                    // Click and touch listener hooks apply only when the method's string form
                    // contains one of three package prefixes. Other listeners with the same key
                    // are skipped.
                    return new ViewClickHook(methodInfo, "View.OnClickListener onClick", false);
                }
            }

            //*** View Hooks
            if (methodInfo.isTouchListener && (methodInfo.method.toString().contains("Lcom/fyber/inneractive/sdk")
                    || methodInfo.method.toString().contains("Lcom/bytedance/sdk/openadsdk")
                    || methodInfo.method.toString().contains("Lcom/inmobi/media"))) {
                if (methodNamePlusParams.equals("onTouch(Landroid/view/View;Landroid/view/MotionEvent;)")) {
                    return new ViewOnTouchHook(methodInfo, "View.OnTouchListener onTouch", false);
                }
            }

            //*** WebView Hooks
            if (methodInfo.isView && methodNamePlusParams.equals("dispatchTouchEvent(Landroid/view/MotionEvent;)")) {
                return new ViewTouchHook(methodInfo, "WebView dispatchTouchEvent", false);
            }

            //*** ByteDance Hooks
            if (methodInfo.isViewGroup && (methodNamePlusParams.equals("onInterceptTouchEvent(Landroid/view/MotionEvent;)")
                    || methodInfo.method.toString().contains("Lcom/bytedance/sdk")) &&
                    methodInfo.method.toString().contains("Lcom/amazon/device/ads")) {
                return new InterceptTouchHook(methodInfo, "ViewGroup onInterceptTouchEvent");
            }

            //*** Exo Player Media Hooks
            if (methodInfo.isExoPlayer) {
                if ((methodNamePlusParams.startsWith("start()"))
                        || (methodNamePlusParams.startsWith("play()"))
                        || (methodNamePlusParams.startsWith("resume()"))) {
                    // Several method names map to one action. start(), play() and resume() all
                    // yield PLAY, and the label is the fixed prefix followed by the action's enum
                    // name.
                    return new PlayerEventHook(methodInfo, "ExoPlayer " + PlayerAction.PLAY.name(),
                            false, PlayerAction.PLAY);
                } else if (methodNamePlusParams.startsWith("pause()")) {
                    return new PlayerEventHook(methodInfo, "ExoPlayer " + PlayerAction.PAUSE.name(),
                            false, PlayerAction.PAUSE);
                } else if ((methodNamePlusParams.startsWith("stop()")
                        || methodNamePlusParams.startsWith("invalidate()"))) {
                    // stop() and invalidate() share the STOP action. reset() and release() each
                    // get their own action below.
                    return new PlayerEventHook(methodInfo, "ExoPlayer " + PlayerAction.STOP.name(),
                            false, PlayerAction.STOP);
                } else if (methodNamePlusParams.startsWith("reset()")) {
                    return new PlayerEventHook(methodInfo, "ExoPlayer " + PlayerAction.RESET.name(),
                            false, PlayerAction.RESET);
                } else if (methodNamePlusParams.startsWith("release()")) {
                    return new PlayerEventHook(methodInfo, "ExoPlayer " + PlayerAction.RELEASE.name(),
                            false, PlayerAction.RELEASE);
                }
            }

            //*** AppLovin Hooks
            if ((methodClass.equals("Lcom/applovin/mediation/ads/MaxAdView;") &&
                    methodName.equals("<init>"))) {
                // These rules compare the defining class with equals, so a subclass that declares
                // its own constructor is not matched. "<init>" selects constructors of any
                // signature.
                return new MaxAdViewCreatedHook(methodInfo);
            }
            if ((methodClass.equals("Lcom/applovin/mediation/nativeAds/MaxNativeAdView;") &&
                    methodName.equals("<init>"))) {
                return new MaxNativeAdCreatedHook(methodInfo);
            }
            if ((methodClass.equals("Lcom/applovin/mediation/nativeAds/MaxNativeAdLoader;") &&
                    methodName.equals("render"))) {
                return new MaxNativeAdLoadedHook(methodInfo);
            }
            if ((methodClass.equals("Lcom/applovin/reactnative/AppLovinMAXNativeAdView;") &&
                    methodName.equals("<init>"))) {
                // A second view class reuses the native-view creation hook from the rule above,
                // while its nested render task gets a separate hook on run.
                return new MaxNativeAdCreatedHook(methodInfo);
            }
            if ((methodClass.equals("Lcom/applovin/reactnative/AppLovinMAXNativeAdView$RenderNativeAdTask;") &&
                    methodName.equals("run"))) {
                return new AppLovinRenderTaskHook(methodInfo);
            }

            //*** AppLovin Bytedance Extension
            if (methodClass.equals("Lcom/applovin/mediation/adapters/ByteDanceMediationAdapter$RewardedAdListener;") &&
                    (methodName.equals("onVideoComplete") || methodName.equals("onSkippedVideo"))) {
                // The label ends with the matched method name, so onVideoComplete and
                // onSkippedVideo get distinct labels from the same hook class.
                return new ApiEventCompletedHook(methodInfo, "ByteDanceMediationAdapter.RewardedAdListener " + methodName, false);
            }
            if (methodClass.equals("Lcom/applovin/mediation/adapters/ByteDanceMediationAdapter$InterstitialAdListener;") &&
                    (methodName.equals("onVideoComplete") || methodName.equals("onSkippedVideo"))) {
                return new ApiEventCompletedHook(methodInfo, "ByteDanceMediationAdapter.InterstitialAdListener " + methodName, false);
            }

            //*** Inmobi Hooks
            if (HookRegistry.requiresHook(methodInfo.method) &&
                    methodInfo.method.toString().contains("Lcom/inmobi/media")) {
                // Besides the package check, HookRegistry.requiresHook must accept the method. Six
                // bridge methods share one hook class. The third argument is shared by the four
                // open variants and, separately, by the two expand variants.
                if (methodNamePlusParams.equals("open(Ljava/lang/String;Ljava/lang/String;)")) {
                    return new WebViewBridgeHook(methodInfo, "mraid.open", "onMraidOpen", false);
                } else if (methodNamePlusParams.equals("openEmbedded(Ljava/lang/String;Ljava/lang/String;)")) {
                    return new WebViewBridgeHook(methodInfo, "imraid.openEmbedded", "onMraidOpen", false);
                } else if (methodNamePlusParams.equals("openWithoutTracker(Ljava/lang/String;Ljava/lang/String;)")) {
                    return new WebViewBridgeHook(methodInfo, "imraid.openWithoutTracker", "onMraidOpen", false);
                } else if (methodNamePlusParams.equals("openExternal(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)")) {
                    return new WebViewBridgeHook(methodInfo, "imraid.openExternal", "onMraidOpen", false);
                } else if (methodNamePlusParams.equals("expand(Ljava/lang/String;Ljava/lang/String;)")) {
                    return new WebViewBridgeHook(methodInfo, "mraid.expand", "onMraidExpand", false);
                } else if (methodNamePlusParams.equals("customExpand(Ljava/lang/String;Ljava/lang/String;IFZZ)")) {
                    return new WebViewBridgeHook(methodInfo, "imraid.customExpand", "onMraidExpand", false);
                }
            }

            //*** Mintegral WindVane Hooks
            if (methodClass.startsWith("Lcom/mbridge/msdk/mbsignalcommon/windvane") &&
                    methodNamePlusParams.equals("handleMessage(Landroid/os/Message;)")) {
                // Prefix match on the class, so every class under that package path with this
                // handleMessage key is hooked.
                return new WindVaneMessageHook(methodInfo, "handleMessage", false);
            }

            //***    Mintegral ExoPlayer Hooks
            if (methodClass.equals("Lcom/mbridge/msdk/playercommon/exoplayer2/ExoPlayerImpl;") ||
                    methodClass.equals("Lcom/mbridge/msdk/playercommon/exoplayer2/SimpleExoPlayer;")) {
                if (methodNamePlusParams.equals("stop()")) {
                    return new ExoPlayerCompletedHook(methodInfo, methodClass.getClass().getCanonicalName(), false);
                } else if (methodNamePlusParams.equals("release()")) {
                    return new ExoPlayerCompletedHook(methodInfo, methodClass.getClass().getCanonicalName(), false);
                } else if (methodName.equals("<init>")) {
                    // Any constructor of either of the two player classes gets the init hook.
                    // stop() and release() are matched by exact key above.
                    return new ExoPlayerInitHook(methodInfo, false);
                }
            }

            //*** Mobile Fuse MRAID Hooks
            if (methodClass.equals("Lcom/mobilefuse/sdk/mraid/MraidAdRenderer;") &&
                    methodNamePlusParams.equals("bridge_SetState(Ljava/lang/String;)")) {
                // This rule and the next pass true as the third constructor argument, unlike most
                // of the rules above.
                return new MobileFuseSetStateHook(methodInfo, "MobileFuseSetState", true);
            }
            if (methodClass.startsWith("Lcom/mobilefuse/sdk/MobileFuseBannerAd") &&
                    methodNamePlusParams.equals("onFullscreenChanged(Z)")) {
                return new MobileFuseFullScreenHook(methodInfo, "MobileFuseFullScreenChanged", true);
            }

            //*** Smaato MRAID Hooks
            if (methodClass.startsWith("Lcom/smaato/sdk/richmedia/mraid/presenter/MraidPresenter") &&
                    methodNamePlusParams.equals("processExpand(Ljava/lang/String;)")) {
                return new SmaatoProcessExpandHook(methodInfo, methodClass.getClass().getCanonicalName(), false);
            }
            if (methodClass.startsWith("Lcom/smaato/sdk/richmedia/mraid/presenter/MraidPresenter") &&
                    methodNamePlusParams.equals("onWasExpanded()")) {
                return new SmaatoWasExpandedHook(methodInfo, methodClass.getClass().getCanonicalName(), false);
            }

            //**** Layout Hook
            if (methodClass.startsWith("Lcom/mbridge/msdk/widget/FeedbackRadioGroup") && methodName.equals("onLayout")) {
                return new FeedbackLayoutHook(methodInfo, false);
            }

            //*** Unity Hooks
            if ((methodClass.equals("Lcom/unity3d/services/core/webview/bridge/WebViewBridgeInterface;")) ||
                    areDescriptorsEquivalent(Descriptors.normalize("Lcom/unity3d/ads/adplayer/model/WebViewBridgeInterface;"), Descriptors.normalize(methodClass))) {
                if (methodName.equals("<init>")) {
                    return new UnityBridgeInitHook(methodInfo, methodClass, false);
                }
                if (HookRegistry.requiresHook(methodInfo.method) &&
                        (methodNamePlusParams.equals("handleInvocation(Ljava/lang/String;)"))) {
                    // DynamicInvokeHook takes a label, a callback name, a list of type descriptors
                    // and a list of indices. Arrays.asList gives fixed-size lists.
                    return new DynamicInvokeHook(methodInfo, "onHandleInvocation", false,
                            "onHandleInvocation",
                            Arrays.asList("Ljava/lang/String;", "Ljava/lang/Object;", "Ljava/lang/String;"), Arrays.asList(0, 1));
                }
            }

            //*** BidMachine
            if ("Lcom/explorestack/iab/mraid/MraidAdView;".equals(methodClass) &&
                    methodNamePlusParams.equals("closeExpanded()")) {
                // closeExpanded needs the exact view class, while onExpanded below accepts any
                // class whose descriptor starts with the view prefix. The same pair of rules is
                // repeated for a second package root.
                return new BidMachineCloseHook(methodInfo, "BidMachineOnClose", true);
            }
            if (methodClass.startsWith("Lcom/explorestack/iab/mraid/MraidView") &&
                    methodNamePlusParams.equals("onExpanded(Lcom/explorestack/iab/mraid/MraidAdView;)")) {
                return new BidMachineExpandedHook(methodInfo, "BidMachineOnExpanded", true);
            }
            if ("Lio/bidmachine/iab/mraid/MraidAdView;".equals(methodClass) &&
                    methodNamePlusParams.equals("closeExpanded()")) {
                return new BidMachineCloseHook(methodInfo, "BidMachineOnClose", true);
            }
            if (methodClass.startsWith("Lio/bidmachine/iab/mraid/MraidView") &&
                    methodNamePlusParams.equals("onExpanded(Lio/bidmachine/iab/mraid/MraidAdView;)")) {
                return new BidMachineExpandedHook(methodInfo, "BidMachineOnExpanded", true);
            }
            if (methodClass.startsWith("Lio/bidmachine/iab/mraid/MraidView") &&
                    methodNamePlusParams.equals("onExpandIntention(Lio/bidmachine/iab/mraid/MraidAdView;Landroid/webkit/WebView;Lio/bidmachine/iab/mraid/MraidOrientationProperties;Z)")) {
                // onExpandIntention is matched only under the second package root, and its key
                // lists all four parameter types.
                return new BidMachineExpandIntentionHook(methodInfo, "BidMachineOnExpandIntention", true);
            }

            //*** IronSource Hooks
            if (methodClass.startsWith("Lcom/ironsource/") &&
                    HookRegistry.requiresHook(methodInfo.method) &&
                    methodNamePlusParams.equals("receiveMessageFromExternal(Ljava/lang/String;)")) {
                // Three conditions must all hold: a package prefix, the registry's requiresHook,
                // and the exact receiveMessageFromExternal key.
                return new DynamicInvokeHook(methodInfo, "onReceiveMessageFromExternal", false,
                        "onReceiveMessageFromExternal",
                        Arrays.asList("Ljava/lang/String;", "Ljava/lang/Object;", "Ljava/lang/String;"), Arrays.asList(0, 1));
            }

            //*** PubNative Hooks
            if (methodClass.equals("Lnet/pubnative/lite/sdk/vpaid/VideoAdControllerVast;") &&
                    methodNamePlusParams.equals("buildVideoAdView(Lnet/pubnative/lite/sdk/vpaid/VideoAdView;)")) {
                // Only the exact controller class and the buildVideoAdView key with its one view
                // parameter are matched.
                return new DynamicInvokeHook(methodInfo, "onBindView", false,
                        "onBindView",
                        Arrays.asList("Ljava/lang/String;", "Ljava/lang/Object;", "Landroid/view/View;"), Arrays.asList(0, 1));
            }

            //*** Mintegral initVFPData Hook
            if (methodClass.equals("Lcom/mbridge/msdk/playercommon/PlayerView;") &&
                    (methodName.equals("initVFPData"))) {
                // Matched by name alone, so every overload of initVFPData in that class gets this
                // hook.
                return new DynamicInvokeHook(methodInfo, "onInitVFPData", false,
                        "onInitVFPData",
                        Arrays.asList("Ljava/lang/String;", "Ljava/lang/Object;"), Arrays.asList(0));
            }

            //*** Pubmatic Hooks
            if (methodClass.equals("Lcom/pubmatic/sdk/video/player/POBVastPlayer;")) {
                if (methodNamePlusParams.equals("onReadyToPlay(Lcom/pubmatic/sdk/video/player/POBVideoPlayerView;)")) {
                    // Two methods of one player class map to two different callback names.
                    // onStart() passes a shorter type list and a single index.
                    return new DynamicInvokeHook(methodInfo, "onAdReadyToPlay", false,
                            "onAdReadyToPlay",
                            Arrays.asList("Ljava/lang/String;", "Ljava/lang/Object;", "Ljava/lang/Object;"), Arrays.asList(0, 1));
                } else if (methodNamePlusParams.equals("onStart()")) {
                    return new DynamicInvokeHook(methodInfo, "onAdStarted", false,
                            "onAdStarted",
                            Arrays.asList("Ljava/lang/String;", "Ljava/lang/Object;"), Arrays.asList(0));
                }
            }
            if (methodClass.startsWith("Lcom/pubmatic/sdk/common/network/POBNetworkHandler")) {
                if (methodNamePlusParams.equals("onResponse(Ljava/lang/Object;)")) {
                    // onResponse matches only with a single Object parameter.
                    return new DynamicInvokeHook(methodInfo, "onVolleyGetResponse", false,
                            "onVolleyGetResponse",
                            Arrays.asList("Ljava/lang/String;", "Lcom/android/volley/Response$Listener;", "Ljava/lang/Object;"), Arrays.asList(0, 1));
                } else if ((methodInfo.classDef.getSuperclass() != null) && (methodInfo.classDef.getSuperclass().equals("Lcom/android/volley/toolbox/StringRequest;")) &&
                        (methodName.equals("<init>"))) {
                    // Constructors in this class prefix are hooked only when the class's direct
                    // superclass is the given request class. The null check covers classes with no
                    // superclass recorded.
                    return new VolleyStringRequestHook(methodInfo, methodClass, false);
                }
            }
            if (HookRegistry.requiresHook(methodInfo.method) &&
                    methodInfo.method.toString().contains("Lcom/pubmatic/sdk/webrendering/mraid") &&
                    methodNamePlusParams.equals("nativeCall(Ljava/lang/String;)")) {
                // Matched only when requiresHook passes and the method's string form contains the
                // rendering package path.
                return new PubmaticNativeCallHook(methodInfo, "nativeCall", false);
            }


            //*** Unity Cronet Hooks
            if (methodClass.startsWith("Lcom/unity3d/services/core/network/core/CronetClient") &&
                    methodNamePlusParams.equals("onSucceeded(Lorg/chromium/net/UrlRequest;Lorg/chromium/net/UrlResponseInfo;[B)")) {
                // Matches the success callback whose last parameter is a byte array, with an index
                // list that differs from the other dynamic hooks.
                return new DynamicInvokeHook(methodInfo, "onCronetClientGetResponse", false,
                        "onCronetClientGetResponse",
                        Arrays.asList("Ljava/lang/String;", "Ljava/lang/Object;", "[B"), Arrays.asList(2, 3));
            }

            //*** Mintegral Hooks
            if (methodClass.startsWith("Lcom/mbridge/msdk/mbnative/service/net/") &&
                    (methodNamePlusParams.contains("(Ljava/util/List;Lorg/json/JSONObject;)"))) {
                // contains on the key means any method name in that package whose parameters are
                // exactly a List followed by a JSONObject qualifies.
                return new MintegralNativeHook(methodInfo, "mintegralNativeController", true);
            }

            //*** Chartboost Hooks
            if (methodClass.startsWith("Lcom/chartboost/sdk/impl/")) {
                if (methodNamePlusParams.equals("play()")) {
                    // play() and stop() in classes under one implementation package get separate
                    // hooks. Other keys there fall through.
                    return new ChartboostPlayHook(methodInfo, "chartboostExoPlayerPlay", true);
                } else if (methodNamePlusParams.equals("stop()")) {
                    return new ChartboostStopHook(methodInfo, "chartboostExoPlayerStop", true);
                }
            }
            if (methodClass.startsWith("Lcom/fyber/inneractive/sdk/flow") && methodNamePlusParams.equals("onCompleted()")) {
                // Prefix match on the class, so any class under the flow package with a
                // no-argument onCompleted is hooked.
                return new FyberVideoCompletedHook(methodInfo, "fyberExoPlayerCompleted", true);
            }

            //*** Amazon Hooks
            if (methodClass.equals("Lcom/amazon/device/ads/MraidOpenCommand;") &&
                    methodNamePlusParams.equals("execute(Lorg/json/JSONObject;Lcom/amazon/device/ads/DTBAdMRAIDController;)")) {
                // Needs the exact command class and the execute key with both of its parameter
                // types.
                return new AmazonOpenUrlHook(methodInfo, "openUrl", "onMraidOpen", false);
            }
            m = createFallback(methodInfo);
        }

        // Holds the first-pass hook, or the else branch's final fallback result, which can be
        // null.
        return m;
    }

    /**
     * Finds a registered hook in two steps. First it looks for a hook on the method itself. Then
     * it looks for a hook on a method from superClasses whose class is equivalent to this method's
     * class. It returns null when neither is found.
     */
    private static MethodInstrumenter createFallback(InstrumentedMethod methodInfo) {
        DexMethod methodRef = methodInfo.method;

        // A direct registry hit takes precedence over the class-equivalence search below.
        HookInfo hookInfo = HookRegistry.instance().findHook(methodRef);
        if (hookInfo != null) {
            return new RegisteredMethodInstrumenter(methodInfo, hookInfo);
        }

        // look for a registered hook declared on a class matching the method's class
        String originalClass = Descriptors.normalize(methodRef.getDefiningClass());
        // superClasses returns method references. Each one's class part is normalized and compared
        // with this method's normalized defining class, and the first equivalent entry wins, so
        // list order decides between several matches.
        List<String> supers = HookRegistry.instance().superClasses(methodRef);
        String superWithMethod = null;
        for (String superMethodRef : supers) {
            String superClass = Descriptors.normalize(Descriptors.classOf(superMethodRef));
            if (areDescriptorsEquivalent(superClass, originalClass)) {
                superWithMethod = superMethodRef;
                break;
            }
        }
        if (superWithMethod != null) {
            // The hook is fetched by the matched method reference, not by the method being
            // wrapped.
            HookInfo superHook = HookRegistry.instance().getHook(superWithMethod);
            return new RegisteredMethodInstrumenter(methodInfo, superHook);
        }

        return null;
    }

    /**
     * Shorthand that both registers the SDK id and enables injection.
     */
    protected MethodInstrumenter(InstrumentedMethod methodInfo) {
        this(methodInfo, true, true);
    }

    protected MethodInstrumenter(InstrumentedMethod methodInfo, byte doNotWrapMark) {
        this(methodInfo, true, true);
    }

    /**
     * Returns the body that replaces the hooked method. The register fields are set before the
     * rewriter and builder are used because emitInvoke reads registerBase. The sequence is: a
     * debug tag, then the SDK id loaded into v0, then the subclass's invoke, callback and return,
     * and finally a log record.
     */
    public final MethodBody buildWrapper() {
        if (skipInjection) {
            return hook.method.getImplementation();
        }
        // Worked example: with the default base of 5, an instance method and a slotCount of 2 give
        // totalRegisters 5 + 2 + 1 = 8. Dalvik puts incoming arguments in the last registers of
        // the frame, so this lands in v5 and the parameters in v6 and v7, the range starting at
        // registerBase.
        int base = initialRegisterCount();
        registerBase = base;
        totalRegisters = registerOffset(base);

        // The rewriter gets this instrumenter, the hooked method and the same base that was stored
        // in registerBase.
        InstructionRewriter visitor = new InstructionRewriter(this, hook.method, base);
        MethodBuilder builder = new MethodBuilder(hook.classDef);

        builder.addDebugTag(hook.sdkId, "Execution> " + Descriptors.describe(hook.classDef, hook.method));
        // v0 lies below the base, so loading the SDK id there leaves the incoming this/parameter
        // registers untouched.
        builder.add(Instructions.of(DexOpcode.CONST_STRING,
                0, new StringConstant(hook.sdkId)));

        emitInvoke(builder, visitor, base);

        // One EXECUTION record per generated body, keyed by class type, method and SDK id, with
        // the current tag.
        InstrumentationLog.instance().record(hook.classDef.getType(),
                hook.method,
                hook.sdkId,
                InstrumentationType.EXECUTION,
                tag);

        // The body has no try blocks and no debug items, and its frame size is the totalRegisters
        // computed above.
        return new MethodBodyImpl(totalRegisters, builder.getInstructions(), null, null);
    }

    /**
     * Builds a method in the hooked method's class, named by signature. It copies the parameter
     * types, return type, annotations and restrictions, and takes registers, instructions, try
     * blocks and debug items from wrappedBody. It returns null when injection is skipped.
     */
    public DexMethod wrapMethod(MethodBody wrappedBody) {
        if (skipInjection) {
            return null;
        }

        boolean isStatic = AccessFlag.STATIC.isSet(hook.method.getAccessFlags());
        boolean isPublic = AccessFlag.PUBLIC.isSet(hook.method.getAccessFlags());
        boolean isProtected = AccessFlag.PROTECTED.isSet(hook.method.getAccessFlags());
        boolean isPrivate = AccessFlag.PRIVATE.isSet(hook.method.getAccessFlags());
        List<Parameter> parameterInfo = new ArrayList<Parameter>();
        int idx = 0;
        // Parameters get the names p0, p1 and so on in declaration order, with null in the second
        // Parameter argument.
        for (CharSequence par : hook.method.getParameterTypes()) {
            parameterInfo.add(new Parameter(par.toString(), null, "p" + idx));
            idx++;
        }

        // Only public, private, protected and static are carried over. For example, a public final
        // method yields a definition with just PUBLIC, and flags such as synchronized are not
        // copied.
        int accessFlags = (isPublic ? AccessFlag.PUBLIC.getValue() : 0) |
                (isPrivate ? AccessFlag.PRIVATE.getValue() : 0) |
                (isProtected ? AccessFlag.PROTECTED.getValue() : 0) |
                (isStatic ? AccessFlag.STATIC.getValue() : 0);

        MethodDefinition wrapperMethod = new MethodDefinition(hook.method.getDefiningClass(),
                signature,
                parameterInfo,
                hook.method.getReturnType(),
                accessFlags,
                hook.method.getAnnotations(),
                hook.method.getRestrictions(),
                new MethodBodyImpl(wrappedBody.getRegisterCount(), wrappedBody.getInstructions(), wrappedBody.getTryBlocks(), wrappedBody.getDebugItems()));

        return wrapperMethod;
    }

    /**
     * Produces the name used as signature by passing the defining class, the name and the full
     * method descriptor to buildWrapperName, with null as the first argument.
     */
    protected String descriptorOf(DexMethod ref) {
        return buildWrapperName(null, ref.getDefiningClass(), ref.getName(), Descriptors.methodDescriptor(ref));
    }

    /**
     * Frame size for a given base: the base, plus the parameter slots, plus one for this on
     * instance methods. For example, a static method with 3 slots and base 5 gives 8.
     */
    private int registerOffset(int baseRegisters) {
        int staticOffset = AccessFlag.STATIC.isSet(hook.method.getAccessFlags()) ? 0 : 1;
        int paramSlots = Descriptors.slotCount(hook.method);
        return baseRegisters + paramSlots + staticOffset;
    }

    /**
     * Difference between the generated body's frame size and what registerCount reports for
     * methodRef. With registerBase still 0 it equals the parameter slots plus the this slot, minus
     * that count.
     */
    @Override
    protected int registerShift(DexMethod methodRef) {
        return registerOffset(registerBase) - registerCount(methodRef);
    }

    /**
     * Default emission: one range invoke of the method named by signature over every incoming
     * register, followed by emitCallback and emitReturn driven by lookupTable. Subclasses override
     * this to emit something else after v0 is loaded.
     */
    protected void emitInvoke(MethodBuilder builder, InstructionRewriter visitor, int baseRegisters) {
        boolean isStatic = AccessFlag.STATIC.isSet(hook.method.getAccessFlags());
        int staticOffset = (isStatic ? 0 : 1);
        int paramSlots = Descriptors.slotCount(hook.method);
        boolean isPrivate = AccessFlag.PRIVATE.isSet(hook.method.getAccessFlags());
        List<Parameter> parameterInfo = new ArrayList<Parameter>();
        int idx = 0;
        for (CharSequence par : hook.method.getParameterTypes()) {
            parameterInfo.add(new Parameter(par.toString(), null, "p" + idx));
            idx++;
        }
        InvokeTarget invokeTarget = new InvokeTarget(hook.method.getDefiningClass(),
                signature,
                parameterInfo,
                hook.method.getReturnType());
        // Static methods use invoke-static/range. Private instance methods use
        // invoke-direct/range, which Dalvik requires for private calls. All others, including
        // protected ones, use invoke-virtual/range.
        DexOpcode op = isStatic ? DexOpcode.INVOKE_STATIC_RANGE :
                (isPrivate ? DexOpcode.INVOKE_DIRECT_RANGE : DexOpcode.INVOKE_VIRTUAL_RANGE);
        // The range starts at the registerBase field rather than the baseRegisters argument. The
        // two are equal when called from buildWrapper. The count covers the parameter slots plus
        // this, so the callee receives exactly the caller's arguments.
        builder.add(Instructions.range(
                op,
                registerBase,
                paramSlots + staticOffset,
                invokeTarget));

        emitCallback(builder, invokeTarget, lookupTable, 2, false);
        emitReturn(builder, lookupTable, hook.method.getReturnType(), 2);
    }

    /**
     * Registers placed ahead of the parameter range, v0 to v4 by default, with v0 taking the SDK
     * id. An override shifts registerBase and totalRegisters together, so the invoke range still
     * lines up with the incoming arguments.
     */
    protected int initialRegisterCount() {
        return 5;
    }

}
