/*
 * Loads every input dex file, instruments the classes in them, and writes the result as numbered
 * classes dex files. instrumentDexFiles loads the files and treats the last two as a special pair.
 * It registers that pair and then calls createInstrumentedDexFiles. That method routes each class
 * either to a companion or generator path or through instrumentClass, and hands the results to a
 * DexLayoutPlanner that decides where each class is placed. instrumentClass fills the per-class
 * flag fields, and weaveMethod and addAdditionalMethods read those fields instead of taking
 * parameters, so they are valid only after instrumentClass has set them for the same class.
 * weaveMethod also appends generated methods to the shared weavedMethods list, which becomes the
 * method list of the rebuilt class, so an instance processes one class at a time.
 */
package com.safedk.appwrapper.dexInstrumentors;

import com.safedk.appwrapper.AppWrapper;
import com.safedk.appwrapper.WrapperSetup;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import belnodor.analysis.AdNetworkClassTracker;
import belnodor.analysis.ApplicationClassRegistry;
import belnodor.analysis.ClassHierarchy;
import belnodor.analysis.ClassInfo;
import belnodor.analysis.ForwardingMethodInfo;
import belnodor.analysis.InstrumentationRules;
import belnodor.analysis.PendingInstruction;
import belnodor.analysis.SdkHierarchy;
import belnodor.analysis.SdkMapping;
import belnodor.config.ManifestInfo;
import belnodor.config.SdkConfig;
import belnodor.handlers.InstructionHandler;
import belnodor.hooks.MethodInstrumenter;
import belnodor.utils.DexUtils;

public final class DexClassInstrumenter {

    /**
     * Each name is looked up in ClassHierarchy by createInstrumentedDexFiles. A missing one is
     * reported through WrapperSetup.reportException, but instrumentation still goes on.
     */
    private static final String []mandatoryClassNames = { "com/applovin/mediation/ads/MaxAdView", "com/applovin/mediation/MaxAdFormat",
            "com/applovin/mediation/nativeAds/MaxNativeAdListener", "com/applovin/mediation/nativeAds/MaxNativeAdLoader",
            "com/applovin/mediation/nativeAds/MaxNativeAdView"};
    private InstrumentationLogger instrumentationLogger;
    private boolean isSdkDebugVersion;
    private boolean keepAllMethods;
    /**
     * Method list of the class being rebuilt. instrumentClass replaces it for each class, and
     * weaveMethod and addAdditionalMethods append generated methods to it, so it ends up holding
     * the rebuilt original methods plus every added one.
     */
    private List<belnodor.o.g> weavedMethods;
    /**
     * Per-class flags. instrumentClass clears all of them before each class and then sets them
     * from ApplicationClassRegistry, SdkMapping and ClassHierarchy. Apart from the two application
     * flags, they stay false when the class has no SDK package.
     */
    private boolean isApplicationClass;
    private boolean isAdNetworkClass;
    private boolean isListenerClass;
    private boolean isActivity;
    private boolean isApplicationSubclass;
    private boolean isAnnotated;
    private boolean hasTouchListener;
    private boolean isBroadcastReceiver;
    private boolean isService;
    private boolean isLifecycleOwner;
    private boolean isInterface;
    private boolean isWebClient;
    private boolean isAsyncTask;
    private boolean isAmazonClass;
    private boolean isFacebookClass;
    private boolean isClickListener;
    private boolean isTouchListener;
    private boolean isMediaPlayerListener;
    private boolean isViewGroup;
    private boolean isViewGroupSubclass;
    private boolean isThrowable;
    private boolean isViewSubclass;

    /**
     * createInstrumentedDexFiles sets currentClass just before calling instrumentClass.
     * instrumentClass sets currentMethod for each method. weaveMethod and addAdditionalMethods
     * read both.
     */
    private belnodor.o.c currentClass = null;
    private String currentSuperClassName = null;
    private belnodor.o.g currentMethod = null;
    /**
     * An empty string means no SDK package was found for the current class. In that case
     * weaveMethod skips instantiation tracking and method wrapping.
     */
    private String sdkPackage = "";
    private SdkHierarchy classHierarchy = null;
    private boolean isSafeDkEnabled;
    private String applicationClassName;
    private boolean includeAllClasses;
    private String appPackageName;
    /**
     * -1 means not yet set. instrumentDexFiles sets it from the first input path that contains
     * "classes".
     */
    private int outputApiLevel = -1;

    /**
     * A null application class name is stored as an empty string, so later isEmpty checks need no
     * null test. An empty name lets classes of the first input dex go straight to the main dex.
     * The logging flag is set on the shared InstrumentationLogger instance, so it affects every
     * user of that instance.
     */
    public DexClassInstrumenter(boolean isSafeDkEnabled, String applicationClassName, boolean includeAllClasses,
        boolean enableLogging, boolean isSdkDebugVersion, boolean keepAllMethods, String appPackageName) {
        this.isSafeDkEnabled = isSafeDkEnabled;
        this.applicationClassName = (applicationClassName != null ? applicationClassName : "");
        this.includeAllClasses = includeAllClasses;
        this.isSdkDebugVersion = isSdkDebugVersion;
        this.keepAllMethods = keepAllMethods;
        InstrumentationLogger.getInstance().setEnabled(enableLogging);
        this.appPackageName = appPackageName;
    }

