/* Sustituto (stand-in) del bean jfactory.ResultSignWithTimeStampInfo del cliente ASF: resultado de addTimeStampToSignS (firma con el sello
   incrustado, en Base64, y los sellos añadidos). */
package jfactory;

public class ResultSignWithTimeStampInfo extends RespuestaBase {

    private String signatureWithTimeStamp;
    private ResultResponseTSTInfo[] timeStamps;

    public String getSignatureWithTimeStampObject() { return signatureWithTimeStamp; }
    public void setSignatureWithTimeStamp(String firma) { this.signatureWithTimeStamp = firma; }
    public ResultResponseTSTInfo[] getTimeStampsObject() { return timeStamps; }
    public void setTimeStamps(ResultResponseTSTInfo[] timeStamps) { this.timeStamps = timeStamps; }
}
