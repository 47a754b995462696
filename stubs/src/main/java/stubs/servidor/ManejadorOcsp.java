/* Sustituto (stand-in) del respondedor OCSP de la CA de pruebas: recibe un OCSPReq y responde un
   OCSPResp firmado con el certificado OCSP de PkiPruebas. */
package stubs.servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

final class ManejadorOcsp implements HttpHandler {

    private final PkiPruebas pki;

    ManejadorOcsp(PkiPruebas pki) {
        this.pki = pki;
    }

    public void handle(HttpExchange intercambio) throws IOException {
        Http.responder(intercambio, 200, "application/ocsp-response", pki.responderOcsp(Http.leer(intercambio)));
    }
}
