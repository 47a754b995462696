/* Sustituto (stand-in) del bean jfactory.CertInfo del cliente ASF: datos de un certificado (titular, emisor, NIF, nombre, correo, vigencia,
   número de serie y elementos del sujeto). Las fechas van como Calendar. */
package jfactory;

import java.io.Serializable;
import java.util.Calendar;

public class CertInfo implements Serializable {

    private final String subject;
    private final String issuer;
    private final String nif;
    private final String fullName;
    private final String email;
    private final Calendar notBefore;
    private final Calendar notAfter;
    private final String serialNumber;
    private final String[] certItems;

    public CertInfo(String subject, String issuer, String nif, String fullName, String email, Calendar notBefore,
            Calendar notAfter, String serialNumber, String[] certItems) {
        this.subject = subject;
        this.issuer = issuer;
        this.nif = nif;
        this.fullName = fullName;
        this.email = email;
        this.notBefore = notBefore;
        this.notAfter = notAfter;
        this.serialNumber = serialNumber;
        this.certItems = certItems;
    }

    protected CertInfo(CertInfo c) {
        this(c.subject, c.issuer, c.nif, c.fullName, c.email, c.notBefore, c.notAfter, c.serialNumber, c.certItems);
    }

    public String getSubjectObject() { return subject; }
    public String getIssuerObject() { return issuer; }
    public String getNifObject() { return nif; }
    public String getFullNameObject() { return fullName; }
    public String getEmailObject() { return email; }
    public Calendar getNotBefore() { return notBefore; }
    public Calendar getNotAfter() { return notAfter; }
    public Calendar getNotAfterObject() { return notAfter; }
    public String getSerialNumberAsString() { return serialNumber; }
    public String[] getCertItems() { return certItems; }
}
