/* Sustituto (stand-in) de los servicios web de ASF (SignatureServer, TSAClient y X509Validator), registrado en
   "/asf/": recibe las llamadas de PuertoAsf (operación y beans jfactory serializados) y hace el trabajo real
   con BouncyCastle y la PKI de pruebas: firma CMS, verificación, sellos RFC 3161, estado y OCSP. */
package stubs.servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import es.red.demo.asf.asf.services.PuertoAsf;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import jfactory.CertInfo;
import jfactory.ParamsAddTimeStampToSignInfo;
import jfactory.ParamsGenerateTimeStampInfo;
import jfactory.ParamsSignInfo;
import jfactory.ParamsVerifyInfo;
import jfactory.ParamsX509Info;
import jfactory.RespuestaBase;
import jfactory.ResultGenerateTimeStampInfo;
import jfactory.ResultInfo;
import jfactory.ResultResponseTSTInfo;
import jfactory.ResultSignInfo;
import jfactory.ResultSignWithTimeStampInfo;
import jfactory.ResultVerifyAndCertInfo;
import jfactory.ResultVerifyCertInfo;
import jfactory.ResultVerifyInfo;
import jfactory.ResultVerifyInfoSet;
import jfactory.ResultVerifyTimeStampInfo;
import jfactory.TimeStampInfo;
import jfactory.VerificationCertInfo;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSVerifierCertificateNotValidException;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenInfo;

/**
 * Reads each POST for one of the three service names as an operation, a parameter bean and an
 * application name, runs the matching signing, verification, timestamping or certificate-check
 * routine against the test PKI, and sends back the serialized result bean; only the fixed
 * application name and the single server alias below are accepted, and GET or HEAD requests act as
 * an availability probe.
 */
public final class ServicioAsf implements HttpHandler {

    /** Única aplicación (INVOKING_APP) que el servicio de pruebas reconoce. */
    public static final String APLICACION = "SLE_PRUEBAS";

    /** Único alias de certificado de firma servidor: el certificado "servidor" de la PKI de pruebas. */
    public static final String ALIAS_SERVIDOR = "servidor";

    private static final Logger LOG = Logger.getLogger(ServicioAsf.class);
    private static final List<String> SERVICIOS = Arrays.asList("SignatureServer", "TSAClient", "X509Validator");
    private static final String SHA256 = NISTObjectIdentifiers.id_sha256.getId();

    private final PkiPruebas pki;
    private final AtomicLong idDocumento = new AtomicLong(System.currentTimeMillis());

    public ServicioAsf(PkiPruebas pki) {
        this.pki = pki;
    }

    private interface Trabajo<R> {
        void hacer(R respuesta) throws Exception;
    }

    public void handle(HttpExchange intercambio) throws IOException {
        String ruta = intercambio.getRequestURI().getPath();
        String servicio = ruta.substring(ruta.lastIndexOf('/') + 1);
        try {
            if (!SERVICIOS.contains(servicio)) {
                texto(intercambio, 404, "Servicio ASF desconocido: " + servicio);
            } else if (!"POST".equals(intercambio.getRequestMethod())) {
                // Sondeo de disponibilidad (isReady): GET o HEAD
                texto(intercambio, 200, "Servicio ASF " + servicio);
            } else {
                Object[] peticion = (Object[]) PuertoAsf.leer(new ByteArrayInputStream(Http.leer(intercambio)));
                RespuestaBase respuesta = atender(servicio, (String) peticion[0], peticion[1], (String) peticion[2]);
                if (respuesta == null) {
                    texto(intercambio, 404, "Operación desconocida en " + servicio + ": " + peticion[0]);
                } else {
                    Http.responder(intercambio, 200, PuertoAsf.TIPO, PuertoAsf.serializar(respuesta));
                }
            }
        } catch (Exception e) {
            LOG.warn("Petición ASF no válida en " + ruta + ": " + e, e);
            texto(intercambio, 400, "Petición no válida: " + e);
        }
    }

