/* Sustituto (stand-in) del localizador SignatureServer del cliente ASF: el puerto envía cada llamada por HTTP
   (PuertoAsf) a la URL dada. */
package es.red.demo.asf.asf.services.SignatureServer;

import es.red.demo.asf.asf.services.PuertoAsf;

import java.net.URL;
import java.rmi.RemoteException;

import javax.xml.rpc.ServiceException;

import jfactory.ParamsSignInfo;
import jfactory.ParamsVerifyInfo;
import jfactory.ResultSignInfo;
import jfactory.ResultVerifyInfoSet;

public class SignatureServerServiceLocator implements SignatureServerService {

    public SignatureServer getSignatureServer(URL url) throws ServiceException {
        if (url == null) {
            throw new ServiceException("URL del servicio SignatureServer nula");
        }
        // Unlike an Axis 1.4 generated SOAP stub, this port posts Java-serialized objects, so only
        // a server that reads that format can answer.
        return new Puerto(url);
    }

    private static final class Puerto extends PuertoAsf implements SignatureServer {

        Puerto(URL url) {
            super(url);
        }

        public ResultSignInfo signS(ParamsSignInfo parametros, String aplicacion) throws RemoteException {
            return invocar("signS", parametros, aplicacion, ResultSignInfo.class);
        }

        public ResultVerifyInfoSet verifySignatureS(ParamsVerifyInfo parametros, String aplicacion) throws RemoteException {
            return invocar("verifySignatureS", parametros, aplicacion, ResultVerifyInfoSet.class);
        }
    }
}
