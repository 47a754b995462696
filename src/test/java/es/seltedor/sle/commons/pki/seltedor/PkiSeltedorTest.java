/*
 * Exercises PkiSeltedor against the test server from Entorno. It covers server signing in CAdES,
 * enveloped XAdES and PAdES, detached and attached verification, reading signer data, certificate
 * checks against revocation, time stamping and registration with or without the document. Most
 * tests share one instance built in arrancar for the "seltedor" client. Tests that need other
 * settings build extra instances through plataforma, each under its own client id and property
 * changes. huella and imprentaSello compare a SHA-256 digest of the data with the message imprint
 * held in a time-stamp token.
 */
package es.seltedor.sle.commons.pki.seltedor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import es.seltedor.merlin.licitacion.commons.utils.SleConfigurationManager;
import es.seltedor.merlin.licitacion.commons.utils.integraciones.interfaces.FormatoFirmaEnum;
import es.seltedor.merlin.licitacion.commons.utils.integraciones.interfaces.OpcionesFirma;
import es.seltedor.merlin.licitacion.commons.utils.integraciones.vo.ArrayListFirmasVO;
import es.seltedor.merlin.licitacion.commons.utils.integraciones.vo.FirmaVO;
import es.seltedor.merlin.licitacion.commons.vo.aperturaPlicas.AdjuntosVO;
import es.seltedor.pruebas.Entorno;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Pruebas de la PKI propia (PkiSeltedor) contra el servidor sustituto.
 */
public class PkiSeltedorTest {

    /**
     * DOCUMENTO and CAMBIADO differ in one character, so a signature over one must fail when
     * checked against the other.
     */
    private static final byte[] DOCUMENTO = "Oferta del expediente 7".getBytes(StandardCharsets.ISO_8859_1);
    private static final byte[] CAMBIADO = "Oferta del expediente 8".getBytes(StandardCharsets.ISO_8859_1);
    /**
     * The ">1000<" text is what the tampering test swaps for ">9000<".
     */
    private static final byte[] XML = "<oferta><importe>1000</importe></oferta>".getBytes(StandardCharsets.UTF_8);

    /**
     * Shared by all tests and set once in arrancar, so no test may change its configuration.
     */
    private static PkiSeltedor pki;

    @BeforeClass
    public static void arrancar() throws Exception {
        pki = plataforma(Entorno.cliente("seltedor", null, "seltedor"));
    }

    /**
     * Only the client id is set here, so an instance depends on the configuration written for that
     * id by Entorno.cliente.
     */
    private static PkiSeltedor plataforma(String clientId) {
        PkiSeltedor p = new PkiSeltedor();
        p.setClientId(clientId);
        return p;
    }

    /**
     * The argument order is timestamp, certificate validation, signature validation, format. For
     * example, opciones(true, true, true, CADES) asks for a time stamp, OCSP data and a signature
     * check on a CAdES signature.
     */
    private static OpcionesFirma opciones(boolean sello, boolean certificados, boolean firma, FormatoFirmaEnum formato) {
        OpcionesFirma o = new OpcionesFirma();
        o.setSolicitarSelloTiempo(sello);
        o.setSolicitarValidacionCertificados(certificados);
        o.setSolicitarValidacionFirma(firma);
        o.setFormato(formato);
        return o;
    }

    private static byte[] huella(byte[] datos) throws Exception {
        // SHA-256 is used so the digest can be compared byte for byte with the imprint in the
        // TSA's token.
        return MessageDigest.getInstance("SHA-256").digest(datos);
    }

    private static byte[] imprentaSello(byte[] sello) throws Exception {
        // Parses the time-stamp bytes as CMS SignedData, wraps them as a TimeStampToken and
        // returns the digest it stamped, to compare with huella.
        return new TimeStampToken(new CMSSignedData(sello)).getTimeStampInfo().getMessageImprintDigest();
    }

    @Test
    public void firmaServidorCAdESConSelloYOcspSeVerifica() throws Exception {
        OpcionesFirma o = opciones(true, true, true, FormatoFirmaEnum.CADES);
        ArrayListFirmasVO firmada = pki.firmaServidor(DOCUMENTO, o);
        assertTrue(firmada.getGlobalValidity());
        assertNotNull(firmada.getTimestamp());
        assertNotNull(firmada.getOcsp());
        assertTrue(firmada.get(0).getAsuntoCertificado().contains("SERVIDOR PRUEBAS SLE"));

        // The time stamp and OCSP response returned by signing are passed back so the check uses
        // them instead of fetching new ones.
        ArrayListFirmasVO verificada = pki.verificarFirma(firmada.getFirma(), DOCUMENTO, firmada.getTimestamp(), firmada.getOcsp(), o);
        assertTrue(verificada.getGlobalValidity());
        assertTrue(verificada.get(0).getValido());
        assertNotNull(verificada.get(0).getFechaSelloTiempo());
        assertNotNull(verificada.get(0).getFechaOcsp());

        // An OCSP response for a different, revoked certificate must make the result invalid, so
        // the response has to match the signer.
        byte[] ocspAjeno = Entorno.servidor().getPki().respuestaOcsp(Entorno.servidor().getPki().getRevocado());
        assertFalse(pki.verificarFirma(firmada.getFirma(), DOCUMENTO, firmada.getTimestamp(), ocspAjeno, o).getGlobalValidity());
    }

