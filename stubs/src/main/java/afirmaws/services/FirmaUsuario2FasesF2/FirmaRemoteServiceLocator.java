/* Sustituto (stand-in) del localizador del servicio web FirmaUsuario2FasesF2 de @firma (cliente generado): el puerto
   envía cada mensaje por HTTP POST a la URL dada (afirmaws.services.TransporteAfirma). */
package afirmaws.services.FirmaUsuario2FasesF2;

import afirmaws.services.TransporteAfirma;

import java.net.URL;

import javax.xml.rpc.ServiceException;

public class FirmaRemoteServiceLocator implements FirmaRemoteService {

    public FirmaRemote getFirmaUsuario2FasesF2(URL direccion) throws ServiceException {
        if (direccion == null) {
            throw new ServiceException("No se ha indicado la URL del servicio FirmaUsuario2FasesF2");
        }
        return mensajeEntrada -> TransporteAfirma.enviar(direccion, mensajeEntrada);
    }
}
