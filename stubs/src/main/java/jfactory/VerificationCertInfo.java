/* Sustituto (stand-in) del bean jfactory.VerificationCertInfo del cliente ASF: respuestas OCSP (DER en Base64), su fecha de emisión y el
   respondedor. */
package jfactory;

import java.io.Serializable;
import java.util.Calendar;

public class VerificationCertInfo implements Serializable {

    private final String[] ocspArray;
    private final Calendar producedAt;
    private final String responderID;

    public VerificationCertInfo(String[] ocspArray, Calendar producedAt, String responderID) {
        this.ocspArray = ocspArray;
        this.producedAt = producedAt;
        this.responderID = responderID;
    }

    public String[] getOCSPArrayObject() { return ocspArray; }
    public Calendar getProducedAt() { return producedAt; }
    public String getResponderID() { return responderID; }
}
