/* Sustituto (stand-in) del bean jfactory.ParamsAddTimeStampToSignInfo del cliente ASF: parámetros de addTimeStampToSignS (firma CMS en
   Base64; setSignature y setSignatureObject dan la misma propiedad). */
package jfactory;

import java.io.Serializable;

public class ParamsAddTimeStampToSignInfo implements Serializable {

    private String alias;
    private Integer identification;
    private String timeStampRequest;
    private String messageToHash;
    private String signature;

    public void setAliasObject(String alias) { this.alias = alias; }
    public void setIdentificationObject(Integer identification) { this.identification = identification; }
    public void setTimeStampRequestObject(String timeStampRequest) { this.timeStampRequest = timeStampRequest; }
    public void setMessageToHashObject(String messageToHash) { this.messageToHash = messageToHash; }
    public String getSignatureObject() { return signature; }
    public void setSignature(String signature) { this.signature = signature; }
    public void setSignatureObject(String signature) { this.signature = signature; }
}
