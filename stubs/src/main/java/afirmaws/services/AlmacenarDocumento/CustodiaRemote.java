/* Sustituto (stand-in) del puerto del servicio web AlmacenarDocumento de @firma (cliente generado): recibe el
   mensaje XML de entrada y devuelve el XML de respuesta. */
package afirmaws.services.AlmacenarDocumento;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface CustodiaRemote extends Remote {

    String almacenarDocumento(String mensajeEntrada) throws RemoteException;
}
