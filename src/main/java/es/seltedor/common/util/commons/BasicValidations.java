package es.seltedor.common.util.commons;

import java.util.Collection;

/**
 * Comprobaciones básicas sobre cadenas, arrays y colecciones.
 */
public class BasicValidations {

    private BasicValidations() {
    }

    /** Cierto si la cadena es nula, vacía o sólo contiene espacios. */
    public static boolean isEmpty(String cadena) {
        return cadena == null || cadena.trim().isEmpty();
    }

    public static boolean isNotEmpty(String cadena) {
        return !isEmpty(cadena);
    }

    public static boolean hasElements(Object[] array) {
        return array != null && array.length > 0;
    }

    public static boolean hasElements(Collection<?> coleccion) {
        return coleccion != null && !coleccion.isEmpty();
    }
}
