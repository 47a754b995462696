/* Sustituto (stand-in) del localizador del servicio web ValidarFirma de @firma (cliente generado): el puerto
   envía cada mensaje por HTTP POST a la URL dada (afirmaws.services.TransporteAfirma). */
package afirmaws.services.ValidarFirma;

import afirmaws.services.TransporteAfirma;

import java.net.URL;

import javax.xml.rpc.ServiceException;

public class FirmaRemoteServiceLocator implements FirmaRemoteService {

    public FirmaRemote getValidarFirma(URL direccion) throws ServiceException {
        if (direccion == null) {
            throw new ServiceException("No se ha indicado la URL del servicio ValidarFirma");
        }
        return mensajeEntrada -> TransporteAfirma.enviar(direccion, mensajeEntrada);
    }
}
