package es.seltedor.merlin.licitacion.commons.utils;

/**
 * Constantes de la aplicación de licitación.
 */
public class Constantes {

    /** Tipo de adjunto del xml resumen: documento de un sobre. */
    public static final String TIPO_ADJUNTO_SOBRE = "SOBRE";

    /** Tipo de adjunto del xml resumen: documento de una notificación. */
    public static final String TIPO_ADJUNTO_NOTIFICACIONES = "NOTIFICACIONES";

    private Constantes() {
    }
}
