/* Sustituto (stand-in) del servicio TSAClient del cliente ASF: da el puerto para una URL. */
package es.red.demo.asf.asf.services.TSAClient;

import java.net.URL;

import javax.xml.rpc.ServiceException;

public interface TSAClientService {

    TSAClient getTSAClient(URL url) throws ServiceException;
}