    // entrance point
    public final void instrumentDexFiles(List<String> dexFiles, List<String> staticLibs, boolean isMinified) {

        // dexFiles come first and staticLibs after them. Empty paths are skipped, so the last two
        // non-empty entries in this combined order become the pair passed on below.
        List<belnodor.o.d> dexFileRepresentations = new ArrayList<>();
        List<String> allDexFiles = new ArrayList<>(dexFiles);
        allDexFiles.addAll(staticLibs);
        try {
            for (String dexFile : allDexFiles) {
                if (!dexFile.isEmpty()) {
                    belnodor.o.d dexFileRepresentation = belnodor.a.b.a(dexFile, (belnodor.F.j) null);
                    WrapperSetup.getLogger().debug("DexLibApi: " + dexFileRepresentation.e().a + ", Dex file path: " + dexFile);
                    dexFileRepresentations.add(dexFileRepresentation);
                    // Only the first path containing "classes" sets outputApiLevel, and later
                    // matches are ignored. The value is the one logged as DexLibApi.
                    // createInstrumentedDexFiles passes it to buildDexFiles in place of the
                    // default API level.
                    if (outputApiLevel < 0 && dexFile.contains("classes")) {
                        outputApiLevel = dexFileRepresentation.e().a;
                        WrapperSetup.getLogger().debug("Set DexLibApi for output: " + outputApiLevel + " based on: " + dexFile);
                    }
                }
            }

            List<belnodor.o.d> resultDexFiles = new ArrayList<>();
            // The pair is the last two loaded files. For example, inputs a, b, c, d give c and d.
            // With fewer than two non-empty paths, get throws IndexOutOfBoundsException, which the
            // IOException handler below does not catch.
            resultDexFiles.add(dexFileRepresentations.get(dexFileRepresentations.size() - 2));
            resultDexFiles.add(dexFileRepresentations.get(dexFileRepresentations.size() - 1));

            // Both files of the pair are registered with InstrumentationRules before
            // ApplicationClassRegistry computes its classes and before any class is instrumented.
            InstrumentationRules.getInstance().registerDexFile(resultDexFiles.get(0));
            InstrumentationRules.getInstance().registerDexFile(resultDexFiles.get(1));
            long startTime = System.currentTimeMillis();
            ApplicationClassRegistry.getInstance().calculateInstrumentationClasses();
            WrapperSetup.getLogger().debug("calcInstrumentationClasses took " + (System.currentTimeMillis() - startTime) + " ms\n");

            // All loaded files are passed, the pair included, so the classes of the pair also go
            // through the routing loop.
            List<belnodor.o.d> instrumentedDexFiles = createInstrumentedDexFiles(dexFileRepresentations, resultDexFiles.get(0), resultDexFiles.get(1));

            // Old classes*.dex files are deleted only after instrumentation has returned. A
            // RuntimeException from createInstrumentedDexFiles leaves them in place. Note that the
            // deletion targets the output directory, while writing may go to the separate dex
            // output directory.
            WrapperSetup.deleteMatchingFiles(AppWrapper.getOutputDirectory(), "classes[0-9]*.dex");
            String outputDir = AppWrapper.getDexOutputDirectory();
            if (outputDir == null) {
                outputDir = AppWrapper.getOutputDirectory();
            }
            // Output naming: the first file becomes classes.dex, the second classes2.dex and the
            // third classes3.dex. There is never a classes1.dex.
            int i = 1;
            for (belnodor.o.d instrumentedFile : instrumentedDexFiles) {
                String suffix = ((i == 1) ? (".dex") : (i + ".dex"));
                String outputDexFilepath = outputDir + File.separator + "classes" + suffix;
                belnodor.a.b.a(outputDexFilepath, instrumentedFile);
                i++;
            }
        } catch (IOException e) {
            // Only IOException is handled here. The RuntimeException thrown by
            // createInstrumentedDexFiles passes through to the caller.
            WrapperSetup.reportException(e);
        }

    }

