/* Sustituto (stand-in) del transporte SOAP (Axis 1.4) de los clientes ASF: cada llamada viaja por HTTP POST
   a la URL del servicio como el array serializado en Java {operación, parámetros jfactory, aplicación};
   la respuesta es el resultado jfactory serializado. Extiende el Stub de Axis para que setTimeout se aplique. */
package es.red.demo.asf.asf.services;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;

import org.apache.axis.client.Stub;

public abstract class PuertoAsf extends Stub {

    public static final String TIPO = "application/x-java-serialized-object";

    protected PuertoAsf(URL url) {
        super.cachedEndpoint = url;
    }

    protected <T> T invocar(String operacion, Object parametros, String aplicacion, Class<T> tipo) throws RemoteException {
        try {
            HttpURLConnection con = (HttpURLConnection) cachedEndpoint.openConnection();
            // getTimeout() vale 0 (sin límite) si no se ha llamado a setTimeout
            con.setConnectTimeout(getTimeout());
            con.setReadTimeout(getTimeout());
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", TIPO);
            try (OutputStream salida = con.getOutputStream()) {
                salida.write(serializar(new Object[] {operacion, parametros, aplicacion}));
            }
            int codigo = con.getResponseCode();
            if (codigo != HttpURLConnection.HTTP_OK) {
                InputStream error = con.getErrorStream();
                String texto = error == null ? "" : new String(error.readAllBytes(), StandardCharsets.UTF_8);
                throw new RemoteException("El servicio " + cachedEndpoint + " respondió HTTP " + codigo + " a " + operacion + ": " + texto);
            }
            try (InputStream entrada = con.getInputStream()) {
                return tipo.cast(leer(entrada));
            }
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new RemoteException("Error invocando " + operacion + " en " + cachedEndpoint + ": " + e.getMessage(), e);
        }
    }

    public static byte[] serializar(Object objeto) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream salida = new ObjectOutputStream(bytes)) {
            salida.writeObject(objeto);
        }
        return bytes.toByteArray();
    }

    public static Object leer(InputStream entrada) throws IOException, ClassNotFoundException {
        return new ObjectInputStream(entrada).readObject();
    }
}
