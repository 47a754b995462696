/*
 * Contract for a PKI platform back end. It declares seven abstract methods that every
 * implementation must write. All other operations are default methods that throw
 * UnsupportedOperationException, so a platform gains each capability only by overriding it. A call
 * to a method that is not overridden fails at run time, not at compile time. Requests carry
 * OpcionesFirma, and results come back as a single FirmaVO or as an ArrayListFirmasVO holding one
 * FirmaVO per signature.
 */
package es.seltedor.merlin.licitacion.commons.utils.integraciones.interfaces;

import es.seltedor.merlin.licitacion.commons.utils.integraciones.vo.ArrayListFirmasVO;
import es.seltedor.merlin.licitacion.commons.utils.integraciones.vo.FirmaVO;
import es.seltedor.merlin.licitacion.commons.vo.aperturaPlicas.AdjuntosVO;
import es.seltedor.merlin.licitacion.exceptions.SleException;

import java.security.cert.X509Certificate;

import javax.servlet.http.HttpServletRequest;

/**
 * Acceso a los servicios de una plataforma PKI: firma en servidor, verificación y registro de firmas,
 * validación de certificados y sellado de tiempo. Las operaciones que una plataforma no ofrece lanzan
 * UnsupportedOperationException.
 */
public interface PlataformaPKI {

    /** Capacidades opcionales de una plataforma. */
    enum CapacidadesPlataformaPKI {
        /**
         * SELLADO_TIEMPO is the only capability that supports can be asked about, which lets
         * callers check for it before using the time-stamp methods.
         */
        SELLADO_TIEMPO
    }

    /**
     * getMetaInfo through the three-argument registrarFirma have no default body, so each
     * implementation must provide them.
     */
    String getMetaInfo();

    boolean supports(CapacidadesPlataformaPKI capacidad);

    void init(String clientId);

    FirmaVO obtenerSelladoTiempo(String firma) throws SleException;

    /**
     * This form throws any Exception and takes no options, unlike the firmaServidor overloads that
     * take OpcionesFirma and throw SleException.
     */
    String firmaServidor(String xmlDeposito) throws Exception;

    String obtenerCertificadoServidor() throws Exception;

    ArrayListFirmasVO registrarFirma(String firma, String certificado, byte[] texto) throws SleException;

    /**
     * The default throws instead of returning false, so isReady can serve as a probe only on
     * platforms that override it.
     */
    default boolean isReady() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    default String getClientId() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    default void setClientId(String clientId) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    default byte[] toByteArray(String txt) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    default String toStringFromBytes(byte[] bytes) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * This overload returns only a yes or no, while the OpcionesFirma overloads return a FirmaVO
     * with the certificate details.
     */
    default boolean verificarCertificado(byte[] certificado) throws SleException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    default FirmaVO verificarCertificado(X509Certificate certificado, OpcionesFirma opcionesVerificacion) throws SleException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * The verificarCertificado overloads differ only in where the certificate comes from: an
     * X509Certificate object, a servlet request, or raw bytes.
     */
    default FirmaVO verificarCertificado(HttpServletRequest request, OpcionesFirma opcionesVerificacion) throws SleException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    default FirmaVO verificarCertificado(byte[] certificado, OpcionesFirma opcionesVerificacion) throws SleException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * sellarTiempo and firmaServidor each come in a text form and a binary form of the same
     * document.
     */
    default FirmaVO sellarTiempo(String txtDoc, OpcionesFirma opcionesSellado) throws SleException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    default FirmaVO sellarTiempo(byte[] binDoc, OpcionesFirma opcionesSellado) throws SleException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    default ArrayListFirmasVO firmaServidor(String txtDoc, OpcionesFirma opcionesFirma) throws SleException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    default ArrayListFirmasVO firmaServidor(byte[] binDoc, OpcionesFirma opcionesFirma) throws SleException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * This overload takes an encoding name where the other verificarFirma overloads take
     * OpcionesFirma.
     */
    default ArrayListFirmasVO verificarFirma(String firma, byte[] documento, byte[] timestamp, byte[] ocsp, String encoding) throws SleException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    default ArrayListFirmasVO verificarFirma(String txtFirma, byte[] binDoc, byte[] tsaValidar, byte[] ocspValidar, OpcionesFirma opcionesVerificacion) throws SleException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    default ArrayListFirmasVO verificarFirma(String txtFirma, String txtDoc, byte[] tsaValidar, byte[] ocspValidar, OpcionesFirma opcionesVerificacion) throws SleException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * This is the only verificarFirma overload that also receives the summary XML text and the
     * attachment record.
     */
    default ArrayListFirmasVO verificarFirma(String txtFirma, byte[] binDoc, byte[] tsaValidar, byte[] ocspValidar, String xmlResumen, AdjuntosVO adjunto, OpcionesFirma opcionesVerificacion) throws SleException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Takes no separate signature text, only binDoc, unlike the other verificarFirma overloads.
     */
    default ArrayListFirmasVO verificarFirmaAttached(byte[] binDoc, byte[] tsaValidar, byte[] ocspValidar, OpcionesFirma opcionesVerificacion) throws SleException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    default ArrayListFirmasVO obtenerInformacionFirma(String firma, byte[] binDoc, byte[] tsaInfo, byte[] ocspInfo, OpcionesFirma opcionesInfo) throws SleException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    default ArrayListFirmasVO obtenerInformacionFirma(String firma, String txtDoc, byte[] tsaInfo, byte[] ocspInfo, OpcionesFirma opcionesInfo) throws SleException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Only the three-argument registrarFirma above is abstract; these four overloads work only
     * where a platform overrides them.
     */
    default ArrayListFirmasVO registrarFirma(String firma, OpcionesFirma opcionesRegistro) throws SleException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    default ArrayListFirmasVO registrarFirma(String txtFirma, byte[] binDoc, byte[] tsaRegistro, byte[] ocspRegistro, OpcionesFirma opcionesRegistro) throws SleException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    default ArrayListFirmasVO registrarFirma(String firma, String txtDoc, byte[] tsaRegistro, byte[] ocspRegistro, OpcionesFirma opcionesRegistro) throws SleException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    default ArrayListFirmasVO registrarFirma(String txtFirma, byte[] binDoc, byte[] tsaRegistro, byte[] ocspRegistro, String xmlResumen, AdjuntosVO adjunto, OpcionesFirma opcionesRegistro) throws SleException {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