    private List<belnodor.o.d> createInstrumentedDexFiles(List<belnodor.o.d> apkDexFiles,
            belnodor.o.d safeDkCoreDexFile, belnodor.o.d secondSafeDkDexFile) {
        // The planner collects main, trailing and categorized classes and builds the final dex
        // list in buildDexFiles.
        DexLayoutPlanner dexFileCreator = new DexLayoutPlanner(isSafeDkEnabled, applicationClassName, includeAllClasses, appPackageName);

        // Holds the classes taken by the SDK branch. After exempt classes are removed, this set
        // feeds the registry class and removeRequiredClasses.
        Set<belnodor.o.c> instrumentedClasses = new HashSet<>();
        int currentDexFileIndex = 0;
        // This is the same instance whose enabled flag the constructor set. begin and end bracket
        // all per-class logging below.
        instrumentationLogger = InstrumentationLogger.getInstance();

        // verify mandatory files are included in dex
        ClassHierarchy classLookupContext = ClassHierarchy.getInstance();
        for (String className : mandatoryClassNames) {
            if (classLookupContext.findClass(className) == null) {
                WrapperSetup.reportException(new Exception("Could not find mandatory file: " + DexUtils.toDottedName(className)));
            }
        }
        String originalApplicationClassName = ManifestInfo.getInstance().getApplicationClassName();
        // The check is skipped for an empty name and for names with the literal prefix. A class
        // that cannot be found is only reported, and processing continues.
        if (!originalApplicationClassName.isEmpty() && !originalApplicationClassName.startsWith("com.safedk")) {
            ClassInfo classLookup = classLookupContext.findClassByName(originalApplicationClassName);
            if (classLookup == null) {
                WrapperSetup.reportException(new Exception("Could not find application class name: " + originalApplicationClassName));
            }

        }

        try {
            // instrument classes and assign them to the output dex layout
            instrumentationLogger.begin();
            for (belnodor.o.d apkDexFile : apkDexFiles) {

                // The branches are tried in order, and the first one that matches decides the
                // route of a class. A class that matches none of them is never handed to the
                // planner, so it is absent from the output.
                for (belnodor.o.c classDef : apkDexFile.f()) {
                    // skip SafeDK classes found outside the SafeDK dex files
                    if ((classDef.a().equals("Lcom/safedk/android/SafeDK;") &&
                            (!apkDexFile.equals(safeDkCoreDexFile) && !apkDexFile.equals(secondSafeDkDexFile))) ||
                            (classDef.a().equals("Lcom/applovin/quality/AppLovinQualityService;") &&
                                    (!apkDexFile.equals(safeDkCoreDexFile) && !apkDexFile.equals(secondSafeDkDexFile)))) {
                        continue;
                    }
                    // SDK classes are not woven. Each gets a companion class placed among the
                    // trailing classes, unless it is excluded from companions. Each is also kept
                    // for the registry class built after the loop.
                    if (InstrumentationRules.isSdkClass(classDef) && !isExcludedClass(classDef)) {
                        instrumentedClasses.add(classDef);
                        if (!InstrumentationRules.isCompanionExcluded(classDef)) {
                            dexFileCreator.addTrailingClass(CompanionClassFactory.createCompanionClass(classDef));
                        }
                    } else if (classDef.a().equals("Lcom/safedk/android/utils/SdksMappingInitializer;")) {
                        // prepareInitializer is called before this class is rebuilt. The rebuilt
                        // class is placed among the trailing classes.
                        SdkMapping.getInstance().prepareInitializer();
                        dexFileCreator.addTrailingClass(new SdksMappingInitializerInstrumenter(classDef).instrument());
                    } else if (CreativeDiscoveryFilter.isMainClass(classDef)) {
                        dexFileCreator.addMainClass(CreativeDiscoveryFilter.toMainClass(classDef));
                    } else if (CreativeDiscoveryFilter.isTrailingClass(classDef)) {
                        dexFileCreator.addTrailingClass(CreativeDiscoveryFilter.toTrailingClass(classDef));
                    } else if (classDef.a().equals("Lcom/safedk/android/analytics/brandsafety/BrandSafetyUtils;")) {
                        dexFileCreator.addMainClass(new BrandSafetyUtilsInstrumenter(classDef).instrument());
                    } else if (!InstrumentationRules.isInternalClass(classDef) &&
                            !classDef.a().equals("Lcom/safedk/android/utils/SdksConstants;") &&
                            !CreativeDiscoveryFilter.isExcluded(classDef) &&
                            !isExcludedClass(classDef)) {

                        String dependencyClass = InstrumentationRules.getDependencyClass(classDef);
                        // A class that names a dependency is instrumented only when that
                        // dependency, converted to slashed form, exists in the hierarchy.
                        // Otherwise the class is logged and left out of the output entirely.
                        if (dependencyClass == null || ClassHierarchy.getInstance().findClass(DexUtils.toSlashedName(dependencyClass)) != null) {
                            if (!InstrumentationRules.isExcludedFromInstrumentation(classDef)) {
                                // instrumentClass reaches currentClass through weaveMethod and
                                // addAdditionalMethods, so currentClass must be set first.
                                currentClass = classDef;
                                belnodor.o.c modifiedClassDef = instrumentClass(classDef);

                                // currentDexFileIndex counts input files in apkDexFiles order.
                                // Only classes of the first file go straight to the main dex, and
                                // only when no application class name was given. All other classes
                                // are categorized by the planner.
                                if (currentDexFileIndex == 0 && applicationClassName.isEmpty()) {
                                    dexFileCreator.addMainClass(modifiedClassDef);
                                } else {
                                    dexFileCreator.categorizeClass(modifiedClassDef);
                                }
                            }
                        } else {
                            WrapperSetup.getLogger().debug("Dependency class was not found: " + dependencyClass);
                        }
                    }
                }

                ++currentDexFileIndex;
            }

            long startTime = System.currentTimeMillis();
            Set<belnodor.o.c> exemptClasses = InstrumentationRules.getInstance().getExemptClasses();
            // Exempt classes are removed before the registry class is created, so the registry
            // reflects only the remaining classes. removeTrailingClasses applies the same set to
            // the planner's trailing list.
            instrumentedClasses.removeAll(exemptClasses);
            dexFileCreator.removeTrailingClasses(exemptClasses);
            CompanionClassFactory companionClassFactory = new CompanionClassFactory(instrumentedClasses);
            dexFileCreator.addTrailingClass(companionClassFactory.createRegistryClass());
            dexFileCreator.removeRequiredClasses(instrumentedClasses);
            WrapperSetup.getLogger().debug("createCorrespondingClassDefs took " + (System.currentTimeMillis() - startTime) + "ms\n");

            // The main class generator runs after the loop, once every class has been routed.
            dexFileCreator.addMainClass(MainDexClassGenerator.getInstance().generate());
            instrumentationLogger.end();
        } catch (Exception ex) {
            WrapperSetup.getLogger().exception(ex);
            // No dex files are built from a partial instrumentation.
            throw new RuntimeException(ex);
        }

        // outputApiLevel starts at -1 and stays there when no input path contains "classes". The
        // default API level is used in that case.
        if (outputApiLevel > 0) {
            return dexFileCreator.buildDexFiles(outputApiLevel);
        }

        return dexFileCreator.buildDexFiles(DexUtils.getDefaultApiLevel());
    }

