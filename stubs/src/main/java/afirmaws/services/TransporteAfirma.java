/* Sustituto (stand-in) del transporte de los clientes generados de los servicios web de @firma:
   envía el mensaje XML de entrada por HTTP POST (text/xml; UTF-8) a la URL del servicio y devuelve el
   cuerpo de la respuesta. Cualquier fallo se notifica como RemoteException. */
package afirmaws.services;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;

import org.apache.log4j.Logger;

public final class TransporteAfirma {

    private static final Logger log = Logger.getLogger(TransporteAfirma.class);
    private static final int ESPERA_MS = 30000;

    private TransporteAfirma() {
    }

    public static String enviar(URL direccion, String mensaje) throws RemoteException {
        HttpURLConnection conexion = null;
        try {
            byte[] cuerpo = mensaje.getBytes(StandardCharsets.UTF_8);
            conexion = (HttpURLConnection) direccion.openConnection();
            conexion.setRequestMethod("POST");
            conexion.setDoOutput(true);
            conexion.setConnectTimeout(ESPERA_MS);
            conexion.setReadTimeout(ESPERA_MS);
            conexion.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
            conexion.setFixedLengthStreamingMode(cuerpo.length);
            try (OutputStream salida = conexion.getOutputStream()) {
                salida.write(cuerpo);
            }
            int codigo = conexion.getResponseCode();
            if (codigo != HttpURLConnection.HTTP_OK) {
                throw new RemoteException("El servicio " + direccion + " respondió HTTP " + codigo);
            }
            try (InputStream entrada = conexion.getInputStream()) {
                return new String(entrada.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (RemoteException e) {
            throw e;
        } catch (IOException e) {
            log.error("Error al llamar al servicio " + direccion, e);
            throw new RemoteException("Error al llamar al servicio " + direccion + ": " + e.getMessage(), e);
        } finally {
            if (conexion != null) {
                conexion.disconnect();
            }
        }
    }
}
