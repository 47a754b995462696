/*
 * Builds short trace texts so long data does not fill the logs. Byte arrays become only their
 * length. Strings longer than the limit are cut and tagged with their full length. The append
 * methods add those same texts to a StringBuffer.
 */
package es.seltedor.common.util.debug;

import java.util.Arrays;

/**
 * Textos cortos para las trazas: los datos largos se resumen en su tamaño y su principio.
 */
public class DebugOperations {

    private static final int LONGITUD_CORTA = 32;

    private DebugOperations() {
    }

    public static String toShortDebugString(byte[] datos) {
        return datos == null ? "null" : "byte[" + datos.length + "]";
    }

    public static String toShortDebugString(String texto) {
        if (texto == null) {
            return "null";
        }
        // Example: a 40-character text gives its first 32 characters followed by "...(40)". Texts
        // of 32 characters or fewer come back whole.
        return texto.length() <= LONGITUD_CORTA ? texto : texto.substring(0, LONGITUD_CORTA) + "...(" + texto.length() + ")";
    }

    public static StringBuffer appendShortDebugFor(StringBuffer sb, String texto) {
        return sb.append(toShortDebugString(texto));
    }

    public static StringBuffer appendShortDebugFor(StringBuffer sb, byte[] datos) {
        return sb.append(toShortDebugString(datos));
    }

    public static String toDebugString(Object[] objetos) {
        return Arrays.deepToString(objetos);
    }
}
