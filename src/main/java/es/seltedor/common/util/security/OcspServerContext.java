/*
 * Keeps a client's OCSP responders and the caches around them. buscarConfig picks the responder
 * for a certificate, and that responder's consultar fetches the raw response bytes.
 * interpretarRespuesta turns those bytes into a CertificateValidityVO, checked against the
 * responder's trusted certificates. guardarCache stores the result under the key from clave, and
 * consultarCache and consultarRespuestaCache read it back. Validations are split into three caches
 * by status, and the raw responses go to a fourth; any cache left unset is skipped.
 */
package es.seltedor.common.util.security;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Respondedores OCSP de un cliente: cada uno atiende los certificados emitidos por sus certificados
 * raíz; el de por defecto, los demás. Guarda en cachés las validaciones y las respuestas.
 */
public class OcspServerContext {

	private static final Logger _log = Logger.getLogger(OcspServerContext.class);

	/**
	 * Extended key usage that a delegated responder certificate must carry to be accepted by
	 * respondedorConfiable.
	 */
	private static final String OID_OCSP_SIGNING = "1.3.6.1.5.5.7.3.9";

	/**
	 * Searched in insertion order; the first responder whose roots include the certificate's
	 * verified issuer wins.
	 */
	private final List<OcspServerConfig> configs = new ArrayList<OcspServerConfig>();
	/**
	 * Used when no configured responder recognizes the issuer. buscarConfig returns null if it was
	 * never set.
	 */
	private OcspServerConfig defaultConfig;
	/**
	 * Each validation goes to exactly one of the three status caches, chosen by guardarCache.
	 */
	private Cache positiveValidationsCache;
	private Cache negativeValidationsCache;
	private Cache unknownValidationsCache;
	/**
	 * Raw DER responses, stored under the same keys as the validations.
	 */
	private Cache ocspResponsesCache;

	public void addServerConfig(OcspServerConfig config) {
		configs.add(config);
	}

	public void setDefaultConfig(OcspServerConfig config) {
		this.defaultConfig = config;
	}

	public void setPositiveValidationsCache(Cache c) {
		this.positiveValidationsCache = c;
	}

	public void setNegativeValidationsCache(Cache c) {
		this.negativeValidationsCache = c;
	}

	public void setUnknownValidationsCache(Cache c) {
		this.unknownValidationsCache = c;
	}

	public void setOcspResponsesCache(Cache c) {
		this.ocspResponsesCache = c;
	}

	/** Respondedor del certificado: el que tiene por raíz a su emisor, o el de por defecto. */
	OcspServerConfig buscarConfig(X509Certificate cert) {
		for (OcspServerConfig c : configs) {
			if (c.buscarEmisor(cert) != null) {
				return c;
			}
		}
		return defaultConfig;
	}

	static String clave(X509Certificate cert) {
		// Key made of the issuer DN and the hexadecimal serial: serial 255 from issuer CN=CA gives
		// "CN=CA#ff".
		return cert.getIssuerX500Principal().getName() + "#" + cert.getSerialNumber().toString(16);
	}

	CertificateValidityVO consultarCache(String clave) {
		// Caches are read positive first, then negative, then unknown, and the first hit is
		// returned. A null cache is skipped, and a miss everywhere gives null.
		for (Cache c : Arrays.asList(positiveValidationsCache, negativeValidationsCache, unknownValidationsCache)) {
			Element e = (c != null) ? c.get(clave) : null;
			if (e != null) {
				return (CertificateValidityVO) e.getObjectValue();
			}
		}
		return null;
	}

	byte[] consultarRespuestaCache(String clave) {
		Element e = (ocspResponsesCache != null) ? ocspResponsesCache.get(clave) : null;
		return (e != null) ? (byte[]) e.getObjectValue() : null;
	}

	void guardarCache(String clave, CertificateValidityVO v) {
		// The status picks the cache: CONFIRMED goes to positive, REVOKED to negative, and
		// anything else to unknown.
		Cache c = (v.status == CertificateValidityVO.CertValidityStatus.CONFIRMED) ? positiveValidationsCache
			: (v.status == CertificateValidityVO.CertValidityStatus.REVOKED) ? negativeValidationsCache : unknownValidationsCache;
		if (c != null) {
			c.put(new Element(clave, v));
		}
		// The raw response is kept only when one was recorded, under the same key as the
		// validation.
		if (ocspResponsesCache != null && v.ocspResponse != null) {
			ocspResponsesCache.put(new Element(clave, v.ocspResponse));
		}
	}

