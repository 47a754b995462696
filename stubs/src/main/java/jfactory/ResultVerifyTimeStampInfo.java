/* Sustituto (stand-in) del bean jfactory.ResultVerifyTimeStampInfo del cliente ASF: información del sello generado. */
package jfactory;

import java.io.Serializable;

public class ResultVerifyTimeStampInfo implements Serializable {

    private final TimeStampInfo timeStampInfo;

    public ResultVerifyTimeStampInfo(TimeStampInfo timeStampInfo) {
        this.timeStampInfo = timeStampInfo;
    }

    public TimeStampInfo getTimeStampInfoObject() { return timeStampInfo; }
}
