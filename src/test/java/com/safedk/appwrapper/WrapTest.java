/*
 * Runs the default wrap on the fixture config and reads every classes*.dex under out back as lists
 * of type descriptors, one list per dex. wrap stops at the first missing index. dex maps 1 to
 * classes.dex and n to classesN.dex, and dexOf gives a type's 0-based list position, or -1. The
 * tests check that each app class is written exactly once and that inner classes share their outer
 * class's dex. They also check which discovery classes are kept and what init registers. Finally
 * they check how a keep list, multidex and minSdk change the split.
 */
package com.safedk.appwrapper;

import static com.safedk.appwrapper.DexFixtures.CREATIVES;
import static com.safedk.appwrapper.DexFixtures.INITIALIZER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jf.dexlib2.iface.Method;
import org.jf.dexlib2.iface.instruction.Instruction;
import org.jf.dexlib2.iface.instruction.ReferenceInstruction;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The wrap job, from AppWrapper.main on a config, read back from the classes*.dex it writes.
 */
class WrapTest {

    /**
     * Each of these must appear exactly once across all written dex files.
     */
    private static final String[] APP_CLASSES = {"Lcom/example/App;", "Lcom/example/App$Helper;",
            "Lcom/applovin/sdk/AppLovinSdk;", "Lcom/example/Main;", "Lcom/example/Main$1;"};

    @TempDir
    Path dir;

    /**
     * The classes of each written dex, classes.dex first.
     */
    private List<List<String>> wrap(Map<String, String> keys) throws Exception {
        AppWrapper.main(new String[] {DexFixtures.config(dir, keys)});
        List<List<String>> dexes = new ArrayList<>();
        // For example, with classes.dex and classes2.dex present but classes3.dex absent, this
        // yields two lists and stops.
        for (int i = 1; Files.exists(dex(i)); i++) {
            dexes.add(DexFixtures.types(dex(i)));
        }
        return dexes;
    }

    private Path dex(int index) {
        // Index 1 gives "classes.dex"; index 2 gives "classes2.dex".
        return dir.resolve("out").resolve("classes" + (index == 1 ? "" : index) + ".dex");
    }

    private static int dexOf(List<List<String>> dexes, String type) {
        for (int i = 0; i < dexes.size(); i++) {
            if (dexes.get(i).contains(type)) {
                return i;
            }
        }
        // The loop returns the first dex holding the type; adding one to the position gives the
        // index dex() takes.
        return -1;
    }

    @Test
    void wrapKeepsTheDetectedSdksDiscoveriesAndRegistersThemInInit() throws Exception {
        Files.createDirectories(dir.resolve("out"));
        // A stale one-byte classes9.dex in out; since wrap stops at the first gap, only the
        // explicit existence check below shows the run removed it.
        Files.write(dir.resolve("out/classes9.dex"), new byte[] {1});

        List<List<String>> dexes = wrap(DexFixtures.app(dir));

        List<String> all = new ArrayList<>();
        dexes.forEach(all::addAll);
        for (String type : APP_CLASSES) {
            // frequency catches a class duplicated across two dex files, not just a missing one.
            assertEquals(1, Collections.frequency(all, type), type);
        }
        assertFalse(Files.exists(dir.resolve("out/classes9.dex")));
        String discoveries = CREATIVES + "discoveries/";
        assertTrue(all.contains(discoveries + "AppLovinDiscovery;"));
        // The fixture's AppLovin discovery is kept, while the IronSource discovery and its inner
        // class are dropped.
        assertFalse(all.contains(discoveries + "IronSourceDiscovery;"));
        assertFalse(all.contains(discoveries + "IronSourceDiscovery$1;"));
        // An inner class must share the dex of its outer class.
        assertEquals(dexOf(dexes, "Lcom/example/Main;"), dexOf(dexes, "Lcom/example/Main$1;"));
        assertEquals(dexOf(dexes, "Lcom/example/App;"), dexOf(dexes, "Lcom/example/App$Helper;"));

        // The unlisted SDK's method and the last one, whose dependency is missing, are gone.
        List<String> methods = new ArrayList<>();
        List<String> init = new ArrayList<>();
        // dexOf is 0-based while dex() starts at 1, hence the + 1.
        for (Method method : DexFixtures.find(dex(dexOf(dexes, INITIALIZER) + 1), INITIALIZER).getDirectMethods()) {
            methods.add(method.getName());
            if (method.getName().equals("init")) {
                for (Instruction instruction : method.getImplementation().getInstructions()) {
                    // Renders each instruction as its opcode name, plus its reference when it has
                    // one, such as "const-string com.applovin".
                    init.add(instruction.getOpcode().name + (instruction instanceof ReferenceInstruction
                            ? " " + ((ReferenceInstruction) instruction).getReference() : ""));
                }
            }
        }
        // The direct methods in declared order; only these two remain.
        assertEquals(List.of("applovinHelper", "init"), methods);
        // init constructs one AppLovinDiscovery, loads the string com.applovin and calls Map.put,
        // so exactly one entry is registered.
        assertEquals(List.of("new-instance " + discoveries + "AppLovinDiscovery;",
                "invoke-direct " + discoveries + "AppLovinDiscovery;-><init>()V",
                "const-string com.applovin",
                "invoke-interface Ljava/util/Map;->put(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;",
                "return-void"), init);
    }

    @Test
    void keepListPutsTheListedClassesAndTheirInnerClassesInTheMainDex() throws Exception {
        Map<String, String> keys = DexFixtures.app(dir);
        // The keep list uses the same slash-and-.class form that --list-main writes.
        Files.write(dir.resolve("keep.txt"), List.of("com/example/Main.class"));
        keys.put("multidex_keep_path", dir.resolve("keep.txt").toString());

        List<List<String>> dexes = wrap(keys);

        assertEquals(0, dexOf(dexes, "Lcom/example/Main;"));
        assertEquals(0, dexOf(dexes, "Lcom/example/Main$1;"));
        // With Main and Main$1 forced into classes.dex, the AppLovin SDK class moves to the second
        // dex.
        assertEquals(1, dexOf(dexes, "Lcom/applovin/sdk/AppLovinSdk;"));
    }

    @Test
    void withoutMultidexASmallAppFitsOneDex() throws Exception {
        Map<String, String> keys = DexFixtures.app(dir);
        // With multidex off, everything, including the discovery class, must fit in a single
        // classes.dex.
        keys.put("support_multidex", "false");

        List<List<String>> dexes = wrap(keys);

        assertEquals(1, dexes.size());
        assertTrue(dexes.get(0).contains(CREATIVES + "discoveries/AppLovinDiscovery;"));
    }

    @Test
    void minSdk24LeavesTheSdkClassesOutOfTheMainDex() throws Exception {
        Map<String, String> keys = DexFixtures.app(dir);
        Path manifest = dir.resolve("AndroidManifest.xml");
        // Replaces the quoted value 21 in the fixture manifest with 24.
        Files.writeString(manifest, Files.readString(manifest).replace("\"21\"", "\"24\""));

        List<List<String>> dexes = wrap(keys);

        assertEquals(0, dexOf(dexes, "Lcom/example/App;"));
        // At minSdk 24 the application class stays in classes.dex while the SafeDK class goes to
        // the second dex.
        assertEquals(1, dexOf(dexes, "Lcom/safedk/android/SafeDK;"));
    }
}
