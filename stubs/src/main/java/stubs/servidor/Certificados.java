/* Sustituto (stand-in) de servidores externos: lectura de los datos de un certificado que comparten los
   servicios sustitutos (@firma, ASF e Integr@) al describir firmantes y certificados. */
package stubs.servidor;

import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

final class Certificados {

    private Certificados() {
    }

    static X500Name sujeto(X509Certificate cert) {
        return X500Name.getInstance(cert.getSubjectX500Principal().getEncoded());
    }

    static X500Name emisor(X509Certificate cert) {
        return X500Name.getInstance(cert.getIssuerX500Principal().getEncoded());
    }

    /** Primer valor del atributo en el nombre, o null si no lo tiene. */
    static String valor(X500Name nombre, ASN1ObjectIdentifier tipo) {
        RDN[] rdns = nombre.getRDNs(tipo);
        return rdns.length == 0 ? null : IETFUtils.valueToString(rdns[0].getFirst().getValue());
    }

    /** Correo del DN o, si no lo tiene, el primer rfc822Name del subjectAltName. */
    static String correo(X509Certificate cert) throws CertificateParsingException {
        String correo = valor(sujeto(cert), BCStyle.EmailAddress);
        if (correo == null && cert.getSubjectAlternativeNames() != null) {
            for (List<?> nombre : cert.getSubjectAlternativeNames()) {
                if (Integer.valueOf(1).equals(nombre.get(0))) {
                    return (String) nombre.get(1);
                }
            }
        }
        return correo;
    }

    /** Los RDN en el orden habitual (RFC 2253: CN primero). */
    static RDN[] enOrden(X500Name nombre) {
        RDN[] rdns = nombre.getRDNs();
        Collections.reverse(Arrays.asList(rdns));
        return rdns;
    }

    /** Nombre con el CN primero y los símbolos de BouncyCastle (SERIALNUMBER, GIVENNAME...). */
    static String texto(X500Name nombre) {
        return new X500Name(enOrden(nombre)).toString();
    }
}
