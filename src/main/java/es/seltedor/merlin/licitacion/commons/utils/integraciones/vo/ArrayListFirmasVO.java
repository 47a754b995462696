/*
 * Result of the signing, verification and registration methods of PlataformaPKI. The object is
 * itself the list of FirmaVO, one per signature. Its extra fields describe the set as a whole:
 * overall validity, verification text, time stamp and OCSP data with their dates and issuers, a
 * non-repudiation id, and the signed hash and document. Because equals and hashCode come from
 * ArrayList, two instances compare equal when their elements match, whatever their extra fields
 * hold.
 */
package es.seltedor.merlin.licitacion.commons.utils.integraciones.vo;

import java.util.ArrayList;
import java.util.Date;

/**
 * Lista de las firmas de un documento con los datos del conjunto: validez global, sello de tiempo y OCSP.
 */
public class ArrayListFirmasVO extends ArrayList<FirmaVO> {

    /**
     * ArrayList is Serializable, so a fixed id keeps the serialized form stable when the class is
     * recompiled.
     */
    private static final long serialVersionUID = 1L;

    private String firma;
    /**
     * A primitive boolean, so a new result reports false until a setter marks it valid.
     */
    private boolean globalValidity;
    private String resultadoVerificacion;
    private byte[] timestamp;
    private byte[] ocsp;
    /**
     * Held as a Long here but as a String (idNoRepudio) in FirmaVO.
     */
    private Long idRepudio;
    private Date tsaDate;
    private String tsaIssuer;
    private Date ocspDate;
    private String ocspIssuer;
    private Date revocationDate;
    private String signedHash;
    private String signedHashAlgorithm;
    private byte[] documentoFirmado;

    public String getFirma() {
        return firma;
    }

    public void setFirma(String firma) {
        this.firma = firma;
    }

    /**
     * The getter uses the get prefix even though the field is a boolean.
     */
    public boolean getGlobalValidity() {
        return globalValidity;
    }

    public void setGlobalValidity(boolean globalValidity) {
        this.globalValidity = globalValidity;
    }

    public String getResultadoVerificacion() {
        return resultadoVerificacion;
    }

    public void setResultadoVerificacion(String resultadoVerificacion) {
        this.resultadoVerificacion = resultadoVerificacion;
    }

    /**
     * Byte arrays are returned and stored by reference, so changes a caller makes to them show up
     * in this object.
     */
    public byte[] getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(byte[] timestamp) {
        this.timestamp = timestamp;
    }

    public byte[] getOcsp() {
        return ocsp;
    }

    public void setOcsp(byte[] ocsp) {
        this.ocsp = ocsp;
    }

    public Long getIdRepudio() {
        return idRepudio;
    }

    public void setIdRepudio(Long idRepudio) {
        this.idRepudio = idRepudio;
    }

    public Date getTsaDate() {
        return tsaDate;
    }

    public void setTsaDate(Date tsaDate) {
        this.tsaDate = tsaDate;
    }

    public String getTsaIssuer() {
        return tsaIssuer;
    }

    public void setTsaIssuer(String tsaIssuer) {
        this.tsaIssuer = tsaIssuer;
    }

    public Date getOcspDate() {
        return ocspDate;
    }

    public void setOcspDate(Date ocspDate) {
        this.ocspDate = ocspDate;
    }

    public String getOcspIssuer() {
        return ocspIssuer;
    }

    public void setOcspIssuer(String ocspIssuer) {
        this.ocspIssuer = ocspIssuer;
    }

    public Date getRevocationDate() {
        return revocationDate;
    }

    public void setRevocationDate(Date revocationDate) {
        this.revocationDate = revocationDate;
    }

    public String getSignedHash() {
        return signedHash;
    }

    public void setSignedHash(String signedHash) {
        this.signedHash = signedHash;
    }

    public String getSignedHashAlgorithm() {
        return signedHashAlgorithm;
    }

    public void setSignedHashAlgorithm(String signedHashAlgorithm) {
        this.signedHashAlgorithm = signedHashAlgorithm;
    }

    public byte[] getDocumentoFirmado() {
        return documentoFirmado;
    }

    public void setDocumentoFirmado(byte[] documentoFirmado) {
        this.documentoFirmado = documentoFirmado;
    }

    @Override
    public String toString() {
        // Leaves out the byte arrays, dates and issuers; super.toString prints each FirmaVO
        // through its own toString.
        return "ArrayListFirmasVO{globalValidity=" + globalValidity + ", resultadoVerificacion=" + resultadoVerificacion + ", firmas=" + super.toString() + "}";
    }

}
