/*
 * Creates the RespuestaSW implementation whose class name is stored under the CLASE_RESPUESTA_SW
 * property, by loading it and calling its no-argument constructor; any failure is logged and null
 * is returned, so callers must check for null.
 */
package es.seltedor.sle.commons.pki.afirma;

import es.seltedor.sle.commons.pki.utils.Propiedades;

import org.apache.log4j.Logger;

public class FactoriaRespuestaSW {

    /** Logger. */
    static Logger log = Logger.getLogger(FactoriaRespuestaSW.class);
    
    /**
     * Obtiene el manejador de respuesta.
     * @return Manejador de respuesta
     */
    public static RespuestaSW getRespuestaSW() {
        try {
            Propiedades prop = new Propiedades();            
            Class clase = Class.forName(prop.recuperarPropiedad("CLASE_RESPUESTA_SW"));
            return (RespuestaSW) clase.newInstance();
        } catch (Exception e) {
            // Catches every exception, including ClassCastException when the named class does not
            // implement RespuestaSW, so nothing propagates to the caller.
            log.error("No puedo instanciar la clase", e);
        }
        
        return null;
    }
}
