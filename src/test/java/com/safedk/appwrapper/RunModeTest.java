/*
 * Runs AppWrapper.main on a fixture config in each command-line mode and checks three things:
 * which files appear under out, whether AndroidManifest.xml in the temp directory is rewritten in
 * place, and whether the application class lands in classes.dex. Each test builds its own fixture
 * in a fresh temp directory. It passes the config path last, after an optional mode flag.
 */
package com.safedk.appwrapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The run modes: which files each writes, the manifest output, and the application class.
 */
class RunModeTest {

    /**
     * The exact set of dex names a dexing mode must write; the fixture app is expected to split
     * into exactly these three.
     */
    private static final Set<String> DEX = Set.of("classes.dex", "classes2.dex", "classes3.dex");

    @TempDir
    Path dir;

    /**
     * Returning an empty set when out was never created lets the modes that write nothing compare
     * equal to Set.of() instead of failing in Files.list.
     */
    private Set<String> outputFiles() throws Exception {
        if (!Files.exists(dir.resolve("out"))) {
            return Set.of();
        }
        try (Stream<Path> files = Files.list(dir.resolve("out"))) {
            // A TreeSet makes the comparison ignore directory listing order.
            return files.map(file -> file.getFileName().toString()).collect(Collectors.toCollection(TreeSet::new));
        }
    }

    /**
     * The columns are the mode flag, whether the three dex files are expected, and whether the
     * manifest in dir must change; only --full-dex does both.
     */
    @ParameterizedTest
    @CsvSource({"--full-dex, true, true", "--no-manifest, true, false", "--dex-no-manifest, true, false",
            "--dex-no-app-class, true, false", "--new-manifest, false, false", "--only-analyze, false, false"})
    void eachModeWritesItsOwnFiles(String mode, boolean dex, boolean manifestInPlace) throws Exception {
        String config = DexFixtures.config(dir, DexFixtures.app(dir));
        Path manifest = dir.resolve("AndroidManifest.xml");
        String input = Files.readString(manifest);

        AppWrapper.main(new String[] {mode, config});

        // Non-dex modes expect either a lone AndroidManifest.xml in out (--new-manifest) or no
        // output at all (--only-analyze).
        Set<String> expected = dex ? DEX : mode.equals("--new-manifest") ? Set.of("AndroidManifest.xml") : Set.of();
        assertEquals(new TreeSet<>(expected), outputFiles());
        // For example, --new-manifest writes its manifest to out, so the file in dir must still
        // equal input.
        assertEquals(!manifestInPlace, input.equals(Files.readString(manifest)));
        if (dex) {
            boolean appInMainDex = DexFixtures.types(dir.resolve("out/classes.dex")).contains("Lcom/example/App;");
            // Only --dex-no-app-class leaves the application class out of classes.dex.
            assertEquals(!mode.equals("--dex-no-app-class"), appInMainDex);
        }
    }

    @Test
    void manifestOutputAddsTheMissingPermissionsAndSetsTheVersion() throws Exception {
        // With no mode flag, main takes just the config path, and the manifest in dir is
        // rewritten.
        AppWrapper.main(new String[] {DexFixtures.config(dir, DexFixtures.app(dir))});

        String manifest = Files.readString(dir.resolve("AndroidManifest.xml"));
        // With limit -1, split keeps trailing empty pieces, so pieces minus one counts occurrences
        // even when the text ends with the match; exactly one means INTERNET is not added twice.
        assertEquals(1, manifest.split("android.permission.INTERNET", -1).length - 1);
        assertTrue(manifest.contains("<uses-permission android:name=\"android.permission.ACCESS_NETWORK_STATE\"/>"));
        assertTrue(manifest.contains("android:versionName=\"2.0\""));
        assertTrue(manifest.contains("android:versionCode=\"20\""));
    }

    @ParameterizedTest
    @CsvSource({"App", "com.example.App"})
    void applicationNamesResolveAgainstThePackage(String name) throws Exception {
        Map<String, String> keys = DexFixtures.app(dir);
        Path manifest = dir.resolve("AndroidManifest.xml");
        // Swaps the relative ".App" name for a bare simple name or a fully qualified one; both
        // must resolve to com.example.App.
        Files.writeString(manifest, Files.readString(manifest).replace("\".App\"", "\"" + name + "\""));

        AppWrapper.main(new String[] {"--no-manifest", DexFixtures.config(dir, keys)});

        // The inner class showing up in classes.dex is the evidence that the name resolved.
        assertTrue(DexFixtures.types(dir.resolve("out/classes.dex")).contains("Lcom/example/App$Helper;"));
    }

    @Test
    void aWrongArgumentCountEndsTheRun() throws Exception {
        String config = DexFixtures.config(dir, DexFixtures.app(dir));

        IllegalArgumentException noPath = assertThrows(IllegalArgumentException.class,
                () -> AppWrapper.main(new String[] {"--full-dex"}));
        IllegalArgumentException extraWord = assertThrows(IllegalArgumentException.class,
                () -> AppWrapper.main(new String[] {config, "extra"}));

        // The expected count includes the config path: 2 after a mode flag, 1 without one.
        assertEquals("Incorrect number of arguments: expected 2, found 1", noPath.getMessage());
        assertEquals("Incorrect number of arguments: expected 1, found 2", extraWord.getMessage());
        // The argument check fails before any output directory is created.
        assertFalse(Files.exists(dir.resolve("out")));
    }
}
