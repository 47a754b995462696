/*
 * Covers the shared PKI helpers: parsing certificate text with InterpreteDN, Log's level filter,
 * code lookup in TipoElevacionEnum, per-client property files read by Propiedades, and the OCSP
 * zip round trip in PkiSeltedor. Each test works alone. The Propiedades test, however, sets the
 * configuration-folder system property for the whole JVM, and the log test adds an appender that
 * it removes in a finally block.
 */
package es.seltedor.sle.commons.pki.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import es.seltedor.merlin.licitacion.commons.utils.SleConfigurationManager;
import es.seltedor.merlin.licitacion.exceptions.SleException;
import es.seltedor.sle.commons.pki.seltedor.PkiSeltedor;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Pruebas de las utilidades comunes de las plataformas PKI.
 */
public class UtilidadesTest {

    /**
     * JUnit creates a new folder for each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder carpeta = new TemporaryFolder();

    @Test
    public void interpreteDNLeeElCertificadoDeAfirmaYRechazaUnaCADesconocida() throws Exception {
        InterpreteDN interprete = new InterpreteDN();
        // The input is the multi-line "Issuer:/Subject:/Validity:" text. The expected name is the
        // CN text between the first word and " - NIF", and the NIF is the text after it.
        interprete.setDN("Issuer: CN=CERTIFICADORA PRUEBAS SLE, O=SLE PRUEBAS, C=ES\n"
                + "Subject: CN=NOMBRE APELLIDO1 APELLIDO2 NOMBRE - NIF 12345678Z, EMAILADDRESS=nombre@pruebas.sle, C=ES\n"
                + "Validity: desde 01/01/2026\n  hasta: not after 01/01/2031\n");
        assertEquals("APELLIDO1 APELLIDO2 NOMBRE", interprete.getNombre());
        assertEquals("12345678Z", interprete.getNif());
        assertEquals("nombre@pruebas.sle", interprete.getEmail());
        assertEquals("CN=CERTIFICADORA PRUEBAS SLE, O=SLE PRUEBAS, C=ES", interprete.getEmisor());
        assertTrue(interprete.getValidez().endsWith("not after 01/01/2031"));

        try {
            // An unknown issuer with no Subject line must raise SleException with the issuer in
            // its message.
            new InterpreteDN().setDN("Issuer: CN=OTRA AUTORIDAD, C=ES\n");
            fail("Una CA desconocida sin sujeto debe rechazarse");
        } catch (SleException e) {
            assertTrue(e.getMessage().contains("OTRA AUTORIDAD"));
        }
        InterpreteDN sinCA = new InterpreteDN();
        // With a Subject but an unknown CA, no exception is thrown, and the NIF comes back empty
        // rather than parsed.
        sinCA.setDN("Issuer: CN=OTRA AUTORIDAD, C=ES\nSubject: CN=NOMBRE X Y - NIF 1\n");
        assertEquals("", sinCA.getNif());
    }

    @Test
    public void logFiltraLosMensajesPorNivel() {
        final List<String> trazas = new ArrayList<String>();
        Logger logger = Logger.getLogger(Log.class);
        // The logger is opened to DEBUG so that any message missing from the list was dropped by
        // Log's own level.
        logger.setLevel(Level.DEBUG);
        AppenderSkeleton recolector = new AppenderSkeleton() {
            protected void append(LoggingEvent evento) {
                trazas.add(evento.getRenderedMessage());
            }

            public void close() {
            }

            public boolean requiresLayout() {
                return false;
            }
        };
        logger.addAppender(recolector);
        try {
            Log.setNivelTraza(Log.NIVEL_TRAZA_ERROR);
            Log.debug("oculto");
            Log.info("informacion");
            Log.error("fallo");
            // 10 is not an allowed level, so Log logs a rejection and stays at ERROR, which keeps
            // the next debug message hidden.
            Log.setNivelTraza(10);
            Log.debug("sigue oculto");
            Log.setNivelTraza(Log.NIVEL_TRAZA_DEBUG);
            Log.debug("visible");
        } finally {
            // Removed in finally so the collector does not keep getting events from later tests.
            logger.removeAppender(recolector);
        }
        // The six lines are the level change to ERROR, info, error, the rejection of 10, the
        // change to DEBUG, and the visible debug message. Info passes while the level is ERROR.
        assertEquals(6, trazas.size());
        assertTrue(trazas.get(0).endsWith("<PlataformaPKI> <INFO> Fijando nivel de traza a ERROR"));
        assertTrue(trazas.get(1).endsWith("<PlataformaPKI> <INFO> informacion"));
        assertTrue(trazas.get(2).endsWith("<PlataformaPKI> <ERROR> fallo"));
        assertTrue(trazas.get(3).endsWith("no permitido: 10"));
        assertTrue(trazas.get(4).endsWith("<PlataformaPKI> <INFO> Fijando nivel de traza a DEBUG"));
        assertTrue(trazas.get(5).endsWith("<PlataformaPKI> <DEBUG> visible"));
    }

    @Test
    public void tipoElevacionSoloReconoceSusCodigos() {
        assertSame(TipoElevacionEnum.XL, TipoElevacionEnum.getEnum("XL"));
        // The lookup is case-sensitive and returns null for null rather than throwing.
        assertNull(TipoElevacionEnum.getEnum("xl"));
        assertNull(TipoElevacionEnum.getEnum(null));
    }

    @Test
    public void propiedadesLeeElFicheroDelCliente() throws Exception {
        File configuracion = carpeta.getRoot();
        // The spaces around "=" are dropped when the file is read, so the value matches without
        // them.
        Files.write(new File(configuracion, "cliente1.properties").toPath(), "PLATPKI_TSA_URL = http://tsa.local/\n".getBytes("UTF-8"));
        Files.write(new File(configuracion, "plataformapki.properties").toPath(), "PLATPKI_TSA_URL=http://defecto/\n".getBytes("UTF-8"));
        // Changes the folder for the whole JVM, and must be set before any Propiedades is built.
        System.setProperty(SleConfigurationManager.CARPETA_CONFIGURACION, configuracion.getAbsolutePath());

        assertEquals("http://tsa.local/", new Propiedades("cliente1").recuperarPropiedad(Propiedades.TSA_URL));
        // The no-argument constructor reads plataformapki.properties.
        assertEquals("http://defecto/", new Propiedades().recuperarPropiedad(Propiedades.TSA_URL));
        assertNull(new Propiedades("cliente1").recuperarPropiedad(Propiedades.TSA_POLICY));
        // A client with no file gives null and does not fall back to the default file's value.
        assertNull(new Propiedades("sin-fichero").recuperarPropiedad(Propiedades.TSA_URL));
    }

    @Test
    public void zipDeRespuestasOcspIdaYVuelta() throws Exception {
        PkiSeltedor plataforma = new PkiSeltedor();
        // The empty entry is dropped on the round trip, so two entries come back, in their
        // original order.
        byte[] zip = plataforma.createOcspZip(new String[] { "TUlJQg==", "", "TUlJQw==" });
        assertArrayEquals(new String[] { "TUlJQg==", "TUlJQw==" }, plataforma.decodeOcspZip(zip));
        // A null zip decodes to null rather than throwing.
        assertNull(plataforma.decodeOcspZip(null));
    }
}
