/* Sustituto (stand-in) del puerto X509Validator del cliente ASF: validación de certificados. */
package es.red.demo.asf.asf.services.X509Validator;

import java.rmi.Remote;
import java.rmi.RemoteException;

import jfactory.ParamsX509Info;
import jfactory.ResultVerifyAndCertInfo;

public interface X509Validator extends Remote {

    ResultVerifyAndCertInfo validateAndGetInfoS(ParamsX509Info parametros, String aplicacion) throws RemoteException;
}
