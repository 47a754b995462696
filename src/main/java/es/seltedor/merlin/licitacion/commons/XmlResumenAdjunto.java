/*
 * Read-only JAXB view of the attachment summary XML, filled by XmlUtil.convertXMLtoVO. With FIELD
 * access, JAXB writes each private field from the child element of the same name, so the class
 * needs no setters. Any element missing from the XML leaves its field null.
 */
package es.seltedor.merlin.licitacion.commons;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Xml resumen de un adjunto de una oferta o notificación (JAXB). Ejemplo:
 * {@code <resumenAdjunto><tipo>SOBRE</tipo><idExpediente>7</idExpediente><cifEmpresa>B1</cifEmpresa>
 * <sobre>1</sobre><docCounter>2</docCounter><nombre>oferta.pdf</nombre><hash>..</hash></resumenAdjunto>}
 */
@XmlRootElement(name = "resumenAdjunto")
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlResumenAdjunto {

    private String tipo;
    private Integer idExpediente;
    private String cifEmpresa;
    /**
     * sobre and docCounter are kept as text, so a value such as "1" is never parsed into a number
     * here.
     */
    private String sobre;
    private String docCounter;
    private String tipoNotificacion;
    private String nombre;
    /** Huella SHA-256 del documento en hexadecimal. */
    private String hash;

    public String getTipo() {
        return tipo;
    }

    public Integer getIdExpediente() {
        return idExpediente;
    }

    public String getCifEmpresa() {
        return cifEmpresa;
    }

    public String getSobre() {
        return sobre;
    }

    public String getDocCounter() {
        return docCounter;
    }

    public String getTipoNotificacion() {
        return tipoNotificacion;
    }

    public String getNombre() {
        return nombre;
    }

    /**
     * HashHelper.calculateHexHash produces lowercase hex, so comparing its output with this text
     * as a string depends on the case written in the XML.
     */
    public String getHash() {
        return hash;
    }
}
