/* Sustituto (stand-in) de los servicios DSS de @firma que invoca Integr@ (DSSAfirmaSign, DSSAfirmaVerify
   con actualización de firma y DSSAfirmaVerifyCertificate). Se registra en /integra/ y atiende según el
   último segmento de la ruta. Firma XAdES real con DSS y la clave de servidor de PkiPruebas, verifica
   XAdES (DSS) y CMS (BouncyCastle), eleva con DSS (y a CAdES-C, que DSS no hace, con BouncyCastle), sella
   con la TSA y consulta el estado de los certificados en PkiPruebas. */
package stubs.servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import eu.europa.esig.dss.cades.CAdESSignatureParameters;
import eu.europa.esig.dss.cades.signature.CAdESService;
import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.enumerations.EncryptionAlgorithm;
import eu.europa.esig.dss.enumerations.SignatureAlgorithm;
import eu.europa.esig.dss.enumerations.SignatureLevel;
import eu.europa.esig.dss.enumerations.SignaturePackaging;
import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.model.DSSException;
import eu.europa.esig.dss.model.InMemoryDocument;
import eu.europa.esig.dss.model.Policy;
import eu.europa.esig.dss.model.SignatureValue;
import eu.europa.esig.dss.model.TimestampBinary;
import eu.europa.esig.dss.model.ToBeSigned;
import eu.europa.esig.dss.model.signature.SignatureCryptographicVerification;
import eu.europa.esig.dss.model.x509.CertificateToken;
import eu.europa.esig.dss.spi.DSSUtils;
import eu.europa.esig.dss.spi.signature.AdvancedSignature;
import eu.europa.esig.dss.spi.validation.CommonCertificateVerifier;
import eu.europa.esig.dss.spi.x509.CommonTrustedCertificateSource;
import eu.europa.esig.dss.spi.x509.revocation.ocsp.OCSPToken;
import eu.europa.esig.dss.spi.x509.tsp.TSPSource;
import eu.europa.esig.dss.spi.x509.tsp.TimestampToken;
import eu.europa.esig.dss.validation.SignedDocumentValidator;
import eu.europa.esig.dss.xades.XAdESSignatureParameters;
import eu.europa.esig.dss.xades.signature.XAdESService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.esf.CrlOcspRef;
import org.bouncycastle.asn1.esf.OcspIdentifier;
import org.bouncycastle.asn1.esf.OcspListID;
import org.bouncycastle.asn1.esf.OcspResponsesID;
import org.bouncycastle.asn1.esf.OtherHash;
import org.bouncycastle.asn1.esf.OtherHashAlgAndValue;
import org.bouncycastle.asn1.ess.OtherCertID;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.BasicOCSPResponse;
import org.bouncycastle.asn1.ocsp.OCSPResponse;
import org.bouncycastle.asn1.ocsp.ResponseData;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TimeStampToken;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Turns each POST to the sign, verify or certificate-verify endpoint into a flat map of element
 * paths, then signs as XAdES, verifies XAdES or CMS signatures and optionally raises their level,
 * or checks one certificate's status in the test PKI; the answer is always an HTTP 200 DSS
 * response whose result carries request errors, internal errors or the outcome.
 */
public final class ServicioIntegra implements HttpHandler {

    private static final Logger LOG = Logger.getLogger(ServicioIntegra.class);

    private static final String[][] ESPACIOS = {
        {"dss", "urn:oasis:names:tc:dss:1.0:core:schema"},
        {"ds", "http://www.w3.org/2000/09/xmldsig#"},
        {"vr", "urn:oasis:names:tc:dss-x:1.0:profiles:verificationreport:schema#"},
        {"afxp", "urn:afirma:dss:1.0:profile:XSS:schema"},
        {"ades", "urn:oasis:names:tc:dss:1.0:profiles:AdES:schema#"},
        {"sigpol", "urn:oasis:names:tc:dss-x:1.0:profiles:SignaturePolicy:schema#"}};