	/**
	 * Interpreta una respuesta OCSP para el certificado: estado, fecha y firmante. La respuesta solo
	 * cuenta si la firma un certificado de confianza, el emisor o un respondedor delegado por él.
	 * Sin emisor se busca entre los de confianza; si no está, se casa solo el número de serie.
	 */
	static CertificateValidityVO interpretarRespuesta(X509Certificate cert, X509Certificate emisor, byte[] respuesta,
			Collection<X509Certificate> confiables) throws Exception {
		CertificateValidityVO v = new CertificateValidityVO();
		v.certificate = cert;
		v.ocspResponse = respuesta;
		// Without an issuer, a trusted certificate whose name and signature match is used. If none
		// matches, emisor stays null.
		if (emisor == null) {
			emisor = buscarEmisor(cert, confiables);
		}
		OCSPResp resp = new OCSPResp(respuesta);
		// A status other than successful leaves the validation UNKNOWN, with the code in the
		// message.
		if (resp.getStatus() != OCSPResp.SUCCESSFUL) {
			v.message = "Respuesta OCSP con estado de error " + resp.getStatus();
			return v;
		}
		BasicOCSPResp basica = (BasicOCSPResp) resp.getResponseObject();
		v.ocspResponseDate = basica.getProducedAt();
		// confiables must not be null, because it is copied here. Candidates are tried in order:
		// trusted certificates, then those embedded in the response, then the issuer. The first
		// whose public key verifies the response signature is taken as the signer.
		List<X509Certificate> candidatos = new ArrayList<X509Certificate>(confiables);
		JcaX509CertificateConverter conv = new JcaX509CertificateConverter();
		for (X509CertificateHolder h : basica.getCerts()) {
			candidatos.add(conv.getCertificate(h));
		}
		if (emisor != null) {
			candidatos.add(emisor);
		}
		X509Certificate firmante = null;
		for (X509Certificate c : candidatos) {
			if (basica.isSignatureValid(new JcaContentVerifierProviderBuilder().build(c.getPublicKey()))) {
				firmante = c;
				break;
			}
		}
		// If no candidate verifies the signature, or the signer is not trusted, the status stays
		// UNKNOWN. The signer's name is still recorded when there is one.
		if (firmante == null || !respondedorConfiable(firmante, emisor, confiables)) {
			v.message = "La respuesta OCSP no está firmada por un respondedor de confianza";
			v.ocspSignerDescription = (firmante != null) ? firmante.getSubjectX500Principal().toString() : null;
			return v;
		}
		v.ocspSignerDescription = firmante.getSubjectX500Principal().toString();
		DigestCalculatorProvider dcp = new JcaDigestCalculatorProviderBuilder().build();
		// Only a single response with a matching serial is read, and when the issuer is known its
		// hashes must match too. The first such response decides the result.
		for (SingleResp sr : basica.getResponses()) {
			CertificateID id = sr.getCertID();
			if (id.getSerialNumber().equals(cert.getSerialNumber())
					&& (emisor == null || id.matchesIssuer(new JcaX509CertificateHolder(emisor), dcp))) {
				Object estado = sr.getCertStatus();
				if (estado == CertificateStatus.GOOD) {
					v.status = CertificateValidityVO.CertValidityStatus.CONFIRMED;
				} else if (estado instanceof RevokedStatus) {
					v.status = CertificateValidityVO.CertValidityStatus.REVOKED;
					v.revocationDate = ((RevokedStatus) estado).getRevocationTime();
				} else {
					// Neither good nor revoked, so the status stays UNKNOWN.
					v.message = "El respondedor OCSP no conoce el certificado";
				}
				return v;
			}
		}
		// No single response in the answer names this certificate, so the status stays UNKNOWN.
		v.message = "La respuesta OCSP no corresponde al certificado";
		return v;
	}

	static X509Certificate buscarEmisor(X509Certificate cert, Collection<X509Certificate> candidatos) {
		for (X509Certificate c : candidatos) {
			// A name match alone is not enough: the certificate's signature must also verify with
			// the candidate's key. Any failure moves on to the next candidate.
			if (c.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
				try {
					cert.verify(c.getPublicKey());
					return c;
				} catch (Exception e) {
					// No es el emisor
				}
			}
		}
		return null;
	}

