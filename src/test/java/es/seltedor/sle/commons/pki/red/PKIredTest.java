/*
 * Checks that PKIred sends each operation to ASF or to @firma according to the client's
 * configuration. Each PKIred is built by red() from property lines in which the platform that must
 * not be used is sent to an unreachable address, so a successful call proves where it went.
 * arrancar must run first: it starts the shared server and binds the "sle.caida" invoking
 * application to that unreachable URL before any client is initialised. The tests cover the
 * default client key and the per-operation "ASF_HASTA" cut-off dates, and use the signature format
 * (XAdES or not) as a second sign of which platform signed.
 */
package es.seltedor.sle.commons.pki.red;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import es.seltedor.merlin.licitacion.commons.utils.integraciones.interfaces.OpcionesFirma;
import es.seltedor.merlin.licitacion.commons.utils.integraciones.vo.ArrayListFirmasVO;
import es.seltedor.pruebas.Entorno;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Enrutado de PKIred. La plataforma que no debe usarse apunta a un puerto donde nada escucha, así que
 * una operación que acaba bien prueba a qué plataforma se envió.
 */
public class PKIredTest {

    private static final byte[] DOCUMENTO = "<oferta>1000</oferta>".getBytes(StandardCharsets.UTF_8);
    /**
     * Property line that points the ASF web service at the unreachable address, so any call routed
     * to ASF fails.
     */
    private static final String ASF_CAIDO = "PLATPKI_URL_WEBSERVICE_ASF=http://127.0.0.1:1/asf/";
    private static final String AFIRMA_CAIDA = "PLATPKI_INVOKING_APP_AFIRMA=sle.caida";
    /**
     * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000, used to move dates and cut-offs back
     * by a day.
     */
    private static final long DIA = 24L * 3600 * 1000;

    @BeforeClass
    public static void arrancar() throws Exception {
        Entorno.servidor();
        // Must be set before any red() call, so that a client configured with AFIRMA_CAIDA finds
        // this URL for the "sle.caida" application.
        System.setProperty("afirma5ServiceInvoker.sle.caida.url", "http://127.0.0.1:1/integra");
    }

    /**
     * The changes are newline-separated property lines applied to the "red" client, and each test
     * passes its own id so the configurations stay separate.
     */
    private static PKIred red(String id, String cambios) throws Exception {
        PKIred red = new PKIred();
        red.init(Entorno.cliente("red", cambios, id));
        return red;
    }

    /**
     * Formats now plus the offset as dd/MM/yyyy, the format the cut-off keys take: dia(0) gives
     * today and dia(-DIA) gives yesterday.
     */
    private static String dia(long desfase) {
        return new SimpleDateFormat("dd/MM/yyyy").format(new Date(System.currentTimeMillis() + desfase));
    }

    private static boolean esXades(String firma) {
        // The MIME decoder accepts Base64 broken into lines. Any signature without the text
        // "xades" counts as the non-XAdES format.
        return new String(Base64.getMimeDecoder().decode(firma), StandardCharsets.UTF_8).contains("xades");
    }

