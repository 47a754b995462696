/* Sustituto (stand-in) del bean jfactory.ParamsX509Info del cliente ASF: parámetros de validateAndGetInfoS (certificado DER en Base64 y si
   se quieren las respuestas OCSP). */
package jfactory;

import java.io.Serializable;

public class ParamsX509Info implements Serializable {

    private String certString;
    private boolean checkRevocation;
    private boolean includeRevocationInfo;
    private boolean checkValidity;
    private Integer sourceInputType;

    public String getCertStringObject() { return certString; }
    public void setCertStringObject(String certString) { this.certString = certString; }
    public void setCheckRevocation(boolean checkRevocation) { this.checkRevocation = checkRevocation; }
    public boolean isIncludeRevocationInfo() { return includeRevocationInfo; }
    public void setIncludeRevocationInfo(boolean valor) { this.includeRevocationInfo = valor; }
    public void setCheckValidity(boolean checkValidity) { this.checkValidity = checkValidity; }
    public void setSourceInputTypeObject(Integer sourceInputType) { this.sourceInputType = sourceInputType; }
}
