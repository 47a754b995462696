/*
 * Runs PKIasf against the ASF service of the test environment, each test getting a platform from
 * the asf configuration and optional overrides. opciones builds the OpcionesFirma, turning the
 * time stamp and certificate validation on or off and always asking for signature validation.
 * firmante checks with Bouncy Castle that a CMS signature, detached when a document is given,
 * verifies against the server certificate. sello checks that a token is an RFC 3161 stamp over the
 * SHA-256 digest of the given data. Signatures from firmaServidor feed verificarFirma,
 * obtenerInformacionFirma and registrarFirma within the same test.
 */
package es.seltedor.sle.commons.pki.asf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import es.seltedor.merlin.licitacion.commons.utils.integraciones.interfaces.OpcionesFirma;
import es.seltedor.merlin.licitacion.commons.utils.integraciones.vo.ArrayListFirmasVO;
import es.seltedor.merlin.licitacion.commons.utils.integraciones.vo.FirmaVO;
import es.seltedor.merlin.licitacion.exceptions.SleException;
import es.seltedor.pruebas.Entorno;

import java.io.ByteArrayInputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.zip.ZipInputStream;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.Test;

/**
 * Pruebas de PKIasf contra el servidor sustituto de ASF.
 */
public class PKIasfTest {

    private static final byte[] DOCUMENTO = "Documento de pruebas para ASF".getBytes(StandardCharsets.UTF_8);
    private static final byte[] OTRO = "Otro documento".getBytes(StandardCharsets.UTF_8);

    /**
     * This helper takes the overrides first and the client id second, the reverse of the helpers
     * in the other test classes.
     */
    private static PKIasf plataforma(String cambios, String clientId) throws Exception {
        PKIasf pki = new PKIasf();
        pki.init(Entorno.cliente("asf", cambios, clientId));
        return pki;
    }

    private static PKIasf plataforma() throws Exception {
        return plataforma(null, "asf");
    }

    private static OpcionesFirma opciones(boolean sello, boolean ocsp) {
        OpcionesFirma o = new OpcionesFirma();
        o.setSolicitarSelloTiempo(sello);
        o.setSolicitarValidacionCertificados(ocsp);
        // Signature validation is requested whatever the other two flags say.
        o.setSolicitarValidacionFirma(true);
        return o;
    }

    private static X509Certificate servidor() throws Exception {
        return Entorno.servidor().getPki().getServidor();
    }

    /** Comprueba que la firma CMS (separada si se da el documento) es del certificado servidor y la devuelve. */
    private static SignerInformation firmante(String firma, byte[] documento) throws Exception {
        byte[] der = Base64.getMimeDecoder().decode(firma);
        // With a document the CMS is read as detached, with the document supplied as its content;
        // without one the content must be inside the CMS.
        CMSSignedData cms = documento != null ? new CMSSignedData(new CMSProcessableByteArray(documento), der) : new CMSSignedData(der);
        SignerInformation s = cms.getSignerInfos().getSigners().iterator().next();
        // Every signature passed here must verify against the server certificate, so this also
        // proves who signed it.
        assertTrue(s.verify(new JcaSimpleSignerInfoVerifierBuilder().build(servidor())));
        return s;
    }

