/* Sustituto (stand-in) de la parte común de los resultados jfactory del cliente ASF: el ResultInfo
   (éxito o error del servicio) que llevan todas las respuestas. */
package jfactory;

import java.io.Serializable;

public abstract class RespuestaBase implements Serializable {

    private ResultInfo resultInfo;

    public ResultInfo getResultInfo() { return resultInfo; }
    public void setResultInfo(ResultInfo resultInfo) { this.resultInfo = resultInfo; }
}
