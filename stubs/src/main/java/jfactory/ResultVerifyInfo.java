/* Sustituto (stand-in) del bean jfactory.ResultVerifyInfo del cliente ASF: resultado de verificar un firmante; es también el CertInfo de su
   certificado, con la fecha de firma, el código de verificación, el id de documento y la revocación. */
package jfactory;

import java.util.Calendar;

public class ResultVerifyInfo extends CertInfo {

    private final Calendar signDate;
    private final Integer verifyResult;
    private final Long documentId;
    private final ResultVerifyCertInfo serverRevocationResponse;

    public ResultVerifyInfo(CertInfo cert, Calendar signDate, Integer verifyResult, Long documentId,
            ResultVerifyCertInfo serverRevocationResponse) {
        super(cert);
        this.signDate = signDate;
        this.verifyResult = verifyResult;
        this.documentId = documentId;
        this.serverRevocationResponse = serverRevocationResponse;
    }

    public Calendar getSignDate() { return signDate; }
    public Calendar getSignDateObject() { return signDate; }
    public Integer getVerifyResultObject() { return verifyResult; }
    public Long getDocumentIdObject() { return documentId; }
    public ResultVerifyCertInfo getServerRevocationResponseObject() { return serverRevocationResponse; }
}
