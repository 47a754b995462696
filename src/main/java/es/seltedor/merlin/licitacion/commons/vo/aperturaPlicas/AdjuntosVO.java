/*
 * Mutable holder passed around as a plain bean: each field has one getter and one setter, and
 * setters assign the given value with no validation, so null strings and any int are accepted.
 */
package es.seltedor.merlin.licitacion.commons.vo.aperturaPlicas;

/**
 * Adjunto de una oferta: expediente, sobre, empresa, fichero y huella del documento.
 */
public class AdjuntosVO {

    /**
     * The String fields stay null until their setters are called.
     */
    private String idExpediente;
    private String sobre;
    private String cifEmp;
    private String nomFich;
    private String hashDocumento;
    /**
     * This field and docCount are primitive ints, so they read 0 when never set, which looks the
     * same as an explicit zero.
     */
    private int tipoNotificacion;
    private int docCount;

    public String getIdExpediente() {
        return idExpediente;
    }

    public void setIdExpediente(String idExpediente) {
        this.idExpediente = idExpediente;
    }

    public String getSobre() {
        return sobre;
    }

    public void setSobre(String sobre) {
        this.sobre = sobre;
    }

    public String getCifEmp() {
        return cifEmp;
    }

    public void setCifEmp(String cifEmp) {
        this.cifEmp = cifEmp;
    }

    public String getNomFich() {
        return nomFich;
    }

    public void setNomFich(String nomFich) {
        this.nomFich = nomFich;
    }

    public String getHashDocumento() {
        return hashDocumento;
    }

    public void setHashDocumento(String hashDocumento) {
        this.hashDocumento = hashDocumento;
    }

    public int getTipoNotificacion() {
        return tipoNotificacion;
    }

    public void setTipoNotificacion(int tipoNotificacion) {
        this.tipoNotificacion = tipoNotificacion;
    }

    public int getDocCount() {
        return docCount;
    }

    public void setDocCount(int docCount) {
        this.docCount = docCount;
    }

}
