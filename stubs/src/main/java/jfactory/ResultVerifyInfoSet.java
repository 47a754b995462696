/* Sustituto (stand-in) del bean jfactory.ResultVerifyInfoSet del cliente ASF: resultado de verifySignatureS, un ResultVerifyInfo por firmante. */
package jfactory;

public class ResultVerifyInfoSet extends RespuestaBase {

    private ResultVerifyInfo[] arrayList;

    public ResultVerifyInfo[] getArrayList() { return arrayList; }
    public void setArrayList(ResultVerifyInfo[] arrayList) { this.arrayList = arrayList; }
}
