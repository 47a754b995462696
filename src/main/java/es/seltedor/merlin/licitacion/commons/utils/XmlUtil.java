package es.seltedor.merlin.licitacion.commons.utils;

import es.seltedor.merlin.licitacion.commons.XmlResumenAdjunto;

import java.io.StringReader;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

/**
 * Conversión de los xml de la aplicación a objetos.
 */
public class XmlUtil {

    private XmlUtil() {
    }

    /**
     * Convierte el xml resumen de un adjunto en su objeto.
     */
    public static XmlResumenAdjunto convertXMLtoVO(String xml) throws JAXBException {
        JAXBContext contexto = JAXBContext.newInstance(XmlResumenAdjunto.class);
        return (XmlResumenAdjunto) contexto.createUnmarshaller().unmarshal(new StringReader(xml));
    }
}
