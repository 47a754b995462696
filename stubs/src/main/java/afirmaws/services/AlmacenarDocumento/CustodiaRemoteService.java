/* Sustituto (stand-in) del servicio web AlmacenarDocumento de @firma (cliente generado): da el puerto para una URL. */
package afirmaws.services.AlmacenarDocumento;

import java.net.URL;

import javax.xml.rpc.ServiceException;

public interface CustodiaRemoteService {

    CustodiaRemote getAlmacenarDocumento(URL direccion) throws ServiceException;
}
