package es.seltedor.merlin.licitacion.commons.utils.integraciones.interfaces;

/**
 * Formatos de firma que se pueden solicitar a una plataforma PKI. CADES es el formato por defecto.
 */
public enum FormatoFirmaEnum {
    CADES,
    PADES,
    XADES_DETACHED,
    XADES_ENVELOPED
}
