/*
 * Holds a document's name, description and raw bytes without validating them. All fields start
 * null, and the byte array is stored and returned as given.
 */
package es.seltedor.merlin.licitacion.commons.utils.integraciones.vo;

/**
 * Documento que se registra o custodia: nombre, descripción y contenido.
 */
public class DocumentoVO {

    private String nombre;
    private String descripcion;
    private byte[] documento;

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    public byte[] getDocumento() {
        return documento;
    }

    public void setDocumento(byte[] documento) {
        this.documento = documento;
    }

}
