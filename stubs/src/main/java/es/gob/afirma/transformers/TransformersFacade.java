/* Sustituto (stand-in) de es.gob.afirma.transformers.TransformersFacade (Integr@): genera la petición XML
   (dss:SignRequest / dss:VerifyRequest) a partir del mapa de parámetros, cuyas claves son rutas de
   elementos ("dss:InputDocuments/dss:Document/dss:Base64XML", con "@atributo" al final si es un
   atributo), e interpreta la respuesta en un mapa con el mismo tipo de claves. Los informes de cada
   firmante (vr:IndividualSignatureReport) se devuelven como un array de mapas, y la información legible
   del certificado (afxp:ReadableCertificateInfo) como un mapa campo -> valor. */
package es.gob.afirma.transformers;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The request is built in a new DOM whose root declares every known prefix. Each parameter path is
 * walked from the root, and existing children are reused, so keys that share a prefix share the
 * same elements. parseResponse parses the reply with namespaces enabled and flattens it into one
 * map, while signer reports and readable certificate info go into separate maps. The version
 * argument is never read.
 */
public final class TransformersFacade {

    private static final Logger log = Logger.getLogger(TransformersFacade.class);
    private static final TransformersFacade INSTANCIA = new TransformersFacade();

    private static final Map<String, String> ESPACIOS = new HashMap<String, String>();
    private static final Map<String, String> PARAMETROS = new HashMap<String, String>();
    private static final String INFORME = "vr:IndividualSignatureReport";
    private static final String INFO_LEGIBLE = "afxp:ReadableCertificateInfo";

    static {
        ESPACIOS.put("dss", "urn:oasis:names:tc:dss:1.0:core:schema");
        ESPACIOS.put("ds", "http://www.w3.org/2000/09/xmldsig#");
        ESPACIOS.put("vr", "urn:oasis:names:tc:dss-x:1.0:profiles:verificationreport:schema#");
        ESPACIOS.put("afxp", "urn:afirma:dss:1.0:profile:XSS:schema");
        ESPACIOS.put("ades", "urn:oasis:names:tc:dss:1.0:profiles:AdES:schema#");
        ESPACIOS.put("sigpol", "urn:oasis:names:tc:dss-x:1.0:profiles:SignaturePolicy:schema#");
        PARAMETROS.put("ResultMayor", "dss:Result/dss:ResultMajor");
        PARAMETROS.put("ResultMinor", "dss:Result/dss:ResultMinor");
        PARAMETROS.put("ResultMessage", "dss:Result/dss:ResultMessage");
        PARAMETROS.put("SignatureBase64XML", "dss:SignatureObject/dss:Base64Signature");
        PARAMETROS.put("IndividualSignatureReport", "dss:OptionalOutputs/vr:VerificationReport/" + INFORME);
        PARAMETROS.put("ReadableCertificateInfo", INFO_LEGIBLE);
    }

    private TransformersFacade() {
    }

    public static TransformersFacade getInstance() {
        return INSTANCIA;
    }

    public String getParserParameterValue(String nombre) {
        return PARAMETROS.get(nombre);
    }

