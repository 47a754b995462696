/* Sustituto (stand-in) del servicio SignatureServer del cliente ASF: da el puerto para una URL. */
package es.red.demo.asf.asf.services.SignatureServer;

import java.net.URL;

import javax.xml.rpc.ServiceException;

public interface SignatureServerService {

    SignatureServer getSignatureServer(URL url) throws ServiceException;
}