    // Returns a modified copy of the parameter ClassDef
    // The modifications include:
    // - method weaving
    // - adding additional methods to class
    private belnodor.o.c instrumentClass(belnodor.o.c classDef) {
        String clsName = classDef.a();
        // modifiedClassDef starts as the input. The last branch reassigns it, and the first branch
        // does too.
        belnodor.o.c modifiedClassDef = classDef;


        // the SafeDK class gets its own handling, other SafeDK classes stay untouched
        if (clsName.equals("Lcom/safedk/android/SafeDK;")) {
            modifiedClassDef = new SafeDkClassInstrumenter(classDef).instrument(isSdkDebugVersion, keepAllMethods);
        } else if (clsName.startsWith("Lcom/safedk/")) {
            // Returns unchanged without touching the flag fields. createInstrumentedDexFiles still
            // places the returned class.
            return classDef;
        } else {
            String classNameWithoutPrefix = DexUtils.toClassName(clsName);
            // initialize members for current class for weave method processing
            currentSuperClassName = null;
            sdkPackage = "";
            classHierarchy = null;
            isInterface = false;
            isFacebookClass = false;
            isAmazonClass = false;
            isTouchListener = false;
            isClickListener = false;
            isMediaPlayerListener = false;
            isListenerClass = false;
            isAdNetworkClass = false;
            isLifecycleOwner = false;
            isAnnotated = false;
            isThrowable = false;
            isApplicationClass = false;
            isAsyncTask = false;
            isWebClient = false;
            isViewGroupSubclass = false;
            isViewGroup = false;
            isBroadcastReceiver = false;
            isService = false;
            isViewSubclass = false;
            hasTouchListener = false;
            isApplicationSubclass = false;
            isActivity = false;

            // The two application flags are set for every class, with or without an SDK package.
            isApplicationClass = ApplicationClassRegistry.getInstance().isApplicationClass(classNameWithoutPrefix);
            isApplicationSubclass = ApplicationClassRegistry.getInstance().isApplicationSubclass(classNameWithoutPrefix);

            sdkPackage = SdkMapping.getInstance().getSdkPackage(classNameWithoutPrefix);
            if (!sdkPackage.isEmpty()) {
                // cache its hierarchy info
                classHierarchy = SdkMapping.getInstance().getSdkHierarchy(sdkPackage);
                ClassHierarchy classLookupContext = ClassHierarchy.getInstance();
                isActivity = classLookupContext.isActivity(classNameWithoutPrefix);
                hasTouchListener = classLookupContext.hasTouchListener(classNameWithoutPrefix);
                isViewSubclass = classLookupContext.isViewSubclass(classNameWithoutPrefix);
                isBroadcastReceiver = classLookupContext.isBroadcastReceiver(classNameWithoutPrefix);
                isService = classLookupContext.isService(classNameWithoutPrefix);
                SdkMapping.getInstance().getSdkHierarchy(sdkPackage);
                ClassInfo classLookup = ClassHierarchy.getInstance().findClass(classNameWithoutPrefix);
                isInterface = (classLookup != null && classLookup.isInterface());
                // The assignment sits inside the condition. isViewGroup is stored, and
                // isViewGroupSubclass is queried only for view groups; otherwise it keeps the
                // false value from the reset.
                if (isViewGroup = classLookupContext.isViewGroup(classNameWithoutPrefix)) {
                    isViewGroupSubclass = classLookupContext.isViewGroupSubclass(classNameWithoutPrefix);
                }
                isWebClient = classLookupContext.isWebClient(classNameWithoutPrefix);
                isAsyncTask = classLookupContext.isAsyncTask(classNameWithoutPrefix);
                isThrowable = DexUtils.isSubclassOf(classNameWithoutPrefix, Throwable.class);
                isAnnotated = classHierarchy.isAnnotatedClass(classNameWithoutPrefix);
                isLifecycleOwner = classLookupContext.isLifecycleOwner(classNameWithoutPrefix) || classLookupContext.isLifecycleComponent(classNameWithoutPrefix);

                // a class counts as ad network class when it is one or extends the ad network root class
                boolean adNetworkClass = classLookupContext.isAdNetworkClass(classNameWithoutPrefix);
                if (!adNetworkClass) {
                    String rootClassName = SdkConfig.getAdNetworkRootClass();
                    ClassInfo superClassDef = classLookupContext.findClassByName(classNameWithoutPrefix);
                    while (superClassDef != null) {
                        if (superClassDef.getSuperclassName().equals(rootClassName)) {
                            adNetworkClass = true;
                            break;
                        }

                        superClassDef = classLookupContext.findClassByName(superClassDef.getSuperclassName()); // get super-super class
                    }
                }
                isAdNetworkClass = adNetworkClass;
                isListenerClass = classLookupContext.isListener(classNameWithoutPrefix);
                isMediaPlayerListener = classLookupContext.isMediaPlayerListener(classNameWithoutPrefix);
                isClickListener = classLookupContext.isClickListener(classNameWithoutPrefix);
                isTouchListener = classLookupContext.isTouchListener(classNameWithoutPrefix);
                // currentSuperClassName stays null when the class is not found. It is then passed
                // as null to the logger and to MethodContext.
                ClassInfo superClassDef = ClassHierarchy.getInstance().findClass(classNameWithoutPrefix);
                if (superClassDef != null) {
                    currentSuperClassName = superClassDef.getSuperclassName();
                }

                isAmazonClass = (ClassHierarchy.isAmazonClass(classNameWithoutPrefix));
                isFacebookClass = (ClassHierarchy.isFacebookClass(classNameWithoutPrefix));
                // Only ad network classes in the package named in this check are recorded.
                if (isAdNetworkClass && sdkPackage.equals("com.google.ads")) {
                    AdNetworkClassTracker.getInstance().addGoogleAdsClass(classNameWithoutPrefix);
                }
            } else {
                // no SDK found for this class
                AdNetworkClassTracker.getInstance().addUnmappedClass(classNameWithoutPrefix);
            }

            // log current class data
            instrumentationLogger.logClass(classNameWithoutPrefix, currentSuperClassName, sdkPackage, isActivity, isApplicationSubclass, hasTouchListener, isBroadcastReceiver, isViewGroup, isViewGroupSubclass, isWebClient, isAsyncTask, isApplicationClass, isService, isLifecycleOwner, isListenerClass, isMediaPlayerListener, isClickListener, isTouchListener, isAmazonClass, isFacebookClass);

            // If the class is an Application sub-class add onCreate() and attachBaseContext() lifecycle method hooks
            if (isApplicationClass) {
                // methodsToWrap holds zero, one or both names, depending on whether this class is
                // the one registered for onCreate and for attachBaseContext. wrapMethods is called
                // even with an empty set. After this step, the loop below weaves the wrapped
                // class's methods.
                Set<String> methodsToWrap = new HashSet<>();

                String className = DexUtils.toClassName(classNameWithoutPrefix);
                if (className.equals(ApplicationClassRegistry.getInstance().getOnCreateClass())) {
                    methodsToWrap.add("onCreate");
                }

                if (className.equals(ApplicationClassRegistry.getInstance().getAttachBaseContextClass())) {
                    methodsToWrap.add("attachBaseContext");
                }

                MethodInjector applicationMethodInstrumenter = new MethodInjector(classDef, isSafeDkEnabled);
                modifiedClassDef = applicationMethodInstrumenter.wrapMethods(methodsToWrap);
            }

            // Instrument all the methods of the current class
            weavedMethods = new ArrayList<>();
            Iterable<? extends belnodor.o.g> methods = modifiedClassDef.l();

            // The loop iterates modifiedClassDef's l(), not weavedMethods, so the methods appended
            // during weaving are not woven themselves.
            for (belnodor.o.g method : methods) {
                currentMethod = method;

                belnodor.o.h methodBody = null;
                MethodLogger.logMethod(method);
                // When method.k() is null, the rebuilt method is created with a null body and is
                // not woven.
                if (method.k() != null) {
                    methodBody = weaveMethod(method.k());
                }
                // The rebuilt method copies every other value from method and replaces only the
                // body.
                belnodor.u.l modifiedMethod = new belnodor.u.l(method.a(), method.n_(), method.e(), method.o_(), method.b(), method.i(), method.j(), methodBody);

                weavedMethods.add(modifiedMethod);
            }

            // Add additional methods
            addAdditionalMethods(classNameWithoutPrefix, weavedMethods);

            // The rebuilt class takes its other values from modifiedClassDef and uses
            // weavedMethods as its complete method list.
            modifiedClassDef = new belnodor.u.e(modifiedClassDef.a(), modifiedClassDef.c(), modifiedClassDef.b(),
                    modifiedClassDef.e(), modifiedClassDef.d(), modifiedClassDef.f(), modifiedClassDef.i(), weavedMethods);

        }
        return modifiedClassDef;
    }

