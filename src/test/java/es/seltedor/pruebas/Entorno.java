package es.seltedor.pruebas;

import es.seltedor.merlin.licitacion.commons.utils.SleConfigurationManager;
import es.seltedor.merlin.licitacion.commons.vo.aperturaPlicas.AdjuntosVO;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import stubs.servidor.ServidorPruebas;

/**
 * Entorno común de las pruebas: un único servidor sustituto por ejecución y los ficheros de
 * configuración de los clientes, hechos a partir de los ejemplos de config/ apuntando a ese servidor.
 */
public final class Entorno {

    private static ServidorPruebas servidor;
    private static File carpetaConfiguracion;

    private Entorno() {
    }

    public static synchronized ServidorPruebas servidor() throws Exception {
        if (servidor == null) {
            servidor = ServidorPruebas.arrancar(0, new File("target/pki-pruebas-test"));
            carpetaConfiguracion = Files.createTempDirectory("sle-config").toFile();
            System.setProperty(SleConfigurationManager.CARPETA_CONFIGURACION, carpetaConfiguracion.getAbsolutePath());
            cliente("plataformapki", null, "plataformapki");
            // Integr@ guarda la URL de @firma en su configuración de cada aplicación
            System.setProperty("afirma5ServiceInvoker.sle.pruebas.url", servidor.getUrlBase() + "/integra");
            System.setProperty("afirma5ServiceInvoker.sle.pruebas.respaldo.url", servidor.getUrlBase() + "/integra");
        }
        System.setProperty(SleConfigurationManager.CARPETA_CONFIGURACION, carpetaConfiguracion.getAbsolutePath());
        return servidor;
    }

    /**
     * Escribe la configuración del cliente a partir del ejemplo config/{ejemplo}.properties, con la URL
     * y la carpeta de la PKI del servidor de pruebas, y añade (o sustituye) las líneas clave=valor dadas.
     *
     * @return el identificador del cliente.
     */
    public static String cliente(String ejemplo, String cambios, String clientId) throws Exception {
        servidor();
        String texto = new String(Files.readAllBytes(new File("config", ejemplo + ".properties").toPath()), StandardCharsets.ISO_8859_1)
                .replace("http://127.0.0.1:8081", servidor.getUrlBase())
                .replace("target/pki-pruebas", servidor.getCarpeta().getAbsolutePath().replace('\\', '/'));
        if (cambios != null) {
            texto = texto + "\n" + cambios + "\n";
        }
        Files.write(new File(carpetaConfiguracion, clientId + ".properties").toPath(), texto.getBytes(StandardCharsets.ISO_8859_1));
        return clientId;
    }

    /** Certificado DER de la carpeta de la PKI de pruebas (persona, revocado, servidor, ajeno, ca). */
    public static byte[] certificado(String nombre) throws Exception {
        return Files.readAllBytes(new File(servidor().getCarpeta(), nombre + ".cer").toPath());
    }

    /** Firma CAdES detached (Base64) del documento con la clave de un titular, como la trae el navegador. */
    public static String firmaCades(byte[] documento, X509Certificate cert, PrivateKey clave) throws Exception {
        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
        gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(clave), cert));
        gen.addCertificates(new JcaCertStore(Collections.singletonList(cert)));
        return Base64.getEncoder().encodeToString(gen.generate(new CMSProcessableByteArray(documento), false).getEncoded());
    }

    public static String firmaPersona(byte[] documento) throws Exception {
        return firmaCades(documento, servidor().getPki().getPersona(), servidor().getPki().getPersonaClave());
    }

    /** XML resumen de un adjunto (sobre 1 del expediente 7, empresa B1, documento 2) con la huella SHA-256 del documento. */
    public static String resumenAdjunto(byte[] documento) throws Exception {
        return "<resumenAdjunto><tipo>SOBRE</tipo><idExpediente>7</idExpediente><cifEmpresa>B1</cifEmpresa>"
                + "<sobre>1</sobre><docCounter>2</docCounter><nombre>oferta.pdf</nombre><hash>"
                + String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(documento)))
                + "</hash></resumenAdjunto>";
    }

    /** El adjunto que describe {@link #resumenAdjunto(byte[])}. */
    public static AdjuntosVO adjunto() {
        AdjuntosVO adjunto = new AdjuntosVO();
        adjunto.setIdExpediente("7");
        adjunto.setCifEmp("B1");
        adjunto.setSobre("1");
        adjunto.setDocCount(2);
        return adjunto;
    }

    /** Petición HTTP que lleva el certificado de cliente, como la deja el contenedor de servlets. */
    public static javax.servlet.http.HttpServletRequest peticionCon(final X509Certificate certificado) {
        return (javax.servlet.http.HttpServletRequest) java.lang.reflect.Proxy.newProxyInstance(Entorno.class.getClassLoader(),
                new Class<?>[] { javax.servlet.http.HttpServletRequest.class }, (proxy, metodo, args) -> {
                    if (metodo.getName().equals("getAttribute")) {
                        return certificado == null ? null : new X509Certificate[] { certificado };
                    }
                    return null;
                });
    }
}
