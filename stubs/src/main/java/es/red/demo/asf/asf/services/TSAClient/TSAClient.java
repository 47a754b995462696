/* Sustituto (stand-in) del puerto TSAClient del cliente ASF: sellos de tiempo de datos y de firmas CMS. */
package es.red.demo.asf.asf.services.TSAClient;

import java.rmi.Remote;
import java.rmi.RemoteException;

import jfactory.ParamsAddTimeStampToSignInfo;
import jfactory.ParamsGenerateTimeStampInfo;
import jfactory.ResultGenerateTimeStampInfo;
import jfactory.ResultSignWithTimeStampInfo;

public interface TSAClient extends Remote {

    ResultGenerateTimeStampInfo generateTimeStampS(ParamsGenerateTimeStampInfo parametros, String aplicacion) throws RemoteException;

    ResultSignWithTimeStampInfo addTimeStampToSignS(ParamsAddTimeStampToSignInfo parametros, String aplicacion) throws RemoteException;
}
