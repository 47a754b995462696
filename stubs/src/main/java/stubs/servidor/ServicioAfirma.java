/* Sustituto (stand-in) de los servicios web de @firma ValidarCertificado, ValidarFirma,
   AlmacenarDocumento y FirmaUsuario2FasesF2: lee el mensajeEntrada que escribe PKIAfirma y responde en
   el XML que lee RespuestaSWAfirma. Valida contra la PKI de pruebas y verifica las firmas CMS con
   BouncyCastle; custodia documentos y firmas registradas en la carpeta del servidor. */
package stubs.servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.security.auth.x500.X500Principal;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Hex;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Answers POST requests whose last path segment names one of four services; other methods get 405
 * and other names get 404, with empty bodies. The body must be a mensajeEntrada whose peticion
 * matches that segment, and whose parametros children are read into a name-to-text map. Each
 * service builds a mensajeSalida reply, and any failure becomes an Excepcion element with an error
 * code, still sent with status 200. Certificate and signer status come from the test PKI, and CMS
 * signatures are checked with BouncyCastle. Documents and registered signatures are written under
 * the given folder, and each receipt is signed with the server's key.
 */
public final class ServicioAfirma implements HttpHandler {

    private static final Logger LOG = Logger.getLogger(ServicioAfirma.class);
    private static final Provider BC = new BouncyCastleProvider();
    private static final String ESPACIO = "https://afirmaws/ws/validacion";
    /** Nombres de los atributos del DN tal como los lee InterpreteDN. */
    private static final Map<String, String> OIDS = Map.of("2.5.4.5", "SERIALNUMBER", "2.5.4.42", "GIVENNAME",
            "2.5.4.4", "SURNAME", "1.2.840.113549.1.9.1", "EMAIL");
    // codigoResultado de ValidarCertificado: PKIAfirma acepta 0 (válido) y da 1 a 5 por no válidos con descResultado.
    private static final int VALIDO = 0, CADUCADO = 1, REVOCADO = 2, NO_CONFIABLE = 3;
    // codigoError de Excepcion
    private static final String ERR_MENSAJE = "101", ERR_PARAMETRO = "102", ERR_DATOS = "103", ERR_INTERNO = "500";

    private final PkiPruebas pki;
    private final File custodia;
    private final File registro;

    public ServicioAfirma(PkiPruebas pki, File carpeta) {
        this.pki = pki;
        this.custodia = new File(carpeta, "afirma-custodia");
        this.registro = new File(carpeta, "afirma-registro");
    }