    private static void texto(HttpExchange intercambio, int codigo, String mensaje) throws IOException {
        Http.responder(intercambio, codigo, "text/plain; charset=UTF-8", mensaje.getBytes(StandardCharsets.UTF_8));
    }

    private RespuestaBase atender(String servicio, String operacion, Object p, String aplicacion) {
        String clave = servicio + "." + operacion;
        switch (clave) {
            case "SignatureServer.signS":
                return ejecutar(clave, aplicacion, new ResultSignInfo(), r -> firmar((ParamsSignInfo) p, r));
            case "SignatureServer.verifySignatureS":
                return ejecutar(clave, aplicacion, new ResultVerifyInfoSet(), r -> verificar((ParamsVerifyInfo) p, r));
            case "TSAClient.generateTimeStampS":
                return ejecutar(clave, aplicacion, new ResultGenerateTimeStampInfo(), r -> sellarDatos((ParamsGenerateTimeStampInfo) p, r));
            case "TSAClient.addTimeStampToSignS":
                return ejecutar(clave, aplicacion, new ResultSignWithTimeStampInfo(), r -> sellarFirma((ParamsAddTimeStampToSignInfo) p, r));
            case "X509Validator.validateAndGetInfoS":
                return ejecutar(clave, aplicacion, new ResultVerifyAndCertInfo(), r -> validar((ParamsX509Info) p, r));
            default:
                return null;
        }
    }

    /** Los fallos del trabajo (aplicación o alias desconocidos, datos no válidos) van en un ResultInfo de error. */
    private <R extends RespuestaBase> R ejecutar(String clave, String aplicacion, R respuesta, Trabajo<R> trabajo) {
        try {
            if (!APLICACION.equals(aplicacion)) {
                throw new IllegalArgumentException("Aplicación desconocida: " + aplicacion);
            }
            trabajo.hacer(respuesta);
            respuesta.setResultInfo(new ResultInfo(false, "0", null, "Operación realizada correctamente"));
        } catch (Exception e) {
            LOG.info("ASF " + clave + " devuelve error: " + e);
            respuesta.setResultInfo(new ResultInfo(true, "1", clave, e.getMessage() != null ? e.getMessage() : e.toString()));
        }
        return respuesta;
    }

    // SignatureServer

