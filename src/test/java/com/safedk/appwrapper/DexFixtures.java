/*
 * Test helpers that build small dex files with dexlib2's immutable classes, write an app fixture
 * to a folder, and read the output dex files back. The annotation helpers make the annotations
 * that SdkAnnotations reads and those that link inner classes to their outer class. method and
 * classDef assemble classes from them. app writes every input file and returns the config keys,
 * and config saves those keys as a properties file for WrapperConfig to load.
 */
package com.safedk.appwrapper;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.jf.dexlib2.AccessFlags;
import org.jf.dexlib2.AnnotationVisibility;
import org.jf.dexlib2.DexFileFactory;
import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.Opcodes;
import org.jf.dexlib2.iface.Annotation;
import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.Method;
import org.jf.dexlib2.immutable.ImmutableAnnotation;
import org.jf.dexlib2.immutable.ImmutableAnnotationElement;
import org.jf.dexlib2.immutable.ImmutableClassDef;
import org.jf.dexlib2.immutable.ImmutableDexFile;
import org.jf.dexlib2.immutable.ImmutableMethod;
import org.jf.dexlib2.immutable.ImmutableMethodImplementation;
import org.jf.dexlib2.immutable.ImmutableMethodParameter;
import org.jf.dexlib2.immutable.instruction.ImmutableInstruction10x;
import org.jf.dexlib2.immutable.reference.ImmutableMethodReference;
import org.jf.dexlib2.immutable.value.ImmutableMethodEncodedValue;
import org.jf.dexlib2.immutable.value.ImmutableStringEncodedValue;
import org.jf.dexlib2.immutable.value.ImmutableTypeEncodedValue;

/**
 * Builds the tests' dex input with dexlib2, and reads their output back.
 */
final class DexFixtures {

    /**
     * The SDK's creatives package; INITIALIZER names the initializer class of the fixture SDK dex
     * file.
     */
    static final String CREATIVES = "Lcom/safedk/android/analytics/brandsafety/creatives/";
    static final String INITIALIZER = CREATIVES + "CreativeInfoManagerInitializer;";

    /**
     * Uses the same type descriptor and element name that SdkAnnotations.getSdkPackageName looks
     * for.
     */
    static Annotation sdk(String packageName) {
        return annotation("Lcom/safedk/android/utils/annotations/AdNetworkIdentifier;", "packageName", packageName);
    }

    /**
     * Matches what getDependencyClassName reads: the className element of the dependency
     * annotation.
     */
    static Annotation dependency(String className) {
        return annotation("Lcom/safedk/android/utils/annotations/AdNetworkDependency;", "className", className);
    }

    /**
     * A system annotation naming the outer class, as a member class carries it.
     */
    static Annotation enclosingClass(String outer) {
        return new ImmutableAnnotation(AnnotationVisibility.SYSTEM, "Ldalvik/annotation/EnclosingClass;",
                List.of(new ImmutableAnnotationElement("value", new ImmutableTypeEncodedValue(outer))));
    }

    /**
     * A system annotation naming the method an anonymous class is declared in, here a void method
     * with no arguments.
     */
    static Annotation enclosingMethod(String outer, String method) {
        return new ImmutableAnnotation(AnnotationVisibility.SYSTEM, "Ldalvik/annotation/EnclosingMethod;",
                List.of(new ImmutableAnnotationElement("value",
                        new ImmutableMethodEncodedValue(new ImmutableMethodReference(outer, method, List.of(), "V")))));
    }

    /**
     * Holds a string value, which is the kind findString casts to, so the lookups find it.
     */
    private static Annotation annotation(String type, String name, String value) {
        return new ImmutableAnnotation(AnnotationVisibility.RUNTIME, type,
                List.of(new ImmutableAnnotationElement(name, new ImmutableStringEncodedValue(value))));
    }

    /**
     * A static void method with a return-void body; "init" takes a Map.
     */
    static Method method(String owner, String name, Annotation... annotations) {
        // Only "init" gets a parameter, a Map. A static method's registers must cover its
        // parameters, so init gets one register and the other methods none.
        List<ImmutableMethodParameter> parameters = name.equals("init")
                ? List.of(new ImmutableMethodParameter("Ljava/util/Map;", null, null)) : List.of();
        // Public and static, so every fixture method is a direct method.
        return new ImmutableMethod(owner, name, parameters, "V", AccessFlags.PUBLIC.getValue() | AccessFlags.STATIC.getValue(),
                setOf(annotations), null,
                new ImmutableMethodImplementation(name.equals("init") ? 1 : 0, List.of(new ImmutableInstruction10x(Opcode.RETURN_VOID)), null, null));
    }

    /**
     * A HashSet drops duplicate annotations and keeps no order.
     */
    private static Set<Annotation> setOf(Annotation... annotations) {
        return new HashSet<>(Arrays.asList(annotations));
    }

    /**
     * A public class with the given direct methods and annotations.
     */
    static ClassDef classDef(String type, List<Method> methods, Annotation... annotations) {
        // The superclass is Object, with no interfaces, source file or fields; the methods list is
        // passed on as given.
        return new ImmutableClassDef(type, AccessFlags.PUBLIC.getValue(), "Ljava/lang/Object;", null, null,
                setOf(annotations), null, null, methods, null);
    }

