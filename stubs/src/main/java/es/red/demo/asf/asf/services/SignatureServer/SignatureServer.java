/* Sustituto (stand-in) del puerto SignatureServer del cliente ASF: firma servidor y verificación de firmas. */
package es.red.demo.asf.asf.services.SignatureServer;

import java.rmi.Remote;
import java.rmi.RemoteException;

import jfactory.ParamsSignInfo;
import jfactory.ParamsVerifyInfo;
import jfactory.ResultSignInfo;
import jfactory.ResultVerifyInfoSet;

public interface SignatureServer extends Remote {

    ResultSignInfo signS(ParamsSignInfo parametros, String aplicacion) throws RemoteException;

    ResultVerifyInfoSet verifySignatureS(ParamsVerifyInfo parametros, String aplicacion) throws RemoteException;
}
