/* Sustituto (stand-in) del localizador del servicio web ValidarCertificado de @firma (cliente generado): el puerto
   envía cada mensaje por HTTP POST a la URL dada (afirmaws.services.TransporteAfirma). */
package afirmaws.services.ValidarCertificado;

import afirmaws.services.TransporteAfirma;

import java.net.URL;

import javax.xml.rpc.ServiceException;

public class ValidacionRemoteServiceLocator implements ValidacionRemoteService {

    public ValidacionRemote getValidarCertificado(URL direccion) throws ServiceException {
        if (direccion == null) {
            throw new ServiceException("No se ha indicado la URL del servicio ValidarCertificado");
        }
        return mensajeEntrada -> TransporteAfirma.enviar(direccion, mensajeEntrada);
    }
}
