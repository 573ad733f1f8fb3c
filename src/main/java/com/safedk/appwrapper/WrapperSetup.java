/*
 * Runs one wrapping pass over an Android app. run first resets the process-wide state, then reads
 * the manifest and the SDK list and loads the app's and the SDK's dex files into ClassCache. It
 * marks which listed SDKs the app holds and logs them. Unless the run is analysis only, it then
 * plans the classes into dex files with DexLayoutPlanner and CreativeDiscoveryFilter, writes them,
 * and rewrites the manifest. The skip and output setters must be called before run, which reads
 * the flags as it goes.
 */
package com.safedk.appwrapper;

import com.safedk.appwrapper.dexInstrumentors.CreativeDiscoveryFilter;
import com.safedk.appwrapper.dexInstrumentors.DexLayoutPlanner;
import com.safedk.appwrapper.logging.IWrapperLoggable;
import belnodor.config.BuildSettings;
import belnodor.support.ClassCache;
import belnodor.support.DexWeightTracker;
import belnodor.support.SdkAnnotations;
import belnodor.support.SdkInfo;
import belnodor.support.SdkRegistry;
import belnodor.util.ClassNames;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.jf.dexlib2.DexFileFactory;
import org.jf.dexlib2.dexbacked.DexBackedDexFile;
import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.DexFile;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One wrapping run: reads the app's manifest, the SDK list and the dex files, logs which listed
 * SDKs the app holds, then writes the new classes*.dex and the manifest, as the run mode allows.
 */
public class WrapperSetup {

    /**
     * The Android XML namespace; attributes are read and written through it, so the parser must be
     * namespace aware.
     */
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    /**
     * The logger of the current run.
     */
    private static IWrapperLoggable logger;

    /**
     * Null by default, in which case writeManifest leaves the manifest's own versionName and
     * versionCode as they are.
     */
    private String versionName, versionCode;
    /**
     * Each flag starts false and its setter only turns it on; the same instance has no way to turn
     * it off again.
     */
    private boolean manifestSkipped, applicationClassSkipped, dexSkipped, newManifest, analyzeOnly, outputDisabled;

    public static IWrapperLoggable getLogger() {
        return logger;
    }

    /**
     * Logs the error through the run's logger; the run goes on.
     */
    public static void reportError(Exception e) {
        logger.exception(e);
    }

    /**
     * The version that the manifest output sets; a null one is left as it is.
     */
    public void setVersion(String versionName, String versionCode) {
        this.versionName = versionName;
        this.versionCode = versionCode;
    }

    public void skipManifest() {
        manifestSkipped = true;
    }

    /**
     * The manifest's Application class is not kept in the main dex.
     */
    public void skipApplicationClass() {
        applicationClassSkipped = true;
    }

    public void skipDex() {
        dexSkipped = true;
    }

    /**
     * The manifest output goes to output_dir/AndroidManifest.xml, not over the app's manifest.
     */
    public void enableNewManifest() {
        newManifest = true;
    }

    /**
     * The run ends after the analysis.
     */
    public void setAnalyzeOnly() {
        analyzeOnly = true;
    }

    /**
     * Nothing is written: neither dex files nor the manifest.
     */
    public void disableOutput() {
        outputDisabled = true;
    }