    @Test
    public void firmaServidorXAdESEnvueltaSeVerificaAdjunta() throws Exception {
        ArrayListFirmasVO firmada = pki.firmaServidor(XML, opciones(true, false, false, FormatoFirmaEnum.XADES_ENVELOPED));
        assertNotNull(firmada.getTimestamp());
        // Attached verification gets only the signed document and must find the embedded time
        // stamp itself.
        ArrayListFirmasVO verificada = pki.verificarFirmaAttached(firmada.getDocumentoFirmado(), null, null, new OpcionesFirma());
        assertTrue(verificada.getGlobalValidity());
        assertEquals(1, verificada.size());
        assertNotNull(verificada.get(0).getFechaSelloTiempo());
    }

    @Test
    public void firmaServidorPAdESSeVerificaAdjunta() throws Exception {
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        // Builds a blank one-page PDF in memory for PAdES signing.
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage());
            doc.save(pdf);
        }
        ArrayListFirmasVO firmada = pki.firmaServidor(pdf.toByteArray(), opciones(true, false, false, FormatoFirmaEnum.PADES));
        // A "/ByteRange" entry shows that a PDF signature was embedded. ISO-8859-1 maps every byte
        // to one character, so the search cannot fail on decoding.
        assertTrue(new String(firmada.getDocumentoFirmado(), StandardCharsets.ISO_8859_1).contains("/ByteRange"));
        ArrayListFirmasVO verificada = pki.verificarFirmaAttached(firmada.getDocumentoFirmado(), null, null, new OpcionesFirma());
        assertTrue(verificada.getGlobalValidity());
        assertTrue(verificada.get(0).getAsuntoCertificado().contains("SERVIDOR PRUEBAS SLE"));
    }

    @Test
    public void verificarFirmaCAdESSobreSuDocumentoYSobreOtro() throws Exception {
        String firma = Entorno.firmaPersona(DOCUMENTO);
        ArrayListFirmasVO buena = pki.verificarFirma(firma, DOCUMENTO, null, null, new OpcionesFirma());
        assertTrue(buena.getGlobalValidity());
        assertEquals("12345678Z", buena.get(0).getNif());

        ArrayListFirmasVO mala = pki.verificarFirma(firma, CAMBIADO, null, null, new OpcionesFirma());
        assertFalse(mala.getGlobalValidity());
        assertFalse(mala.get(0).getValido());
        // A signature checked against a changed document gives cause "002", the same cause the
        // tampered XAdES gets below.
        assertEquals("002", mala.get(0).getCausaErrorValidez());

        // Signed with the revoked certificate and its own key, so only the revocation can make
        // this invalid.
        String firmaRevocado = Entorno.firmaCades(DOCUMENTO, Entorno.servidor().getPki().getRevocado(), Entorno.servidor().getPki().getRevocadoClave());
        assertFalse(pki.verificarFirma(firmaRevocado, DOCUMENTO, null, null, new OpcionesFirma()).getGlobalValidity());
    }

    @Test
    public void obtenerInformacionFirmaDaLosDatosDelFirmante() throws Exception {
        // The (byte[]) cast picks the byte-array overload over the String one, since a bare null
        // would match both.
        FirmaVO f = pki.obtenerInformacionFirma(Entorno.firmaPersona(DOCUMENTO), (byte[]) null, null, null, null).get(0);
        assertEquals("12345678Z", f.getNif());
        assertEquals("NOMBRE", f.getNombre());
        assertEquals("APELLIDO1", f.getApellido1());
        assertNotNull(f.getFechaFirma());
    }

    @Test
    public void verificarFirmaAttachedRechazaUnXAdESAlteradoORevocado() throws Exception {
        byte[] firmado = pki.firmaServidor(XML, opciones(false, false, false, FormatoFirmaEnum.XADES_ENVELOPED)).getDocumentoFirmado();
        // Changing the amount inside the signed XML breaks its digest without touching the
        // signature element.
        byte[] alterado = new String(firmado, StandardCharsets.UTF_8).replace(">1000<", ">9000<").getBytes(StandardCharsets.UTF_8);
        ArrayListFirmasVO verificada = pki.verificarFirmaAttached(alterado, null, null, new OpcionesFirma());
        assertFalse(verificada.getGlobalValidity());
        assertEquals("002", verificada.get(0).getCausaErrorValidez());

        // La firma se comprueba aunque la configuración no pida validar el sello de tiempo
        PkiSeltedor sinSello = plataforma(Entorno.cliente("seltedor", "FIRMA_INDICE_ELECTRONICO.validarSelloTiempo=false", "seltedorSinSello"));
        assertFalse(sinSello.verificarFirmaAttached(alterado, null, null, new OpcionesFirma()).getGlobalValidity());

        // Sin validar la firma, la respuesta OCSP de un firmante revocado invalida el conjunto
        String revocado = new File(Entorno.servidor().getCarpeta(), "revocado.p12").getAbsolutePath().replace('\\', '/');
        // Signs with the revoked keystore and turns off signature validation, so only the OCSP
        // result can make the check fail.
        PkiSeltedor conRevocado = plataforma(Entorno.cliente("seltedor", "PLATPKI_RUTA_KEYSTORE=" + revocado
                + "\nPLATPKI_ALIAS_CERTIFICADO=revocado\nFIRMA_INDICE_ELECTRONICO.validarFirma=false", "seltedorRevocado"));
        byte[] firmadoRevocado = conRevocado.firmaServidor(XML, opciones(false, false, false, FormatoFirmaEnum.XADES_ENVELOPED)).getDocumentoFirmado();
        assertFalse(conRevocado.verificarFirmaAttached(firmadoRevocado, null, null, new OpcionesFirma()).getGlobalValidity());
    }

    @Test
    public void verificarCertificadoValidoRevocadoYAjeno() throws Exception {
        FirmaVO valido = pki.verificarCertificado(Entorno.certificado("persona"), new OpcionesFirma());
        assertTrue(valido.getValido());
        assertEquals("12345678Z", valido.getNif());
        assertFalse(pki.verificarCertificado(Entorno.certificado("revocado"), new OpcionesFirma()).getValido());
        assertFalse(pki.verificarCertificado(Entorno.certificado("ajeno"), new OpcionesFirma()).getValido());

        OpcionesFirma antes = new OpcionesFirma();
        // A validation date one minute (60,000 ms) before the revocation date must still accept
        // the certificate that is revoked later.
        antes.setFechaValidacion(new Date(Entorno.servidor().getPki().fechaRevocacion(Entorno.servidor().getPki().getRevocado()).getTime() - 60000));
        assertTrue(pki.verificarCertificado(Entorno.certificado("revocado"), antes).getValido());
    }

    @Test
    public void sellarTiempoConTsaYSinElla() throws Exception {
        FirmaVO sello = pki.sellarTiempo(DOCUMENTO, null);
        assertTrue(sello.getValido());
        assertArrayEquals(huella(DOCUMENTO), imprentaSello(sello.getTimestamp()));
        assertNotNull(sello.getFechaSelloTiempo());
        assertTrue(sello.getFirmanteSelloTiempo().contains("TSA PRUEBAS SLE"));

        String sinTsa = Entorno.cliente("seltedor", null, "seltedorSinTsa");
        // Reads the properties file written for the new client so its TSA URL line can be removed.
        File fichero = new File(System.getProperty(SleConfigurationManager.CARPETA_CONFIGURACION), sinTsa + ".properties");
        String config = new String(Files.readAllBytes(fichero.toPath()), StandardCharsets.ISO_8859_1);
        // (?m) makes ^ and $ match at each line, so only the PLATPKI_TSA_URL line is blanked and
        // the other keys stay.
        Files.write(fichero.toPath(), config.replaceAll("(?m)^PLATPKI_TSA_URL=.*$", "").getBytes(StandardCharsets.ISO_8859_1));
        FirmaVO vacio = plataforma(sinTsa).sellarTiempo(DOCUMENTO, null);
        // With no TSA configured, both values come back null rather than false, so a missing TSA
        // is not reported as an invalid stamp.
        assertNull(vacio.getTimestamp());
        assertNull(vacio.getValido());
    }

    @Test
    public void registrarFirmaConYSinDocumento() throws Exception {
        String firma = Entorno.firmaPersona(DOCUMENTO);
        // With the document present, only signature validation is requested.
        ArrayListFirmasVO conDocumento = pki.registrarFirma(firma, DOCUMENTO, null, null, opciones(false, false, true, null));
        assertTrue(conDocumento.getGlobalValidity());
        assertEquals("12345678Z", conDocumento.get(0).getNif());

        // Without the document, the signature is not checked, but a time stamp and OCSP data are
        // requested and added.
        ArrayListFirmasVO sinDocumento = pki.registrarFirma(firma, (byte[]) null, null, null, opciones(true, true, false, null));
        assertNotNull(sinDocumento.getTimestamp());
        assertNotNull(sinDocumento.getOcsp());
        // The returned signature carries the time stamp inside it, since reading it back with no
        // extra data still finds one.
        assertNotNull(pki.obtenerInformacionFirma(sinDocumento.getFirma(), (byte[]) null, null, null, null).get(0).getTimestamp());
    }

    @Test
    public void registrarFirmaDeUnFirmanteAjenoNoEsValida() throws Exception {
        KeyStore almacen = KeyStore.getInstance("PKCS12");
        try (InputStream entrada = new FileInputStream(new File(Entorno.servidor().getCarpeta(), "ajeno.p12"))) {
            // Loads the foreign keystore so a signature can be made by a signer outside the test
            // hierarchy.
            almacen.load(entrada, "changeit".toCharArray());
        }
        String firma = Entorno.firmaCades(DOCUMENTO, (X509Certificate) almacen.getCertificate("ajeno"),
                (PrivateKey) almacen.getKey("ajeno", "changeit".toCharArray()));
        // With certificate validation requested, a foreign signer makes the registration invalid.
        assertFalse(pki.registrarFirma(firma, DOCUMENTO, null, null, opciones(true, true, false, null)).getGlobalValidity());
    }

    @Test
    public void registrarFirmaConXmlResumenYAdjunto() throws Exception {
        // Removes any leftover "doc" file so the final check shows that these calls did not create
        // one.
        new File("doc").delete();
        String resumen = Entorno.resumenAdjunto(DOCUMENTO);
        // The signature covers the summary XML, not the document, so registrarFirma must check the
        // document against the summary and the attachment.
        String firma = Entorno.firmaPersona(resumen.getBytes(StandardCharsets.ISO_8859_1));
        AdjuntosVO adjunto = Entorno.adjunto();
        OpcionesFirma o = opciones(false, false, true, null);
        assertTrue(pki.registrarFirma(firma, DOCUMENTO, null, null, resumen, adjunto, o).getGlobalValidity());
        assertFalse(pki.registrarFirma(firma, CAMBIADO, null, null, resumen, adjunto, o).getGlobalValidity());
        // Changing the attachment's document count to 3 must make an otherwise valid registration
        // fail.
        adjunto.setDocCount(3);
        assertFalse(pki.registrarFirma(firma, DOCUMENTO, null, null, resumen, adjunto, o).getGlobalValidity());
        // Cada comprobación escribe el documento en su propio fichero temporal, no en uno compartido
        assertFalse(new File("doc").exists());
    }

    @Test
    public void sobrecargasDeTextoUsanLaCodificacionDeTrabajo() throws Exception {
        // The accented character is one byte in ISO-8859-1 and two in UTF-8, so only the right
        // encoding gives matching signatures and digests.
        String texto = "Declaración responsable de la oferta";
        byte[] bytes = texto.getBytes(StandardCharsets.ISO_8859_1);
        String firma = pki.firmaServidor(texto, opciones(false, false, false, FormatoFirmaEnum.CADES)).getFirma();
        // Checking the String-signed data against the ISO-8859-1 bytes proves the String overload
        // encoded with ISO-8859-1.
        assertTrue(pki.verificarFirma(firma, bytes, null, null, new OpcionesFirma()).getGlobalValidity());
        assertTrue(pki.verificarFirma(firma, texto, null, null, new OpcionesFirma()).getGlobalValidity());
        assertEquals("Q1234567J", pki.obtenerInformacionFirma(firma, texto, null, null, null).get(0).getCif());
        assertTrue(pki.registrarFirma(firma, texto, null, null, opciones(false, false, true, null)).getGlobalValidity());
        // The stamped digest must equal SHA-256 of the ISO-8859-1 bytes of the text.
        assertArrayEquals(huella(bytes), imprentaSello(pki.sellarTiempo(texto, null).getTimestamp()));

        String deposito = "<deposito>Compañía de prueba</deposito>";
        // The one-argument firmaServidor(String) must produce a signature that the String verifier
        // accepts for text with "ñ".
        assertTrue(pki.verificarFirma(pki.firmaServidor(deposito), deposito, null, null, new OpcionesFirma()).getGlobalValidity());
    }
}
