/*
 * Runs PKIAfirma against the environment that Entorno provides. Each test gets a fresh platform
 * from plataforma, which starts it from the afirma client configuration plus newline-separated
 * KEY=value overrides. Signatures come from firmaServidor and are read back with Bouncy Castle.
 * The same CMS then drives the verification, signature-information and registration checks within
 * a test. Failures are asserted through SleException, by its operation name, error code or
 * message.
 */
package es.seltedor.sle.commons.pki.afirma;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import es.seltedor.merlin.licitacion.commons.utils.integraciones.vo.ArrayListFirmasVO;
import es.seltedor.merlin.licitacion.commons.utils.integraciones.vo.DocumentoVO;
import es.seltedor.merlin.licitacion.commons.utils.integraciones.vo.FirmaVO;
import es.seltedor.merlin.licitacion.exceptions.SleException;
import es.seltedor.pruebas.Entorno;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.Test;

public class PKIAfirmaTest {

    /**
     * The payload contains the word "oferta", which the tampering test searches for inside the
     * encoded CMS to find the embedded content.
     */
    private static final byte[] DOCUMENTO = "<deposito>oferta de prueba</deposito>".getBytes(StandardCharsets.UTF_8);

    /** Plataforma iniciada con config/afirma.properties más los cambios dados. */
    private static PKIAfirma plataforma(String clientId, String cambios) throws Exception {
        // Each call builds and initialises a new instance, so a test's overrides only affect the
        // platform that call returns; clientId tells the configuration variants apart.
        PKIAfirma pki = new PKIAfirma();
        pki.init(Entorno.cliente("afirma", cambios, clientId));
        return pki;
    }

    /** Plataforma que firma con el almacén de la persona (persona.p12). */
    private static PKIAfirma plataformaPersona() throws Exception {
        // Backslashes become forward slashes because the path is written as a properties value,
        // where a backslash would be read as an escape character.
        String ruta = new File(Entorno.servidor().getCarpeta(), "persona.p12").getAbsolutePath().replace('\\', '/');
        // Overrides are joined with "\n", one per line; the keystore path and alias make the
        // platform sign with the person's certificate instead of the server one.
        return plataforma("afirma-persona", "PLATPKI_RUTA_KEYSTORE=" + ruta + "\nPLATPKI_ALIAS_CERTIFICADO=persona");
    }

    private static String base64(byte[] datos) {
        return Base64.getEncoder().encodeToString(datos);
    }

    /** Comprueba que la firma es CMS implícita del documento, válida y hecha con el certificado dado. */
    private static void comprobarFirmaCms(byte[] cms, byte[] documento, X509Certificate firmante) throws Exception {
        CMSSignedData datos = new CMSSignedData(cms);
        // The signature must be attached and carry the document byte for byte; with a detached
        // CMS, getSignedContent gives null and this line fails.
        assertArrayEquals(documento, (byte[]) datos.getSignedContent().getContent());
        // Only the first signer is examined.
        SignerInformation firma = datos.getSignerInfos().getSigners().iterator().next();
        assertEquals(NISTObjectIdentifiers.id_sha256.getId(), firma.getDigestAlgOID());
        // The certificate embedded in the CMS is looked up by the signer identifier and must equal
        // the expected one exactly, before the cryptographic check against that same certificate.
        X509CertificateHolder cert = (X509CertificateHolder) datos.getCertificates().getMatches(firma.getSID()).iterator().next();
        assertArrayEquals(firmante.getEncoded(), cert.getEncoded());
        assertTrue(firma.verify(new JcaSimpleSignerInfoVerifierBuilder().build(firmante)));
    }

    @Test
    public void firmaServidorConAlmacenPkcs12YJks() throws Exception {
        X509Certificate servidor = Entorno.servidor().getPki().getServidor();
        // This is the String overload, yet its output is compared with the UTF-8 bytes of
        // DOCUMENTO, so the text must be signed in an encoding that gives back those exact bytes.
        String firma = plataforma("afirma", null).firmaServidor(new String(DOCUMENTO, StandardCharsets.UTF_8));
        comprobarFirmaCms(Base64.getDecoder().decode(firma), DOCUMENTO, servidor);

        String jks = new File(Entorno.servidor().getCarpeta(), "servidor.jks").getAbsolutePath().replace('\\', '/');
        // The same certificate is read from a JKS store instead of PKCS#12, and the signature must
        // be identical in content and signer.
        PKIAfirma conJks = plataforma("afirma-jks", "PLATPKI_RUTA_KEYSTORE=" + jks
                + "\nPLATPKI_STORETYPE=JKS\nPLATPKI_ALIAS_CERTIFICADO=servidor");
        comprobarFirmaCms(Base64.getDecoder().decode(conJks.firmaServidor(DOCUMENTO)), DOCUMENTO, servidor);

        try {
            // A wrong keystore password must surface as SleException tagged with the
            // FIRMA_SERVIDOR operation.
            plataforma("afirma-mala-clave", "PLATPKI_PASS_KEYSTORE=otra").firmaServidor(DOCUMENTO);
            fail("Sin acceso al almacén no hay firma");
        } catch (SleException e) {
            assertEquals("FIRMA_SERVIDOR", e.getOperacion());
        }
    }

