/*
 * Mutable options passed to the PlataformaPKI signing, verification, registration and
 * time-stamping methods. PKIHelper.componerOpcionesFirmaPorDefecto sets the three request flags
 * from client configuration. The validation date and the format keep their defaults unless a
 * caller sets them.
 */
package es.seltedor.merlin.licitacion.commons.utils.integraciones.interfaces;

import java.util.Date;

/**
 * Opciones de una operación de firma, verificación, registro o sellado.
 */
public class OpcionesFirma {

    /** Fecha a la que se valida; null es la fecha actual. */
    private Date fechaValidacion;
    /**
     * The three request flags are primitives, so a fresh instance asks for no time stamp,
     * certificate validation or signature validation.
     */
    private boolean solicitarSelloTiempo;
    private boolean solicitarValidacionCertificados;
    private boolean solicitarValidacionFirma;
    /**
     * Starts as CADES; setFormato stores whatever it is given, including null.
     */
    private FormatoFirmaEnum formato = FormatoFirmaEnum.CADES;

    public Date getFechaValidacion() {
        return fechaValidacion;
    }

    public void setFechaValidacion(Date fechaValidacion) {
        this.fechaValidacion = fechaValidacion;
    }

    public boolean isSolicitarSelloTiempo() {
        return solicitarSelloTiempo;
    }

    public void setSolicitarSelloTiempo(boolean solicitarSelloTiempo) {
        this.solicitarSelloTiempo = solicitarSelloTiempo;
    }

    public boolean isSolicitarValidacionCertificados() {
        return solicitarValidacionCertificados;
    }

    public void setSolicitarValidacionCertificados(boolean solicitarValidacionCertificados) {
        this.solicitarValidacionCertificados = solicitarValidacionCertificados;
    }

    public boolean isSolicitarValidacionFirma() {
        return solicitarValidacionFirma;
    }

    public void setSolicitarValidacionFirma(boolean solicitarValidacionFirma) {
        this.solicitarValidacionFirma = solicitarValidacionFirma;
    }

    public FormatoFirmaEnum getFormato() {
        return formato;
    }

    public void setFormato(FormatoFirmaEnum formato) {
        this.formato = formato;
    }

    @Override
    public String toString() {
        // Prints all five options, with an unset date shown as "null", so the text is complete
        // enough for logging a call.
        return "OpcionesFirma{fechaValidacion=" + fechaValidacion + ", solicitarSelloTiempo=" + solicitarSelloTiempo
                + ", solicitarValidacionCertificados=" + solicitarValidacionCertificados
                + ", solicitarValidacionFirma=" + solicitarValidacionFirma + ", formato=" + formato + "}";
    }
}
