package es.seltedor.common.util.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathValidator;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Operaciones sobre certificados y almacenes: carga, construcción y validación PKIX de cadenas,
 * proveedores criptográficos y texto de depuración.
 */
public final class CertificateOperations {

	private static final Logger _log = Logger.getLogger(CertificateOperations.class);

	private CertificateOperations() {
	}

	public static X509Certificate loadX509Certificate(InputStream is) throws CertificateException {
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(is);
	}

	/** Registra el proveedor si no hay ya uno con su nombre. */
	public static synchronized void ensureProviderLoaded(Provider proveedor) {
		if (Security.getProvider(proveedor.getName()) == null) {
			Security.addProvider(proveedor);
			_log.debug(".ensureProviderLoaded() Registrado proveedor " + proveedor.getName());
		}
	}

	/** Carga el almacén del fichero; proveedor null usa el proveedor por defecto del tipo. */
	public static KeyStore loadKeyStore(String proveedor, String ruta, String tipo, String clave)
			throws GeneralSecurityException, IOException {
		if (ruta == null || ruta.trim().length() == 0) {
			throw new IOException("No se ha indicado la ruta del almacén de certificados");
		}
		KeyStore ks = (proveedor == null) ? KeyStore.getInstance(tipo) : KeyStore.getInstance(tipo, proveedor);
		try (InputStream is = new FileInputStream(new File(ruta.trim()))) {
			ks.load(is, clave != null ? clave.toCharArray() : null);
		}
		return ks;
	}

	/** Certificado del alias, o null si no existe o no es X.509. */
	public static X509Certificate getPublicCertificate(KeyStore ks, String alias) {
		try {
			Certificate c = (ks != null) ? ks.getCertificate(alias) : null;
			return (c instanceof X509Certificate) ? (X509Certificate) c : null;
		} catch (KeyStoreException e) {
			_log.warn(".getPublicCertificate(" + alias + ") Almacén no disponible: " + e.getMessage());
			return null;
		}
	}

	/** Todos los certificados X.509 del almacén. */
	public static X509Certificate[] getPublicCertsFrom(KeyStore ks) throws KeyStoreException {
		List<X509Certificate> certs = new ArrayList<X509Certificate>();
		for (Enumeration<String> en = ks.aliases(); en.hasMoreElements();) {
			X509Certificate c = getPublicCertificate(ks, en.nextElement());
			if (c != null) {
				certs.add(c);
			}
		}
		return certs.toArray(new X509Certificate[certs.size()]);
	}

	public static boolean isSelfSigned(X509Certificate c) {
		if (!c.getSubjectX500Principal().equals(c.getIssuerX500Principal())) {
			return false;
		}
		try {
			c.verify(c.getPublicKey());
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Almacén de certificados en memoria, o null si no hay certificados. */
	public static CertStore convert2CertStore(Collection<X509Certificate> certs) throws GeneralSecurityException {
		if (certs == null || certs.isEmpty()) {
			return null;
		}
		return CertStore.getInstance("Collection", new CollectionCertStoreParameters(new ArrayList<X509Certificate>(certs)));
	}

	/**
	 * Construye la ruta PKIX del certificado hasta un certificado del almacén de confianza, sin
	 * revocación. Se construye a una fecha en que el certificado está vigente: la comprobación de
	 * fechas la hace {@link #verifyCertificationChain(CertPath, X509Certificate[], Date)}.
	 */
	public static CertPath buildCertPath(X509Certificate cert, KeyStore confianza, Set<CertStore> almacenes)
			throws GeneralSecurityException {
		X509CertSelector selector = new X509CertSelector();
		selector.setCertificate(cert);
		PKIXBuilderParameters params = new PKIXBuilderParameters(anclas(getPublicCertsFrom(confianza)), selector);
		params.setRevocationEnabled(false);
		Date ahora = new Date();
		params.setDate(cert.getNotAfter().before(ahora) ? cert.getNotAfter() : ahora);
		params.addCertStore(convert2CertStore(Collections.singletonList(cert)));
		if (almacenes != null) {
			for (CertStore cs : almacenes) {
				params.addCertStore(cs);
			}
		}
		PKIXCertPathBuilderResult res = (PKIXCertPathBuilderResult) CertPathBuilder.getInstance("PKIX").build(params);
		return res.getCertPath();
	}

	/** Valida la ruta PKIX contra los certificados de confianza a la fecha dada (null es ahora), sin revocación. */
	public static void verifyCertificationChain(CertPath ruta, X509Certificate[] confiables, Date fecha)
			throws GeneralSecurityException {
		PKIXParameters params = new PKIXParameters(anclas(confiables));
		params.setRevocationEnabled(false);
		params.setDate(fecha != null ? fecha : new Date());
		CertPathValidator.getInstance("PKIX").validate(ruta, params);
	}

	private static Set<TrustAnchor> anclas(X509Certificate[] certs) throws KeyStoreException {
		Set<TrustAnchor> anclas = new HashSet<TrustAnchor>();
		for (X509Certificate c : certs) {
			anclas.add(new TrustAnchor(c, null));
		}
		if (anclas.isEmpty()) {
			throw new KeyStoreException("El almacén de confianza no contiene certificados");
		}
		return anclas;
	}

	public static String toDebugStringFor(X509Certificate c, boolean detallado) {
		if (c == null) {
			return "X509[null]";
		}
		StringBuilder sb = new StringBuilder("X509[titular=").append(c.getSubjectX500Principal())
			.append(", serie=").append(c.getSerialNumber().toString(16));
		if (detallado) {
			sb.append(", emisor=").append(c.getIssuerX500Principal())
				.append(", desde=").append(c.getNotBefore())
				.append(", hasta=").append(c.getNotAfter());
		}
		return sb.append(']').toString();
	}
}
