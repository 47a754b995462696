/*
 * Turns an X509 certificate's subject into a CertificadoVO. interpretaCertificado reads the CN,
 * serial number, organization and organization identifier once. It fills the natural-person part
 * before the legal-person part, because the entity identifier falls back to the serial number only
 * when no natural person was found. The email comes from the subjectAltName, with the subject's
 * email attribute as fallback. A certificate that yields neither kind of holder is rejected with
 * InterpretadorException.
 */
package es.seltedor.common.util.interpretador;

import es.seltedor.common.util.interpretador.exception.InterpretadorException;
import es.seltedor.common.util.interpretador.logger.AdaptadorLog4j;
import es.seltedor.common.util.interpretador.vo.CertificadoVO;

import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

/**
 * Lee del sujeto de un certificado X509 los datos del titular (nombre, apellidos, NIF, correo) y de
 * la entidad (razón social y CIF). Reconoce los sujetos al estilo FNMT:
 * {@code CN=NOMBRE APELLIDO1 APELLIDO2 NOMBRE - NIF 12345678Z, SERIALNUMBER=..., GIVENNAME=..., SURNAME=...}
 * y los de entidad: {@code O=razón social} con {@code organizationIdentifier} o {@code SERIALNUMBER}.
 */
public class InterpretadorCertificados {

    private static final String MARCA_NIF = "NIF";
    private static final String PREFIJO_IDCES = "IDCES-";
    private static final String PREFIJO_VATES = "VATES-";

    private final AdaptadorLog4j log;

    public InterpretadorCertificados(AdaptadorLog4j log) {
        this.log = log;
    }

    public CertificadoVO interpretaCertificado(X509Certificate certificado) throws InterpretadorException {
        if (certificado == null) {
            throw new InterpretadorException("No se ha suministrado el certificado");
        }
        // The subject is parsed again from its DER encoding so that attributes can be looked up by
        // OID.
        X500Name sujeto = X500Name.getInstance(certificado.getSubjectX500Principal().getEncoded());
        String cn = valor(sujeto, BCStyle.CN);
        // Example: a serial number "IDCES-12345678Z" becomes "12345678Z"; values without the
        // prefix are kept as they are.
        String numeroSerie = sinPrefijo(valor(sujeto, BCStyle.SERIALNUMBER), PREFIJO_IDCES);
        String organizacion = valor(sujeto, BCStyle.O);
        String identificadorOrganizacion = sinPrefijo(valor(sujeto, BCStyle.ORGANIZATION_IDENTIFIER), PREFIJO_VATES);

        CertificadoVO datos = new CertificadoVO();
        datos.setEmisor(certificado.getIssuerX500Principal().toString());
        datos.setEmail(email(certificado, sujeto));

        String nifCn = nifDelCn(cn);
        String nombre = valor(sujeto, BCStyle.GIVENNAME);
        // Either a given name or a NIF inside the CN marks the holder as a natural person.
        if (nombre != null || nifCn != null) {
            datos.setPersonaFisica(true);
            datos.setNombreTitular(nombre);
            String apellidos = valor(sujeto, BCStyle.SURNAME);
            if (apellidos != null) {
                // Surnames are split at the first space: "APELLIDO1 APELLIDO2" gives APELLIDO1 and
                // APELLIDO2. A single word leaves the second surname null.
                int espacio = apellidos.indexOf(' ');
                datos.setPrimerApellidoTitular(espacio == -1 ? apellidos : apellidos.substring(0, espacio));
                datos.setSegundoApellidoTitular(espacio == -1 ? null : apellidos.substring(espacio + 1).trim());
            }
            // The NIF from the CN takes precedence over the serial number.
            datos.setDocumentoIdentificativoTitular(nifCn != null ? nifCn : numeroSerie);
        }
        if (organizacion != null) {
            // The organization identifier is preferred. The serial number counts as the CIF only
            // when no natural person took it, and without a CIF the organization is ignored.
            String cif = identificadorOrganizacion != null ? identificadorOrganizacion : (datos.isPersonaFisica() ? null : numeroSerie);
            if (cif != null) {
                datos.setPersonaJuridica(true);
                datos.setRazonSocialEntidad(organizacion);
                datos.setDocumentoIdentificativoEntidad(cif);
            }
        }
        if (!datos.isPersonaFisica() && !datos.isPersonaJuridica()) {
            throw new InterpretadorException("No se reconoce el titular del certificado " + certificado.getSubjectX500Principal());
        }
        // When both flags are set, the legal-person class wins. The image name is that class in
        // lower case, e.g. persona_juridica.png.
        datos.setClase(datos.isPersonaJuridica() ? "PERSONA_JURIDICA" : "PERSONA_FISICA");
        datos.setNombreImagen(datos.getClase().toLowerCase() + ".png");
        log.debug("interpretaCertificado() " + datos);
        return datos;
    }

    private static String valor(X500Name nombre, ASN1ObjectIdentifier oid) {
        RDN[] rdns = nombre.getRDNs(oid);
        // Only the first matching RDN and its first attribute are read. The value is trimmed, and
        // a missing attribute gives null.
        return rdns.length == 0 ? null : IETFUtils.valueToString(rdns[0].getFirst().getValue()).trim();
    }

    private static String sinPrefijo(String valor, String prefijo) {
        return valor != null && valor.startsWith(prefijo) ? valor.substring(prefijo.length()) : valor;
    }

    /** El NIF que sigue a la marca "NIF" del CN, o null si no la tiene. */
    private static String nifDelCn(String cn) {
        if (cn == null || cn.indexOf(MARCA_NIF) == -1) {
            return null;
        }
        // The last "NIF" in the CN is used and colons are removed: "NOMBRE APELLIDO - NIF:
        // 12345678Z" yields "12345678Z". A CN that ends right after NIF gives null.
        String nif = cn.substring(cn.lastIndexOf(MARCA_NIF) + MARCA_NIF.length()).replace(":", "").trim();
        return nif.isEmpty() ? null : nif;
    }

    private String email(X509Certificate certificado, X500Name sujeto) {
        try {
            Collection<List<?>> nombresAlternativos = certificado.getSubjectAlternativeNames();
            if (nombresAlternativos != null) {
                for (List<?> nombre : nombresAlternativos) {
                    // Type 1 in a subjectAltName entry is rfc822Name, so the first email address
                    // found is returned.
                    if (Integer.valueOf(1).equals(nombre.get(0))) {
                        return (String) nombre.get(1);
                    }
                }
            }
        } catch (CertificateParsingException e) {
            // An unreadable extension is only logged, and the subject's email attribute is used
            // instead.
            log.warn("email() No se puede leer el subjectAltName: " + e.getMessage());
        }
        return valor(sujeto, BCStyle.EmailAddress);
    }
}