    /**
     * Rewrites one body in a builder. InstructionHandler rewrites each matched instruction; then
     * MethodInstrumenter may wrap the body, and try blocks are filtered. The method reads
     * currentClass, currentMethod and the flags, so it is valid only while instrumentClass is
     * handling that class.
     */
    private belnodor.o.h weaveMethod(belnodor.o.h methodBody) {
        MethodLogger.logMethodBody("Original method:", currentMethod, methodBody);

        belnodor.e.q methodImplementationBuilder = new belnodor.e.q(methodBody);
        // The stack stays empty until a tracked NEW_INSTANCE is seen. From then on, every later
        // instruction is pushed too, and the whole stack is passed to each handler's
        // rewriteInstruction.
        Stack<PendingInstruction> newInstances = new Stack<>();

        // Built once per body and shared by the tracking check, the handler lookup and
        // MethodInstrumenter.
        MethodContext currentMethodContext = new MethodContext(currentClass,
                currentSuperClassName,
                currentMethod,
                methodImplementationBuilder,
                sdkPackage, classHierarchy, isActivity, hasTouchListener, isViewSubclass, isBroadcastReceiver,
                isService, isLifecycleOwner, isInterface, isViewGroup, isViewGroupSubclass, isWebClient, isAsyncTask, isThrowable, isAnnotated, isAdNetworkClass, isListenerClass, isMediaPlayerListener, isClickListener, isTouchListener, isAmazonClass, isFacebookClass);

        // Set from the last handler's getResultClass. Every other path resets it to null or
        // replaces it, so only the instruction right after a handled one can see it.
        String newInstanceClass = null;

        boolean shouldTrackFactory = false;
        // position in the builder, moves on with every inserted instruction
        int i = 0;
        // Walks the original body's instructions while the builder grows. i tracks where the
        // current instruction now sits in the builder.
        for (belnodor.q.f instruction : methodBody.e()) {

            // Example: a move-result-object at builder position 7 makes i 8, and the cast on the
            // same register is inserted at 8. The i++ at the end of the loop then moves to 9, the
            // next original instruction.
            if (newInstanceClass != null && instruction.l_() == belnodor.a.k.MOVE_RESULT_OBJECT) {
                int register = ((belnodor.r.d) instruction).d_();
                i++;
                methodImplementationBuilder.a(i, new belnodor.g.i(belnodor.a.k.CHECK_CAST, register, new belnodor.x.g(newInstanceClass)));
            }
            String originalInstruction = DexUtils.instructionToString(instruction);
            String instructionId = InstructionHandler.buildInstructionId(currentClass.a(), originalInstruction);

            // Tracking is considered only for classes that have an SDK package.
            shouldTrackFactory =
                    (!sdkPackage.isEmpty() && InstrumentationRules.getInstance().isTrackedInstantiation(currentMethodContext, originalInstruction));

            // collect the instructions that follow a tracked new-instance
            if (instruction.l_() == belnodor.a.k.NEW_INSTANCE && shouldTrackFactory) {
                // A tracked NEW_INSTANCE is not given to any handler. Its builder position is
                // saved so a later rewrite can use it.
                PendingInstruction newInstanceData = new PendingInstruction(i, instruction);
                newInstances.push(newInstanceData);
                newInstanceClass = null;
            } else {
                if (!newInstances.isEmpty()) {
                    newInstances.push(new PendingInstruction(i, instruction));
                }

                InstructionHandler handler = InstructionHandler.forInstruction(currentMethodContext, instruction);
                if (handler != null) {
                    // insertPrologue returns the start value passed to createWeavedMethod. When a
                    // weaved method is created, it is both added to the class and passed to
                    // rewriteInstruction.
                    int start = handler.insertPrologue(methodImplementationBuilder, i);

                    belnodor.u.l weavedMethod = handler.createWeavedMethod(instruction, instructionId, start);
                    if (weavedMethod != null) {
                        weavedMethods.add(weavedMethod);
                    }

                    // The return value becomes the current position, and the i++ below steps past
                    // it. So the returned value must be the builder position of the last
                    // instruction this rewrite occupies.
                    i = handler.rewriteInstruction(methodImplementationBuilder, i, instruction, weavedMethod, instructionId, newInstances);
                    newInstanceClass = handler.getResultClass();
                } else {
                    newInstanceClass = null;
                }
            }
            i++;
        }

        belnodor.o.h weavedBody = methodImplementationBuilder;
        // Wrapping applies only to SDK classes. When the instrumenter applies, the renamed
        // original method is added to the class and the returned wrapper becomes the body.
        if (!sdkPackage.isEmpty()) {
            MethodInstrumenter methodInstrumenter = MethodInstrumenter.create(currentMethodContext);

            if (methodInstrumenter != null) {
                belnodor.o.g renamedMethod = methodInstrumenter.wrapMethod(methodImplementationBuilder);
                if (renamedMethod != null) {
                    weavedMethods.add(renamedMethod);
                }
                weavedBody = methodInstrumenter.buildWrapper();
            }
        }

        // drop empty try blocks
        boolean removeTries = false;
        List<belnodor.e.h> tryList = new ArrayList<>();
        // The try blocks are read from the builder even when weavedBody is now a wrapper.
        for (belnodor.e.h tryBlock : methodImplementationBuilder.c()) {
            if (tryBlock.b() == 0) {
                removeTries = true;
            } else {
                tryList.add(tryBlock);
            }
        }

        // The body is rebuilt only when at least one try block was dropped and it is still the
        // builder's own, whose try ranges these are. Otherwise weavedBody is returned as it is.
        if (removeTries && weavedBody == methodImplementationBuilder) {
            weavedBody = new belnodor.u.n(weavedBody.a(),
                    weavedBody.e(),
                    tryList,
                    weavedBody.d());
        }

        MethodLogger.logMethodBody("Weaved method:", currentMethod, weavedBody);

        return weavedBody;
    }

