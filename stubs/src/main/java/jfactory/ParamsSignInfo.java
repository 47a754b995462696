/* Sustituto (stand-in) del bean jfactory.ParamsSignInfo del cliente ASF: parámetros de signS. El servidor de pruebas usa los datos, el alias,
   detached (solo TRUE da firma separada), registerRevocationInf (OCSP) y registerSign (id de documento);
   firma siempre con SHA256withRSA e incluye la fecha de firma. */
package jfactory;

import java.io.Serializable;

public class ParamsSignInfo implements Serializable {

    private byte[] data;
    private long signatureAlgorithm;
    private int attachedCertPathLength;
    private String operationTypeId;
    private long digestAlgorithm;
    private long dataType;
    private String[] signatureCertificates;
    private Boolean detached;
    private boolean addTimeStampNonRepudiation;
    private boolean includeSignDate;
    private boolean registerRevocationInf;
    private boolean registerSign;
    private boolean timeStamp;
    private int verifySigningCerts;

    public byte[] getData() { return data; }
    public void setData(byte[] data) { this.data = data; }
    public void setSignatureAlgorithm(long signatureAlgorithm) { this.signatureAlgorithm = signatureAlgorithm; }
    public void setAttachedCertPathLength(int longitud) { this.attachedCertPathLength = longitud; }
    public void setOperationTypeId(String operationTypeId) { this.operationTypeId = operationTypeId; }
    public void setDigestAlgorithm(long digestAlgorithm) { this.digestAlgorithm = digestAlgorithm; }
    public void setDataType(long dataType) { this.dataType = dataType; }
    public String[] getSignatureCertificates() { return signatureCertificates; }
    public void setSignatureCertificates(String[] alias) { this.signatureCertificates = alias; }
    public Boolean getDetached() { return detached; }
    public void setDetached(Boolean detached) { this.detached = detached; }
    public void setAddTimeStampNonRepudiation(boolean valor) { this.addTimeStampNonRepudiation = valor; }
    public void setIncludeSignDate(boolean includeSignDate) { this.includeSignDate = includeSignDate; }
    public boolean isRegisterRevocationInf() { return registerRevocationInf; }
    public void setRegisterRevocationInf(boolean valor) { this.registerRevocationInf = valor; }
    public boolean isRegisterSign() { return registerSign; }
    public void setRegisterSign(boolean registerSign) { this.registerSign = registerSign; }
    public void setTimeStamp(boolean timeStamp) { this.timeStamp = timeStamp; }
    public void setVerifySigningCerts(int verifySigningCerts) { this.verifySigningCerts = verifySigningCerts; }
}
