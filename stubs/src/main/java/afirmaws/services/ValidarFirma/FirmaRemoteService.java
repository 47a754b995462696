/* Sustituto (stand-in) del servicio web ValidarFirma de @firma (cliente generado): da el puerto para una URL. */
package afirmaws.services.ValidarFirma;

import java.net.URL;

import javax.xml.rpc.ServiceException;

public interface FirmaRemoteService {

    FirmaRemote getValidarFirma(URL direccion) throws ServiceException;
}