    /** La operación lanza una excepción o da una verificación no válida. */
    private static boolean falla(Callable<ArrayListFirmasVO> operacion) {
        try {
            // A platform that cannot be reached may show up either as an exception or as an
            // invalid result, so both count as a failure.
            return !operacion.call().getGlobalValidity();
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Runs every PKIred operation with only one platform reachable. The xades flag states which
     * format firmaServidor must produce, for both the byte and the String overloads.
     */
    private static void todoValido(PKIred red, boolean xades) throws Exception {
        Date hoy = new Date();
        String firma = red.firmaServidor(DOCUMENTO);
        assertTrue(esXades(firma) == xades);
        assertTrue(red.verificarFirma(firma, DOCUMENTO, hoy).getGlobalValidity());
        assertTrue(red.verificarFirma(firma, DOCUMENTO, null, null, null, hoy).getGlobalValidity());
        assertTrue(red.registrarFirma(firma, DOCUMENTO, hoy).getGlobalValidity());
        assertNotNull(red.registrarFirma(firma, hoy));
        assertTrue(esXades(red.firmaServidor("<deposito/>")) == xades);
        assertTrue(red.verificarCertificado(Entorno.servidor().getPki().getPersona(), new OpcionesFirma()).getValido());
    }

    @Test
    public void clienteDefectoAsfLlevaCadaOperacionAAsf() throws Exception {
        // ASF is the default and @firma is down, so every operation must succeed on ASF with
        // non-XAdES signatures.
        todoValido(red("red-asf", "PLATPKI_CLIENTE_DEFECTO=asf\n" + AFIRMA_CAIDA), false);
    }

    @Test
    public void clienteDefectoVacioOAfirmaLlevaCadaOperacionAAfirma() throws Exception {
        // An empty default value must route the same way as "@firma".
        todoValido(red("red-vacio", "PLATPKI_CLIENTE_DEFECTO=\n" + ASF_CAIDO), true);
        todoValido(red("red-afirma", "PLATPKI_CLIENTE_DEFECTO=@firma\n" + ASF_CAIDO), true);
    }

    @Test
    public void lasFechasDeCorteIncluyenElDiaYNoElSiguiente() throws Exception {
        // All three cut-offs (server signing, verification, registration) are set to today, and
        // since the day is included, every operation still goes to ASF.
        String hasta = "PLATPKI_FIRMA_SERVIDOR_ASF_HASTA=" + dia(0) + "\nPLATPKI_VERIFICACION_ASF_HASTA=" + dia(0)
                + "\nPLATPKI_REGISTRO_ASF_HASTA=" + dia(0) + "\n";
        PKIred hastaHoy = red("red-hoy", hasta + AFIRMA_CAIDA);
        String cms = hastaHoy.firmaServidor(DOCUMENTO);
        assertFalse(esXades(cms));
        assertTrue(hastaHoy.verificarFirma(cms, DOCUMENTO, new Date()).getGlobalValidity());
        assertTrue(hastaHoy.registrarFirma(cms, DOCUMENTO, new Date()).getGlobalValidity());

        // Moving the cut-offs back to yesterday and taking ASF down instead sends new operations
        // to @firma.
        final PKIred hastaAyer = red("red-ayer", hasta.replace(dia(0), dia(-DIA)) + ASF_CAIDO);
        final String xades = hastaAyer.firmaServidor(DOCUMENTO);
        assertTrue(esXades(xades));
        final Date ayer = new Date(System.currentTimeMillis() - DIA);
        assertTrue(hastaAyer.verificarFirma(xades, DOCUMENTO, new Date()).getGlobalValidity());
        // A non-XAdES signature dated yesterday falls inside the cut-off, so it goes to ASF, which
        // is down.
        assertTrue(falla(() -> hastaAyer.verificarFirma(cms, DOCUMENTO, ayer)));
        assertTrue(falla(() -> hastaAyer.registrarFirma(cms, DOCUMENTO, ayer)));
        // Una firma XAdES de @firma sigue en @firma aunque su fecha esté dentro del corte
        assertTrue(hastaAyer.verificarFirma(xades, DOCUMENTO, ayer).getGlobalValidity());
        assertTrue(hastaAyer.registrarFirma(xades, DOCUMENTO, ayer).getGlobalValidity());
        assertNotNull(hastaAyer.registrarFirma(xades, ayer));
    }

    @Test
    public void verificarCertificadoConClienteDefectoDesconocidoNoEnruta() throws Exception {
        // The unknown default "otro" must yield null, with no call made to either platform, so no
        // unreachable address is needed here.
        assertNull(red("red-otro", "PLATPKI_CLIENTE_DEFECTO=otro").verificarCertificado(Entorno.servidor().getPki().getPersona(), new OpcionesFirma()));
    }
}
