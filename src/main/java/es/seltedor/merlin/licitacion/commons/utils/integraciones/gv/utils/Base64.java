package es.seltedor.merlin.licitacion.commons.utils.integraciones.gv.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Codificación Base64 de binarios y de textos. Los textos van en ISO-8859-1, la codificación de trabajo
 * de las plataformas, que conserva cada byte. La decodificación admite saltos de línea.
 */
public class Base64 {

    private Base64() {
    }

    public static String encode(byte[] datos) {
        return java.util.Base64.getEncoder().encodeToString(datos);
    }

    public static String encodeString(String texto) {
        return encode(texto.getBytes(StandardCharsets.ISO_8859_1));
    }

    public static byte[] decode(String texto) throws IOException {
        try {
            return java.util.Base64.getMimeDecoder().decode(texto);
        } catch (IllegalArgumentException e) {
            throw new IOException("El texto no está en Base64", e);
        }
    }

    public static String decodeToString(String texto) throws IOException {
        return new String(decode(texto), StandardCharsets.ISO_8859_1);
    }
}
