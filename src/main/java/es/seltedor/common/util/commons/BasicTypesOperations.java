package es.seltedor.common.util.commons;

import java.util.ArrayList;
import java.util.List;

/**
 * Conversiones y comparaciones de tipos básicos que toleran valores nulos.
 */
public class BasicTypesOperations {

    private BasicTypesOperations() {
    }

    /** Igualdad de dos objetos, siendo iguales dos nulos. */
    public static boolean equals(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    public static int getSize(Object[] array) {
        return array == null ? 0 : array.length;
    }

    public static <T> String safeToString(T objeto) {
        return safeToString(objeto, null);
    }

    public static String safeToString(Object objeto, String valorNulo) {
        return objeto == null ? valorNulo : objeto.toString();
    }

    /** "true" o "false" sin distinguir mayúsculas; cualquier otro valor da el valor por defecto. */
    public static Boolean toBooleanObject(String valor, boolean valorDefecto) {
        if (valor != null && (valor.trim().equalsIgnoreCase("true") || valor.trim().equalsIgnoreCase("false"))) {
            return Boolean.valueOf(valor.trim());
        }
        return valorDefecto;
    }

    public static Integer toInteger(String valor, int valorDefecto) {
        try {
            return valor == null ? valorDefecto : Integer.valueOf(valor.trim());
        } catch (NumberFormatException e) {
            return valorDefecto;
        }
    }

    /** El número de la cadena, o null si no lo es. */
    public static Long toLongObject(String valor) {
        try {
            return valor == null ? null : Long.valueOf(valor.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static String toString(int[] valores, String separador) {
        if (valores == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < valores.length; i++) {
            if (i > 0) {
                sb.append(separador);
            }
            sb.append(valores[i]);
        }
        return sb.toString();
    }

    /** Partes no vacías de la cadena separadas por el separador, sin espacios alrededor. */
    public static String[] toStringArray(String valor, String separador) {
        List<String> partes = new ArrayList<String>();
        if (valor != null) {
            for (String parte : valor.split(java.util.regex.Pattern.quote(separador))) {
                if (!parte.trim().isEmpty()) {
                    partes.add(parte.trim());
                }
            }
        }
        return partes.toArray(new String[partes.size()]);
    }
}
