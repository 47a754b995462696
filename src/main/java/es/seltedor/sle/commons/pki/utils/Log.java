/*
 * Static wrapper over a log4j logger that filters messages by a shared numeric trace level and
 * prefixes each with a timestamp and a type tag. Info, debug and error each compare that level to
 * their own threshold, then format through mensaje before handing the text to log4j, which may
 * filter again by its own configuration.
 */
package es.seltedor.sle.commons.pki.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.log4j.Logger;

/**
 * Implementacion del Log de trabajo sobre log4j
 */
public class Log{
    /**
     * Higher numbers mean more verbose; a call logs when the current level is at least its
     * threshold.
     */
    private final static int NIVEL_TRAZA_INFO     = 10;
    public final static int NIVEL_TRAZA_ERROR     = 15;
    public final static int NIVEL_TRAZA_DEBUG     = 20;
    public final static int NIVEL_TRAZA_TRACE     = 30;

    /**
     * Starts at DEBUG, so info, error and debug all pass until setNivelTraza changes it.
     */
    private static int nivelTraza = NIVEL_TRAZA_DEBUG;
    private static final Logger _log = Logger.getLogger ( Log.class );

    public static void setNivelTraza(int nivel) {
        switch (nivel) {
            case NIVEL_TRAZA_ERROR:
                _log.info(mensaje("INFO", "Fijando nivel de traza a ERROR"));
                Log.nivelTraza = nivel;
            break;
            case NIVEL_TRAZA_DEBUG:
                _log.info(mensaje("INFO", "Fijando nivel de traza a DEBUG"));
                Log.nivelTraza = nivel;
            break;
            case NIVEL_TRAZA_TRACE:
                _log.info(mensaje("INFO", "Fijando nivel de traza a TRACE"));
                Log.nivelTraza = nivel;
            break;
            // INFO (10) and any unlisted value land here, leaving the level unchanged, so the
            // level never drops below ERROR (15).
            default:
                _log.error(mensaje("ERROR", "Intento de fijaci\u00f3n de nivel de traza no permitido: " + nivel));
            break;
        }
    }//setNivelTraza

    /**
     * Message by default, grabbed at every allowed level
     */
    public static void info(String mensaje) {
        if (Log.nivelTraza>=NIVEL_TRAZA_INFO) {
            _log.info(mensaje("INFO", mensaje));
        }
    }//info

    /**
     * Message for debug purposes, grabbed when nivelTraza is at least DEBUG
     */
    public static void debug(String mensaje) {
        // Passes only at DEBUG (20) or TRACE (30); at ERROR (15) debug output is dropped.
        if (Log.nivelTraza>=NIVEL_TRAZA_DEBUG) {
            _log.debug(mensaje("DEBUG", mensaje));
        }
    }//debug

    /**
     * Message for error purposes, grabbed when nivelTraza is at least ERROR
     */
    public static void error(String mensaje) {
        if (Log.nivelTraza>=NIVEL_TRAZA_ERROR) {
            _log.error(mensaje("ERROR", mensaje));
        }
    }//error

    private static String mensaje(String tipo, String mensaje) {
		// A new formatter per call keeps SimpleDateFormat, which is not thread-safe, unshared.
		SimpleDateFormat formateador = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Calendar ahora = Calendar.getInstance();
        String cadenaTraza = formateador.format(ahora.getTime());
        // For tipo "DEBUG" and mensaje "x" this yields "<timestamp> <PlataformaPKI> <DEBUG> x".
        cadenaTraza += " <PlataformaPKI> <" + tipo + "> " + mensaje;
        return cadenaTraza;
    }//mensaje

}//class