    private void addAdditionalMethods(String classNameWithoutPrefix, List<belnodor.o.g> weavedMethods) {
        // Nothing is added for classes with no version or an empty version.
        String version = SdkMapping.getInstance().getSdkVersion(classNameWithoutPrefix, false);
        if (version != null && version.length() > 0) {
            boolean addMethod = false;
            ClassInfo classLookup = ClassHierarchy.getInstance().findClass(classNameWithoutPrefix);
            // The branches are exclusive and checked in this order, so a view group that is also
            // an activity gets only the view-group methods. onMeasure is added to a view group
            // even without an SDK package, but dispatchTouchEvent needs one.
            if (isViewGroup) {
                addMethod = isMissingMethodByName("onMeasure", classLookup);
                if (addMethod) {
                    belnodor.o.g m = MethodInjector.createOnMeasureMethod(currentClass, sdkPackage);
                    weavedMethods.add(m);
                    instrumentationLogger.logAddedMethod(currentClass.a(), m, sdkPackage, InstrumentationKind.EXECUTION, "Added method");
                }

                if (sdkPackage != null && !sdkPackage.isEmpty()) {
                    addMethod = isMissingMethodByName("dispatchTouchEvent", classLookup);

                    if (addMethod) {
                        belnodor.o.g m = MethodInjector.createDispatchTouchEventMethod(currentClass, sdkPackage);
                        weavedMethods.add(m);
                        instrumentationLogger.logAddedMethod(currentClass.a(), m, sdkPackage, InstrumentationKind.EXECUTION, "Added method");
                    }
                }
            } else if (isActivity && sdkPackage != null && !sdkPackage.isEmpty()) {
                addMethod = isMissingMethodByName("dispatchTouchEvent", classLookup);

                if (addMethod) {
                    belnodor.o.g m = MethodInjector.createActivityTouchMethod(currentClass, sdkPackage, "activityOnTouch");
                    weavedMethods.add(m);
                    instrumentationLogger.logAddedMethod(currentClass.a(), m, sdkPackage, InstrumentationKind.EXECUTION, "Added method");
                }
            } else if (isWebClient && sdkPackage != null && !sdkPackage.isEmpty()) {
                addMethod = isMissingMethodByName("onLoadResource", classLookup);
                if (addMethod) {
                    belnodor.o.g m = MethodInjector.createOnLoadResourceMethod(currentClass, sdkPackage);
                    weavedMethods.add(m);
                    instrumentationLogger.logAddedMethod(currentClass.a(), m, sdkPackage, InstrumentationKind.EXECUTION, "Added method");
                }

                addMethod = isMissingMethodVariant(classLookup,
                        "shouldInterceptRequest(Landroid/webkit/WebView;Ljava/lang/String;)",
                        "shouldInterceptRequest(Landroid/webkit/WebView;Landroid/webkit/WebResourceRequest;)",
                        "shouldInterceptRequest");
                if (addMethod) {
                    belnodor.o.g m = MethodInjector.createShouldInterceptRequestMethod(currentClass, sdkPackage);
                    weavedMethods.add(m);
                    instrumentationLogger.logAddedMethod(currentClass.a(), m, sdkPackage, InstrumentationKind.EXECUTION, "Added method");
                }

                // This is the same test as isMissingMethodVariant, but with a single signature.
                if (classLookup.findMethod("onPageStarted(Landroid/webkit/WebView;Ljava/lang/String;Landroid/graphics/Bitmap;)") == null
                        && !ClassHierarchy.getInstance().isMethodInherited(classLookup, "onPageStarted")) {
                    belnodor.o.g m = MethodInjector.createOnPageStartedMethod(currentClass, sdkPackage);
                    weavedMethods.add(m);
                    instrumentationLogger.logAddedMethod(currentClass.a(), m, sdkPackage, InstrumentationKind.EXECUTION, "Added method");
                }

                addMethod = isMissingMethodVariant(classLookup,
                        "onReceivedError(Landroid/webkit/WebView;ILjava/lang/String;Ljava/lang/String;)",
                        "onReceivedError(Landroid/webkit/WebView;Landroid/webkit/WebResourceRequest;Landroid/webkit/WebResourceError;)",
                        "onReceivedError");
                if (addMethod) {
                    belnodor.o.g m = MethodInjector.createOnReceivedErrorMethod(currentClass, sdkPackage);
                    weavedMethods.add(m);
                    instrumentationLogger.logAddedMethod(currentClass.a(), m, sdkPackage, InstrumentationKind.EXECUTION, "Added method");
                }

                addMethod = isMissingMethodVariant(classLookup,
                        "shouldOverrideUrlLoading(Landroid/webkit/WebView;Ljava/lang/String;)",
                        "shouldOverrideUrlLoading(Landroid/webkit/WebView;Landroid/webkit/WebResourceRequest;)",
                        "shouldOverrideUrlLoading");
                if (addMethod) {
                    belnodor.o.g m = MethodInjector.createShouldOverrideUrlLoadingMethod(currentClass, sdkPackage);
                    weavedMethods.add(m);
                    instrumentationLogger.logAddedMethod(currentClass.a(), m, sdkPackage, InstrumentationKind.EXECUTION, "Added method");
                }
            } else if (isMediaPlayerListener && sdkPackage != null && !sdkPackage.isEmpty()) {
                // Unlike the branches above, this branch and the next two add their method when
                // the class already has a method of that name.
                addMethod = classLookup.hasMethod("onCompletion");

                if (addMethod) {
                    belnodor.o.g m = MethodInjector.createOnCompletionMethod(currentClass, sdkPackage);
                    weavedMethods.add(m);
                    instrumentationLogger.logAddedMethod(currentClass.a(), m, sdkPackage, InstrumentationKind.EXECUTION, "Added method");
                }
            } else if (isClickListener) {
                if (sdkPackage != null && !sdkPackage.isEmpty()) {
                    addMethod = classLookup.hasMethod("onClick");

                    if (addMethod) {
                        belnodor.o.g m = MethodInjector.createOnClickMethod(currentClass, sdkPackage);
                        weavedMethods.add(m);
                        instrumentationLogger.logAddedMethod(currentClass.a(), m, sdkPackage, InstrumentationKind.EXECUTION, "Added method");
                    }
                }
            } else if (isTouchListener) {
                if (sdkPackage != null && !sdkPackage.isEmpty()) {
                    addMethod = classLookup.hasMethod("onTouch");

                    if (addMethod) {
                        belnodor.o.g m = MethodInjector.createOnTouchMethod(currentClass, sdkPackage);
                        weavedMethods.add(m);
                        instrumentationLogger.logAddedMethod(currentClass.a(), m, sdkPackage, InstrumentationKind.EXECUTION, "Added method");
                    }
                }
            } else if (isAmazonClass) {
                if (sdkPackage != null && !sdkPackage.isEmpty()) {
                    // Only SDK packages with the literal prefix get the hook.
                    if (sdkPackage.startsWith("com.amazon")) {
                        belnodor.o.g m = MethodInjector.createAmazonHookMethod(currentClass, sdkPackage);
                        weavedMethods.add(m);
                        instrumentationLogger.logAddedMethod(currentClass.a(), m, sdkPackage, InstrumentationKind.EXECUTION, "Added method");
                    }
                }
            }

            // This block is independent of the chain above. It runs for any class with a version
            // and matches the exact slashed class name.
            if (classNameWithoutPrefix.equals("com/applovin/mediation/ads/MaxAdView")) {
                addMethod = isMissingMethodByName("getAdUnitId", classLookup);
                if (addMethod) {
                    belnodor.o.g m = MethodInjector.createGetAdUnitIdMethod(currentClass);
                    weavedMethods.add(m);
                    instrumentationLogger.logAddedMethod(currentClass.a(), m, sdkPackage, InstrumentationKind.EXECUTION, "Added method");
                }

                addMethod = isMissingMethodByName("getAdFormat", classLookup);
                if (addMethod) {
                    belnodor.o.g m = MethodInjector.createGetAdFormatMethod(currentClass);
                    weavedMethods.add(m);
                    instrumentationLogger.logAddedMethod(currentClass.a(), m, sdkPackage, InstrumentationKind.EXECUTION, "Added method");
                }
            } else if (classNameWithoutPrefix.equals("com/applovin/impl/mediation/ads/MaxAdViewImpl")) {
                addMethod = isMissingMethodByName("getAdFormat", classLookup);
                if (addMethod) {
                    belnodor.o.g m = MethodInjector.createImplGetAdFormatMethod(currentClass);
                    weavedMethods.add(m);
                    instrumentationLogger.logAddedMethod(currentClass.a(), m, sdkPackage, InstrumentationKind.EXECUTION, "Added method");
                }
            }

            // Forwarding rules are looked up by the dotted class name.
            String className = DexUtils.toDottedName(classNameWithoutPrefix);
            ForwardingMethodInfo forwardingMethod = InstrumentationRules.getInstance().getForwardingMethod(className);

            if (forwardingMethod != null) {
                // The first method with the matching name is used. isPrivate is written into the
                // shared ForwardingMethodInfo before createForwardingMethod reads it. The break is
                // required, because adding to weavedMethods during this for-each would make the
                // next iteration throw ConcurrentModificationException.
                for (belnodor.o.g method : weavedMethods) {
                    if (method.n_().equals(forwardingMethod.methodName)) {
                        forwardingMethod.isPrivate = belnodor.a.a_2.PRIVATE.a(method.b());

                        belnodor.o.g m = MethodInjector.createForwardingMethod(currentClass, forwardingMethod);
                        weavedMethods.add(m);

                        instrumentationLogger.logAddedMethod(currentClass.a(), m, sdkPackage, InstrumentationKind.METHOD, "Added method");
                        break;
                    }
                }
            }
        }
    }

