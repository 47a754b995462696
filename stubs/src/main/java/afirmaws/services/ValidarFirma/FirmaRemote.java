/* Sustituto (stand-in) del puerto del servicio web ValidarFirma de @firma (cliente generado): recibe el
   mensaje XML de entrada y devuelve el XML de respuesta. */
package afirmaws.services.ValidarFirma;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface FirmaRemote extends Remote {

    String validarFirma(String mensajeEntrada) throws RemoteException;
}
