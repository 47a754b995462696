/* Sustituto (stand-in) del puerto del servicio web ValidarCertificado de @firma (cliente generado): recibe el
   mensaje XML de entrada y devuelve el XML de respuesta. */
package afirmaws.services.ValidarCertificado;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface ValidacionRemote extends Remote {

    String validarCertificado(String mensajeEntrada) throws RemoteException;
}
