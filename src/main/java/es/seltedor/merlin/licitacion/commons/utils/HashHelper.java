/*
 * Computes a file's SHA-256 by streaming it through a MessageDigest in 8 KB chunks, so memory use
 * stays the same for any file size, and returns the digest as lowercase hex.
 */
package es.seltedor.merlin.licitacion.commons.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Cálculo de la huella de los documentos.
 */
public class HashHelper {

    /** Algoritmo de la huella de los documentos. */
    public static final String ALGORITMO = "SHA-256";

    private HashHelper() {
    }

    /**
     * Huella SHA-256 del fichero en hexadecimal (minúsculas).
     */
    public static String calculateHexHash(File fichero) throws IOException {
        // try-with-resources closes the stream even when reading fails; a missing file surfaces as
        // FileNotFoundException, which is an IOException.
        try (InputStream is = new FileInputStream(fichero)) {
            MessageDigest md = MessageDigest.getInstance(ALGORITMO);
            byte[] buffer = new byte[8192];
            int leidos;
            // Only the first leidos bytes of the buffer are new on each pass, so update uses that
            // count; an empty file still yields the digest of zero bytes.
            while ((leidos = is.read(buffer)) != -1) {
                md.update(buffer, 0, leidos);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) {
                // %02x pads each byte to two digits: 0x0a gives "0a" and -1 gives "ff", so 32
                // digest bytes give 64 characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Wrapping keeps the method's only checked exception IOException.
            throw new IOException(e);
        }
    }
}