    public void handle(HttpExchange intercambio) throws IOException {
        String ruta = intercambio.getRequestURI().getPath();
        String servicio = ruta.substring(ruta.lastIndexOf('/') + 1);
        if (!"POST".equals(intercambio.getRequestMethod())) {
            Http.responder(intercambio, 405, null, new byte[0]);
            return;
        }
        if (!Arrays.asList("ValidarCertificado", "ValidarFirma", "AlmacenarDocumento", "FirmaUsuario2FasesF2").contains(servicio)) {
            Http.responder(intercambio, 404, null, new byte[0]);
            return;
        }
        Element salida;
        try {
            Map<String, String> p = leerPeticion(Http.leer(intercambio), servicio);
            obligatorio(p, "idAplicacion");
            if ("ValidarCertificado".equals(servicio)) {
                salida = validarCertificado(p);
            } else if ("ValidarFirma".equals(servicio)) {
                salida = validarFirma(p);
            } else if ("AlmacenarDocumento".equals(servicio)) {
                salida = almacenarDocumento(p);
            } else {
                salida = registrarFirma(p);
            }
        } catch (ErrorPeticion e) {
            LOG.warn("Petición " + servicio + " rechazada: " + e.getMessage());
            salida = excepcion(e.codigo, e.getMessage());
        } catch (Exception e) {
            LOG.error("Error interno en el servicio " + servicio, e);
            salida = excepcion(ERR_INTERNO, "Error interno del servicio " + servicio + ": " + e.getMessage());
        }
        String xml = new XMLOutputter(Format.getRawFormat().setEncoding("UTF-8")).outputString(new Document(salida));
        Http.responder(intercambio, 200, "text/xml; charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- servicios

    private Element validarCertificado(Map<String, String> p) throws ErrorPeticion {
        X509Certificate cert = certificado(base64(p, "certificado"));
        String estado = pki.estado(cert);
        int codigo = "VALIDO".equals(estado) ? VALIDO
                : "CADUCADO".equals(estado) ? CADUCADO : "REVOCADO".equals(estado) ? REVOCADO : NO_CONFIABLE;
        Element simple = new Element("ValidacionSimple")
                .addContent(elemento("codigoResultado", String.valueOf(codigo)))
                .addContent(elemento("descResultado", codigo == VALIDO ? "Certificado válido" : problema(cert, estado)));
        Element resultado = new Element("ResultadoProcesamiento")
                .addContent(new Element("ResultadoValidacion").addContent(simple));
        if ("true".equalsIgnoreCase(p.get("obtenerInfo"))) {
            resultado.addContent(infoCertificado(cert));
        }
        return mensajeSalida(resultado);
    }

    private Element validarFirma(Map<String, String> p) throws ErrorPeticion {
        Verificacion v = verificar(base64(p, "firmaElectronica"), p.containsKey("datos") ? base64(p, "datos") : null);
        Element info = new Element("informacionAdicional");
        for (Firmante f : v.firmantes) {
            Element firmante = new Element("firmante");
            if (f.certificado != null) {
                firmante.addContent(elemento("certificado", textoCertificado(f.certificado)));
            }
            if (f.fecha != null) {
                firmante.addContent(elemento("selloTiempo", f.fecha.toInstant().toString()));
            }
            info.addContent(firmante);
        }
        // RespuestaSWAfirma da por válida la firma si la conclusión contiene la palabra "correcta".
        String conclusion = v.problemas.isEmpty() ? "Firma correcta" : "Firma no válida: " + String.join("; ", v.problemas);
        Element validacion = new Element("validacionFirmaElectronica").addContent(elemento("conclusion", conclusion)).addContent(info);
        return mensajeSalida(new Element("Respuesta").addContent(elemento("estado", "true"))
                .addContent(new Element("descripcion").addContent(validacion)));
    }

    private Element almacenarDocumento(Map<String, String> p) throws ErrorPeticion {
        byte[] documento = base64(p, "documento");
        String nombre = obligatorio(p, "nombreDocumento");
        String id = "";
        String descripcion;
        try {
            id = custodiar(p.get("idAplicacion"), nombre, p.get("tipoDocumento"), documento);
            descripcion = "Documento custodiado";
        } catch (IOException e) {
            LOG.error("No se pudo custodiar el documento " + nombre, e);
            descripcion = "No se pudo custodiar el documento: " + e.getMessage();
        }
        // RespuestaSWAfirma.getCustodia lee estado e idDocuemnto como hijos directos de la raíz.
        Element salida = mensajeSalida(elemento("descripcion", descripcion));
        salida.addContent(elemento("estado", String.valueOf(!id.isEmpty())));
        salida.addContent(elemento("idDocuemnto", id));
        return salida;
    }

    private Element registrarFirma(Map<String, String> p) throws Exception {
        byte[] firma = base64(p, "firmaElectronica");
        X509Certificate declarado = certificado(base64(p, "certificadoFirmante"));
        byte[] documento = p.containsKey("documento") ? base64(p, "documento") : null;
        Verificacion v = verificar(firma, documento);
        boolean esFirmante = false;
        for (Firmante f : v.firmantes) {
            esFirmante |= declarado.equals(f.certificado);
        }
        if (!esFirmante) {
            v.problemas.add("el certificado firmante indicado no es el de ningún firmante");
        }
        Element respuesta = new Element("Respuesta");
        if (!v.problemas.isEmpty()) {
            return mensajeSalida(respuesta.addContent(elemento("estado", "false"))
                    .addContent(elemento("descripcion", "No se registra la firma: " + String.join("; ", v.problemas))));
        }
        String idTransaccion = UUID.randomUUID().toString();
        Files.createDirectories(registro.toPath());
        Files.write(new File(registro, idTransaccion + ".p7s").toPath(), firma);
        respuesta.addContent(elemento("estado", "true"))
                .addContent(elemento("descripcion", "Firma registrada"))
                .addContent(elemento("idTransaccion", idTransaccion))
                .addContent(elemento("justificanteFirmaElectronica", justificante(idTransaccion, p.get("idAplicacion"), declarado, firma)));
        if (documento != null && "true".equals(p.get("custodiarDocumento"))) {
            respuesta.addContent(elemento("idDocuemnto",
                    custodiar(p.get("idAplicacion"), obligatorio(p, "nombreDocumento"), p.get("tipoDocumento"), documento)));
        }
        return mensajeSalida(respuesta);
    }

    // ---------------------------------------------------------------- verificación

    private static final class Firmante {
        X509Certificate certificado;
        Date fecha;
    }

    private static final class Verificacion {
        final List<Firmante> firmantes = new ArrayList<>();
        final List<String> problemas = new ArrayList<>();
    }

    /** Verifica la firma CMS (implícita, o explícita con los datos) y el certificado de cada firmante. */
    private Verificacion verificar(byte[] firma, byte[] datos) throws ErrorPeticion {
        Verificacion v = new Verificacion();
        CMSSignedData cms;
        try {
            cms = new CMSSignedData(firma);
            if (cms.getSignedContent() != null) {
                if (datos != null && !Arrays.equals((byte[]) cms.getSignedContent().getContent(), datos)) {
                    v.problemas.add("los datos enviados no son los firmados");
                }
            } else if (datos != null) {
                cms = new CMSSignedData(new CMSProcessableByteArray(datos), firma);
            } else {
                v.problemas.add("la firma es explícita y no se han enviado los datos firmados");
            }
        } catch (Exception e) {
            throw new ErrorPeticion(ERR_DATOS, "La firma no es una firma CMS: " + e.getMessage());
        }
        boolean conContenido = cms.getSignedContent() != null;
        for (SignerInformation si : cms.getSignerInfos().getSigners()) {
            Firmante f = new Firmante();
            v.firmantes.add(f);
            f.fecha = fechaFirma(si);
            @SuppressWarnings("unchecked")
            Collection<X509CertificateHolder> encontrados = cms.getCertificates().getMatches(si.getSID());
            if (encontrados.isEmpty()) {
                v.problemas.add("la firma no incluye el certificado de un firmante");
                continue;
            }
            String titular;
            try {
                f.certificado = new JcaX509CertificateConverter().getCertificate(encontrados.iterator().next());
                titular = nombre(f.certificado.getSubjectX500Principal());
                if (conContenido && !si.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(BC).build(f.certificado))) {
                    v.problemas.add("la firma de " + titular + " no es válida");
                }
            } catch (Exception e) {
                v.problemas.add("la firma de un firmante no es válida: " + e.getMessage());
                continue;
            }
            String estado = pki.estado(f.certificado);
            if (!"VALIDO".equals(estado)) {
                v.problemas.add(problema(f.certificado, estado));
            }
        }
        if (v.firmantes.isEmpty()) {
            v.problemas.add("la firma no tiene firmantes");
        }
        return v;
    }

    private static Date fechaFirma(SignerInformation si) {
        AttributeTable atributos = si.getSignedAttributes();
        Attribute momento = atributos == null ? null : atributos.get(CMSAttributes.signingTime);
        return momento == null ? null : Time.getInstance(momento.getAttrValues().getObjectAt(0)).getDate();
    }

    private String problema(X509Certificate cert, String estado) {
        String titular = nombre(cert.getSubjectX500Principal());
        if ("CADUCADO".equals(estado)) {
            return "el certificado " + titular + " está fuera de su periodo de validez (" + cert.getNotBefore().toInstant()
                    + " - " + cert.getNotAfter().toInstant() + ")";
        }
        if ("REVOCADO".equals(estado)) {
            return "el certificado " + titular + " fue revocado el " + pki.fechaRevocacion(cert).toInstant();
        }
        return "el certificado " + titular + " no lo ha emitido una autoridad de confianza";
    }

    // ---------------------------------------------------------------- datos del certificado

    /** Campos idCampo/valorCampo que lee RespuestaSWAfirma.getCertificado. */
    private static Element infoCertificado(X509Certificate cert) {
        X500Name sujeto = Certificados.sujeto(cert);
        String nombre = Certificados.valor(sujeto, BCStyle.GIVENNAME);
        String apellidos = Certificados.valor(sujeto, BCStyle.SURNAME);
        String serie = Certificados.valor(sujeto, BCStyle.SERIALNUMBER);
        boolean personaFisica = nombre != null || apellidos != null;
        Element info = new Element("InfoCertificado");
        // TIPOAFIRMA como FirmaVO.tipoCertificado: 0 persona física, 1 persona jurídica.
        campo(info, "TIPOAFIRMA", personaFisica ? "0" : "1");
        if (personaFisica) {
            int espacio = apellidos == null ? -1 : apellidos.indexOf(' ');
            campo(info, "NOMBRE", nombre);
            campo(info, "APELLIDO1", espacio < 0 ? apellidos : apellidos.substring(0, espacio));
            campo(info, "APELLIDO2", espacio < 0 ? "" : apellidos.substring(espacio + 1).trim());
            campo(info, "NIF", serie);
        } else {
            campo(info, "NIF-CIF", serie);
        }
        campo(info, "EMAIL", correo(cert));
        return info;
    }

    private static void campo(Element info, String id, String valor) {
        if (valor != null) {
            info.addContent(new Element("Campo").addContent(elemento("idCampo", id)).addContent(elemento("valorCampo", valor)));
        }
    }

    private static String correo(X509Certificate cert) {
        try {
            return Certificados.correo(cert);
        } catch (Exception e) {
            LOG.warn("No se pudo leer el subjectAltName: " + e.getMessage());
            return Certificados.valor(Certificados.sujeto(cert), BCStyle.EmailAddress);
        }
    }

    /**
     * Texto del certificado que lee InterpreteDN.setDN: líneas "Issuer:", "Subject:" (con el correo,
     * aunque venga en el subjectAltName), "Validity: not before ..." y "not after ...".
     */
    private static String textoCertificado(X509Certificate cert) {
        String dnSujeto = nombre(cert.getSubjectX500Principal());
        String correo = correo(cert);
        if (correo != null && Certificados.valor(Certificados.sujeto(cert), BCStyle.EmailAddress) == null) {
            dnSujeto = dnSujeto + ", EMAIL=" + correo;
        }
        return "Issuer: " + nombre(cert.getIssuerX500Principal()) + "\n"
                + "Subject: " + dnSujeto + "\n"
                + "Serial number: " + cert.getSerialNumber().toString(16) + "\n"
                + "Validity: not before " + cert.getNotBefore().toInstant() + "\n"
                + "          not after " + cert.getNotAfter().toInstant() + "\n";
    }

    private static String nombre(X500Principal dn) {
        return dn.getName(X500Principal.RFC1779, OIDS);
    }

    // ---------------------------------------------------------------- custodia y justificante

    private String custodiar(String aplicacion, String nombre, String tipo, byte[] documento) throws IOException {
        String id = UUID.randomUUID().toString();
        Files.createDirectories(custodia.toPath());
        Files.write(new File(custodia, id + ".dat").toPath(), documento);
        Properties datos = new Properties();
        datos.setProperty("idAplicacion", aplicacion);
        datos.setProperty("nombreDocumento", nombre);
        datos.setProperty("tipoDocumento", tipo == null ? "" : tipo);
        datos.setProperty("fecha", new Date().toInstant().toString());
        try (Writer w = Files.newBufferedWriter(new File(custodia, id + ".properties").toPath(), StandardCharsets.UTF_8)) {
            datos.store(w, "Documento custodiado por el sustituto de @firma");
        }
        LOG.info("Documento " + nombre + " custodiado con id " + id);
        return id;
    }

    /** Justificante: CMS implícito firmado con el certificado del servidor sobre los datos del registro. */
    private String justificante(String idTransaccion, String aplicacion, X509Certificate firmante, byte[] firma) throws Exception {
        String texto = "Justificante de firma electrónica\n"
                + "idTransaccion: " + idTransaccion + "\n"
                + "idAplicacion: " + aplicacion + "\n"
                + "fecha: " + new Date().toInstant() + "\n"
                + "firmante: " + nombre(firmante.getSubjectX500Principal()) + "\n"
                + "huella SHA-256 de la firma: " + Hex.toHexString(MessageDigest.getInstance("SHA-256").digest(firma)) + "\n";
        CMSSignedDataGenerator generador = new CMSSignedDataGenerator();
        generador.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().setProvider(BC)
                .build("SHA256withRSA", pki.getServidorClave(), pki.getServidor()));
        generador.addCertificates(new JcaCertStore(Arrays.asList(pki.getServidor())));
        byte[] cms = generador.generate(new CMSProcessableByteArray(texto.getBytes(StandardCharsets.UTF_8)), true).getEncoded();
        return Base64.getEncoder().encodeToString(cms);
    }

