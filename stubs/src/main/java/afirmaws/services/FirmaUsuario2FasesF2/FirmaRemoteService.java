/* Sustituto (stand-in) del servicio web FirmaUsuario2FasesF2 de @firma (cliente generado): da el puerto para una URL. */
package afirmaws.services.FirmaUsuario2FasesF2;

import java.net.URL;

import javax.xml.rpc.ServiceException;

public interface FirmaRemoteService {

    FirmaRemote getFirmaUsuario2FasesF2(URL direccion) throws ServiceException;
}
