/* Sustituto (stand-in) del bean jfactory.TimeStampInfo del cliente ASF: fecha de generación y número de serie de un sello de tiempo. */
package jfactory;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.Calendar;

public class TimeStampInfo implements Serializable {

    private final Calendar generationDate;
    private final BigInteger serialNumber;

    public TimeStampInfo(Calendar generationDate, BigInteger serialNumber) {
        this.generationDate = generationDate;
        this.serialNumber = serialNumber;
    }

    public Calendar getTimeStampGenerationDateObject() { return generationDate; }
    public BigInteger getTimeStampSerialNumberObject() { return serialNumber; }
}