    // ---------------------------------------------------------------- mensajes

    private static final class ErrorPeticion extends Exception {
        private static final long serialVersionUID = 1L;
        final String codigo;

        ErrorPeticion(String codigo, String mensaje) {
            super(mensaje);
            this.codigo = codigo;
        }
    }

    /** Parámetros de mensajeEntrada (espacio de nombres de PKIAfirma); el contenido CDATA llega como texto. */
    private static Map<String, String> leerPeticion(byte[] cuerpo, String servicio) throws ErrorPeticion {
        Element raiz;
        try {
            SAXBuilder constructor = new SAXBuilder();
            constructor.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            raiz = constructor.build(new ByteArrayInputStream(cuerpo)).getRootElement();
        } catch (Exception e) {
            throw new ErrorPeticion(ERR_MENSAJE, "El mensaje de entrada no es un XML válido: " + e.getMessage());
        }
        if (!"mensajeEntrada".equals(raiz.getName()) || !ESPACIO.equals(raiz.getNamespaceURI())) {
            throw new ErrorPeticion(ERR_MENSAJE, "Se esperaba mensajeEntrada en el espacio de nombres " + ESPACIO);
        }
        String peticion = raiz.getChildTextTrim("peticion", raiz.getNamespace());
        Element parametros = raiz.getChild("parametros", raiz.getNamespace());
        if (!servicio.equals(peticion) || parametros == null) {
            throw new ErrorPeticion(ERR_MENSAJE, "La petición " + peticion + " no corresponde al servicio " + servicio
                    + " o faltan los parámetros");
        }
        Map<String, String> p = new HashMap<>();
        for (Object hijo : parametros.getChildren()) {
            p.put(((Element) hijo).getName(), ((Element) hijo).getText());
        }
        return p;
    }

