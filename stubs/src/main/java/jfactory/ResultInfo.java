/* Sustituto (stand-in) del bean jfactory.ResultInfo del cliente ASF: indicador de error, subcódigo, página de error y mensaje. */
package jfactory;

import java.io.Serializable;

public class ResultInfo implements Serializable {

    private final boolean error;
    private final String subCode;
    private final String errorPage;
    private final String message;

    public ResultInfo(boolean error, String subCode, String errorPage, String message) {
        this.error = error;
        this.subCode = subCode;
        this.errorPage = errorPage;
        this.message = message;
    }

    public boolean isError() { return error; }
    public String getSubCode() { return subCode; }
    public String getErrorPage() { return errorPage; }
    public String getMessage() { return message; }
}
