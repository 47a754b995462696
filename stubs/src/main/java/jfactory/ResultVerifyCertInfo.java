/* Sustituto (stand-in) del bean jfactory.ResultVerifyCertInfo del cliente ASF: información de revocación de un certificado. */
package jfactory;

import java.io.Serializable;

public class ResultVerifyCertInfo implements Serializable {

    private final VerificationCertInfo[] responses;

    public ResultVerifyCertInfo(VerificationCertInfo[] responses) {
        this.responses = responses;
    }

    public VerificationCertInfo[] getResponsesObject() { return responses; }
}
