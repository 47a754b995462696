/*
 * Describes one signature or certificate: who signed it, what the certificate holds, whether it is
 * valid and why not, and the time stamp and OCSP evidence with their dates and signers.
 * PlataformaPKI returns it alone from the certificate-verification and time-stamp methods, and
 * inside ArrayListFirmasVO for the other operations. It is a plain mutable bean with no checks, so
 * each field holds whatever the platform set. It does not override equals, so list operations on
 * ArrayListFirmasVO match FirmaVO instances by identity.
 */
package es.seltedor.merlin.licitacion.commons.utils.integraciones.vo;

import java.util.Date;

/**
 * Datos de una firma electrónica o de un certificado: firmante, validez, sello de tiempo y respuesta OCSP.
 */
public class FirmaVO {

    private String firma;
    /**
     * Boxed Boolean with three states: null means never set, so unboxing it in a condition throws
     * NullPointerException.
     */
    private Boolean valido;
    private String nombre;
    private String apellido1;
    private String apellido2;
    /**
     * No code here derives nombrePersona from nombre and the two surnames; each field is set on
     * its own.
     */
    private String nombrePersona;
    private String nif;
    private String cif;
    private String nombreEmpresa;
    private String email;
    /**
     * int default of 0, so a value of 0 cannot tell an unset type from an explicit 0.
     */
    private int tipoCertificado;
    private String claseCertificado;
    private String nombreImagen;
    private String emisorCertificado;
    private String asuntoCertificado;
    private String idCertificado;
    private String versionCertificado;
    /**
     * A free-text validez that exists next to the valido flag; nothing keeps the two in step.
     */
    private String validez;
    private String description;
    /**
     * Starts at 0, so 0 also stands for a code that was never set; causaErrorValidez carries the
     * matching text.
     */
    private int codigoError;
    private String causaErrorValidez;
    private Date fechaFirma;
    /**
     * Time-stamp token bytes with the date and signer taken from that token.
     */
    private byte[] timestamp;
    private Date fechaSelloTiempo;
    private String firmanteSelloTiempo;
    /**
     * OCSP response bytes with their date and responder; fechaRevocacion is a separate field.
     */
    private byte[] ocsp;
    private Date fechaOcsp;
    private String firmanteOcsp;
    private Date fechaRevocacion;
    /**
     * A String here, while ArrayListFirmasVO keeps its idRepudio as a Long.
     */
    private String idNoRepudio;
    private byte[] documentoFirmado;
    /**
     * The same pair of fields also exists on ArrayListFirmasVO for the whole set of signatures.
     */
    private String signedHash;
    private String signedHashAlgorithm;

    public String getFirma() {
        return firma;
    }

    public void setFirma(String firma) {
        this.firma = firma;
    }

    public Boolean getValido() {
        return valido;
    }

    public void setValido(Boolean valido) {
        this.valido = valido;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getApellido1() {
        return apellido1;
    }

    public void setApellido1(String apellido1) {
        this.apellido1 = apellido1;
    }

    public String getApellido2() {
        return apellido2;
    }

    public void setApellido2(String apellido2) {
        this.apellido2 = apellido2;
    }

    public String getNombrePersona() {
        return nombrePersona;
    }

    public void setNombrePersona(String nombrePersona) {
        this.nombrePersona = nombrePersona;
    }

    public String getNif() {
        return nif;
    }

    public void setNif(String nif) {
        this.nif = nif;
    }

    public String getCif() {
        return cif;
    }

    public void setCif(String cif) {
        this.cif = cif;
    }

    public String getNombreEmpresa() {
        return nombreEmpresa;
    }

    public void setNombreEmpresa(String nombreEmpresa) {
        this.nombreEmpresa = nombreEmpresa;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getTipoCertificado() {
        return tipoCertificado;
    }

    public void setTipoCertificado(int tipoCertificado) {
        this.tipoCertificado = tipoCertificado;
    }

    public String getClaseCertificado() {
        return claseCertificado;
    }

    public void setClaseCertificado(String claseCertificado) {
        this.claseCertificado = claseCertificado;
    }

    public String getNombreImagen() {
        return nombreImagen;
    }

    public void setNombreImagen(String nombreImagen) {
        this.nombreImagen = nombreImagen;
    }

    public String getEmisorCertificado() {
        return emisorCertificado;
    }

    public void setEmisorCertificado(String emisorCertificado) {
        this.emisorCertificado = emisorCertificado;
    }

    public String getAsuntoCertificado() {
        return asuntoCertificado;
    }

    public void setAsuntoCertificado(String asuntoCertificado) {
        this.asuntoCertificado = asuntoCertificado;
    }

    public String getIdCertificado() {
        return idCertificado;
    }

    public void setIdCertificado(String idCertificado) {
        this.idCertificado = idCertificado;
    }

    public String getVersionCertificado() {
        return versionCertificado;
    }

    public void setVersionCertificado(String versionCertificado) {
        this.versionCertificado = versionCertificado;
    }

    public String getValidez() {
        return validez;
    }

    public void setValidez(String validez) {
        this.validez = validez;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getCodigoError() {
        return codigoError;
    }

    public void setCodigoError(int codigoError) {
        this.codigoError = codigoError;
    }

    public String getCausaErrorValidez() {
        return causaErrorValidez;
    }

    public void setCausaErrorValidez(String causaErrorValidez) {
        this.causaErrorValidez = causaErrorValidez;
    }

    public Date getFechaFirma() {
        return fechaFirma;
    }

    public void setFechaFirma(Date fechaFirma) {
        this.fechaFirma = fechaFirma;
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

    public Date getFechaSelloTiempo() {
        return fechaSelloTiempo;
    }

    public void setFechaSelloTiempo(Date fechaSelloTiempo) {
        this.fechaSelloTiempo = fechaSelloTiempo;
    }

    public String getFirmanteSelloTiempo() {
        return firmanteSelloTiempo;
    }

    public void setFirmanteSelloTiempo(String firmanteSelloTiempo) {
        this.firmanteSelloTiempo = firmanteSelloTiempo;
    }

    public byte[] getOcsp() {
        return ocsp;
    }

    public void setOcsp(byte[] ocsp) {
        this.ocsp = ocsp;
    }

    public Date getFechaOcsp() {
        return fechaOcsp;
    }

    public void setFechaOcsp(Date fechaOcsp) {
        this.fechaOcsp = fechaOcsp;
    }

    public String getFirmanteOcsp() {
        return firmanteOcsp;
    }

    public void setFirmanteOcsp(String firmanteOcsp) {
        this.firmanteOcsp = firmanteOcsp;
    }

    public Date getFechaRevocacion() {
        return fechaRevocacion;
    }

    public void setFechaRevocacion(Date fechaRevocacion) {
        this.fechaRevocacion = fechaRevocacion;
    }

    public String getIdNoRepudio() {
        return idNoRepudio;
    }

    public void setIdNoRepudio(String idNoRepudio) {
        this.idNoRepudio = idNoRepudio;
    }

    public byte[] getDocumentoFirmado() {
        return documentoFirmado;
    }

    public void setDocumentoFirmado(byte[] documentoFirmado) {
        this.documentoFirmado = documentoFirmado;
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

    @Override
    public String toString() {
        // Prints only the signer, NIF, validity, error code, cause and signing date; certificate
        // data, email and every byte array are left out.
        return "FirmaVO{nombrePersona=" + nombrePersona + ", nif=" + nif + ", valido=" + valido + ", codigoError=" + codigoError
                + ", causaErrorValidez=" + causaErrorValidez + ", fechaFirma=" + fechaFirma + "}";
    }

}
