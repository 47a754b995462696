/*
 * Runs PKIafirmaIntegra against the environment started by Entorno, each test building a platform
 * from the afirmaIntegra configuration plus overrides. Text documents get an XML signature that
 * contains the document, while byte documents get a detached signature carrying their SHA-512
 * digest. Several tests make the service unreachable, by pointing URLs at a closed port or at a
 * local HttpServer. Those tests check readiness, the single retry on an invalid-XML response, and
 * the fallback to the backup application. The service URL for an invoking application is taken
 * from the system property afirma5ServiceInvoker.<app>.url, which is shared by the whole JVM.
 */
package es.seltedor.sle.commons.pki.afirmaIntegra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import es.seltedor.merlin.licitacion.commons.utils.integraciones.interfaces.OpcionesFirma;
import es.seltedor.merlin.licitacion.commons.utils.integraciones.vo.ArrayListFirmasVO;
import es.seltedor.merlin.licitacion.commons.utils.integraciones.vo.FirmaVO;
import es.seltedor.merlin.licitacion.commons.vo.aperturaPlicas.AdjuntosVO;
import es.seltedor.merlin.licitacion.exceptions.SleException;
import es.seltedor.pruebas.Entorno;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSSignedData;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Pruebas de @firma a través de Integr@ (PKIafirmaIntegra) contra el servidor sustituto.
 */
public class PKIafirmaIntegraTest {

    private static final String XML = "<deposito>oferta de prueba</deposito>";
    /** Con bytes que no son UTF-8, como la segunda línea de un PDF. */
    private static final byte[] BINARIO = "%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3 oferta binaria\n".getBytes(StandardCharsets.ISO_8859_1);
    /**
     * A different document, used to make verification fail.
     */
    private static final byte[] OTRO = "%PDF-1.4\n%otra oferta\n".getBytes(StandardCharsets.ISO_8859_1);

    /** Plataforma iniciada con config/afirmaIntegra.properties más los cambios dados. */
    private static PKIafirmaIntegra plataforma(String clientId, String cambios) throws Exception {
        PKIafirmaIntegra pki = new PKIafirmaIntegra();
        pki.init(Entorno.cliente("afirmaIntegra", cambios, clientId));
        return pki;
    }

    private static String texto(String base64) {
        // The signatures here are XML, so decoding them to text lets the tests search for elements
        // and values.
        return new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
    }

    private static byte[] huella(String algoritmo, byte[] datos) throws Exception {
        return MessageDigest.getInstance(algoritmo).digest(datos);
    }

