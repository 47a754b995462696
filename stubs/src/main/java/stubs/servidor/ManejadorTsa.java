/* Sustituto (stand-in) de la autoridad de sellado de tiempo (TSA RFC 3161) de las plataformas:
   recibe un TimeStampReq y responde un TimeStampResp firmado con el certificado TSA de PkiPruebas. */
package stubs.servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

final class ManejadorTsa implements HttpHandler {

    private final PkiPruebas pki;

    ManejadorTsa(PkiPruebas pki) {
        this.pki = pki;
    }

    public void handle(HttpExchange intercambio) throws IOException {
        // La autenticación HTTP Basic que envíen los clientes no se comprueba.
        Http.responder(intercambio, 200, "application/timestamp-reply", pki.responderSello(Http.leer(intercambio)));
    }
}