    /**
     * Wraps the app. bootClasspath, resourcesDir, isDebug, minimalMainDex, isIlog, sdksVersionsPath
     * and offlineMode have no effect here. The first of manifestPaths is the app's manifest.
     */
    public void run(List<String> classpath, String bootClasspath, List<String> safedkClasspath, String resourcesDir,
                    List<String> manifestPaths, String sdksListPath, String permissionsPath, boolean multiDex,
                    boolean mustUseSafedkMultidex, String multidexKeepPath, boolean isDebug, boolean minimalMainDex,
                    boolean isIlog, String sdksVersionsPath, String dexLayoutPath, boolean offlineMode,
                    IWrapperLoggable logger) throws Exception {
        // Set first, so that everything below that reports through getLogger or reportError
        // reaches this run's logger.
        WrapperSetup.logger = logger;

        // Clears what an earlier run in the same process left behind; it has to come before
        // readManifest, which may set both values again.
        BuildSettings.getInstance().setMinSdkVersion(1);
        ClassNames.setCoreClass(null);
        // With no manifest paths nothing is read or written, minSdkVersion stays 1, and
        // isCoreClass stays false.
        Document manifest = manifestPaths == null ? null : readManifest(manifestPaths.get(0));

        // The registry is replaced and the cache emptied before any dex file loads, so detection
        // and lookups see only this run's input.
        SdkRegistry.getInstance().setSdks(readList(sdksListPath));
        ClassCache.getInstance().clear();
        List<DexBackedDexFile> appDexFiles = loadDexFiles(classpath);
        List<ClassDef> appClasses = classesOf(appDexFiles);
        // The SDK's files load after the app's, so where both hold a descriptor, ClassCache ends
        // up with the SDK's class.
        List<ClassDef> sdkClasses = classesOf(loadDexFiles(safedkClasspath));

        // Only app classes mark SDKs as detected; the SDK's own classes never count.
        for (ClassDef clz : appClasses) {
            SdkRegistry.getInstance().detect(clz.getType());
        }
        for (SdkInfo sdk : SdkRegistry.getInstance().getSdks()) {
            logger.debug("SDK " + sdk.getPackageName() + (sdk.isDetected() ? " detected" : " not detected"));
        }
        // Analysis only stops here, before any dex or manifest output, whatever the output flags
        // say.
        if (analyzeOnly) {
            return;
        }

        if (!dexSkipped) {
            // Every SDK class descriptor is collected and published through SdkAnnotations before
            // the planner is built.
            Set<String> sdkDescriptors = new HashSet<>();
            for (ClassDef clz : sdkClasses) {
                sdkDescriptors.add(clz.getType());
            }
            SdkAnnotations.getInstance().setMainDexClasses(sdkDescriptors);
            // Dex weights restart at zero for this plan.
            DexWeightTracker.reset();
            DexLayoutPlanner planner = new DexLayoutPlanner(multiDex, multidexKeepPath, mustUseSafedkMultidex, dexLayoutPath);
            planClasses(planner, appClasses, sdkClasses);
            // Takes the API level from the first app dex file's opcodes, so classpath must name at
            // least one dex file; with none, get(0) throws.
            writeDexFiles(planner.buildDexFiles(appDexFiles.get(0).getOpcodes().api));
        }
        // The manifest is written even when the dex step is skipped; only disableOutput or
        // skipManifest stop it.
        if (manifest != null && !manifestSkipped && !outputDisabled) {
            writeManifest(manifest, manifestPaths.get(0), permissionsPath);
        }
    }

    /**
     * Places the app's and the SDK's classes; the discovery classes of SDKs that the app lacks are
     * left out, and the initializer's init is rebuilt to register the rest.
     */
    private static void planClasses(DexLayoutPlanner planner, List<ClassDef> appClasses, List<ClassDef> sdkClasses) {
        // Drops discovery registrations from an earlier run. Every SDK class is registered before
        // any class is placed, so the checks below see the full set.
        CreativeDiscoveryFilter.reset();
        for (ClassDef clz : sdkClasses) {
            CreativeDiscoveryFilter.registerDiscoveryClass(clz);
        }
        // App classes are placed before any SDK class.
        for (ClassDef clz : appClasses) {
            planner.categorizeClass(clz);
        }
        for (ClassDef clz : sdkClasses) {
            // The branches are tried in order, so the initializer never reaches the later checks.
            // An SDK class that matches neither of the first two and for which isUndetectedClass
            // is true is not placed at all, so it is left out of the output.
            if (CreativeDiscoveryFilter.isCreativeInfoManagerInitializer(clz)) {
                planner.addMainClass(CreativeDiscoveryFilter.withWrappedMethods(clz));
            } else if (CreativeDiscoveryFilter.hasSdkPackages(clz)) {
                planner.addTrailingClass(CreativeDiscoveryFilter.withoutAnnotations(clz));
            } else if (!CreativeDiscoveryFilter.isUndetectedClass(clz)) {
                planner.categorizeClass(clz);
            }
        }
    }

