/* Sustituto (stand-in) del bean jfactory.ParamsVerifyInfo del cliente ASF: parámetros de verifySignatureS (firma en Base64, datos si es
   separada, fecha de validación, comprobar revocación y registrar la firma). */
package jfactory;

import java.io.Serializable;
import java.util.Calendar;

public class ParamsVerifyInfo implements Serializable {

    private boolean checkRevocation;
    private boolean useTimeStamp;
    private boolean verifyTimeStamp;
    private boolean addSignature;
    private byte[] dataDetached;
    private String data;
    private Boolean includeCerts;
    private String operationTypeId;
    private Calendar validationDate;

    public boolean isCheckRevocation() { return checkRevocation; }
    public void setCheckRevocation(boolean checkRevocation) { this.checkRevocation = checkRevocation; }
    public void setUseTimeStamp(boolean useTimeStamp) { this.useTimeStamp = useTimeStamp; }
    public void setVerifyTimeStamp(boolean verifyTimeStamp) { this.verifyTimeStamp = verifyTimeStamp; }
    public boolean isAddSignature() { return addSignature; }
    public void setAddSignature(boolean addSignature) { this.addSignature = addSignature; }
    public byte[] getDataDetachedObject() { return dataDetached; }
    public void setDataDetachedObject(byte[] dataDetached) { this.dataDetached = dataDetached; }
    public String getDataObject() { return data; }
    public void setDataObject(String data) { this.data = data; }
    public void setIncludeCertsObject(Boolean includeCerts) { this.includeCerts = includeCerts; }
    public void setOperationTypeIdObject(String operationTypeId) { this.operationTypeId = operationTypeId; }
    public Calendar getValidationDate() { return validationDate; }
    public void setValidationDate(Calendar validationDate) { this.validationDate = validationDate; }
}