    @Test
    public void obtenerCertificadoServidorDevuelveElDelAlmacen() throws Exception {
        String certificado = plataforma("afirma", null).obtenerCertificadoServidor();
        // The Base64 result must decode to exactly the DER bytes that Entorno holds for the server
        // certificate.
        assertArrayEquals(Entorno.certificado("servidor"), Base64.getDecoder().decode(certificado));

        try {
            plataforma("afirma-mala-clave", "PLATPKI_PASS_KEYSTORE=otra").obtenerCertificadoServidor();
            fail("Sin acceso al almacén no hay certificado");
        } catch (SleException e) {
            assertEquals("OBTENER_CERTIFICADO_SERVIDOR", e.getOperacion());
        }
    }

    @Test
    public void verificarFirmaValidaYAlterada() throws Exception {
        PKIAfirma pki = plataformaPersona();
        String firma = pki.firmaServidor(DOCUMENTO);

        // The assertion message below is getResultadoVerificacion, so a failure shows the
        // service's own result text.
        ArrayListFirmasVO resultado = pki.verificarFirma(firma, null);
        assertTrue(resultado.getResultadoVerificacion(), resultado.getGlobalValidity());
        assertEquals(1, resultado.size());
        assertEquals("12345678Z", resultado.get(0).getNif());
        // Here the name comes surname first; the certificate check at the end of this file expects
        // given name first for the same person.
        assertEquals("APELLIDO1 APELLIDO2 NOMBRE", resultado.get(0).getNombrePersona());
        assertTrue(resultado.get(0).getValido());

        // Se cambia un byte del documento firmado dentro de la firma: la firma deja de cuadrar
        byte[] cms = Base64.getDecoder().decode(firma);
        // ISO-8859-1 maps each byte to one char, so the string index equals the byte index; UTF-8
        // decoding could shift positions.
        String texto = new String(cms, StandardCharsets.ISO_8859_1);
        int posicion = texto.indexOf("oferta");
        assertTrue(posicion > 0);
        // Changing 'o' to 'O' alters the signed content but keeps the ASN.1 structure intact, so
        // the CMS still parses and only the digest check can fail.
        cms[posicion] = 'O';
        ArrayListFirmasVO alterada = pki.verificarFirma(base64(cms), null);
        // Both the list-wide flag and the signer's own flag must turn false.
        assertFalse(alterada.getGlobalValidity());
        assertFalse(alterada.get(0).getValido());
    }

    @Test
    public void obtenerInformacionFirmaDaEmisorYMomentoDeFirma() throws Exception {
        PKIAfirma pki = plataformaPersona();
        ArrayListFirmasVO info = pki.obtenerInformacionFirma(pki.firmaServidor(DOCUMENTO));
        assertEquals(1, info.size());
        // The issuer DN of the test certification authority must come back exactly in this form.
        assertEquals("CN=CERTIFICADORA PRUEBAS SLE, O=SLE PRUEBAS, C=ES", info.get(0).getEmisorCertificado());
        assertTrue(info.get(0).getAsuntoCertificado().contains("NIF 12345678Z"));
        assertNotNull(info.getTimestamp());
        // The list-level timestamp must be the same bytes as the first signer's timestamp.
        assertArrayEquals(info.get(0).getTimestamp(), info.getTimestamp());
    }

    /** El justificante es un CMS del servidor sobre los datos del registro. */
    private static void comprobarJustificante(ArrayListFirmasVO registro) throws Exception {
        assertTrue(registro.getGlobalValidity());
        // For registration, getOcsp carries the receipt rather than an OCSP response: the bytes
        // are ASCII Base64 text, which is decoded once more to get the CMS.
        byte[] justificante = Base64.getDecoder().decode(new String(registro.getOcsp(), StandardCharsets.US_ASCII));
        CMSSignedData cms = new CMSSignedData(justificante);
        String texto = new String((byte[]) cms.getSignedContent().getContent(), StandardCharsets.UTF_8);
        // The receipt's signed text must include the transaction label and the signer's NIF.
        assertTrue(texto, texto.contains("idTransaccion: ") && texto.contains("NIF 12345678Z"));
    }