    private void firmar(ParamsSignInfo p, ResultSignInfo r) throws Exception {
        String[] alias = p.getSignatureCertificates();
        if (alias == null || alias.length != 1 || !ALIAS_SERVIDOR.equals(alias[0])) {
            throw new IllegalArgumentException("Alias de certificado desconocido: " + (alias == null ? null : Arrays.toString(alias)));
        }
        X509Certificate cert = pki.getServidor();
        // El generador de atributos firmados por defecto incluye la fecha de firma (signingTime)
        CMSSignedDataGenerator generador = new CMSSignedDataGenerator();
        generador.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(pki.getServidorClave()), cert));
        generador.addCertificates(new JcaCertStore(Arrays.asList(cert)));
        CMSSignedData firma = generador.generate(new CMSProcessableByteArray(p.getData()), !Boolean.TRUE.equals(p.getDetached()));
        r.setSignedData(base64(firma.getEncoded()));
        if (p.isRegisterRevocationInf()) {
            r.setServerRevocationResponses(new ResultVerifyCertInfo[] {revocacion(cert)});
        }
        if (p.isRegisterSign()) {
            r.setDocumentId(idDocumento.incrementAndGet());
        }
    }

    private void verificar(ParamsVerifyInfo p, ResultVerifyInfoSet r) throws Exception {
        byte[] firma = Base64.getMimeDecoder().decode(p.getDataObject());
        byte[] datos = p.getDataDetachedObject();
        CMSSignedData cms = datos != null ? new CMSSignedData(new CMSProcessableByteArray(datos), firma) : new CMSSignedData(firma);
        Date fecha = p.getValidationDate() != null ? p.getValidationDate().getTime() : new Date();
        List<ResultVerifyInfo> firmantes = new ArrayList<>();
        for (SignerInformation s : cms.getSignerInfos().getSigners()) {
            @SuppressWarnings("unchecked")
            Collection<X509CertificateHolder> certs = cms.getCertificates().getMatches(s.getSID());
            Attribute hora = s.getSignedAttributes() != null ? s.getSignedAttributes().get(CMSAttributes.signingTime) : null;
            Calendar fechaFirma = hora == null ? null : calendario(Time.getInstance(hora.getAttrValues().getObjectAt(0)).getDate());
            Long id = p.isAddSignature() ? idDocumento.incrementAndGet() : null;
            if (certs.isEmpty()) {
                // 10: SIGNATURE_CERTIFICATE_NOT_FOUND
                firmantes.add(new ResultVerifyInfo(new CertInfo(null, null, null, null, null, null, null, null, null), fechaFirma, 10, id, null));
                continue;
            }
            X509Certificate cert = new JcaX509CertificateConverter().getCertificate(certs.iterator().next());
            int codigo;
            if (cms.getSignedContent() == null) {
                codigo = -1; // firma separada sin los datos: SIGNATURE_NOT_VERIFIED
            } else {
                codigo = codigoFirma(s, cert);
                if (codigo == 0) {
                    codigo = codigoCertificado(cert, fecha, p.isCheckRevocation());
                }
            }
            firmantes.add(new ResultVerifyInfo(datosCertificado(cert), fechaFirma, codigo, id,
                    p.isCheckRevocation() ? revocacion(cert) : null));
        }
        r.setArrayList(firmantes.toArray(new ResultVerifyInfo[0]));
    }

    /** 0 firma correcta, 1 firma no válida, 2 certificado no vigente en la fecha de firma. */
    private static int codigoFirma(SignerInformation s, X509Certificate cert) throws Exception {
        try {
            return s.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)) ? 0 : 1;
        } catch (CMSVerifierCertificateNotValidException e) {
            return 2;
        } catch (CMSException e) {
            return 1;
        }
    }

    /** 0 correcto, 3 emisor no confiable, 2 no vigente en la fecha, 4 revocado en la fecha (si se comprueba). */
    private int codigoCertificado(X509Certificate cert, Date fecha, boolean comprobarRevocacion) {
        if ("NO_CONFIABLE".equals(pki.estado(cert))) {
            return 3;
        }
        if (fecha.before(cert.getNotBefore()) || fecha.after(cert.getNotAfter())) {
            return 2;
        }
        Date revocacion = pki.fechaRevocacion(cert);
        return comprobarRevocacion && revocacion != null && !revocacion.after(fecha) ? 4 : 0;
    }

    // TSAClient

    private void sellarDatos(ParamsGenerateTimeStampInfo p, ResultGenerateTimeStampInfo r) throws Exception {
        byte[] datos = Base64.getMimeDecoder().decode(p.getOriginalDataToTimeStamp());
        byte[] token = pki.sellar(MessageDigest.getInstance("SHA-256").digest(datos), SHA256);
        TimeStampTokenInfo info = new TimeStampToken(new CMSSignedData(token)).getTimeStampInfo();
        r.setTimeStampToken(base64(token));
        r.setResultVerifyTimeStampInfo(new ResultVerifyTimeStampInfo(new TimeStampInfo(calendario(info.getGenTime()), info.getSerialNumber())));
    }

    /** Añade a cada firmante un atributo no firmado id-aa-signatureTimeStampToken sobre el valor de su firma. */
    private void sellarFirma(ParamsAddTimeStampToSignInfo p, ResultSignWithTimeStampInfo r) throws Exception {
        CMSSignedData cms = new CMSSignedData(Base64.getMimeDecoder().decode(p.getSignatureObject()));
        List<SignerInformation> firmantes = new ArrayList<>();
        List<ResultResponseTSTInfo> sellos = new ArrayList<>();
        for (SignerInformation s : cms.getSignerInfos().getSigners()) {
            byte[] token = pki.sellar(MessageDigest.getInstance("SHA-256").digest(s.getSignature()), SHA256);
            AttributeTable noFirmados = s.getUnsignedAttributes() != null ? s.getUnsignedAttributes() : new AttributeTable(new ASN1EncodableVector());
            noFirmados = noFirmados.add(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, ASN1Primitive.fromByteArray(token));
            firmantes.add(SignerInformation.replaceUnsignedAttributes(s, noFirmados));
            TimeStampTokenInfo info = new TimeStampToken(new CMSSignedData(token)).getTimeStampInfo();
            sellos.add(new ResultResponseTSTInfo(base64(token), calendario(info.getGenTime()), info.getSerialNumber()));
        }
        r.setSignatureWithTimeStamp(base64(CMSSignedData.replaceSigners(cms, new SignerInformationStore(firmantes)).getEncoded()));
        r.setTimeStamps(sellos.toArray(new ResultResponseTSTInfo[0]));
    }

    // X509Validator

    private void validar(ParamsX509Info p, ResultVerifyAndCertInfo r) throws Exception {
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(
                new X509CertificateHolder(Base64.getMimeDecoder().decode(p.getCertStringObject())));
        String estado = pki.estado(cert);
        int codigo;
        switch (estado) {
            case "VALIDO": codigo = 6; break;
            case "CADUCADO": codigo = 2; break;
            case "NO_CONFIABLE": codigo = 3; break;
            case "REVOCADO": codigo = 4; break;
            default: throw new IllegalStateException("Estado de certificado desconocido: " + estado);
        }
        r.setState(new int[] {codigo});
        r.setCertInfo(new CertInfo[] {datosCertificado(cert)});
        if (p.isIncludeRevocationInfo()) {
            r.setResponses(revocacion(cert).getResponsesObject());
        }
    }

    // Utilidades

    private ResultVerifyCertInfo revocacion(X509Certificate cert) throws Exception {
        byte[] der = pki.respuestaOcsp(cert);
        BasicOCSPResp basica = (BasicOCSPResp) new OCSPResp(der).getResponseObject();
        X500Name nombre = basica.getResponderId().toASN1Primitive().getName();
        X509CertificateHolder[] certs = basica.getCerts();
        String respondedor = nombre != null ? Certificados.texto(nombre) : certs.length > 0 ? Certificados.texto(certs[0].getSubject()) : null;
        return new ResultVerifyCertInfo(new VerificationCertInfo[] {
            new VerificationCertInfo(new String[] {base64(der)}, calendario(basica.getProducedAt()), respondedor)});
    }

    private static CertInfo datosCertificado(X509Certificate cert) throws Exception {
        X500Name sujeto = Certificados.sujeto(cert);
        String nombre = Certificados.valor(sujeto, BCStyle.GIVENNAME);
        String apellidos = Certificados.valor(sujeto, BCStyle.SURNAME);
        String[] elementos = Arrays.stream(Certificados.enOrden(sujeto)).map(rdn -> new X500Name(new RDN[] {rdn}).toString()).toArray(String[]::new);
        return new CertInfo(Certificados.texto(sujeto), Certificados.texto(Certificados.emisor(cert)),
                Certificados.valor(sujeto, BCStyle.SERIALNUMBER), nombre != null && apellidos != null ? nombre + " " + apellidos : Certificados.valor(sujeto, BCStyle.CN),
                Certificados.correo(cert), calendario(cert.getNotBefore()), calendario(cert.getNotAfter()), cert.getSerialNumber().toString(), elementos);
    }

    private static Calendar calendario(Date fecha) {
        if (fecha == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(fecha);
        return c;
    }

    private static String base64(byte[] datos) {
        return Base64.getEncoder().encodeToString(datos);
    }
}
