/* Sustituto (stand-in) del bean jfactory.ResultResponseTSTInfo del cliente ASF: un sello de tiempo (token RFC 3161 en Base64, fecha de
   generación y número de serie). */
package jfactory;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.Calendar;

public class ResultResponseTSTInfo implements Serializable {

    private final String data;
    private final Calendar genTime;
    private final BigInteger serialNumber;

    public ResultResponseTSTInfo(String data, Calendar genTime, BigInteger serialNumber) {
        this.data = data;
        this.genTime = genTime;
        this.serialNumber = serialNumber;
    }

    public String getDataObject() { return data; }
    public Calendar getGenTimeObject() { return genTime; }
    public BigInteger getSerialNumberObject() { return serialNumber; }
}