    private static int puertoLibre() throws Exception {
        // Port 0 lets the OS choose a free port; the socket closes on return, leaving an address
        // where nothing listens.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Test
    public void isReadyConElServidorYSinEl() throws Exception {
        assertTrue(plataforma("afirmaIntegra", null).isReady());
        String nadie = "http://127.0.0.1:" + puertoLibre() + "/integra";
        // Both the main and the backup URL point at the dead port, so isReady has nowhere to fall
        // back to.
        assertFalse(plataforma("afirmaIntegra-caido", "PLATPKI_URL_WEBSERVICE_AFIRMA=" + nadie
                + "\nPLATPKI_URL_WEBSERVICE_AFIRMA_BACKUP=" + nadie).isReady());
    }

    @Test
    public void firmaServidorDeXmlYDeBinario() throws Exception {
        PKIafirmaIntegra pki = plataforma("afirmaIntegra", null);
        String servidor = Base64.getEncoder().encodeToString(Entorno.certificado("servidor"));
        String xml = texto(pki.firmaServidor(XML));
        // The default configuration adds a time stamp, so SignatureTimeStamp must appear next to
        // the inline document and the server certificate.
        assertTrue(xml.contains("<deposito>oferta de prueba") && xml.contains(servidor) && xml.contains("SignatureTimeStamp"));
        // Firma separada: lleva la huella SHA-512 de los bytes del documento.
        String binaria = texto(pki.firmaServidor(BINARIO));
        assertTrue(binaria.contains(servidor) && binaria.contains(Base64.getEncoder().encodeToString(huella("SHA-512", BINARIO))));
    }

    @Test
    public void verificarFirmaConSuDocumentoYConOtro() throws Exception {
        PKIafirmaIntegra pki = plataforma("afirmaIntegra", null);
        String firma = pki.firmaServidor(BINARIO);
        ArrayListFirmasVO valida = pki.verificarFirma(firma, BINARIO, null, null, new OpcionesFirma());
        assertTrue(valida.getGlobalValidity());
        // The NIF comes from the server certificate used by firmaServidor.
        assertEquals("Q1234567J", valida.get(0).getNif());
        // The same signature checked against a different document must be reported invalid.
        assertFalse(pki.verificarFirma(firma, OTRO, null, null, new OpcionesFirma()).getGlobalValidity());
    }

    @Test
    public void verificarFirmaDeLaPersonaSobreUnBinario() throws Exception {
        String firma = Entorno.firmaPersona(BINARIO);
        assertTrue(plataforma("afirmaIntegra", null).verificarFirma(firma, BINARIO, null, null, new OpcionesFirma()).getGlobalValidity());
    }

    @Test
    public void verificarFirmaConXmlResumenYAdjunto() throws Exception {
        // Any leftover "doc" file is removed first, so the final assertion proves this run did not
        // create one.
        new File("doc").delete();
        PKIafirmaIntegra pki = plataforma("afirmaIntegra", null);
        String resumen = Entorno.resumenAdjunto(BINARIO);
        // The person signs the summary bytes, not the binary; the binary is only tied in through
        // the summary and the attachment, so passing OTRO must fail.
        String firma = Entorno.firmaPersona(resumen.getBytes(StandardCharsets.ISO_8859_1));
        AdjuntosVO adjunto = Entorno.adjunto();
        assertTrue(pki.verificarFirma(firma, BINARIO, null, null, resumen, adjunto, new OpcionesFirma()).getGlobalValidity());
        assertFalse(pki.verificarFirma(firma, OTRO, null, null, resumen, adjunto, new OpcionesFirma()).getGlobalValidity());
        // Cada comprobación escribe el documento en su propio fichero temporal, no en uno compartido
        assertFalse(new File("doc").exists());
    }

    @Test
    public void firmaServidorConUnAliasDesconocido() throws Exception {
        PKIafirmaIntegra pki = plataforma("afirmaIntegra-alias", "PLATPKI_ALIAS_SERVIDOR_AFIRMA=desconocido");
        SleException e = assertThrows(SleException.class, () -> pki.firmaServidor(BINARIO, new OpcionesFirma()));
        // The error message must name the unknown alias.
        assertTrue(e.getMessage(), e.getMessage().contains("desconocido"));
    }

    /**
     * The timeout turns an endless retry loop into a test failure instead of a hang.
     */
    @Test(timeout = 60000)
    public void unMensajeSobreElXmlSeReintentaUnaSolaVez() throws Exception {
        Entorno.servidor();
        AtomicInteger peticiones = new AtomicInteger();
        // A canned DSS RequesterError saying the request XML is invalid; this is the answer that
        // triggers exactly one retry.
        byte[] respuesta = ("<dss:Response xmlns:dss=\"urn:oasis:names:tc:dss:1.0:core:schema\"><dss:Result>"
                + "<dss:ResultMajor>urn:oasis:names:tc:dss:1.0:resultmajor:RequesterError</dss:ResultMajor>"
                + "<dss:ResultMessage>El XML de la petición no es válido</dss:ResultMessage></dss:Result></dss:Response>")
                .getBytes(StandardCharsets.UTF_8);
        HttpServer integra = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        integra.createContext("/", intercambio -> {
            peticiones.incrementAndGet();
            // The request body is read in full before the reply, so the client's upload completes.
            intercambio.getRequestBody().readAllBytes();
            intercambio.sendResponseHeaders(200, respuesta.length);
            intercambio.getResponseBody().write(respuesta);
            intercambio.close();
        });
        integra.start();
        // Only platforms whose invoking application is sle.xml are routed to this local server.
        System.setProperty("afirma5ServiceInvoker.sle.xml.url", "http://127.0.0.1:" + integra.getAddress().getPort());
        try {
            PKIafirmaIntegra pki = plataforma("afirmaIntegra-xml", "PLATPKI_INVOKING_APP_AFIRMA=sle.xml");
            assertThrows(SleException.class, () -> pki.firmaServidor(BINARIO, new OpcionesFirma()));
            // Two requests means the original plus one retry; getAndSet(0) resets the counter for
            // the verification check.
            assertEquals(2, peticiones.getAndSet(0));
            assertThrows(SleException.class, () -> pki.verificarFirma(Entorno.firmaPersona(BINARIO), BINARIO, null, null, new OpcionesFirma()));
            // The count restarts at zero and ends at two, so firmaPersona sent nothing here and
            // verification is also retried once.
            assertEquals(2, peticiones.get());
        } finally {
            // The server is stopped in finally so its port is released even when an assertion
            // fails.
            integra.stop(0);
        }
    }

    @Test
    public void registrarFirmaConElevacionYSinDocumento() throws Exception {
        // With time stamping off, the fresh signature must lack SignatureTimeStamp, so any stamp
        // seen later comes from the registration.
        PKIafirmaIntegra pki = plataforma("afirmaIntegra-epes", "PLATPKI_SELLAR_TIEMPO=N");
        String firma = pki.firmaServidor(BINARIO);
        assertFalse(texto(firma).contains("SignatureTimeStamp"));
        // Registration upgrades the signature: the returned one gains a time stamp and must still
        // be valid.
        ArrayListFirmasVO elevada = pki.registrarFirma(firma, BINARIO, null, null, new OpcionesFirma());
        assertTrue(elevada.getGlobalValidity());
        assertTrue(texto(elevada.getFirma()).contains("SignatureTimeStamp"));

        String xml = pki.firmaServidor(XML);
        // The cast selects the byte[] overload; with no document, the attached XML signature must
        // come back unchanged.
        ArrayListFirmasVO sinDocumento = pki.registrarFirma(xml, (byte[]) null, null, null, new OpcionesFirma());
        assertTrue(sinDocumento.getGlobalValidity());
        assertEquals(xml, sinDocumento.getFirma());
    }

    @Test
    public void registrarFirmaCAdESElevadaAC() throws Exception {
        PKIafirmaIntegra pki = plataforma("afirmaIntegra-c", "PLATPKI_TIPO_ELEVACION=C");
        ArrayListFirmasVO elevada = pki.registrarFirma(Entorno.firmaPersona(BINARIO), BINARIO, null, null, new OpcionesFirma());
        // The MIME decoder accepts Base64 split over several lines.
        AttributeTable atributos = new CMSSignedData(Base64.getMimeDecoder().decode(elevada.getFirma()))
                .getSignerInfos().getSigners().iterator().next().getUnsignedAttributes();
        assertNotNull(atributos.get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken));
        // Upgrading to level C must add certificate and revocation references as well as the
        // signature time stamp.
        assertNotNull(atributos.get(PKCSObjectIdentifiers.id_aa_ets_certificateRefs));
        assertNotNull(atributos.get(PKCSObjectIdentifiers.id_aa_ets_revocationRefs));
        assertTrue(pki.verificarFirma(elevada.getFirma(), BINARIO, null, null, new OpcionesFirma()).getGlobalValidity());
    }