    @Test
    public void registrarFirmaEnSusTresFormas() throws Exception {
        PKIAfirma pki = plataformaPersona();
        String firma = pki.firmaServidor(DOCUMENTO);
        String certificado = base64(Entorno.certificado("persona"));

        // All three registrarFirma overloads are covered: no document, raw bytes, and a
        // DocumentoVO.
        comprobarJustificante(pki.registrarFirma(firma, certificado));
        comprobarJustificante(pki.registrarFirma(firma, certificado, DOCUMENTO));
        DocumentoVO documento = new DocumentoVO();
        documento.setDocumento(DOCUMENTO);
        // The name contains characters reserved in XML, and registration must still succeed with
        // them.
        documento.setNombre("oferta <1> & anexos.xml");
        documento.setDescripcion("Oferta");
        comprobarJustificante(pki.registrarFirma(firma, certificado, documento));

        // CUSTODIA_DOCS decide la custodia del documento registrado, no OBTENER_INFO_CERT
        File custodia = new File(Entorno.servidor().getCarpeta(), "afirma-custodia");
        // The folder keeps files from earlier tests and runs, so the count is taken first; a
        // missing folder counts as zero.
        int custodiados = custodia.exists() ? custodia.list().length : 0;
        plataforma("afirma-custodia", "PLATPKI_OBTENER_INFO_CERT=false\nPLATPKI_CUSTODIA_DOCS=true").registrarFirma(firma, certificado, documento);
        // One custodied registration must add exactly two entries to the folder.
        assertEquals(custodiados + 2, custodia.list().length);

        try {
            // The cast selects the DocumentoVO overload, which must reject a null document with
            // this message.
            pki.registrarFirma(firma, certificado, (DocumentoVO) null);
            fail("Sin documento no se registra");
        } catch (SleException e) {
            assertEquals("No se ha indicado el documento", e.getMessage());
        }
        // El servicio rechaza el registro si el certificado indicado no es el del firmante
        try {
            // Passing a certificate other than the signer's must make the service refuse the
            // registration.
            pki.registrarFirma(firma, base64(Entorno.certificado("revocado")));
            fail("El registro con otro certificado debe fallar");
        } catch (SleException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("no es el de ningún firmante"));
        }
    }

    @Test
    public void realizarCustodiaDocumentosGuardaElDocumento() throws Exception {
        PKIAfirma pki = plataforma("afirma", null);
        String id = pki.realizarCustodiaDocumentos(DOCUMENTO, "pliego & anexo.xml", "Pliego");
        // The returned identifier names the stored file as id + ".dat" in the afirma-custodia
        // folder.
        File custodiado = new File(new File(Entorno.servidor().getCarpeta(), "afirma-custodia"), id + ".dat");
        assertArrayEquals(DOCUMENTO, Files.readAllBytes(custodiado.toPath()));

        // Un error del servicio web (falta el nombre) llega como SleException
        try {
            // An empty name makes the service answer with error code 102, which must reach the
            // caller inside the exception message.
            pki.realizarCustodiaDocumentos(DOCUMENTO, "", "Pliego");
            fail("El servicio debe rechazar un documento sin nombre");
        } catch (SleException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("EL SERVICIO WEB RETORNO UN CODIGO DE ERROR: 102"));
        }
    }

    @Test
    public void verificarCertificadoDeLaPeticion() throws Exception {
        PKIAfirma pki = plataforma("afirma", null);
        // Entorno.peticionCon places the given certificate in a request, which is what this
        // overload reads.
        FirmaVO valido = pki.verificarCertificado(Entorno.peticionCon(Entorno.servidor().getPki().getPersona()));
        assertTrue(valido.getValido());
        assertEquals("12345678Z", valido.getNif());
        assertEquals("NOMBRE APELLIDO1 APELLIDO2", valido.getNombrePersona());

        FirmaVO revocado = pki.verificarCertificado(Entorno.peticionCon(Entorno.servidor().getPki().getRevocado()));
        assertFalse(revocado.getValido());
        // For a revoked certificate the error cause must mention "revocado".
        assertTrue(revocado.getCausaErrorValidez(), revocado.getCausaErrorValidez().contains("revocado"));

        try {
            // A request without a certificate must fail with the NO_HAY_CERTIFICADOS code rather
            // than return an invalid result.
            pki.verificarCertificado(Entorno.peticionCon(null));
            fail("Sin certificado debe fallar");
        } catch (SleException e) {
            assertEquals(SleException.NO_HAY_CERTIFICADOS, e.getCodigo());
        }
    }
}
