/* Sustituto (stand-in) del localizador X509Validator del cliente ASF: el puerto envía cada llamada por HTTP
   (PuertoAsf) a la URL dada. */
package es.red.demo.asf.asf.services.X509Validator;

import es.red.demo.asf.asf.services.PuertoAsf;

import java.net.URL;
import java.rmi.RemoteException;

import javax.xml.rpc.ServiceException;

import jfactory.ParamsX509Info;
import jfactory.ResultVerifyAndCertInfo;

public class X509ValidatorServiceLocator implements X509ValidatorService {

    public X509Validator getX509Validator(URL url) throws ServiceException {
        if (url == null) {
            throw new ServiceException("URL del servicio X509Validator nula");
        }
        // Unlike an Axis generated SOAP stub, the request carries the operation name as a plain
        // string inside a Java-serialized array.
        return new Puerto(url);
    }

    private static final class Puerto extends PuertoAsf implements X509Validator {

        Puerto(URL url) {
            super(url);
        }

        public ResultVerifyAndCertInfo validateAndGetInfoS(ParamsX509Info parametros, String aplicacion) throws RemoteException {
            return invocar("validateAndGetInfoS", parametros, aplicacion, ResultVerifyAndCertInfo.class);
        }
    }
}
