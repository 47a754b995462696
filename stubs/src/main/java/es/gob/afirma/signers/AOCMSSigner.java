/* Sustituto (stand-in) de es.gob.afirma.signers.AOCMSSigner (cliente antiguo de @firma): firma CMS
   SignedData con BouncyCastle, con el certificado del firmante y los atributos firmados tipo de
   contenido, huella y momento de la firma (signing-time). */
package es.gob.afirma.signers;

import es.gob.afirma.exceptions.AOException;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.Provider;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Properties;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

public class AOCMSSigner {

    /** Modo con los datos incluidos en la firma; "Explícita" los deja fuera. */
    public static final String MODO_IMPLICITO = "Implícita";
    public static final String MODO_EXPLICITO = "Explícita";

    private static final Provider BC = new BouncyCastleProvider();

    /**
     * @param algoritmo algoritmo de firma JCA, p. ej. "SHA256withRSA".
     * @param tipoContenido y extraParams: el proyecto los pasa a null; no se usan.
     */
    public byte[] sign(InputStream datos, String algoritmo, String modo, String tipoContenido, Properties extraParams,
            KeyStore.PrivateKeyEntry clave, X509Certificate certificado) throws AOException {
        boolean implicita = MODO_IMPLICITO.equalsIgnoreCase(modo);
        if (!implicita && !MODO_EXPLICITO.equalsIgnoreCase(modo)) {
            throw new AOException("Modo de firma no soportado: " + modo);
        }
        if (clave == null || certificado == null) {
            throw new AOException("No se ha indicado la clave privada o el certificado del firmante");
        }
        try {
            byte[] contenido = datos.readAllBytes();
            ContentSigner firmante = new JcaContentSignerBuilder(algoritmo).setProvider(BC).build(clave.getPrivateKey());
            CMSSignedDataGenerator generador = new CMSSignedDataGenerator();
            // El generador de atributos por defecto añade contentType, messageDigest y signingTime.
            generador.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
                    new JcaDigestCalculatorProviderBuilder().setProvider(BC).build()).build(firmante, certificado));
            generador.addCertificates(new JcaCertStore(Collections.singletonList(certificado)));
            return generador.generate(new CMSProcessableByteArray(contenido), implicita).getEncoded();
        } catch (Exception e) {
            throw new AOException("Error al generar la firma CMS " + algoritmo + ": " + e.getMessage(), e);
        }
    }
}
