/* Sustituto (stand-in) del servicio X509Validator del cliente ASF: da el puerto para una URL. */
package es.red.demo.asf.asf.services.X509Validator;

import java.net.URL;

import javax.xml.rpc.ServiceException;

public interface X509ValidatorService {

    X509Validator getX509Validator(URL url) throws ServiceException;
}