    /**
     * A class is excluded only when the rules report an SDK name that SdkMapping does not know and
     * the tracker does not track. With no name, the class is not excluded. Both the SDK branch and
     * the general branch use this test.
     */
    private static boolean isExcludedClass(belnodor.o.c classDef) {
        String sdkName = InstrumentationRules.getSdkName(classDef);
        if (sdkName != null) {
            return (!SdkMapping.getInstance().isKnownSdk(sdkName) && !AdNetworkClassTracker.getInstance().isTrackedSdk(sdkName));
        }
        return false;
    }

    /**
     * A method counts as missing only when neither signature is declared and nothing of that name
     * is inherited. One declared form is enough to skip adding the method.
     */
    private static boolean isMissingMethodVariant(ClassInfo classLookup, String variantA, String variantB, String methodName) {
        return classLookup.findMethod(variantA) == null &&
                classLookup.findMethod(variantB) == null &&
                !ClassHierarchy.getInstance().isMethodInherited(classLookup, methodName);
    }

    /**
     * The test goes by name only, so any overload that is declared or inherited counts as present.
     */
    private static boolean isMissingMethodByName(String methodName, ClassInfo classLookup) {
        return !classLookup.hasMethod(methodName) && !ClassHierarchy.getInstance().isMethodInherited(classLookup, methodName);
    }
}