	private static boolean respondedorConfiable(X509Certificate firmante, X509Certificate emisor,
			Collection<X509Certificate> confiables) throws Exception {
		// The signer is accepted outright when it is a trusted certificate or the issuer itself.
		if (confiables.contains(firmante) || firmante.equals(emisor)) {
			return true;
		}
		List<String> usos = firmante.getExtendedKeyUsage();
		// Otherwise it must be a delegated responder: it carries the OCSP signing usage and is
		// signed by the issuer. This needs a known issuer.
		return emisor != null && usos != null && usos.contains(OID_OCSP_SIGNING)
			&& buscarEmisor(firmante, Arrays.asList(emisor)) != null;
	}

	/** POST HTTP con tiempo máximo (ms) y autenticación básica opcional; devuelve el cuerpo de la respuesta. */
	static byte[] enviarPost(String url, String tipo, byte[] cuerpo, Integer timeout, String usuario, String clave)
			throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		try {
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", tipo);
			// Null keeps the connection's default timeouts. Otherwise the same value bounds both
			// connecting and reading.
			if (timeout != null) {
				con.setConnectTimeout(timeout);
				con.setReadTimeout(timeout);
			}
			if (usuario != null && usuario.length() > 0) {
				// A null password is sent as empty, giving "usuario:" before Base64 encoding. No
				// header is added when the user is null or empty.
				String cred = usuario + ":" + (clave != null ? clave : "");
				con.setRequestProperty("Authorization", "Basic "
					+ Base64.getEncoder().encodeToString(cred.getBytes(StandardCharsets.UTF_8)));
			}
			try (OutputStream os = con.getOutputStream()) {
				os.write(cuerpo);
			}
			// Any status other than 200 becomes an IOException carrying that code.
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("Respuesta HTTP " + con.getResponseCode() + " de " + url);
			}
			try (InputStream is = con.getInputStream()) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				is.transferTo(bos);
				return bos.toByteArray();
			}
		} finally {
			// Runs on success and failure alike, after the body has been read.
			con.disconnect();
		}
	}

	@Override
	public String toString() {
		return "OcspServerContext{respondedores=" + configs + ", defecto=" + defaultConfig + "}";
	}

	/** Un respondedor OCSP: URL, acceso, certificados raíz que atiende, firma de peticiones y confianza. */
	public static class OcspServerConfig {

		private final String url;
		/**
		 * Never null, because setRootCerts replaces a null set with an empty one.
		 */
		private Set<X509Certificate> rootCerts = new HashSet<X509Certificate>();
		private Integer timeout;
		private String username;
		private String password;
		/**
		 * Keystore holding the key that signs requests. When it is null or empty, requests go
		 * unsigned.
		 */
		private String rutaAlmacenCertificadoFirma;
		private String aliasCertificadoFirma;
		/**
		 * Falls back to passwordAlmacenFirma when null or empty.
		 */
		private String passwordCertificadoFirma;
		private String passwordAlmacenFirma;
		private String tipoAlmacenCertificadoFirma;
		/**
		 * Extra trusted certificates for checking response signers. The store type defaults to
		 * JKS.
		 */
		private String trustedPath;
		private String trustedPass;
		private String trustedType;

		public OcspServerConfig(String url) {
			this.url = url;
		}

		X509Certificate buscarEmisor(X509Certificate cert) {
			return OcspServerContext.buscarEmisor(cert, rootCerts);
		}

		/** Certificados raíz más los del almacén de confianza del respondedor. */
		Collection<X509Certificate> getConfiables() {
			// A new set is built on each call, so the keystore is reloaded every time. A load
			// failure is logged, and then only the roots are returned.
			Set<X509Certificate> certs = new HashSet<X509Certificate>(rootCerts);
			if (trustedPath != null && trustedPath.length() > 0) {
				try {
					KeyStore ks = CertificateOperations.loadKeyStore(null, trustedPath,
						trustedType != null ? trustedType : "JKS", trustedPass);
					certs.addAll(Arrays.asList(CertificateOperations.getPublicCertsFrom(ks)));
				} catch (Exception e) {
					_log.warn(".getConfiables() No se ha podido cargar el almacén de confianza " + trustedPath + ": " + e.getMessage());
				}
			}
			return certs;
		}

		/** Pide al respondedor el estado del certificado (firmando la petición si hay almacén de firma). */
		byte[] consultar(X509Certificate cert, X509Certificate emisor) throws Exception {
			// The request names the certificate by SHA-1 hashes of the issuer's name and key plus
			// the serial number, so it needs the issuer certificate.
			CertificateID id = new CertificateID(new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1),
				new JcaX509CertificateHolder(emisor), cert.getSerialNumber());
			OCSPReqBuilder gen = new OCSPReqBuilder().addRequest(id);
			// BigInteger.toByteArray adds a sign byte when the top bit is set, so the nonce is 1
			// to 9 bytes long. The same bytes are compared with the response.
			byte[] nonce = new BigInteger(64, new SecureRandom()).toByteArray();
			gen.setRequestExtensions(new Extensions(new Extension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, false,
				new DEROctetString(nonce))));
			OCSPReq req;
			if (rutaAlmacenCertificadoFirma != null && rutaAlmacenCertificadoFirma.length() > 0) {
				KeyStore ks = CertificateOperations.loadKeyStore(null, rutaAlmacenCertificadoFirma,
					tipoAlmacenCertificadoFirma, passwordAlmacenFirma);
				String clave = (passwordCertificadoFirma != null && passwordCertificadoFirma.length() > 0)
					? passwordCertificadoFirma : passwordAlmacenFirma;
				// The key password falls back to the keystore password. A missing key or
				// certificate for the alias stops the request with IOException.
				PrivateKey pk = (PrivateKey) ks.getKey(aliasCertificadoFirma, clave != null ? clave.toCharArray() : null);
				X509Certificate firmante = CertificateOperations.getPublicCertificate(ks, aliasCertificadoFirma);
				if (pk == null || firmante == null) {
					throw new IOException("No se encuentra la clave '" + aliasCertificadoFirma + "' en " + rutaAlmacenCertificadoFirma);
				}
				gen.setRequestorName(new GeneralName(X500Name.getInstance(firmante.getSubjectX500Principal().getEncoded())));
				// The signature algorithm follows the key, e.g. an RSA key gives SHA256withRSA.
				// The signer's certificate is sent along with the request.
				req = gen.build(new JcaContentSignerBuilder("SHA256with" + pk.getAlgorithm()).build(pk),
					new X509CertificateHolder[] { new JcaX509CertificateHolder(firmante) });
			} else {
				req = gen.build();
			}
			byte[] resp = enviarPost(url, "application/ocsp-request", req.getEncoded(), timeout, username, password);
			OCSPResp r = new OCSPResp(resp);
			// The nonce is checked only on successful responses. A response without a nonce is
			// accepted; a different nonce throws.
			if (r.getStatus() == OCSPResp.SUCCESSFUL) {
				Extension n = ((BasicOCSPResp) r.getResponseObject()).getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
				if (n != null && !Arrays.equals(n.getExtnValue().getOctets(), new DEROctetString(nonce).getOctets())) {
					throw new IOException("El nonce de la respuesta OCSP no corresponde a la petición");
				}
			}
			// The raw bytes are returned unparsed, for interpretarRespuesta to read.
			return resp;
		}

		public void setRootCerts(Set<X509Certificate> rootCerts) {
			this.rootCerts = (rootCerts != null) ? rootCerts : new HashSet<X509Certificate>();
		}

		public void setTimeout(Integer timeout) {
			this.timeout = timeout;
		}

		public void setUsername(String username) {
			this.username = username;
		}

		public void setPassword(String password) {
			this.password = password;
		}

		public void setRutaAlmacenCertificadoFirma(String ruta) {
			this.rutaAlmacenCertificadoFirma = ruta;
		}

		public void setAliasCertificadoFirma(String alias) {
			this.aliasCertificadoFirma = alias;
		}

		public void setPasswordCertificadoFirma(String pass) {
			this.passwordCertificadoFirma = pass;
		}

		public void setPasswordAlmacenFirma(String pass) {
			this.passwordAlmacenFirma = pass;
		}

		public void setTipoAlmacenCertificadoFirma(String tipo) {
			this.tipoAlmacenCertificadoFirma = tipo;
		}

		public void setTrustedPath(String trustedPath) {
			this.trustedPath = trustedPath;
		}

		public void setTrustedPass(String trustedPass) {
			this.trustedPass = trustedPass;
		}

		public void setTrustedType(String trustedType) {
			this.trustedType = trustedType;
		}

		@Override
		public String toString() {
			return "OcspServerConfig{url=" + url + ", raices=" + rootCerts.size() + ", timeout=" + timeout + "}";
		}
	}
}