    static ClassDef classDef(String type, Annotation... annotations) {
        return classDef(type, List.of(), annotations);
    }

    static String write(Path dir, String name, ClassDef... classes) throws IOException {
        File file = dir.resolve(name).toFile();
        // Uses the opcodes of API 21; the return value is the written file's path.
        DexFileFactory.writeDexFile(file.getPath(), new ImmutableDexFile(Opcodes.forApi(21), Arrays.asList(classes)));
        return file.getPath();
    }

    /**
     * The descriptors of the classes of a dex file, in its order.
     */
    static List<String> types(Path dex) throws IOException {
        List<String> types = new ArrayList<>();
        // Loads the file again on each call.
        for (ClassDef clz : DexFileFactory.loadDexFile(dex.toFile(), null).getClasses()) {
            types.add(clz.getType());
        }
        return types;
    }

    /**
     * Null when the dex file holds no class of that type.
     */
    static ClassDef find(Path dex, String type) throws IOException {
        for (ClassDef clz : DexFileFactory.loadDexFile(dex.toFile(), null).getClasses()) {
            if (clz.getType().equals(type)) {
                return clz;
            }
        }
        return null;
    }

    /**
     * Writes an app to dir and returns the config keys that name it: two app dex files, one SDK
     * dex file, the SDK list, a manifest and a permissions file; the output goes to dir/out.
     */
    static Map<String, String> app(Path dir) throws IOException {
        String main = "Lcom/example/Main;";
        // App is the manifest's Application class and App$Helper is a member of it; the third
        // class lies in a listed SDK package, so that SDK is detected.
        String app1 = write(dir, "app1.dex",
                classDef("Lcom/example/App;"),
                classDef("Lcom/example/App$Helper;", enclosingClass("Lcom/example/App;")),
                classDef("Lcom/applovin/sdk/AppLovinSdk;"));
        // A second app dex file: Main has an onCreate method, and Main$1 is an anonymous class
        // inside it.
        String app2 = write(dir, "app2.dex",
                classDef(main, List.of(method(main, "onCreate"))),
                classDef("Lcom/example/Main$1;", enclosingMethod(main, "onCreate")));
        String discoveries = CREATIVES + "discoveries/";
        // The initializer holds a helper for a listed and detected SDK, init, a helper for an
        // unlisted package, and a method that depends on a class no dex file holds. The discovery
        // classes cover a listed SDK the app holds and one it lacks, plus a member class of the
        // latter. One more class lies outside the discovery package.
        String sdk = write(dir, "sdk.dex",
                classDef(INITIALIZER, List.of(
                        method(INITIALIZER, "applovinHelper", sdk("com.applovin")),
                        method(INITIALIZER, "init"),
                        method(INITIALIZER, "unlistedHelper", sdk("com.unlisted")),
                        method(INITIALIZER, "zzMissingDependency", dependency("com.missing.Thing")))),
                classDef(discoveries + "AppLovinDiscovery;", sdk("com.applovin")),
                classDef(discoveries + "IronSourceDiscovery;", sdk("com.ironsource")),
                classDef(discoveries + "IronSourceDiscovery$1;", enclosingClass(discoveries + "IronSourceDiscovery;")),
                classDef("Lcom/safedk/android/SafeDK;"));
        // The blank line checks that readList skips it, leaving two listed SDKs.
        Files.write(dir.resolve("sdks.txt"), List.of("com.applovin", "", "com.ironsource"));
        // INTERNET is already in the manifest, so only ACCESS_NETWORK_STATE should be added.
        Files.write(dir.resolve("permissions.txt"), List.of("android.permission.INTERNET", "", "android.permission.ACCESS_NETWORK_STATE"));
        // Sets minSdkVersion 21, one permission, and a relative Application name that readManifest
        // turns into "Lcom/example/App;".
        Files.writeString(dir.resolve("AndroidManifest.xml"),
                "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"com.example\">\n"
                + "  <uses-sdk android:minSdkVersion=\"21\"/>\n"
                + "  <uses-permission android:name=\"android.permission.INTERNET\"/>\n"
                + "  <application android:name=\".App\"/>\n"
                + "</manifest>\n");
        Map<String, String> keys = new HashMap<>();
        // The two app dex files, joined with the platform path separator.
        keys.put("input_classpath", app1 + File.pathSeparator + app2);
        keys.put("safedk_input_classpath", sdk);
        keys.put("sdks_list_path", dir.resolve("sdks.txt").toString());
        keys.put("permissions_path", dir.resolve("permissions.txt").toString());
        keys.put("manifest_path", dir.resolve("AndroidManifest.xml").toString());
        keys.put("output_dir", dir.resolve("out").toString());
        // The version that the manifest output should carry.
        keys.put("version_name", "2.0");
        keys.put("version_code", "20");
        return keys;
    }

    /**
     * Saves the keys as a properties file in dir and returns its path, ready for
     * WrapperConfig.load.
     */
    static String config(Path dir, Map<String, String> keys) throws IOException {
        Properties properties = new Properties();
        properties.putAll(keys);
        Path path = dir.resolve("wrap.properties");
        try (Writer writer = Files.newBufferedWriter(path)) {
            // store escapes characters such as backslashes and colons, so load reads paths back
            // unchanged.
            properties.store(writer, null);
        }
        return path.toString();
    }
}
