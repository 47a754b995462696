/*
 * Mutable holder for what InterpretadorCertificados reads from a certificate: the holder's name,
 * surnames and document, email, entity name and identifier, issuer, class, image name, and flags
 * for natural and legal person. It has plain getters and setters with no checks. toString lists
 * class, holder, documents, entity and issuer, but not email, image or the flags.
 */
package es.seltedor.common.util.interpretador.vo;

/**
 * Datos del titular y de la entidad de un certificado.
 */
public class CertificadoVO {

    private String nombreTitular;
    private String primerApellidoTitular;
    /**
     * Null when the surname attribute has a single word.
     */
    private String segundoApellidoTitular;
    /**
     * The NIF from the CN when there is one; otherwise the subject serial number without its
     * IDCES- prefix.
     */
    private String documentoIdentificativoTitular;
    private String email;
    private String razonSocialEntidad;
    /**
     * The organizationIdentifier without its VATES- prefix. When there is no natural person, it
     * can also be the serial number.
     */
    private String documentoIdentificativoEntidad;
    private String emisor;
    /**
     * InterpretadorCertificados sets PERSONA_JURIDICA when the legal-person flag is on, and
     * PERSONA_FISICA otherwise.
     */
    private String clase;
    /**
     * The class in lower case plus ".png", e.g. persona_fisica.png.
     */
    private String nombreImagen;
    /**
     * Both flags can be true when a certificate names a natural-person holder and also carries an
     * organization identifier.
     */
    private boolean personaFisica;
    private boolean personaJuridica;

    public String getNombreTitular() {
        return nombreTitular;
    }

    public void setNombreTitular(String nombreTitular) {
        this.nombreTitular = nombreTitular;
    }

    public String getPrimerApellidoTitular() {
        return primerApellidoTitular;
    }

    public void setPrimerApellidoTitular(String primerApellidoTitular) {
        this.primerApellidoTitular = primerApellidoTitular;
    }

    public String getSegundoApellidoTitular() {
        return segundoApellidoTitular;
    }

    public void setSegundoApellidoTitular(String segundoApellidoTitular) {
        this.segundoApellidoTitular = segundoApellidoTitular;
    }

    public String getDocumentoIdentificativoTitular() {
        return documentoIdentificativoTitular;
    }

    public void setDocumentoIdentificativoTitular(String documentoIdentificativoTitular) {
        this.documentoIdentificativoTitular = documentoIdentificativoTitular;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getRazonSocialEntidad() {
        return razonSocialEntidad;
    }

    public void setRazonSocialEntidad(String razonSocialEntidad) {
        this.razonSocialEntidad = razonSocialEntidad;
    }

    public String getDocumentoIdentificativoEntidad() {
        return documentoIdentificativoEntidad;
    }

    public void setDocumentoIdentificativoEntidad(String documentoIdentificativoEntidad) {
        this.documentoIdentificativoEntidad = documentoIdentificativoEntidad;
    }

    public String getEmisor() {
        return emisor;
    }

    public void setEmisor(String emisor) {
        this.emisor = emisor;
    }

    /** Clase del certificado: PERSONA_FISICA, PERSONA_JURIDICA o ENTIDAD. */
    public String getClase() {
        return clase;
    }

    public void setClase(String clase) {
        this.clase = clase;
    }

    /** Imagen con la que la aplicación muestra la clase del certificado. */
    public String getNombreImagen() {
        return nombreImagen;
    }

    public void setNombreImagen(String nombreImagen) {
        this.nombreImagen = nombreImagen;
    }

    public boolean isPersonaFisica() {
        return personaFisica;
    }

    public void setPersonaFisica(boolean personaFisica) {
        this.personaFisica = personaFisica;
    }

    public boolean isPersonaJuridica() {
        return personaJuridica;
    }

    public void setPersonaJuridica(boolean personaJuridica) {
        this.personaJuridica = personaJuridica;
    }

    @Override
    public String toString() {
        // Missing surnames print as "null" because the parts are concatenated directly.
        return "CertificadoVO{clase=" + clase + ", titular=" + nombreTitular + " " + primerApellidoTitular + " "
                + segundoApellidoTitular + ", documento=" + documentoIdentificativoTitular + ", entidad=" + razonSocialEntidad
                + ", documentoEntidad=" + documentoIdentificativoEntidad + ", emisor=" + emisor + "}";
    }
}