    public String generateXml(Map<String, Object> params, String servicio, String version) throws TransformersException {
        String raiz;
        if ("DSSAfirmaSign".equals(servicio)) {
            raiz = "dss:SignRequest";
        } else if ("DSSAfirmaVerify".equals(servicio) || "DSSAfirmaVerifyCertificate".equals(servicio)) {
            raiz = "dss:VerifyRequest";
        } else {
            throw new TransformersException("Servicio desconocido: " + servicio);
        }
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element elementoRaiz = doc.createElementNS(espacio(raiz, raiz), raiz);
            for (Map.Entry<String, String> e : ESPACIOS.entrySet()) {
                elementoRaiz.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + e.getKey(), e.getValue());
            }
            doc.appendChild(elementoRaiz);
            // Sorting the keys fixes the order of sibling elements. The keys "dss:A/dss:B" and
            // "dss:A/dss:B@Type" both reach the same element through hijo, so the attribute ends
            // up on the element that holds the text.
            for (Map.Entry<String, Object> p : new TreeMap<String, Object>(params).entrySet()) {
                String clave = p.getKey();
                int arroba = clave.indexOf('@');
                Element nodo = elementoRaiz;
                for (String nombre : (arroba < 0 ? clave : clave.substring(0, arroba)).split("/")) {
                    nodo = hijo(nodo, nombre, clave);
                }
                String valor = p.getValue() == null ? "" : p.getValue().toString();
                if (arroba < 0) {
                    nodo.setTextContent(valor);
                } else {
                    nodo.setAttribute(clave.substring(arroba + 1), valor);
                }
            }
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            StringWriter salida = new StringWriter();
            t.transform(new DOMSource(doc), new StreamResult(salida));
            return salida.toString();
        } catch (TransformersException e) {
            throw e;
        } catch (Exception e) {
            throw new TransformersException("No se ha podido generar la petición de " + servicio + ": " + e.getMessage(), e);
        }
    }

    public Map<String, Object> parseResponse(String xml, String servicio, String version) throws TransformersException {
        if (xml == null) {
            throw new TransformersException("Respuesta vacía del servicio " + servicio);
        }
        Document doc;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            DocumentBuilder constructor = f.newDocumentBuilder();
            constructor.setErrorHandler(new DefaultHandler());
            doc = constructor.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new TransformersException("La respuesta del servicio " + servicio + " no se puede interpretar: " + e.getMessage(), e);
        }
        Map<String, Object> mapa = new HashMap<String, Object>();
        List<Map<String, Object>> informes = new ArrayList<Map<String, Object>>();
        aplanar(doc.getDocumentElement(), "", mapa, informes, null);
        // The array is stored even when no report was found, so callers get an empty array under
        // this key rather than null.
        mapa.put(PARAMETROS.get("IndividualSignatureReport"), informes.toArray(new Map[0]));
        log.debug(".parseResponse(" + servicio + ") - " + mapa.keySet());
        return mapa;
    }

    private static String espacio(String nombre, String clave) throws TransformersException {
        int dos = nombre.indexOf(':');
        String uri = dos < 0 ? null : ESPACIOS.get(nombre.substring(0, dos));
        if (uri == null) {
            throw new TransformersException("Prefijo de espacio de nombres desconocido en " + clave);
        }
        return uri;
    }

    private static Element hijo(Element padre, String nombre, String clave) throws TransformersException {
        for (Node n = padre.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && nombre.equals(n.getNodeName())) {
                return (Element) n;
            }
        }
        Element e = padre.getOwnerDocument().createElementNS(espacio(nombre, clave), nombre);
        padre.appendChild(e);
        return e;
    }

    // Nombre con el prefijo habitual del espacio de nombres, sea cual sea el prefijo de la respuesta.
    private static String nombre(Element e) {
        for (Map.Entry<String, String> es : ESPACIOS.entrySet()) {
            if (es.getValue().equals(e.getNamespaceURI())) {
                return es.getKey() + ":" + e.getLocalName();
            }
        }
        return e.getNodeName();
    }

    private static void aplanar(Element padre, String ruta, Map<String, Object> destino,
            List<Map<String, Object>> informes, Map<String, Object> informe) {
        for (Node n = padre.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) {
                continue;
            }
            Element e = (Element) n;
            String nombre = nombre(e);
            String camino = ruta.isEmpty() ? nombre : ruta + "/" + nombre;
            if (INFORME.equals(nombre)) {
                Map<String, Object> nuevo = new HashMap<String, Object>();
                informes.add(nuevo);
                aplanar(e, "", nuevo, informes, nuevo);
            } else if (INFO_LEGIBLE.equals(nombre)) {
                // Fuera de un informe de firmante (validación de certificado) forma un informe propio.
                Map<String, Object> dest = informe;
                if (dest == null) {
                    dest = new HashMap<String, Object>();
                    informes.add(dest);
                }
                dest.put(INFO_LEGIBLE, camposLegibles(e));
            } else {
                NamedNodeMap atributos = e.getAttributes();
                for (int i = 0; i < atributos.getLength(); i++) {
                    Node a = atributos.item(i);
                    if (!a.getNodeName().startsWith("xmlns")) {
                        destino.put(camino + "@" + a.getNodeName(), a.getNodeValue());
                    }
                }
                if (tieneHijos(e)) {
                    aplanar(e, camino, destino, informes, informe);
                } else {
                    // If two siblings share a leaf path, such as two dss:ResultMessage elements,
                    // the later value overwrites the earlier one. Text that sits next to child
                    // elements is not kept.
                    destino.put(camino, e.getTextContent());
                }
            }
        }
    }

    private static boolean tieneHijos(Element e) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return true;
            }
        }
        return false;
    }

    private static Map<String, String> camposLegibles(Element info) {
        Map<String, String> campos = new HashMap<String, String>();
        String afxp = ESPACIOS.get("afxp");
        NodeList lista = info.getElementsByTagNameNS(afxp, "ReadableField");
        for (int i = 0; i < lista.getLength(); i++) {
            Element campo = (Element) lista.item(i);
            Node id = campo.getElementsByTagNameNS(afxp, "FieldIdentity").item(0);
            Node valor = campo.getElementsByTagNameNS(afxp, "FieldValue").item(0);
            if (id != null && valor != null) {
                // If a FieldIdentity repeats, the last value wins.
                campos.put(id.getTextContent(), valor.getTextContent());
            }
        }
        return campos;
    }
}