    /** El sello es un token RFC 3161 sobre la huella SHA-256 de los datos dados. */
    private static TimeStampToken sello(byte[] token, byte[] datos) throws Exception {
        TimeStampToken tst = new TimeStampToken(new CMSSignedData(token));
        // The stamped imprint must equal SHA-256 of the data given: the signature value for
        // signature stamps, the document itself for a plain stamp.
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(datos), tst.getTimeStampInfo().getMessageImprintDigest());
        return tst;
    }

    @Test
    public void isReadyIndicaSiElServicioResponde() throws Exception {
        assertTrue(plataforma().isReady());
        int libre;
        try (ServerSocket s = new ServerSocket(0)) {
            libre = s.getLocalPort();
        }
        // A URL on a port where nothing listens must make isReady return false.
        assertFalse(plataforma("PLATPKI_URL_WEBSERVICE_ASF=http://127.0.0.1:" + libre + "/asf/", "asf-caido").isReady());
    }

    @Test
    public void firmaServidorFirmaElDocumentoConOcspYSello() throws Exception {
        PKIasf pki = plataforma();
        ArrayListFirmasVO simple = pki.firmaServidor(DOCUMENTO, opciones(false, false));
        assertEquals(1, simple.size());
        firmante(simple.get(0).getFirma(), DOCUMENTO);
        assertNotNull(simple.get(0).getIdNoRepudio());
        // With both options off, no OCSP data and no time stamp are returned, but a
        // non-repudiation identifier still is.
        assertNull(simple.getOcsp());
        assertNull(simple.getTimestamp());

        ArrayListFirmasVO conOcsp = pki.firmaServidor(DOCUMENTO, opciones(false, true));
        // Here getOcsp is a zip whose first entry is Base64 text of the OCSP response.
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(conOcsp.getOcsp()));
        assertNotNull(zip.getNextEntry());
        // ISO-8859-1 keeps every byte, and the MIME decoder accepts line breaks in the Base64.
        OCSPResp ocsp = new OCSPResp(Base64.getMimeDecoder().decode(new String(zip.readAllBytes(), StandardCharsets.ISO_8859_1)));
        BasicOCSPResp basica = (BasicOCSPResp) ocsp.getResponseObject();
        assertEquals(servidor().getSerialNumber(), basica.getResponses()[0].getCertID().getSerialNumber());
        // Bouncy Castle represents a good certificate status as null.
        assertNull(basica.getResponses()[0].getCertStatus());
        assertEquals(basica.getProducedAt(), conOcsp.getOcspDate());
        assertTrue(conOcsp.getOcspIssuer().contains("OCSP PRUEBAS SLE"));

        ArrayListFirmasVO conSello = pki.firmaServidor(DOCUMENTO, opciones(true, false));
        SignerInformation s = firmante(conSello.get(0).getFirma(), DOCUMENTO);
        // The signature time stamp covers the signature value, not the document.
        TimeStampToken tst = sello(conSello.getTimestamp(), s.getSignature());
        assertNotNull(s.getUnsignedAttributes().get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken));
        assertEquals(tst.getTimeStampInfo().getGenTime(), conSello.getTsaDate());
        // getTsaIssuer holds the token's serial number as a decimal string, not an issuer name.
        assertEquals(tst.getTimeStampInfo().getSerialNumber().toString(), conSello.getTsaIssuer());
    }

    @Test
    public void firmaServidorDeTextoYDeDocumentoNoCustodiado() throws Exception {
        PKIasf pki = plataforma();
        String xml = "<deposito>ASF</deposito>";
        String firma = pki.firmaServidor(xml);
        firmante(firma, null);
        CMSSignedData cms = new CMSSignedData(Base64.getMimeDecoder().decode(firma));
        // The content is compared with xml.getBytes() in the platform's default charset, which
        // gives the same bytes for this ASCII text.
        assertArrayEquals(xml.getBytes(), (byte[]) cms.getSignedContent().getContent());

        // A non-custodied document is signed detached and must verify against the document bytes.
        firmante(pki.firmaServidorDocumentoNoCustodiado("doc.txt", "text/plain", DOCUMENTO), DOCUMENTO);

        // El error del servicio (alias desconocido) llega como excepción, no como una firma vacía
        PKIasf otroAlias = plataforma("PLATPKI_ALIAS_SERVIDOR=otro", "asf-otro-alias");
        try {
            // Both firmaServidor overloads must raise the service's unknown-alias error rather
            // than return an empty signature.
            otroAlias.firmaServidor(xml);
            fail("Con un alias desconocido no hay firma");
        } catch (SleException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Alias de certificado desconocido"));
        }
        try {
            otroAlias.firmaServidor(DOCUMENTO, opciones(false, false));
            fail("Con un alias desconocido no hay firma");
        } catch (SleException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Alias de certificado desconocido"));
        }
    }

    @Test
    public void verificarFirmaAceptaLaFirmaYRechazaOtroDocumento() throws Exception {
        PKIasf pki = plataforma();
        // OCSP is requested so that its zip can be passed back to verification.
        ArrayListFirmasVO firmada = pki.firmaServidor(DOCUMENTO, opciones(false, true));
        String separada = firmada.get(0).getFirma();
        String adjunta = pki.firmaServidor("<xml/>");

        ArrayListFirmasVO valida = pki.verificarFirma(separada, DOCUMENTO, null, null, opciones(false, false));
        assertTrue(valida.getGlobalValidity());
        assertEquals("Q1234567J", valida.get(0).getNif());
        // The OCSP data from signing goes in the fourth argument; with validation on, the signer
        // gets an OCSP date.
        ArrayListFirmasVO conOcsp = pki.verificarFirma(separada, DOCUMENTO, null, firmada.getOcsp(), opciones(false, true));
        assertTrue(conOcsp.getGlobalValidity());
        assertNotNull(conOcsp.get(0).getFechaOcsp());
        assertTrue(pki.verificarFirma(separada, DOCUMENTO).getGlobalValidity());
        // An attached signature verifies with no document.
        assertTrue(pki.verificarFirma(adjunta, null).getGlobalValidity());
        assertTrue(pki.verificarFirma(adjunta, null, null, null, (String) null).getGlobalValidity());

        ArrayListFirmasVO otro = pki.verificarFirma(separada, OTRO, null, null, opciones(false, false));
        assertFalse(otro.getGlobalValidity());
        assertFalse(otro.get(0).getValido());
        // A mismatched document gives the result code "001", the same through the two-argument
        // overload.
        assertEquals("001", otro.getResultadoVerificacion());
        ArrayListFirmasVO otro003 = pki.verificarFirma(separada, OTRO);
        assertFalse(otro003.getGlobalValidity());
        assertEquals("001", otro003.getResultadoVerificacion());
    }

    @Test
    public void obtenerInformacionFirmaDecodificaFirmanteYSello() throws Exception {
        PKIasf pki = plataforma();
        ArrayListFirmasVO firmada = pki.firmaServidor(DOCUMENTO, opciones(true, false));
        // The stamp from signing goes in as the third argument; the information must report the
        // same TSA date and token bytes.
        ArrayListFirmasVO info = pki.obtenerInformacionFirma(firmada.get(0).getFirma(), DOCUMENTO, firmada.getTimestamp(), null, null);
        assertEquals(1, info.size());
        // The name comes from the server certificate.
        assertEquals("SERVIDOR PRUEBAS SLE", info.get(0).getNombrePersona());
        assertNotNull(info.getTsaDate());
        assertEquals(firmada.getTsaDate(), info.getTsaDate());
        assertArrayEquals(firmada.getTimestamp(), info.getTimestamp());

        ArrayListFirmasVO adjunta = pki.obtenerInformacionFirma(pki.firmaServidor("<xml/>"));
        assertTrue(adjunta.getGlobalValidity());
        assertEquals("Q1234567J", adjunta.get(0).getNif());
    }

    @Test
    public void registrarFirmaSellaLaFirmaValidaYRechazaLaInvalida() throws Exception {
        PKIasf pki = plataforma();
        // Null options are accepted here.
        String firma = pki.firmaServidor(DOCUMENTO, null).get(0).getFirma();
        // The signature value is kept, because both registration forms must stamp exactly these
        // bytes.
        byte[] valorFirma = firmante(firma, DOCUMENTO).getSignature();

        // Registration with a stamp returns the token over the signature value and a signature
        // that embeds it.
        ArrayListFirmasVO registro = pki.registrarFirma(firma, DOCUMENTO, null, null, opciones(true, false));
        assertTrue(registro.getGlobalValidity());
        TimeStampToken tst = sello(registro.getTimestamp(), valorFirma);
        assertEquals(tst.getTimeStampInfo().getGenTime(), registro.getTsaDate());
        // Se registra la firma con el sello incrustado
        assertNotNull(firmante(registro.get(0).getFirma(), DOCUMENTO).getUnsignedAttributes()
                .get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken));

        ArrayListFirmasVO registro003 = pki.registrarFirma(firma, null, DOCUMENTO);
        assertTrue(registro003.getGlobalValidity());
        assertNotNull(registro003.getIdRepudio());
        // In the three-argument form, getTimestamp holds a whole stamped CMS signature rather than
        // a bare token. It is re-encoded as Base64, checked as a signature, and its embedded token
        // is then checked over the original signature value.
        SignerInformation sellada = firmante(Base64.getEncoder().encodeToString(registro003.getTimestamp()), DOCUMENTO);
        sello(sellada.getUnsignedAttributes().get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken).getAttrValues().getObjectAt(0)
                .toASN1Primitive().getEncoded(), valorFirma);
        try {
            // A signature that fails against OTRO must raise an exception instead of being
            // registered.
            pki.registrarFirma(firma, null, OTRO);
            fail("Una firma que no verifica no debe registrarse");
        } catch (SleException e) {
            // esperado
        }
    }

    @Test
    public void sellarTiempoSellaLaHuellaDelDocumento() throws Exception {
        FirmaVO sellado = plataforma().sellarTiempo(DOCUMENTO, null);
        // A plain stamp covers the document's digest directly.
        TimeStampToken tst = sello(sellado.getTimestamp(), DOCUMENTO);
        assertEquals(tst.getTimeStampInfo().getGenTime(), sellado.getFechaSelloTiempo());
    }

    @Test
    public void verificarCertificadoDistingueValidoRevocadoYNoConfiable() throws Exception {
        PKIasf pki = plataforma();
        X509Certificate persona = Entorno.servidor().getPki().getPersona();
        FirmaVO valido = pki.verificarCertificado(persona, opciones(false, true));
        assertTrue(valido.getValido());
        assertEquals("12345678Z", valido.getNif());
        assertNotNull(valido.getOcsp());
        FirmaVO revocado = pki.verificarCertificado(Entorno.servidor().getPki().getRevocado(), null);
        assertFalse(revocado.getValido());
        // Error code 4 marks the revoked certificate and 3 the untrusted one.
        assertEquals(4, revocado.getCodigoError());
        FirmaVO ajeno = pki.verificarCertificado(Entorno.servidor().getPki().getAjeno(), null);
        assertFalse(ajeno.getValido());
        assertEquals(3, ajeno.getCodigoError());

        assertTrue(pki.verificarCertificado(Entorno.peticionCon(persona), null).getValido());
        FirmaVO peticion003 = pki.verificarCertificado(Entorno.peticionCon(persona));
        assertTrue(peticion003.getValido());
        assertEquals("12345678Z", peticion003.getNif());
        // Validity is the certificate's notAfter formatted as dd/MM/yyyy in the JVM's default time
        // zone.
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(persona.getNotAfter()), peticion003.getValidez());
        assertEquals(4, pki.verificarCertificado(Entorno.peticionCon(Entorno.servidor().getPki().getRevocado())).getCodigoError());
        try {
            pki.verificarCertificado(Entorno.peticionCon(null));
            fail("Sin certificado en la petición debe fallar");
        } catch (SleException e) {
            assertEquals(SleException.NO_HAY_CERTIFICADOS, e.getCodigo());
        }

        assertFalse(pki.verificarCertificado(Entorno.certificado("ajeno"), null).getValido());
        // The single-argument byte[] overload returns only a boolean.
        assertTrue(pki.verificarCertificado(Entorno.certificado("persona")));
        assertFalse(pki.verificarCertificado(Entorno.certificado("revocado")));
        assertFalse(pki.verificarCertificado(Entorno.certificado("ajeno")));
    }
}
