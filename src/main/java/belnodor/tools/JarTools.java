/*
 * Two stand-alone commands: listDex turns a dex file into a text list of class file paths, and
 * encryptList encrypts a list file with AES under the built-in key. Neither keeps state between
 * calls.
 */
package belnodor.tools;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.jf.dexlib2.DexFileFactory;
import org.jf.dexlib2.iface.ClassDef;

/**
 * The tool commands on dex and list files.
 */
public final class JarTools
{
    /**
     * The AES key of encrypted lists.
     */
    private static final byte[] LIST_KEY = {
            0x38, 0x42, 0x11, 0x5C, 0x6C, 0x06, 0x29, 0x24, 0x63, 0x56, 0x15, 0x33, 0x11, 0x3B, 0x4B, 0x56
    };

    /**
     * Writes to outPath the classes of the dex file, one a line in the form "com/a/B.class",
     * which a multidex keep list reads back.
     */
    public static void listDex(String dexPath, String outPath) throws IOException
    {
        List<String> lines = new ArrayList<>();
        for (ClassDef clz : DexFileFactory.loadDexFile(dexPath, null).getClasses())
        {
            String type = clz.getType();
            // Strips the leading L and the trailing ; and adds .class: "Lcom/a/B;" gives
            // "com/a/B.class", and an inner "Lcom/a/B$C;" gives "com/a/B$C.class".
            lines.add(type.substring(1, type.length() - 1) + ".class");
        }
        // Creates or truncates outPath and writes one line for each class, in the dex file's
        // order.
        Files.write(Paths.get(outPath), lines);
    }

    /**
     * Writes the list file at inPath to outPath, encrypted with AES under the list key.
     */
    public static void encryptList(String inPath, String outPath)
    {
        try
        {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(LIST_KEY, "AES"));
            // Reads the whole file into memory. PKCS5 padding rounds the output up to the next
            // multiple of 16 bytes and always adds at least one byte, so 20 bytes give 32 and 16
            // bytes also give 32.
            Files.write(Paths.get(outPath), cipher.doFinal(Files.readAllBytes(Paths.get(inPath))));
        }
        catch (IOException e)
        {
            // Checked failures become unchecked, so encryptList declares no exceptions; a file
            // error stays an I/O error, and a cipher error becomes an IllegalStateException.
            throw new UncheckedIOException(e);
        }
        catch (GeneralSecurityException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
