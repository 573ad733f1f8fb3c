/*
 * Exercises the three tool commands, which take two paths after the flag instead of a config. The
 * jar helper builds archives in the temp directory through the zip file-system provider. The tests
 * check the keep list written from a dex, the merged jar and the encrypted list. They also check
 * that a bad path or argument count comes out of main as an exception.
 */
package com.safedk.appwrapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The tool commands: --list-main, --combine-jars and --encrypt-list.
 */
class ToolsTest {

    @TempDir
    Path dir;

    /**
     * The "create" option makes the provider start a new archive; closing the file system writes
     * it, so the path is returned only after the try block.
     */
    private Path jar(String name, Map<String, String> entries) throws IOException {
        Path jar = dir.resolve(name);
        try (FileSystem zip = FileSystems.newFileSystem(URI.create("jar:" + jar.toUri()), Map.of("create", "true"))) {
            for (Map.Entry<String, String> entry : entries.entrySet()) {
                Path path = zip.getPath("/" + entry.getKey());
                // Creates parent folders inside the archive, such as /a for a/x.txt; for
                // common.txt the parent is the existing root.
                Files.createDirectories(path.getParent());
                Files.writeString(path, entry.getValue());
            }
        }
        return jar;
    }

    @Test
    void listMainWritesAKeepListOfTheDexClasses() throws Exception {
        // B$1 carries an enclosing-class annotation naming B, so the dex holds an inner class
        // alongside two top-level ones.
        String dex = DexFixtures.write(dir, "main.dex", DexFixtures.classDef("Lcom/a/B;"),
                DexFixtures.classDef("Lcom/a/B$1;", DexFixtures.enclosingClass("Lcom/a/B;")), DexFixtures.classDef("Lcom/c/D;"));

        AppWrapper.main(new String[] {"--list-main", dex, dir.resolve("main.txt").toString()});

        // Each descriptor becomes a slash path ending in .class, one per line, in sorted order:
        // B$1 comes before B.class because '$' (0x24) sorts below '.' (0x2E).
        assertEquals(List.of("com/a/B$1.class", "com/a/B.class", "com/c/D.class"), Files.readAllLines(dir.resolve("main.txt")));
    }

    @Test
    void combineJarsAddsTheFirstJarsMissingEntries() throws Exception {
        Path first = jar("first.jar", Map.of("a/x.txt", "x", "common.txt", "first"));
        Path second = jar("second.jar", Map.of("b/y.txt", "y", "common.txt", "second"));

        // The second jar is the target and is updated in place.
        AppWrapper.main(new String[] {"--combine-jars", first.toString(), second.toString()});

        try (FileSystem zip = FileSystems.newFileSystem(second)) {
            assertEquals("x", Files.readString(zip.getPath("a/x.txt")));
            assertEquals("y", Files.readString(zip.getPath("b/y.txt")));
            // On a name clash the second jar keeps its own entry; only entries it lacks come from
            // the first.
            assertEquals("second", Files.readString(zip.getPath("common.txt")));
        }
    }

    @Test
    void aToolThatCannotReadOrWriteItsFilesEndsWithTheError() throws Exception {
        Path second = jar("second.jar", Map.of("b/y.txt", "y"));
        String dex = DexFixtures.write(dir, "main.dex", DexFixtures.classDef("Lcom/a/B;"));

        // I/O failures reach the caller unchecked: here a missing source jar, and below an output
        // file under a missing/ directory that is not created.
        assertThrows(UncheckedIOException.class, () -> AppWrapper.main(
                new String[] {"--combine-jars", dir.resolve("missing.jar").toString(), second.toString()}));
        assertThrows(UncheckedIOException.class, () -> AppWrapper.main(
                new String[] {"--list-main", dex, dir.resolve("missing/main.txt").toString()}));
    }

    @Test
    void encryptListWritesAnEncryptedCopy() throws Exception {
        Path list = dir.resolve("list.txt");
        Files.write(list, List.of("com/a/B.class", "com/c/D.class"));

        AppWrapper.main(new String[] {"--encrypt-list", list.toString(), dir.resolve("list.enc").toString()});

        byte[] encrypted = Files.readAllBytes(dir.resolve("list.enc"));
        // Only checks that the output is non-empty and differs from the plain bytes; the cipher
        // itself is not checked.
        assertFalse(encrypted.length == 0);
        assertFalse(Arrays.equals(Files.readAllBytes(list), encrypted));
    }

    @Test
    void eachToolNeedsTwoPaths() {
        for (String tool : new String[] {"--list-main", "--combine-jars", "--encrypt-list"}) {
            IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                    () -> AppWrapper.main(new String[] {tool, "only-one"}));
            // The count includes the flag, so a tool with one path has 2 of the 3 arguments.
            assertEquals("expected 3 arguments, found 2", e.getMessage());
        }
    }
}