    private static String obligatorio(Map<String, String> p, String nombre) throws ErrorPeticion {
        String valor = p.get(nombre);
        if (valor == null || valor.trim().isEmpty()) {
            throw new ErrorPeticion(ERR_PARAMETRO, "Falta el parámetro " + nombre);
        }
        return valor.trim();
    }

    /** El cliente ya deshace '*' y '-' (serializarFirma); aquí solo se quitan los saltos de línea MIME. */
    private static byte[] base64(Map<String, String> p, String nombre) throws ErrorPeticion {
        try {
            return Base64.getDecoder().decode(obligatorio(p, nombre).replaceAll("\\s", ""));
        } catch (IllegalArgumentException e) {
            throw new ErrorPeticion(ERR_DATOS, "El parámetro " + nombre + " no está en Base64: " + e.getMessage());
        }
    }

    private static X509Certificate certificado(byte[] der) throws ErrorPeticion {
        try {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
        } catch (Exception e) {
            throw new ErrorPeticion(ERR_DATOS, "El certificado no es un certificado X.509: " + e.getMessage());
        }
    }

    private static Element elemento(String nombre, String texto) {
        return new Element(nombre).setText(texto);
    }

    /** Raíz sin espacio de nombres: RespuestaSWAfirma busca hijos por nombre y getCustodia sin espacio. */
    private static Element mensajeSalida(Element contenido) {
        return new Element("mensajeSalida").addContent(new Element("respuesta").addContent(contenido));
    }

    private static Element excepcion(String codigo, String descripcion) {
        return mensajeSalida(new Element("Excepcion").addContent(elemento("codigoError", codigo))
                .addContent(elemento("descripcion", descripcion)));
    }
}