    private static final String EXITO = "urn:oasis:names:tc:dss:1.0:resultmajor:Success";
    private static final String ERROR_PETICION = "urn:oasis:names:tc:dss:1.0:resultmajor:RequesterError";
    private static final String ERROR_SERVIDOR = "urn:oasis:names:tc:dss:1.0:resultmajor:ResponderError";
    private static final String FIRMA_VALIDA = "urn:afirma:dss:1.0:profile:XSS:resultmajor:ValidSignature";
    private static final String FIRMA_NO_VALIDA = "urn:afirma:dss:1.0:profile:XSS:resultmajor:InvalidSignature";
    private static final String MENOR_OASIS = "urn:oasis:names:tc:dss:1.0:resultminor:";
    private static final String MENOR_AFIRMA = "urn:afirma:dss:1.0:profile:XSS:resultminor:";
    private static final String FORMAS = "urn:oasis:names:tc:dss:1.0:profiles:AdES:forms:";
    private static final String[] ACTUALIZACIONES = {"ES-T", "ES-C", "ES-X-L", "ES-A"};
    private static final SignatureLevel[] NIVELES_XADES = {SignatureLevel.XAdES_BASELINE_T, SignatureLevel.XAdES_C, SignatureLevel.XAdES_XL, SignatureLevel.XAdES_A};
    private static final SignatureLevel[] NIVELES_CADES = {SignatureLevel.CAdES_BASELINE_T, null, SignatureLevel.CAdES_BASELINE_LT, SignatureLevel.CAdES_BASELINE_LTA};
    private static final String XADES = "http://uri.etsi.org/01903/v1.3.2#";
    private static final String ALIAS_SERVIDOR = "servidor";

    private static final String APLICACION = "dss:OptionalInputs/dss:ClaimedIdentity/dss:Name";
    private static final String DOC_XML = "dss:InputDocuments/dss:Document/dss:Base64XML";
    private static final String DOC_DATOS = "dss:InputDocuments/dss:Document/dss:Base64Data";

    private final PkiPruebas pki;
    private final CommonCertificateVerifier verificador = new CommonCertificateVerifier();
    private final TSPSource tsa;

    public ServicioIntegra(PkiPruebas pki) {
        this.pki = pki;
        CommonTrustedCertificateSource confianza = new CommonTrustedCertificateSource();
        confianza.addCertificate(new CertificateToken(pki.getCa()));
        verificador.setTrustedCertSources(confianza);
        verificador.setOcspSource(this::ocsp);
        tsa = (algoritmo, huella) -> {
            try {
                return new TimestampBinary(pki.sellar(huella, algoritmo.getOid()));
            } catch (Exception e) {
                throw new DSSException("No se ha podido obtener el sello de tiempo: " + e.getMessage(), e);
            }
        };
    }

    /** Error atribuible a la petición: se responde RequesterError con su mensaje. */
    private static final class ErrorPeticion extends Exception {
        private static final long serialVersionUID = 1L;
        private final String menor;

        ErrorPeticion(String menor, String mensaje) {
            super(mensaje);
            this.menor = menor;
        }

        ErrorPeticion(String mensaje) {
            this(MENOR_OASIS + "GeneralError", mensaje);
        }
    }

    /** Resultado de un firmante: su certificado y, si no es válido, el motivo. */
    private static final class Firmante {
        final X509Certificate certificado;
        final String menor;
        final String error;

        Firmante(X509Certificate certificado, String menor, String error) {
            this.certificado = certificado;
            this.menor = menor;
            this.error = error;
        }
    }