    @Test
    public void obtenerInformacionFirmaDeLaPersona() throws Exception {
        // Signature information must split the signer's name into given name and both surnames.
        ArrayListFirmasVO info = plataforma("afirmaIntegra", null)
                .obtenerInformacionFirma(Entorno.firmaPersona(BINARIO), BINARIO, null, null, new OpcionesFirma());
        FirmaVO firmante = info.get(0);
        assertTrue(firmante.getValido());
        assertEquals("12345678Z", firmante.getNif());
        assertEquals("NOMBRE", firmante.getNombre());
        assertEquals("APELLIDO1", firmante.getApellido1());
        assertEquals("APELLIDO2", firmante.getApellido2());
    }

    @Test
    public void verificarCertificadoValidoYRevocado() throws Exception {
        PKIafirmaIntegra pki = plataforma("afirmaIntegra", null);
        FirmaVO valido = pki.verificarCertificado(Entorno.certificado("persona"), new OpcionesFirma());
        assertTrue(valido.getValido());
        assertEquals("12345678Z", valido.getNif());
        assertFalse(pki.verificarCertificado(Entorno.certificado("revocado"), new OpcionesFirma()).getValido());
    }

    @Test
    public void reintentoConLaAplicacionDeRespaldo() throws Exception {
        Entorno.servidor();
        String propiedad = "afirma5ServiceInvoker.sle.pruebas.url";
        String url = System.getProperty(propiedad);
        // The default application's URL is pointed at a dead port; the default configuration must
        // still succeed through the backup application.
        System.setProperty(propiedad, "http://127.0.0.1:" + puertoLibre() + "/integra");
        try {
            byte[] persona = Entorno.certificado("persona");
            assertTrue(plataforma("afirmaIntegra", null).verificarCertificado(persona, new OpcionesFirma()).getValido());
            // With backup retry turned off, the same failure must reach the caller as an
            // exception.
            PKIafirmaIntegra sinRespaldo = plataforma("afirmaIntegra-sinRespaldo", "PLATPKI_REINTENTAR_SW_BACKUP=N");
            assertThrows(SleException.class, () -> sinRespaldo.verificarCertificado(persona, new OpcionesFirma()));
        } finally {
            // Restores the previous value, since other tests call the same application.
            System.setProperty(propiedad, url);
        }
    }
}
