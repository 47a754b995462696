package es.seltedor.merlin.licitacion.commons.utils;

import es.seltedor.common.util.commons.BasicTypesOperations;
import es.seltedor.merlin.licitacion.commons.utils.integraciones.interfaces.OpcionesFirma;

/**
 * Opciones de firma por defecto de cada punto de firma de la aplicación, leídas de la configuración
 * del cliente: {@code <PUNTO>.validarSelloTiempo}, {@code <PUNTO>.validarOCSP} y
 * {@code <PUNTO>.validarFirma} (true o false; por defecto false).
 */
public class PKIHelper {

    /** Puntos de la aplicación en los que se firma. */
    public enum PuntoFirma {
        FIRMA_INDICE_ELECTRONICO
    }

    private PKIHelper() {
    }

    public static OpcionesFirma componerOpcionesFirmaPorDefecto(PuntoFirma punto, SleConfigurationManager cfg) {
        OpcionesFirma opciones = new OpcionesFirma();
        opciones.setSolicitarSelloTiempo(BasicTypesOperations.toBooleanObject(cfg.getStringParameter(punto.name() + ".validarSelloTiempo"), false));
        opciones.setSolicitarValidacionCertificados(BasicTypesOperations.toBooleanObject(cfg.getStringParameter(punto.name() + ".validarOCSP"), false));
        opciones.setSolicitarValidacionFirma(BasicTypesOperations.toBooleanObject(cfg.getStringParameter(punto.name() + ".validarFirma"), false));
        return opciones;
    }
}
