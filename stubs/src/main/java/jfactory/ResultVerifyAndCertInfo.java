/* Sustituto (stand-in) del bean jfactory.ResultVerifyAndCertInfo del cliente ASF: resultado de validateAndGetInfoS (estados, datos del
   certificado y respuestas OCSP). */
package jfactory;

public class ResultVerifyAndCertInfo extends RespuestaBase {

    private int[] state;
    private CertInfo[] certInfo;
    private VerificationCertInfo[] responses;

    public int[] getStateObject() { return state; }
    public void setState(int[] state) { this.state = state; }
    public CertInfo[] getCertInfo() { return certInfo; }
    public CertInfo[] getCertInfoObject() { return certInfo; }
    public void setCertInfo(CertInfo[] certInfo) { this.certInfo = certInfo; }
    public VerificationCertInfo[] getResponses() { return responses; }
    public void setResponses(VerificationCertInfo[] responses) { this.responses = responses; }
}
