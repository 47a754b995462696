/* Sustituto (stand-in) del bean jfactory.ResultGenerateTimeStampInfo del cliente ASF: resultado de generateTimeStampS (token RFC 3161 en
   Base64 y su información). */
package jfactory;

public class ResultGenerateTimeStampInfo extends RespuestaBase {

    private String timeStampToken;
    private ResultVerifyTimeStampInfo resultVerifyTimeStampInfo;

    public String getTimeStampTokenObject() { return timeStampToken; }
    public void setTimeStampToken(String timeStampToken) { this.timeStampToken = timeStampToken; }
    public ResultVerifyTimeStampInfo getResultVerifyTimeStampInfoObject() { return resultVerifyTimeStampInfo; }
    public void setResultVerifyTimeStampInfo(ResultVerifyTimeStampInfo info) { this.resultVerifyTimeStampInfo = info; }
}
