/* Sustituto (stand-in) de servidores externos: utilidades HTTP mínimas que comparten los manejadores
   del servidor de pruebas (leer el cuerpo de la petición y escribir la respuesta). */
package stubs.servidor;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class Http {

    private Http() {
    }

    public static byte[] leer(HttpExchange intercambio) throws IOException {
        try (InputStream entrada = intercambio.getRequestBody()) {
            return entrada.readAllBytes();
        }
    }

    public static void responder(HttpExchange intercambio, int codigo, String tipo, byte[] cuerpo) throws IOException {
        if (tipo != null) {
            intercambio.getResponseHeaders().set("Content-Type", tipo);
        }
        intercambio.sendResponseHeaders(codigo, cuerpo.length == 0 ? -1 : cuerpo.length);
        try (OutputStream salida = intercambio.getResponseBody()) {
            salida.write(cuerpo);
        }
    }
}
