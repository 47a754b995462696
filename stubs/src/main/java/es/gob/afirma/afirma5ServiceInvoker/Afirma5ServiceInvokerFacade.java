/* Sustituto (stand-in) de es.gob.afirma.afirma5ServiceInvoker.Afirma5ServiceInvokerFacade (Integr@):
   envía por HTTP POST la petición XML a <URL base>/<servicio>. La URL base de cada aplicación se lee
   de la propiedad de sistema afirma5ServiceInvoker.<idAplicacion>.url. */
package es.gob.afirma.afirma5ServiceInvoker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;

/**
 * Each call reads the base URL from the system properties again, so a changed property applies to
 * the next call. With a base of "b" or "b/" and the service "DSSAfirmaVerify", the target is
 * "b/DSSAfirmaVerify". No connect or read timeout is set, and both non-200 replies and I/O errors
 * become Afirma5ServiceInvokerException.
 */
public final class Afirma5ServiceInvokerFacade {

    private static final Logger log = Logger.getLogger(Afirma5ServiceInvokerFacade.class);
    private static final Afirma5ServiceInvokerFacade INSTANCIA = new Afirma5ServiceInvokerFacade();

    private Afirma5ServiceInvokerFacade() {
    }

    public static Afirma5ServiceInvokerFacade getInstance() {
        return INSTANCIA;
    }

    public String invokeService(String xml, String servicio, String metodo, String idAplicacion) throws Afirma5ServiceInvokerException {
        String propiedad = "afirma5ServiceInvoker." + idAplicacion + ".url";
        String base = System.getProperty(propiedad);
        if (base == null || base.trim().isEmpty()) {
            throw new Afirma5ServiceInvokerException("No está configurada la propiedad de sistema " + propiedad);
        }
        String direccion = (base.endsWith("/") ? base : base + "/") + servicio;
        log.debug(".invokeService() - " + metodo + " en " + direccion);
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(direccion).openConnection();
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
            con.setRequestProperty("SOAPAction", metodo);
            try (OutputStream salida = con.getOutputStream()) {
                salida.write(xml.getBytes(StandardCharsets.UTF_8));
            }
            int codigo = con.getResponseCode();
            if (codigo != HttpURLConnection.HTTP_OK) {
                throw new Afirma5ServiceInvokerException("El servicio " + direccion + " ha respondido HTTP " + codigo);
            }
            try (InputStream entrada = con.getInputStream()) {
                return new String(entrada.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new Afirma5ServiceInvokerException("No se ha podido invocar el servicio " + direccion + ": " + e.getMessage(), e);
        }
    }
}
