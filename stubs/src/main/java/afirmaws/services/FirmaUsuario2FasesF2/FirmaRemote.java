/* Sustituto (stand-in) del puerto del servicio web FirmaUsuario2FasesF2 de @firma (cliente generado): recibe el
   mensaje XML de entrada y devuelve el XML de respuesta. */
package afirmaws.services.FirmaUsuario2FasesF2;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface FirmaRemote extends Remote {

    String firmaUsuario2FasesF2(String mensajeEntrada) throws RemoteException;
}