    /**
     * Replaces the classes*.dex of the dex output folder with the non-empty dex files, in order.
     */
    private void writeDexFiles(List<DexFile> dexFiles) throws IOException {
        // Returns before touching the folder, so with output disabled the old dex files stay where
        // they are.
        if (outputDisabled) {
            return;
        }
        // The dex output folder falls back to the general output folder when none is set.
        String dexDir = AppWrapper.getDexOutputDirectory() != null ? AppWrapper.getDexOutputDirectory() : AppWrapper.getOutputDirectory();
        File dir = new File(dexDir);
        dir.mkdirs();
        // Deletes only names such as classes.dex or classes2.dex; other files in the folder stay.
        for (File old : dir.listFiles((parent, name) -> name.matches("classes[0-9]*\\.dex"))) {
            Files.delete(old.toPath());
        }
        // Numbers count only written files, so empty dex files leave no gap: dex files [A, empty,
        // B] give classes.dex and classes2.dex.
        int index = 1;
        for (DexFile dexFile : dexFiles) {
            if (!dexFile.getClasses().isEmpty()) {
                DexFileFactory.writeDexFile(new File(dir, "classes" + (index == 1 ? "" : index) + ".dex").getPath(), dexFile);
                index++;
            }
        }
    }

    /**
     * Reads the minSdkVersion and, unless it is skipped, the Application class of the manifest.
     */
    private Document readManifest(String path) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Needed for getAttributeNS to find android: attributes; without it they read as empty.
        factory.setNamespaceAware(true);
        Document manifest = factory.newDocumentBuilder().parse(new File(path));

        // Only the first uses-sdk element counts. getAttributeNS gives an empty string, not null,
        // for a missing attribute, and the isEmpty checks rely on that.
        Element usesSdk = (Element) manifest.getElementsByTagName("uses-sdk").item(0);
        String minSdk = usesSdk == null ? "" : usesSdk.getAttributeNS(ANDROID_NS, "minSdkVersion");
        if (!minSdk.isEmpty()) {
            // A value that is not a plain decimal integer makes parseInt throw, which ends the
            // run.
            BuildSettings.getInstance().setMinSdkVersion(Integer.parseInt(minSdk));
        }