    public void handle(HttpExchange intercambio) throws IOException {
        String ruta = intercambio.getRequestURI().getPath();
        String servicio = ruta.substring(ruta.lastIndexOf('/') + 1);
        boolean firma = "DSSAfirmaSign".equals(servicio);
        if (!firma && !"DSSAfirmaVerify".equals(servicio) && !"DSSAfirmaVerifyCertificate".equals(servicio)) {
            Http.responder(intercambio, 404, "text/plain; charset=UTF-8", ("Servicio desconocido: " + servicio).getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (!"POST".equals(intercambio.getRequestMethod())) {
            Http.responder(intercambio, 405, "text/plain; charset=UTF-8", "Solo se admite POST".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Document respuesta;
        try {
            Map<String, String> p = leerPeticion(Http.leer(intercambio), firma ? "SignRequest" : "VerifyRequest");
            obligatorio(p, APLICACION);
            respuesta = firma ? firmar(p) : "DSSAfirmaVerify".equals(servicio) ? verificar(p) : verificarCertificado(p);
        } catch (ErrorPeticion e) {
            respuesta = respuesta(firma, ERROR_PETICION, e.menor, e.getMessage());
        } catch (Exception e) {
            LOG.error("Error en " + servicio, e);
            // Sin el texto de la excepción: si mencionara XML, Integr@ reintentaría con el otro formato.
            respuesta = respuesta(firma, ERROR_SERVIDOR, MENOR_OASIS + "GeneralError", "Error interno del servidor de pruebas (ver su registro)");
        }
        Http.responder(intercambio, 200, "text/xml; charset=UTF-8", serializar(respuesta));
    }

    //   Servicios

    private Document firmar(Map<String, String> p) throws Exception {
        String tipo = p.get("dss:OptionalInputs/dss:SignatureType");
        if (!XADES.equals(tipo)) {
            throw new ErrorPeticion("Tipo de firma no soportado: " + tipo);
        }
        String alias = p.get("dss:OptionalInputs/dss:KeySelector/ds:KeyInfo/ds:KeyName");
        if (!ALIAS_SERVIDOR.equals(alias)) {
            throw new ErrorPeticion(MENOR_OASIS + "KeyLookupFailed", "No existe el certificado de servidor con alias " + alias);
        }
        boolean xml = p.containsKey(DOC_XML);
        byte[] datos = base64(xml ? p.get(DOC_XML) : obligatorio(p, DOC_DATOS));
        if (xml) {
            comprobarXml(datos);
        }
        XAdESSignatureParameters par = new XAdESSignatureParameters();
        String forma = p.getOrDefault("dss:OptionalInputs/ades:SignatureForm", FORMAS + "BES");
        if ((FORMAS + "ES-T").equals(forma)) {
            par.setSignatureLevel(SignatureLevel.XAdES_BASELINE_T);
        } else if ((FORMAS + "EPES").equals(forma) || (FORMAS + "BES").equals(forma)) {
            par.setSignatureLevel(SignatureLevel.XAdES_BASELINE_B);
            if (forma.endsWith("EPES")) {
                Policy politica = new Policy();
                politica.setId(obligatorio(p, "dss:OptionalInputs/sigpol:GenerateUnderSignaturePolicy/sigpol:SignaturePolicyIdentifier"));
                par.bLevel().setSignaturePolicy(politica);
            }
        } else {
            throw new ErrorPeticion("Forma de firma no soportada: " + forma);
        }
        String hash = p.get("dss:OptionalInputs/afxp:HashAlgorithm");
        try {
            par.setDigestAlgorithm(hash == null ? DigestAlgorithm.SHA256 : DigestAlgorithm.forXML(hash));
        } catch (RuntimeException e) {
            throw new ErrorPeticion("Algoritmo de resumen no soportado: " + hash);
        }
        // Un documento XML se firma en modo enveloped; datos binarios, detached (se verifican con el documento).
        par.setSignaturePackaging(xml ? SignaturePackaging.ENVELOPED : SignaturePackaging.DETACHED);
        par.setSigningCertificate(new CertificateToken(pki.getServidor()));
        par.setCertificateChain(new CertificateToken(pki.getCa()));
        // Las firmas de servidor de @firma declaran el papel del firmante, que las identifica como de @firma
        par.bLevel().setClaimedSignerRoles(java.util.Collections.singletonList("SERVIDOR AFIRMA"));
        XAdESService servicio = new XAdESService(verificador);
        servicio.setTspSource(tsa);
        DSSDocument documento = new InMemoryDocument(datos);
        ToBeSigned aFirmar = servicio.getDataToSign(documento, par);
        SignatureAlgorithm algoritmo = SignatureAlgorithm.getAlgorithm(EncryptionAlgorithm.forKey(pki.getServidorClave()), par.getDigestAlgorithm());
        Signature s = Signature.getInstance(algoritmo.getJCEId());
        s.initSign(pki.getServidorClave());
        s.update(aFirmar.getBytes());
        DSSDocument firmado = servicio.signDocument(documento, par, new SignatureValue(algoritmo, s.sign()));

        Document r = respuesta(true, EXITO, null, "Firma generada correctamente (" + par.getSignatureLevel() + ")");
        Element base64 = elemento(elemento(r.getDocumentElement(), "dss:SignatureObject", null), "dss:Base64Signature",
                Base64.getEncoder().encodeToString(DSSUtils.toByteArray(firmado)));
        base64.setAttribute("Type", XADES);
        return r;
    }

    private Document verificar(Map<String, String> p) throws Exception {
        String claveDocumento = p.containsKey(DOC_XML) ? DOC_XML : DOC_DATOS;
        String textoDocumento = p.get(claveDocumento);
        byte[] documento = textoDocumento == null || textoDocumento.trim().isEmpty() ? null : base64(textoDocumento);
        if (documento != null && claveDocumento == DOC_XML) {
            comprobarXml(documento);
        }
        String puntero = p.get("dss:SignatureObject/dss:SignaturePtr@WhichDocument");
        byte[] firma;
        if (puntero != null) {
            if (documento == null || !puntero.equals(p.get("dss:InputDocuments/dss:Document@ID"))) {
                throw new ErrorPeticion("No se encuentra el documento " + puntero + " al que apunta dss:SignaturePtr");
            }
            firma = documento;
            // El documento original de una firma separada acompaña a la firma en dss:Base64Data.
            String datos = p.get(DOC_DATOS);
            documento = datos == null || datos.trim().isEmpty() ? null : base64(datos);
        } else {
            firma = base64(obligatorio(p, "dss:SignatureObject/dss:Base64Signature"));
        }
        boolean xades = new String(firma, StandardCharsets.UTF_8).trim().startsWith("<");
        List<Firmante> firmantes = xades ? verificarXades(firma, documento) : verificarCms(firma, documento);

        Firmante primerError = null;
        for (Firmante f : firmantes) {
            if (f.error != null && primerError == null) {
                primerError = f;
            }
        }
        Document r = primerError == null
                ? respuesta(false, FIRMA_VALIDA, MENOR_OASIS + "valid:signature:OnAllDocuments", "La firma es válida")
                : respuesta(false, FIRMA_NO_VALIDA, primerError.menor, "La firma no es válida: " + primerError.error);
        Element salidas = elemento(r.getDocumentElement(), "dss:OptionalOutputs", null);
        Element informe = elemento(salidas, "vr:VerificationReport", null);
        for (Firmante f : firmantes) {
            Element individual = elemento(informe, "vr:IndividualSignatureReport", null);
            resultado(elemento(individual, "vr:Result", null), f.error == null ? FIRMA_VALIDA : FIRMA_NO_VALIDA,
                    f.error == null ? MENOR_OASIS + "valid:signature:OnAllDocuments" : f.menor,
                    f.error == null ? "La firma es válida" : f.error);
            if (f.certificado != null && p.containsKey("dss:OptionalInputs/afxp:ReturnReadableCertificateInfo")) {
                informacionLegible(elemento(individual, "vr:Details", null), f.certificado);
            }
        }
        String tipo = p.get("dss:OptionalInputs/dss:ReturnUpdatedSignature@Type");
        if (tipo != null && primerError == null) {
            actualizar(r, salidas, firma, documento, xades, tipo, puntero != null);
        }
        return r;
    }

    private Document verificarCertificado(Map<String, String> p) throws Exception {
        X509Certificate certificado;
        try {
            certificado = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                    new ByteArrayInputStream(base64(obligatorio(p, "dss:SignatureObject/dss:Other/ds:X509Data/ds:X509Certificate"))));
        } catch (java.security.cert.CertificateException e) {
            throw new ErrorPeticion("El certificado indicado no es un certificado X.509 válido: " + e.getMessage());
        }
        String estado = pki.estado(certificado);
        boolean comprobarEstado = !"false".equals(p.get("dss:OptionalInputs/vr:ReturnVerificationReport/vr:CheckOptions/vr:CheckCertificateStatus"));
        String problema = "REVOCADO".equals(estado) && !comprobarEstado ? null : problemaCertificado(certificado, estado);
        Document r = problema == null
                ? respuesta(false, FIRMA_VALIDA, MENOR_AFIRMA + "Certificate:Valid", "El certificado es válido")
                : respuesta(false, FIRMA_NO_VALIDA, menorCertificado(estado), problema);
        if (p.containsKey("dss:OptionalInputs/afxp:ReturnReadableCertificateInfo")) {
            informacionLegible(elemento(r.getDocumentElement(), "dss:OptionalOutputs", null), certificado);
        }
        return r;
    }

    //   Verificación

    private List<Firmante> verificarXades(byte[] firma, byte[] documento) throws ErrorPeticion {
        SignedDocumentValidator validador = validador(firma, documento);
        List<AdvancedSignature> firmas = new ArrayList<>();
        for (AdvancedSignature s : validador.getSignatures()) {
            firmas.add(s);
            firmas.addAll(s.getCounterSignatures());
        }
        if (firmas.isEmpty()) {
            throw new ErrorPeticion("El documento no contiene ninguna firma");
        }
        List<Firmante> firmantes = new ArrayList<>();
        for (AdvancedSignature s : firmas) {
            s.checkSignatureIntegrity();
            SignatureCryptographicVerification v = s.getSignatureCryptographicVerification();
            String error = !v.isReferenceDataFound() ? "no se encuentran los datos firmados"
                    : !v.isReferenceDataIntact() ? "los datos firmados no coinciden con la firma"
                    : !v.isSignatureIntact() ? "el valor de la firma no es correcto" : null;
            CertificateToken token = s.getSigningCertificateToken();
            X509Certificate certificado = token == null ? null : token.getCertificate();
            if (error == null) {
                for (TimestampToken sello : s.getAllTimestamps()) {
                    if (!sello.isMessageImprintDataIntact() || !sello.isSignedBy(new CertificateToken(pki.getTsa()))) {
                        error = "un sello de tiempo de la firma no es válido";
                    }
                }
            }
            firmantes.add(firmante(certificado, error));
        }
        return firmantes;
    }

    private List<Firmante> verificarCms(byte[] firma, byte[] documento) throws Exception {
        CMSSignedData cms;
        try {
            cms = documento == null ? new CMSSignedData(firma) : new CMSSignedData(new CMSProcessableByteArray(documento), firma);
        } catch (Exception e) {
            throw new ErrorPeticion("La firma no tiene un formato reconocido (XAdES o CMS)");
        }
        List<Firmante> firmantes = new ArrayList<>();
        for (SignerInformation si : cms.getSignerInfos().getSigners()) {
            @SuppressWarnings("unchecked")
            Collection<X509CertificateHolder> certs = cms.getCertificates().getMatches(si.getSID());
            X509Certificate certificado = certs.isEmpty() ? null : new JcaX509CertificateConverter().getCertificate(certs.iterator().next());
            String error = null;
            if (certificado != null && cms.getSignedContent() == null) {
                error = "no se dispone de los datos firmados (firma separada sin documento)";
            } else if (certificado != null) {
                boolean correcta;
                try {
                    correcta = si.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificado));
                } catch (Exception e) {
                    correcta = false;
                }
                error = correcta ? errorSellosCms(si) : "la firma no corresponde a los datos o su valor no es correcto";
            }
            firmantes.add(firmante(certificado, error));
        }
        return firmantes;
    }

    private String errorSellosCms(SignerInformation si) {
        AttributeTable noFirmados = si.getUnsignedAttributes();
        ASN1EncodableVector sellos = noFirmados == null ? new ASN1EncodableVector()
                : noFirmados.getAll(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
        for (int i = 0; i < sellos.size(); i++) {
            try {
                TimeStampToken sello = new TimeStampToken(ContentInfo.getInstance(((Attribute) sellos.get(i)).getAttrValues().getObjectAt(0)));
                sello.validate(new JcaSimpleSignerInfoVerifierBuilder().build(pki.getTsa()));
                String oid = sello.getTimeStampInfo().getMessageImprintAlgOID().getId();
                byte[] huella = MessageDigest.getInstance(DigestAlgorithm.forOID(oid).getJavaName()).digest(si.getSignature());
                if (!Arrays.equals(huella, sello.getTimeStampInfo().getMessageImprintDigest())) {
                    return "un sello de tiempo de la firma no corresponde a ella";
                }
            } catch (Exception e) {
                return "un sello de tiempo de la firma no es válido";
            }
        }
        return null;
    }

    private Firmante firmante(X509Certificate certificado, String error) {
        if (certificado == null) {
            return new Firmante(null, MENOR_OASIS + "invalid:IncorrectSignature", "no se encuentra el certificado firmante");
        }
        if (error != null) {
            return new Firmante(certificado, MENOR_OASIS + "invalid:IncorrectSignature", error);
        }
        String estado = pki.estado(certificado);
        String problema = problemaCertificado(certificado, estado);
        return new Firmante(certificado, problema == null ? null : menorCertificado(estado), problema);
    }

    private String problemaCertificado(X509Certificate c, String estado) {
        switch (estado) {
        case "VALIDO":
            return null;
        case "REVOCADO":
            return "el certificado está revocado desde " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(pki.fechaRevocacion(c));
        case "CADUCADO":
            return "el certificado está caducado o aún no es válido";
        default:
            return "el certificado no ha sido emitido por una autoridad de confianza";
        }
    }

    private static String menorCertificado(String estado) {
        return MENOR_AFIRMA + "Certificate:" + ("REVOCADO".equals(estado) ? "Revoked" : "CADUCADO".equals(estado) ? "Expired" : "NotTrusted");
    }

    //   Actualización (elevación) de la firma

    private void actualizar(Document r, Element salidas, byte[] firma, byte[] documento, boolean xades, String tipo, boolean porPuntero) throws Exception {
        int pedido = Arrays.asList(ACTUALIZACIONES).indexOf(tipo.startsWith(FORMAS) ? tipo.substring(FORMAS.length()) : "");
        SignatureLevel nivel = pedido < 0 ? null : (xades ? NIVELES_XADES : NIVELES_CADES)[pedido];
        // El resultado de la actualización sustituye al de la verificación (primer hijo: dss:Result).
        Element resultado = (Element) r.getDocumentElement().getFirstChild();
        resultado.setTextContent(null);
        // DSS no hace CAdES-C: se hace aquí con BouncyCastle (elevarCadesC).
        boolean cadesC = !xades && pedido == 1;
        if (nivel == null && !cadesC) {
            resultado(resultado, ERROR_PETICION, MENOR_OASIS + "GeneralError", "Tipo de actualización no soportado: " + tipo);
            return;
        }
        int actual = Integer.MAX_VALUE;
        for (AdvancedSignature s : validador(firma, documento).getSignatures()) {
            actual = Math.min(actual, s.hasAProfile() || s.hasLTAProfile() ? 3 : s.hasXLProfile() || s.hasLTProfile() ? 2
                    : s.hasCProfile() ? 1 : s.hasTProfile() ? 0 : -1);
        }
        if (actual >= pedido) {
            String forma = (xades ? "XADES-" : "CADES-") + ACTUALIZACIONES[actual].substring(3);
            resultado(resultado, ERROR_PETICION, MENOR_AFIRMA + "IncorrectUpdateSignatureType",
                    "No se puede actualizar una firma " + forma + " al tipo " + tipo);
            return;
        }
        DSSDocument original = new InMemoryDocument(firma);
        List<DSSDocument> datos = documento == null ? null : Collections.singletonList(new InMemoryDocument(documento));
        DSSDocument actualizada;
        if (xades) {
            XAdESSignatureParameters par = new XAdESSignatureParameters();
            par.setSignatureLevel(nivel);
            par.setDetachedContents(datos);
            XAdESService servicio = new XAdESService(verificador);
            servicio.setTspSource(tsa);
            actualizada = servicio.extendDocument(original, par);
        } else if (cadesC) {
            actualizada = new InMemoryDocument(elevarCadesC(firma));
        } else {
            CAdESSignatureParameters par = new CAdESSignatureParameters();
            par.setSignatureLevel(nivel);
            par.setDetachedContents(datos);
            CAdESService servicio = new CAdESService(verificador);
            servicio.setTspSource(tsa);
            actualizada = servicio.extendDocument(original, par);
        }
        resultado(resultado, EXITO, null, "Firma actualizada al tipo " + tipo);
        String base64 = Base64.getEncoder().encodeToString(DSSUtils.toByteArray(actualizada));
        if (porPuntero) {
            elemento(elemento(elemento(salidas, "dss:DocumentWithSignature", null), "dss:Document", null), "dss:Base64XML", base64);
        } else {
            Element nueva = elemento(salidas, "dss:UpdatedSignature", null);
            nueva.setAttribute("Type", tipo);
            elemento(elemento(nueva, "dss:SignatureObject", null), "dss:Base64Signature", base64);
        }
    }

    /**
     * CAdES-C: a cada firmante se le añade el sello de tiempo de la firma si no lo tiene (como en ES-T)
     * y, como atributos no firmados, las referencias completas a los certificados de su cadena (la CA de
     * pruebas) y a la respuesta OCSP de su certificado.
     */
    private byte[] elevarCadesC(byte[] firma) throws Exception {
        CMSSignedData cms = new CMSSignedData(firma);
        AlgorithmIdentifier sha256 = new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256);
        X509Certificate ca = pki.getCa();
        OtherCertID referenciaCa = new OtherCertID(sha256, DSSUtils.digest(DigestAlgorithm.SHA256, ca.getEncoded()),
                new IssuerSerial(X500Name.getInstance(ca.getIssuerX500Principal().getEncoded()), ca.getSerialNumber()));
        List<SignerInformation> firmantes = new ArrayList<>();
        for (SignerInformation si : cms.getSignerInfos().getSigners()) {
            AttributeTable noFirmados = si.getUnsignedAttributes();
            ASN1EncodableVector atributos = noFirmados == null ? new ASN1EncodableVector() : noFirmados.toASN1EncodableVector();
            if (noFirmados == null || noFirmados.get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken) == null) {
                byte[] sello = pki.sellar(DSSUtils.digest(DigestAlgorithm.SHA256, si.getSignature()), NISTObjectIdentifiers.id_sha256.getId());
                atributos.add(new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, new DERSet(ASN1Primitive.fromByteArray(sello))));
            }
            atributos.add(new Attribute(PKCSObjectIdentifiers.id_aa_ets_certificateRefs, new DERSet(new DERSequence(referenciaCa))));

            @SuppressWarnings("unchecked")
            X509CertificateHolder titular = (X509CertificateHolder) cms.getCertificates().getMatches(si.getSID()).iterator().next();
            byte[] ocsp = pki.respuestaOcsp(new JcaX509CertificateConverter().getCertificate(titular));
            ResponseData datos = BasicOCSPResponse.getInstance(OCSPResponse.getInstance(ocsp).getResponseBytes().getResponse().getOctets())
                    .getTbsResponseData();
            OcspResponsesID respuesta = new OcspResponsesID(new OcspIdentifier(datos.getResponderID(), datos.getProducedAt()),
                    new OtherHash(new OtherHashAlgAndValue(sha256, new DEROctetString(DSSUtils.digest(DigestAlgorithm.SHA256, ocsp)))));
            CrlOcspRef referenciaOcsp = new CrlOcspRef(null, new OcspListID(new OcspResponsesID[] {respuesta}), null);
            atributos.add(new Attribute(PKCSObjectIdentifiers.id_aa_ets_revocationRefs, new DERSet(new DERSequence(referenciaOcsp))));
            firmantes.add(SignerInformation.replaceUnsignedAttributes(si, new AttributeTable(atributos)));
        }
        return CMSSignedData.replaceSigners(cms, new SignerInformationStore(firmantes)).getEncoded();
    }

    private SignedDocumentValidator validador(byte[] firma, byte[] documento) throws ErrorPeticion {
        SignedDocumentValidator validador;
        try {
            validador = SignedDocumentValidator.fromDocument(new InMemoryDocument(firma));
        } catch (RuntimeException e) {
            throw new ErrorPeticion("La firma no tiene un formato reconocido (XAdES o CMS)");
        }
        validador.setCertificateVerifier(verificador);
        if (documento != null) {
            validador.setDetachedContents(Collections.singletonList(new InMemoryDocument(documento)));
        }
        return validador;
    }

    private OCSPToken ocsp(CertificateToken certificado, CertificateToken emisor) {
        try {
            BasicOCSPResp r = (BasicOCSPResp) new OCSPResp(pki.respuestaOcsp(certificado.getCertificate())).getResponseObject();
            return new OCSPToken(r, r.getResponses()[0], certificado, emisor);
        } catch (Exception e) {
            throw new DSSException("No se ha podido obtener la respuesta OCSP: " + e.getMessage(), e);
        }
    }

    //   Información legible del certificado

    private static void informacionLegible(Element padre, X509Certificate c) throws Exception {
        Element info = elemento(padre, "afxp:ReadableCertificateInfo", null);
        X500Name sujeto = Certificados.sujeto(c);
        String nombre = Certificados.valor(sujeto, BCStyle.GIVENNAME);
        String apellidos = Certificados.valor(sujeto, BCStyle.SURNAME);
        campo(info, "subject", Certificados.texto(sujeto));
        campo(info, "idEmisor", Certificados.texto(Certificados.emisor(c)));
        campo(info, "numeroSerie", c.getSerialNumber().toString());
        campo(info, "validoHasta", new SimpleDateFormat("dd/MM/yyyy").format(c.getNotAfter()));
        campo(info, "NIFResponsable", Certificados.valor(sujeto, BCStyle.SERIALNUMBER));
        campo(info, "nombreResponsable", nombre);
        if (apellidos != null) {
            int espacio = apellidos.indexOf(' ');
            campo(info, "primerApellidoResponsable", espacio < 0 ? apellidos : apellidos.substring(0, espacio));
            campo(info, "segundoApellidoResponsable", espacio < 0 ? null : apellidos.substring(espacio + 1));
        }
        campo(info, "NombreApellidosResponsable", nombre != null && apellidos != null ? nombre + " " + apellidos : Certificados.valor(sujeto, BCStyle.CN));
        campo(info, "email", Certificados.correo(c));
    }

    private static void campo(Element info, String id, String valor) {
        if (valor != null) {
            Element campo = elemento(info, "afxp:ReadableField", null);
            elemento(campo, "afxp:FieldIdentity", id);
            elemento(campo, "afxp:FieldValue", valor);
        }
    }

    //   XML de petición y respuesta

    private static Map<String, String> leerPeticion(byte[] cuerpo, String raizEsperada) throws ErrorPeticion {
        Document d;
        try {
            d = analizar(cuerpo);
        } catch (Exception e) {
            throw new ErrorPeticion("Petición mal formada: " + e.getMessage());
        }
        Element raiz = d.getDocumentElement();
        if (!ESPACIOS[0][1].equals(raiz.getNamespaceURI()) || !raizEsperada.equals(raiz.getLocalName())) {
            throw new ErrorPeticion("Petición mal formada: se esperaba dss:" + raizEsperada);
        }
        Map<String, String> p = new HashMap<>();
        aplanar(raiz, "", p);
        return p;
    }

    private static void aplanar(Element padre, String ruta, Map<String, String> p) {
        for (Node n = padre.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                Element e = (Element) n;
                String prefijo = e.getPrefix();
                for (String[] es : ESPACIOS) {
                    if (es[1].equals(e.getNamespaceURI())) {
                        prefijo = es[0];
                    }
                }
                String camino = (ruta.isEmpty() ? "" : ruta + "/") + prefijo + ":" + e.getLocalName();
                NamedNodeMap atributos = e.getAttributes();
                for (int i = 0; i < atributos.getLength(); i++) {
                    if (!atributos.item(i).getNodeName().startsWith("xmlns")) {
                        p.put(camino + "@" + atributos.item(i).getNodeName(), atributos.item(i).getNodeValue());
                    }
                }
                p.put(camino, e.getTextContent());
                aplanar(e, camino, p);
            }
        }
    }

    private static String obligatorio(Map<String, String> p, String clave) throws ErrorPeticion {
        String valor = p.get(clave);
        if (valor == null || valor.trim().isEmpty()) {
            throw new ErrorPeticion("Falta el parámetro " + clave);
        }
        return valor;
    }

    private static byte[] base64(String texto) throws ErrorPeticion {
        try {
            return Base64.getDecoder().decode(texto.replaceAll("\\s", ""));
        } catch (IllegalArgumentException e) {
            throw new ErrorPeticion("El contenido no está codificado en Base64: " + e.getMessage());
        }
    }

    // El único mensaje que menciona XML: Integr@ reintenta entonces con Base64Data.
    private static void comprobarXml(byte[] datos) throws ErrorPeticion {
        try {
            analizar(datos);
        } catch (Exception e) {
            throw new ErrorPeticion(MENOR_OASIS + "NotParseableXMLDocument", "El contenido de dss:Base64XML no es un XML bien formado");
        }
    }

    private static Document analizar(byte[] xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        DocumentBuilder constructor = f.newDocumentBuilder();
        constructor.setErrorHandler(new DefaultHandler());
        return constructor.parse(new ByteArrayInputStream(xml));
    }

    private static Document respuesta(boolean firma, String mayor, String menor, String mensaje) {
        try {
            Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element raiz = d.createElementNS(ESPACIOS[0][1], firma ? "dss:SignResponse" : "dss:VerifyResponse");
            for (String[] es : ESPACIOS) {
                raiz.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + es[0], es[1]);
            }
            d.appendChild(raiz);
            resultado(elemento(raiz, "dss:Result", null), mayor, menor, mensaje);
            return d;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void resultado(Element padre, String mayor, String menor, String mensaje) {
        elemento(padre, "dss:ResultMajor", mayor);
        if (menor != null) {
            elemento(padre, "dss:ResultMinor", menor);
        }
        elemento(padre, "dss:ResultMessage", mensaje).setAttributeNS("http://www.w3.org/XML/1998/namespace", "xml:lang", "es");
    }

    private static Element elemento(Element padre, String nombre, String texto) {
        String prefijo = nombre.substring(0, nombre.indexOf(':'));
        String espacio = null;
        for (String[] es : ESPACIOS) {
            if (es[0].equals(prefijo)) {
                espacio = es[1];
            }
        }
        Element e = padre.getOwnerDocument().createElementNS(espacio, nombre);
        if (texto != null) {
            e.setTextContent(texto);
        }
        padre.appendChild(e);
        return e;
    }

    private static byte[] serializar(Document d) {
        try {
            ByteArrayOutputStream salida = new ByteArrayOutputStream();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(d), new StreamResult(salida));
            return salida.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
