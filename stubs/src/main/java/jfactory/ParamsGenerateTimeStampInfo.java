/* Sustituto (stand-in) del bean jfactory.ParamsGenerateTimeStampInfo del cliente ASF: parámetros de generateTimeStampS (datos en Base64 y
   alias de la política de la TSA). */
package jfactory;

import java.io.Serializable;

public class ParamsGenerateTimeStampInfo implements Serializable {

    private String originalDataToTimeStamp;
    private String tsaClientPolicyAlias;

    public String getOriginalDataToTimeStamp() { return originalDataToTimeStamp; }
    public void setOriginalDataToTimeStamp(String datos) { this.originalDataToTimeStamp = datos; }
    public void setTsaClientPolicyAliasObject(String alias) { this.tsaClientPolicyAlias = alias; }
}