        Element application = (Element) manifest.getElementsByTagName("application").item(0);
        String name = application == null ? "" : application.getAttributeNS(ANDROID_NS, "name");
        // Read here, so skipApplicationClass must be called before run to take effect.
        if (!name.isEmpty() && !applicationClassSkipped) {
            String packageName = manifest.getDocumentElement().getAttribute("package");
            // Relative names take the manifest package: with package "com.example", both ".App"
            // and "App" give "com.example.App", while "org.x.App" stays as it is.
            if (name.startsWith(".")) {
                name = packageName + name;
            } else if (!name.contains(".")) {
                name = packageName + "." + name;
            }
            ClassNames.setCoreClass(ClassNames.toDescriptor(name));
        }
        return manifest;
    }

    /**
     * Adds the listed permissions that the manifest lacks, sets the version, and writes the
     * manifest over the app's, or to output_dir after enableNewManifest.
     */
    private void writeManifest(Document manifest, String path, String permissionsPath) throws Exception {
        Element root = manifest.getDocumentElement();
        // Names of the permissions the manifest already uses, so a listed permission is added only
        // when it is new.
        Set<String> permissions = new HashSet<>();
        NodeList usesPermissions = manifest.getElementsByTagName("uses-permission");
        for (int i = 0; i < usesPermissions.getLength(); i++) {
            permissions.add(((Element) usesPermissions.item(i)).getAttributeNS(ANDROID_NS, "name"));
        }
        Node application = manifest.getElementsByTagName("application").item(0);
        for (String permission : readList(permissionsPath)) {
            // add gives false for a name already present, which also keeps a name listed twice
            // from being added twice.
            if (permissions.add(permission)) {
                Element usesPermission = manifest.createElement("uses-permission");
                usesPermission.setAttributeNS(ANDROID_NS, "android:name", permission);
                // New permissions go just before the first application element; with none,
                // insertBefore with a null reference appends them at the end of the root.
                root.insertBefore(usesPermission, application);
            }
        }
        if (versionName != null) {
            root.setAttributeNS(ANDROID_NS, "android:versionName", versionName);
        }
        if (versionCode != null) {
            root.setAttributeNS(ANDROID_NS, "android:versionCode", versionCode);
        }
        // getAbsoluteFile makes sure a bare file name still has a parent folder to create.
        File out = newManifest ? new File(AppWrapper.getOutputDirectory(), "AndroidManifest.xml") : new File(path);
        out.getAbsoluteFile().getParentFile().mkdirs();
        // A default Transformer writes the DOM as it is, with no reformatting.
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(manifest), new StreamResult(out));
    }

    /**
     * The lines of a plain text list, trimmed, blank lines skipped; none for a null path.
     */
    private static List<String> readList(String path) throws IOException {
        List<String> names = new ArrayList<>();
        if (path != null) {
            // Lines are trimmed, so spaces around a name are dropped, and an empty or
            // whitespace-only line is skipped.
            for (String line : Files.readAllLines(Paths.get(path))) {
                if (!line.trim().isEmpty()) {
                    names.add(line.trim());
                }
            }
        }
        return names;
    }

    /**
     * Loads the dex files, putting every class into the ClassCache; none for a null list.
     */
    private static List<DexBackedDexFile> loadDexFiles(List<String> paths) throws IOException {
        List<DexBackedDexFile> dexFiles = new ArrayList<>();
        if (paths != null) {
            for (String path : paths) {
                // Every class is cached as its file loads, before the next file is read.
                DexBackedDexFile dexFile = DexFileFactory.loadDexFile(path, null);
                for (ClassDef clz : dexFile.getClasses()) {
                    ClassCache.getInstance().add(clz);
                }
                dexFiles.add(dexFile);
            }
        }
        return dexFiles;
    }

    private static List<ClassDef> classesOf(List<DexBackedDexFile> dexFiles) {
        List<ClassDef> classes = new ArrayList<>();
        for (DexBackedDexFile dexFile : dexFiles) {
            classes.addAll(dexFile.getClasses());
        }
        return classes;
    }

    /**
     * Writes into the jar at second every entry of the jar at first that it lacks; its own entries
     * stay as they were.
     */
    public static void combineJars(String first, String second) throws IOException {
        // Opens both jars as zip file systems, so the second jar must already exist. Closing the
        // second file system at the end of the try writes its new entries to disk.
        try (FileSystem from = FileSystems.newFileSystem(Paths.get(first));
             FileSystem to = FileSystems.newFileSystem(Paths.get(second));
             Stream<Path> entries = Files.walk(from.getPath("/"))) {
            for (Path entry : (Iterable<Path>) entries::iterator) {
                // The path string of the source entry, such as "/a/B.class", names the same place
                // in the target jar.
                Path target = to.getPath(entry.toString());
                // Only files are copied, and only when the target lacks them; parent folders are
                // made first because the zip file system needs them to exist.
                if (Files.isRegularFile(entry) && !Files.exists(target)) {
                    Files.createDirectories(target.getParent());
                    Files.copy(entry, target);
                }
            }
        }
    }
}
