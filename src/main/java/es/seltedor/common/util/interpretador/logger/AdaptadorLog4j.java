/*
 * Wraps a log4j Logger so each message is prefixed as "name: message". Debug messages are written
 * only when the logger has debug enabled.
 */
package es.seltedor.common.util.interpretador.logger;

import org.apache.log4j.Logger;

/**
 * Traza del intérprete de certificados sobre log4j.
 */
public class AdaptadorLog4j {

    private final String nombre;
    private final Logger logger;

    public AdaptadorLog4j(String nombre, Logger logger) {
        this.nombre = nombre;
        this.logger = logger;
    }

    public void debug(String mensaje) {
        if (logger.isDebugEnabled()) {
            logger.debug(nombre + ": " + mensaje);
        }
    }

    public void warn(String mensaje) {
        logger.warn(nombre + ": " + mensaje);
    }
}
