/* Sustituto (stand-in) del localizador del servicio web AlmacenarDocumento de @firma (cliente generado): el puerto
   envía cada mensaje por HTTP POST a la URL dada (afirmaws.services.TransporteAfirma). */
package afirmaws.services.AlmacenarDocumento;

import afirmaws.services.TransporteAfirma;

import java.net.URL;

import javax.xml.rpc.ServiceException;

public class CustodiaRemoteServiceLocator implements CustodiaRemoteService {

    public CustodiaRemote getAlmacenarDocumento(URL direccion) throws ServiceException {
        if (direccion == null) {
            throw new ServiceException("No se ha indicado la URL del servicio AlmacenarDocumento");
        }
        return mensajeEntrada -> TransporteAfirma.enviar(direccion, mensajeEntrada);
    }
}
