/* Sustituto (stand-in) del bean jfactory.ResultSignInfo del cliente ASF: resultado de signS (firma CMS en Base64, id de documento registrado
   y respuestas de revocación del certificado firmante). */
package jfactory;

public class ResultSignInfo extends RespuestaBase {

    private String signedData;
    private Long documentId;
    private ResultVerifyCertInfo[] serverRevocationResponses;

    public String getSignedDataObject() { return signedData; }
    public void setSignedData(String signedData) { this.signedData = signedData; }
    public Long getDocumentIdObject() { return documentId; }
    public void setDocumentId(Long documentId) { this.documentId = documentId; }
    public ResultVerifyCertInfo[] getServerRevocationResponsesObject() { return serverRevocationResponses; }
    public void setServerRevocationResponses(ResultVerifyCertInfo[] respuestas) { this.serverRevocationResponses = respuestas; }
}
