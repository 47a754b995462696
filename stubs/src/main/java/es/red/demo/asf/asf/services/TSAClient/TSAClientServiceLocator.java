/* Sustituto (stand-in) del localizador TSAClient del cliente ASF: el puerto envía cada llamada por HTTP
   (PuertoAsf) a la URL dada. */
package es.red.demo.asf.asf.services.TSAClient;

import es.red.demo.asf.asf.services.PuertoAsf;

import java.net.URL;
import java.rmi.RemoteException;

import javax.xml.rpc.ServiceException;

import jfactory.ParamsAddTimeStampToSignInfo;
import jfactory.ParamsGenerateTimeStampInfo;
import jfactory.ResultGenerateTimeStampInfo;
import jfactory.ResultSignWithTimeStampInfo;

public class TSAClientServiceLocator implements TSAClientService {

    public TSAClient getTSAClient(URL url) throws ServiceException {
        if (url == null) {
            throw new ServiceException("URL del servicio TSAClient nula");
        }
        // Each call gives a new port with its own timeout; unlike an Axis 1.4 generated stub, its
        // requests are Java-serialized objects, not SOAP envelopes.
        return new Puerto(url);
    }

    private static final class Puerto extends PuertoAsf implements TSAClient {

        Puerto(URL url) {
            super(url);
        }

        public ResultGenerateTimeStampInfo generateTimeStampS(ParamsGenerateTimeStampInfo parametros, String aplicacion) throws RemoteException {
            return invocar("generateTimeStampS", parametros, aplicacion, ResultGenerateTimeStampInfo.class);
        }

        public ResultSignWithTimeStampInfo addTimeStampToSignS(ParamsAddTimeStampToSignInfo parametros, String aplicacion) throws RemoteException {
            return invocar("addTimeStampToSignS", parametros, aplicacion, ResultSignWithTimeStampInfo.class);
        }
    }
}
