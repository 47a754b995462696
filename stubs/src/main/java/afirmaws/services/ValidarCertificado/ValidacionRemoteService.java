/* Sustituto (stand-in) del servicio web ValidarCertificado de @firma (cliente generado): da el puerto para una URL. */
package afirmaws.services.ValidarCertificado;

import java.net.URL;

import javax.xml.rpc.ServiceException;

public interface ValidacionRemoteService {

    ValidacionRemote getValidarCertificado(URL direccion) throws ServiceException;
}
