/*
 * Checks that a URL answers over HTTP or HTTPS within a timeout. Both public methods share one
 * routine that opens the connection, reads the status code and disconnects in every case. It logs
 * the code at debug level and failures at info level.
 */
package es.seltedor.common.util.net;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.apache.log4j.Logger;

/**
 * Comprobación de la accesibilidad de una URL: responde con un código HTTP dentro del tiempo dado.
 */
public class NetOperations {

    private static final Logger _log = Logger.getLogger(NetOperations.class);

    private NetOperations() {
    }

    public static boolean checkHttpUrl(String url, int timeout) {
        return comprobar(url, timeout, false);
    }

    public static boolean checkHttpsUrl(String url, int timeout) {
        return comprobar(url, timeout, true);
    }

    private static boolean comprobar(String url, int timeout, boolean https) {
        HttpURLConnection conexion = null;
        try {
            conexion = (HttpURLConnection) new URL(url).openConnection();
            // For the HTTPS check, a URL whose connection is plain HTTP counts as unreachable, and
            // no request is sent.
            if (https && !(conexion instanceof HttpsURLConnection)) {
                return false;
            }
            // The same value, in milliseconds, bounds both connecting and reading; 0 means no
            // limit.
            conexion.setConnectTimeout(timeout);
            conexion.setReadTimeout(timeout);
            int codigo = conexion.getResponseCode();
            if (_log.isDebugEnabled()) {
                _log.debug(".comprobar(" + url + ") Código HTTP " + codigo);
            }
            // Any status counts as reachable, including 404 or 500. getResponseCode gives -1 when
            // the reply is not valid HTTP, and that fails the check.
            return codigo > 0;
        } catch (IOException | ClassCastException e) {
            // A malformed URL, or one that does not open an HTTP connection (such as a file URL,
            // which raises ClassCastException), ends here like a network failure.
            _log.info(".comprobar(" + url + ") URL no accesible: " + e.getMessage());
            return false;
        } finally {
            if (conexion != null) {
                conexion.disconnect();
            }
        }
    }
}
