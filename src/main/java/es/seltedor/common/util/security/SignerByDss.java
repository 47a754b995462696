/*
 * Signs data with the key held in the configured key store through DSS (CAdES detached, XAdES
 * enveloped or detached, PAdES), and verifies CAdES signatures with BouncyCastle and XML
 * signatures with DSS. Every path builds one SignatureVO per signature that starts VALIDA and is
 * lowered through rebajar by each failed or skipped check, then SignaturesVO.resumir copies the
 * first signature's data and the worst validity into the result. Timestamps come from pedirSello,
 * which posts an RFC 3161 request to tsaUrl, and OCSP status comes from checkCertificateValidity
 * with the given OcspServerContext. The TSA settings and a lazily loaded trust store are shared by
 * all calls. Set them before signing or verifying, because with no tsaUrl no timestamp is
 * requested and with no trust store path certificate checks end up indeterminate.
 */
package es.seltedor.common.util.security;

import es.seltedor.merlin.licitacion.commons.utils.integraciones.interfaces.FormatoFirmaEnum;
import es.seltedor.merlin.licitacion.commons.utils.integraciones.interfaces.OpcionesFirma;

import eu.europa.esig.dss.cades.CAdESSignatureParameters;
import eu.europa.esig.dss.cades.signature.CAdESService;
import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.enumerations.DigestMatcherType;
import eu.europa.esig.dss.enumerations.SignatureLevel;
import eu.europa.esig.dss.enumerations.SignaturePackaging;
import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.model.DSSException;
import eu.europa.esig.dss.model.InMemoryDocument;
import eu.europa.esig.dss.model.ReferenceValidation;
import eu.europa.esig.dss.model.TimestampBinary;
import eu.europa.esig.dss.model.signature.SignatureCryptographicVerification;
import eu.europa.esig.dss.pades.PAdESSignatureParameters;
import eu.europa.esig.dss.pades.signature.PAdESService;
import eu.europa.esig.dss.signature.AbstractSignatureParameters;
import eu.europa.esig.dss.signature.AbstractSignatureService;
import eu.europa.esig.dss.spi.DSSUtils;
import eu.europa.esig.dss.spi.signature.AdvancedSignature;
import eu.europa.esig.dss.spi.validation.CommonCertificateVerifier;
import eu.europa.esig.dss.spi.x509.tsp.TimestampToken;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.token.KeyStoreSignatureTokenConnection;
import eu.europa.esig.dss.validation.SignedDocumentValidator;
import eu.europa.esig.dss.xades.XAdESSignatureParameters;
import eu.europa.esig.dss.xades.signature.XAdESService;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSVerifierCertificateNotValidException;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;

/**
 * Firma de servidor con DSS (CAdES detached, XAdES enveloped o detached, PAdES) con la clave del
 * almacén configurado; verificación de CAdES detached (BouncyCastle) y de XAdES adjunta (DSS);
 * sellos de tiempo RFC 3161 de la TSA configurada y validación OCSP de certificados.
 */
public class SignerByDss {

	private static final Logger _log = Logger.getLogger(SignerByDss.class);

	/** Códigos de motivo de la validez. */
	static final int COD_FIRMA = 1;
	/**
	 * This code always goes with INDETERMINADA, for a check that was skipped or could not run; the
	 * other codes are always used with NO_VALIDA.
	 */
	static final int COD_NO_COMPROBADA = 2;
	static final int COD_SELLO = 3;
	static final int COD_CERTIFICADO = 4;
	static final int COD_REVOCADO = 5;

	/**
	 * Fixed at construction; firmar opens the key store from these values on every call and closes
	 * it afterwards, so no key material is kept between calls.
	 */
	private final String keystorePath;
	private final String keystoreType;
	private final String keystorePass;
	private final String alias;
	private final String keyPass;

	/**
	 * With tsaUrl null, firmar signs at level -B even when a timestamp is asked for, completion
	 * adds none, and pedirSello throws IllegalStateException.
	 */
	private String tsaUrl;
	private String tsaUsername;
	private String tsaPassword;
	private String tsaPolicy;
	private boolean tsaRequireCert;
	private Integer tsaTimeout;
	/**
	 * With no path, certificate checks give INDETERMINADA, certsConfianza is empty, and
	 * comprobarSello skips its trust test for the TSA.
	 */
	private String truststoreFilePath;
	private String truststoreType;
	private String truststorePass;
	/**
	 * Cache filled by getTruststore on first use and cleared by each trust store setter, so a
	 * changed setting is read on the next access.
	 */
	private KeyStore truststore;

	/**
	 * A null alias makes firmar use the first key of the store, and keyPass is then not used.
	 */
	public SignerByDss(String keystorePath, String keystoreType, String keystorePass, String alias, String keyPass) {
		this.keystorePath = keystorePath;
		this.keystoreType = keystoreType;
		this.keystorePass = keystorePass;
		this.alias = alias;
		this.keyPass = keyPass;
	}

	// ---------------------------------------------------------------- Firma

	public SignaturesVO signDetachedCAdES(byte[] datos, X509Certificate certRaiz, OpcionesFirma opciones,
			OcspServerContext ocsp) throws Exception {
		// adjunta is false, so the result's documentoFirmado is the original data and the CMS
		// signature is returned apart from it.
		CAdESSignatureParameters p = new CAdESSignatureParameters();
		p.setSignaturePackaging(SignaturePackaging.DETACHED);
		return firmar(new CAdESService(new CommonCertificateVerifier()), p, SignatureLevel.CAdES_BASELINE_B,
			SignatureLevel.CAdES_BASELINE_T, datos, false, certRaiz, opciones, ocsp);
	}

	/** XAdES enveloped si el formato de las opciones es XADES_ENVELOPED; si no, detached. */
	public SignaturesVO signXAdES(byte[] datos, X509Certificate certRaiz, OpcionesFirma opciones,
			OcspServerContext ocsp) throws Exception {
		// With null options or any other format the signature is detached; only an enveloped
		// signature contains the document, so that flag also becomes adjunta.
		boolean envuelta = opciones != null && opciones.getFormato() == FormatoFirmaEnum.XADES_ENVELOPED;
		XAdESSignatureParameters p = new XAdESSignatureParameters();
		p.setSignaturePackaging(envuelta ? SignaturePackaging.ENVELOPED : SignaturePackaging.DETACHED);
		return firmar(new XAdESService(new CommonCertificateVerifier()), p, SignatureLevel.XAdES_BASELINE_B,
			SignatureLevel.XAdES_BASELINE_T, datos, envuelta, certRaiz, opciones, ocsp);
	}

	/**
	 * A PAdES signature is written into the PDF itself, so the signed PDF is returned as
	 * documentoFirmado.
	 */
	public SignaturesVO signAttachedPAdES(byte[] pdf, X509Certificate certRaiz, OpcionesFirma opciones,
			OcspServerContext ocsp) throws Exception {
		return firmar(new PAdESService(new CommonCertificateVerifier()), new PAdESSignatureParameters(),
			SignatureLevel.PAdES_BASELINE_B, SignatureLevel.PAdES_BASELINE_T, pdf, true, certRaiz, opciones, ocsp);
	}

	/**
	 * Firma con la clave configurada: nivel -B, o -T con la TSA configurada si las opciones piden
	 * sello de tiempo. Si piden validar certificados, añade la respuesta OCSP del firmante.
	 */
	private <P extends AbstractSignatureParameters<?>> SignaturesVO firmar(AbstractSignatureService<P, ?> servicio, P p,
			SignatureLevel nivelB, SignatureLevel nivelT, byte[] datos, boolean adjunta, X509Certificate certRaiz,
			OpcionesFirma opciones, OcspServerContext ocsp) throws Exception {
		// A fresh OpcionesFirma replaces null, so the flag reads below need no null check.
		if (opciones == null) {
			opciones = new OpcionesFirma();
		}
		// One-element holder because the lambda cannot assign a local variable; after signing it
		// holds the token that the TSA returned, or null if none was requested.
		final byte[][] sello = new byte[1][];
		if (opciones.isSolicitarSelloTiempo() && tsaUrl != null) {
			// DSS calls this source during signDocument with the digest to stamp; any failure is
			// rethrown as DSSException and aborts the signature.
			servicio.setTspSource((algoritmo, huella) -> {
				try {
					sello[0] = pedirSello(algoritmo, huella);
					return new TimestampBinary(sello[0]);
				} catch (Exception e) {
					throw new DSSException("No se ha podido obtener el sello de tiempo de " + tsaUrl + ": " + e.getMessage(), e);
				}
			});
			p.setSignatureLevel(nivelT);
		} else {
			p.setSignatureLevel(nivelB);
		}
		SignatureVO s = new SignatureVO();
		DSSDocument firmado;
		// The token connection is closed when the block ends; a null store password becomes an
		// empty char array through clave.
		try (KeyStoreSignatureTokenConnection token = new KeyStoreSignatureTokenConnection(new File(keystorePath),
				keystoreType, new KeyStore.PasswordProtection(clave(keystorePass)))) {
			// With an alias, the key is read with keyPass and the null check below reports a
			// missing alias; without one, the first key listed is taken.
			DSSPrivateKeyEntry clave = (alias != null) ? token.getKey(alias, new KeyStore.PasswordProtection(clave(keyPass)))
				: token.getKeys().get(0);
			if (clave == null) {
				throw new KeyStoreException("No existe la clave '" + alias + "' en " + keystorePath);
			}
			p.setSigningCertificate(clave.getCertificate());
			p.setCertificateChain(clave.getCertificateChain());
			p.setDigestAlgorithm(DigestAlgorithm.SHA256);
			// The date set here is read back after signing, so signatureTime equals the signing
			// date embedded in the signature.
			p.bLevel().setSigningDate(new Date());
			DSSDocument doc = new InMemoryDocument(datos, "documento");
			// Two steps: getDataToSign builds the bytes to sign, the token signs them with
			// SHA-256, and signDocument embeds the value (and, at level -T, calls the TSP source
			// above).
			firmado = servicio.signDocument(doc, p, token.sign(servicio.getDataToSign(doc, p), DigestAlgorithm.SHA256, clave));
			s.signer = clave.getCertificate().getCertificate();
		}
		byte[] firma = DSSUtils.toByteArray(firmado);
		s.signatureTime = p.bLevel().getSigningDate();
		s.validity = SignatureVO.VALIDA;
		// The hash is taken over the input data, not over the signed output, so for PAdES it is
		// the hash of the unsigned PDF.
		s.signedHash = b64(DSSUtils.digest(DigestAlgorithm.SHA256, datos));
		s.signedHashAlgorithm = DigestAlgorithm.SHA256.getJavaName();
		s.signatureB64 = b64(firma);
		// Only set if DSS actually called the TSP source, which fills tsa, tsaTime and
		// tsaSignerInfo.
		if (sello[0] != null) {
			datosSello(s, sello[0]);
		}
		// Validated at the current time; when the context has no responder for the signer,
		// anadirOcsp leaves the signature unchanged.
		if (opciones.isSolicitarValidacionCertificados()) {
			anadirOcsp(s, certRaiz, ocsp, new Date());
		}
		SignaturesVO r = new SignaturesVO();
		r.signatures.add(s);
		r.signatureB64 = s.signatureB64;
		r.documentoFirmado = adjunta ? firma : datos;
		// With a single signature, resumir copies that signature's data and validity into the
		// result.
		r.resumir();
		_log.debug(".firmar() Firmado en " + p.getSignatureLevel() + " con " + CertificateOperations.toDebugStringFor(s.signer, false));
		return r;
	}

	// ---------------------------------------------------------------- Verificación

	/**
	 * Verifica una firma CAdES (detached; si el documento es null, se usa el contenido que traiga):
	 * la firma contra el documento, el sello de tiempo incrustado y el certificado (cadena y OCSP),
	 * según los indicadores. Con <code>completar</code> añade a la firma el sello de tiempo y a los
	 * datos la respuesta OCSP que pidan las opciones y le falten, tras comprobar la cadena del firmante.
	 */
	public SignaturesVO verifyDetachedCAdES(String firmaB64, byte[] documento, OcspServerContext ocsp,
			X509Certificate certRaiz, OpcionesFirma opciones, boolean verificarFirma, boolean verificarCertificado,
			boolean verificarSello, boolean completar) throws Exception {
		if (opciones == null) {
			opciones = new OpcionesFirma();
		}
		// The MIME decoder accepts Base64 with line breaks, as signatures are often stored that
		// way.
		byte[] cms = Base64.getMimeDecoder().decode(firmaB64);
		// A given document is used as the detached content; without one, only content carried
		// inside the CMS is available, and hayContenido is false for a purely detached signature.
		CMSSignedData sd = (documento != null) ? new CMSSignedData(new CMSProcessableByteArray(documento), cms)
			: new CMSSignedData(cms);
		boolean hayContenido = sd.getSignedContent() != null;
		SignaturesVO r = new SignaturesVO();
		List<SignerInformation> firmantes = new ArrayList<SignerInformation>();
		boolean cambiada = false;
		for (SignerInformation si : sd.getSignerInfos().getSigners()) {
			SignatureVO s = new SignatureVO();
			s.validity = SignatureVO.VALIDA;
			@SuppressWarnings("unchecked")
			Collection<X509CertificateHolder> certs = sd.getCertificates().getMatches(si.getSID());
			if (certs.isEmpty()) {
				throw new CMSException("La firma no contiene el certificado del firmante");
			}
			s.signer = new JcaX509CertificateConverter().getCertificate(certs.iterator().next());
			// Kept because the signature timestamp stamps this value: comprobarSello compares the
			// stamp's imprint with its hash.
			s.valorFirma = si.getSignature();
			Attribute a = atributo(si.getSignedAttributes(), CMSAttributes.signingTime);
			// An absent signing-time attribute leaves null here; fechaReferencia never uses this
			// date.
			s.signatureTime = (a != null) ? Time.getInstance(a.getAttrValues().getObjectAt(0)).getDate() : null;
			a = atributo(si.getSignedAttributes(), CMSAttributes.messageDigest);
			if (a != null) {
				s.signedHash = b64(ASN1OctetString.getInstance(a.getAttrValues().getObjectAt(0)).getOctets());
			}
			s.signedHashAlgorithm = DigestAlgorithm.forOID(si.getDigestAlgOID()).getJavaName();
			// Order matters: a skipped check or a missing document gives INDETERMINADA, and only
			// with both present is the signature verified cryptographically.
			if (!verificarFirma) {
				s.rebajar(SignatureVO.INDETERMINADA, COD_NO_COMPROBADA, "Firma no comprobada");
			} else if (!hayContenido) {
				s.rebajar(SignatureVO.INDETERMINADA, COD_NO_COMPROBADA, "Sin el documento no se puede comprobar la firma");
			} else {
				comprobarFirma(s, si);
			}
			// An embedded signature timestamp is always read into the signature; it is verified
			// only when verificarSello is set, against the signature value alone.
			a = atributo(si.getUnsignedAttributes(), PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
			if (a != null) {
				TimeStampToken tst = datosSello(s, a.getAttrValues().getObjectAt(0).toASN1Primitive().getEncoded());
				if (verificarSello) {
					comprobarSello(s, tst, Collections.singletonList(s.valorFirma), Collections.<byte[]>emptyList());
				}
			}
			// Computed after the embedded stamp is read and before any stamp is added, so the
			// certificate is checked at that stamp's time if there is one; otherwise at the
			// options date, or now.
			Date fecha = fechaReferencia(s, opciones);
			if (verificarCertificado) {
				comprobarCertificado(s, certRaiz, ocsp, fecha);
			}
			if (completar && opciones.isSolicitarSelloTiempo() && s.tsa == null && tsaUrl != null) {
				byte[] token = pedirSello(DigestAlgorithm.SHA256, DSSUtils.digest(DigestAlgorithm.SHA256, s.valorFirma));
				AttributeTable ua = si.getUnsignedAttributes();
				ASN1Primitive valor = ASN1Primitive.fromByteArray(token);
				// If the signer has no unsigned attributes, a new table is built with the
				// timestamp as its only entry; otherwise add returns a new table with the
				// timestamp added.
				ua = (ua == null) ? new AttributeTable(new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken,
					new DERSet(valor))) : ua.add(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, valor);
				// replaceUnsignedAttributes returns a new SignerInformation; firmantes collects
				// each signer, changed or not, in order so the CMS can be rebuilt with all of
				// them.
				si = SignerInformation.replaceUnsignedAttributes(si, ua);
				datosSello(s, token);
				cambiada = true;
			}
			if (completar && opciones.isSolicitarValidacionCertificados() && s.ocsp == null) {
				comprobarCertificado(s, certRaiz, ocsp, fecha);
			}
			firmantes.add(si);
			r.signatures.add(s);
		}
		// The CMS is re-encoded only when a timestamp was added; otherwise the caller's Base64
		// string is returned as it came, line breaks included.
		if (cambiada) {
			firmaB64 = b64(CMSSignedData.replaceSigners(sd, new SignerInformationStore(firmantes)).getEncoded());
		}
		for (SignatureVO s : r.signatures) {
			s.signatureB64 = firmaB64;
		}
		r.signatureB64 = firmaB64;
		// Null when the content came inside the signature.
		r.documentoFirmado = documento;
		r.resumir();
		return r;
	}

	/** Verifica un documento XML con firmas XAdES (enveloped o enveloping) con DSS. */
	public SignaturesVO verifyAttachedXAdES(byte[] xml, OcspServerContext ocsp, X509Certificate certRaiz,
			OpcionesFirma opciones, boolean verificarFirma, boolean verificarCertificado, boolean verificarSello,
			boolean completar) throws Exception {
		if (opciones == null) {
			opciones = new OpcionesFirma();
		}
		// DSS detects the format and lists every signature in the XML.
		SignedDocumentValidator validador = SignedDocumentValidator.fromDocument(new InMemoryDocument(xml));
		validador.setCertificateVerifier(new CommonCertificateVerifier());
		SignaturesVO r = new SignaturesVO();
		for (AdvancedSignature firma : validador.getSignatures()) {
			SignatureVO s = new SignatureVO();
			s.validity = SignatureVO.VALIDA;
			// Computes the cryptographic check that getSignatureCryptographicVerification returns
			// below.
			firma.checkSignatureIntegrity();
			// A signature without an identifiable signing certificate aborts the whole
			// verification rather than marking that one signature.
			if (firma.getSigningCertificateToken() == null) {
				throw new CertificateException("La firma XAdES no contiene el certificado del firmante");
			}
			s.signer = firma.getSigningCertificateToken().getCertificate();
			s.signatureTime = firma.getSigningTime();
			s.valorFirma = firma.getSignatureValue();
			// Each signature's signatureB64 is the whole XML document, not the signature element
			// alone.
			s.signatureB64 = b64(xml);
			for (ReferenceValidation ref : firma.getReferenceValidations()) {
				// Only the first REFERENCE digest that has a value is kept, so with several
				// references the signed hash describes only one of them.
				if (ref.getType() == DigestMatcherType.REFERENCE && ref.getDigest() != null && s.signedHash == null) {
					s.signedHash = b64(ref.getDigest().getValue());
					s.signedHashAlgorithm = ref.getDigest().getAlgorithm().getJavaName();
				}
			}
			SignatureCryptographicVerification cv = firma.getSignatureCryptographicVerification();
			if (!verificarFirma) {
				s.rebajar(SignatureVO.INDETERMINADA, COD_NO_COMPROBADA, "Firma no comprobada");
			} else if (!cv.isSignatureValid()) {
				s.rebajar(SignatureVO.NO_VALIDA, COD_FIRMA, "La firma XAdES no es válida: " + cv.getErrorMessage());
			}
			// Only the first signature timestamp is read. Empty lists make comprobarSello check
			// only the TSA signature and trust, while the imprint check is left to DSS.
			List<TimestampToken> sellos = firma.getSignatureTimestamps();
			if (!sellos.isEmpty()) {
				TimestampToken t = sellos.get(0);
				TimeStampToken tst = datosSello(s, t.getEncoded());
				if (verificarSello) {
					comprobarSello(s, tst, Collections.<byte[]>emptyList(), Collections.<byte[]>emptyList());
					// Runs even after comprobarSello has lowered the signature; a NO_VALIDA reason
					// recorded earlier is kept by rebajar.
					if (!t.isMessageImprintDataIntact()) {
						s.rebajar(SignatureVO.NO_VALIDA, COD_SELLO, "El sello de tiempo no corresponde a la firma");
					}
				}
			}
			Date fecha = fechaReferencia(s, opciones);
			if (verificarCertificado) {
				comprobarCertificado(s, certRaiz, ocsp, fecha);
			}
			// Only the OCSP data is added to the result, without a chain check; the XML itself is
			// not changed, and this method adds no timestamp.
			if (completar && opciones.isSolicitarValidacionCertificados() && s.ocsp == null) {
				anadirOcsp(s, certRaiz, ocsp, fecha);
			}
			r.signatures.add(s);
		}
		r.signatureB64 = b64(xml);
		r.documentoFirmado = xml;
		r.resumir();
		return r;
	}

	/**
	 * Verifies with the signer's certificate; a mismatched digest or signature gives false or
	 * CMSException, and both become NO_VALIDA with COD_FIRMA.
	 */
	private static void comprobarFirma(SignatureVO s, SignerInformation si) throws Exception {
		try {
			if (!si.verify(new JcaSimpleSignerInfoVerifierBuilder().build(s.signer))) {
				s.rebajar(SignatureVO.NO_VALIDA, COD_FIRMA, "La firma no corresponde al documento o está alterada");
			}
		} catch (CMSVerifierCertificateNotValidException e) {
			// BouncyCastle raises this when the certificate was not valid at the signing time; it
			// is caught before the general CMSException, so it gets COD_CERTIFICADO.
			s.rebajar(SignatureVO.NO_VALIDA, COD_CERTIFICADO, "El certificado no estaba vigente en la fecha de firma");
		} catch (CMSException e) {
			s.rebajar(SignatureVO.NO_VALIDA, COD_FIRMA, "La firma no corresponde al documento o está alterada: " + e.getMessage());
		}
	}

	/** Fecha a la que se valida el certificado: la del sello, la de las opciones o ahora. */
	private static Date fechaReferencia(SignatureVO s, OpcionesFirma opciones) {
		// For example, a stamp generated at 10:00 makes the certificate be judged at 10:00 even if
		// it expired later; without a stamp, the options date is used, else the current time.
		return (s.tsaTime != null) ? s.tsaTime : (opciones.getFechaValidacion() != null) ? opciones.getFechaValidacion() : new Date();
	}

	/** Cadena del firmante contra el almacén de confianza y, si hay respondedor, OCSP. */
	private void comprobarCertificado(SignatureVO s, X509Certificate certRaiz, OcspServerContext ocsp, Date fecha)
			throws Exception {
		// A missing trust store does not stop the OCSP step below; only a failed chain check
		// returns before it.
		if (truststoreFilePath == null) {
			s.rebajar(SignatureVO.INDETERMINADA, COD_NO_COMPROBADA, "Sin almacén de confianza no se puede comprobar el certificado");
		} else {
			try {
				KeyStore ts = getTruststore();
				CertificateOperations.verifyCertificationChain(CertificateOperations.buildCertPath(s.signer, ts, null),
					CertificateOperations.getPublicCertsFrom(ts), fecha);
			} catch (GeneralSecurityException e) {
				s.rebajar(SignatureVO.NO_VALIDA, COD_CERTIFICADO, "El certificado del firmante no es válido o no es de confianza: " + e.getMessage());
				return;
			}
		}
		anadirOcsp(s, certRaiz, ocsp, fecha);
	}

	/** Pide el estado OCSP del firmante y lo guarda en la firma; revocado a la fecha la invalida. */
	private void anadirOcsp(SignatureVO s, X509Certificate certRaiz, OcspServerContext ocsp, Date fecha) throws Exception {
		// Uses the cache. A null result means the context has no responder for this signer, so
		// nothing is recorded and the validity stays as it was.
		CertificateValidityVO v = checkCertificateValidity(s.signer, certRaiz, fecha, ocsp, true);
		if (v == null) {
			_log.debug(".anadirOcsp() Sin respondedor OCSP para " + CertificateOperations.toDebugStringFor(s.signer, false));
			return;
		}
		s.ocsp = v.ocspResponse;
		s.ocspTime = v.ocspResponseDate;
		s.ocspSignerInfo = v.ocspSignerDescription;
		// The status is already adjusted to the given date by aFecha. REVOKED makes the signature
		// NO_VALIDA, UNKNOWN makes it INDETERMINADA with the responder's message, and any other
		// status leaves it unchanged.
		if (v.getActualStatus() == CertificateValidityVO.CertValidityStatus.REVOKED) {
			s.rebajar(SignatureVO.NO_VALIDA, COD_REVOCADO, "El certificado del firmante está revocado desde " + v.revocationDate);
		} else if (v.getActualStatus() == CertificateValidityVO.CertValidityStatus.UNKNOWN) {
			s.rebajar(SignatureVO.INDETERMINADA, COD_NO_COMPROBADA, v.message);
		}
	}

	/**
	 * A signer without signed or unsigned attributes has a null table; null is returned so callers
	 * treat it as a missing attribute.
	 */
	private static Attribute atributo(AttributeTable tabla, ASN1ObjectIdentifier oid) {
		return (tabla != null) ? tabla.get(oid) : null;
	}

	// ---------------------------------------------------------------- Sellos de tiempo

	/** Sello de tiempo (TimeStampToken DER) de la TSA configurada sobre la huella SHA-256 de los datos. */
	public byte[] generateTSA(byte[] datos) throws Exception {
		// The request carries only the SHA-256 hash, so the TSA never receives the data itself.
		return pedirSello(DigestAlgorithm.SHA256, DSSUtils.digest(DigestAlgorithm.SHA256, datos));
	}

	/** Verifica un sello de tiempo sobre el documento: firma de la TSA, confianza y huella. */
	public SignatureVO verifyTSA(byte[] tsa, byte[] documento) throws Exception {
		// signer is the TSA certificate and may be null when it is found neither in the stamp nor
		// in the trust store; comprobarSello then marks the stamp NO_VALIDA.
		SignatureVO s = new SignatureVO();
		s.validity = SignatureVO.VALIDA;
		TimeStampToken tst = datosSello(s, tsa);
		s.signer = certificadoSello(tst);
		s.signatureTime = s.tsaTime;
		s.signatureB64 = b64(tsa);
		s.signedHash = b64(tst.getTimeStampInfo().getMessageImprintDigest());
		s.signedHashAlgorithm = DigestAlgorithm.forOID(tst.getTimeStampInfo().getMessageImprintAlgOID().getId()).getJavaName();
		// With no document there is nothing to compare, so only the TSA signature and trust are
		// checked.
		comprobarSello(s, tst, (documento != null) ? Collections.singletonList(documento) : Collections.<byte[]>emptyList(),
			Collections.<byte[]>emptyList());
		return s;
	}

	/**
	 * Añade a las firmas un sello de tiempo recibido aparte. Si se verifica, debe sellar el valor de
	 * una firma, la firma completa o el documento firmado.
	 */
	public void decodeTSInfo(SignaturesVO firmas, byte[] tsa, boolean verificar) throws Exception {
		// The result set always takes the new stamp's data; each signature takes it only if it has
		// no stamp yet, so embedded stamps are kept.
		TimeStampToken tst = datosSello(firmas, tsa);
		List<byte[]> datos = new ArrayList<byte[]>();
		List<byte[]> huellas = new ArrayList<byte[]>();
		// Candidates are the whole signature, each signature value (hashed by comprobarSello) and
		// each signed hash (compared as is, not hashed again).
		if (firmas.signatureB64 != null) {
			datos.add(Base64.getMimeDecoder().decode(firmas.signatureB64));
		}
		for (SignatureVO s : firmas.signatures) {
			if (s.tsa == null) {
				datosSello(s, tsa);
			}
			if (s.valorFirma != null) {
				datos.add(s.valorFirma);
			}
			if (s.signedHash != null) {
				// The standard decoder matches b64, which produced every signedHash.
				huellas.add(Base64.getDecoder().decode(s.signedHash));
			}
		}
		if (verificar) {
			// The check runs on a scratch object so that a pass changes nothing; a failure is then
			// applied through rebajar, which only lowers the validity.
			SignatureVO res = new SignatureVO();
			res.validity = SignatureVO.VALIDA;
			comprobarSello(res, tst, datos, huellas);
			if (res.validity != SignatureVO.VALIDA) {
				firmas.rebajar(res.validity, res.validityReasonCode, res.validityReasonMessage);
				for (SignatureVO s : firmas.signatures) {
					s.rebajar(res.validity, res.validityReasonCode, res.validityReasonMessage);
				}
			}
		}
	}

	/**
	 * Any failure, including no configured TSA, a rejected request or a response that does not
	 * match the request, propagates as an exception.
	 */
	private byte[] pedirSello(DigestAlgorithm algoritmo, byte[] huella) throws Exception {
		if (tsaUrl == null) {
			throw new IllegalStateException("No hay TSA configurada");
		}
		TimeStampRequestGenerator gen = new TimeStampRequestGenerator();
		// Asks the TSA to include its certificate in the token; without it, certificadoSello must
		// find the certificate in the trust store.
		gen.setCertReq(tsaRequireCert);
		if (tsaPolicy != null && tsaPolicy.length() > 0) {
			gen.setReqPolicy(new ASN1ObjectIdentifier(tsaPolicy));
		}
		// A random 64-bit nonce ties the response to this request; resp.validate below checks the
		// response against the request.
		TimeStampRequest req = gen.generate(new ASN1ObjectIdentifier(algoritmo.getOid()), huella,
			new BigInteger(64, new SecureRandom()));
		TimeStampResponse resp = new TimeStampResponse(OcspServerContext.enviarPost(tsaUrl, "application/timestamp-query",
			req.getEncoded(), tsaTimeout, tsaUsername, tsaPassword));
		// A null token means the TSA refused the request, and its status and status text go into
		// the message.
		if (resp.getTimeStampToken() == null) {
			throw new TSPException("La TSA ha rechazado la petición (" + resp.getStatus() + "): " + resp.getStatusString());
		}
		resp.validate(req);
		return resp.getTimeStampToken().getEncoded();
	}

	/** Lee el sello y pone en la firma el sello, su fecha y la TSA. */
	private TimeStampToken datosSello(SignatureVO s, byte[] tsa) throws Exception {
		// The raw token is stored as given, so the value returned by getTsa can be passed back to
		// verifyTSA or decodeTSInfo.
		TimeStampToken tst = new TimeStampToken(new CMSSignedData(tsa));
		s.tsa = tsa;
		s.tsaTime = tst.getTimeStampInfo().getGenTime();
		X509Certificate c = certificadoSello(tst);
		// The TSA description is the certificate subject; without a certificate it falls back to
		// the TSA name inside the token, and otherwise it stays null.
		s.tsaSignerInfo = (c != null) ? c.getSubjectX500Principal().toString()
			: (tst.getTimeStampInfo().getTsa() != null) ? tst.getTimeStampInfo().getTsa().toString() : null;
		return tst;
	}

	/** Certificado de la TSA: el que trae el sello o, si no lo trae, el del almacén de confianza. */
	private X509Certificate certificadoSello(TimeStampToken tst) throws Exception {
		@SuppressWarnings("unchecked")
		Collection<X509CertificateHolder> propios = tst.getCertificates().getMatches(tst.getSID());
		if (!propios.isEmpty()) {
			return new JcaX509CertificateConverter().getCertificate(propios.iterator().next());
		}
		for (X509Certificate c : certsConfianza()) {
			if (tst.getSID().match(new JcaX509CertificateHolder(c))) {
				return c;
			}
		}
		return null;
	}

	/** Comprueba firma y confianza de la TSA y que el sello corresponda a unos datos o huellas (si se dan). */
	private void comprobarSello(SignatureVO s, TimeStampToken tst, List<byte[]> datos, List<byte[]> huellas) throws Exception {
		// Checks run in order: certificate found, TSA signature, trust, then imprint. Each failure
		// returns, so the signature records a single reason.
		X509Certificate c = certificadoSello(tst);
		if (c == null) {
			s.rebajar(SignatureVO.NO_VALIDA, COD_SELLO, "No se encuentra el certificado de la TSA");
			return;
		}
		try {
			// Verifies the token's signature with the TSA certificate; a TSPException marks the
			// stamp NO_VALIDA.
			tst.validate(new JcaSimpleSignerInfoVerifierBuilder().build(c));
		} catch (TSPException e) {
			s.rebajar(SignatureVO.NO_VALIDA, COD_SELLO, "El sello de tiempo no es válido: " + e.getMessage());
			return;
		}
		List<X509Certificate> confianza = certsConfianza();
		// Without a configured trust store this test is skipped, so any TSA with a valid signature
		// passes; with one, the certificate or its issuer must be in the store.
		if (truststoreFilePath != null && !confianza.contains(c) && OcspServerContext.buscarEmisor(c, confianza) == null) {
			s.rebajar(SignatureVO.NO_VALIDA, COD_SELLO, "La TSA del sello no es de confianza");
			return;
		}
		// With nothing to compare, a valid and trusted stamp is accepted on those grounds alone.
		if (datos.isEmpty() && huellas.isEmpty()) {
			return;
		}
		byte[] imprint = tst.getTimeStampInfo().getMessageImprintDigest();
		// The data is hashed with the stamp's own imprint algorithm; signed hashes are compared
		// raw, so one made with another algorithm never matches.
		MessageDigest md = MessageDigest.getInstance(
			DigestAlgorithm.forOID(tst.getTimeStampInfo().getMessageImprintAlgOID().getId()).getJavaName());
		// For example, a stamp over a signature value matches when that value is among the data,
		// because its hash equals the imprint; the first match ends the check.
		for (byte[] d : datos) {
			if (Arrays.equals(imprint, md.digest(d))) {
				return;
			}
		}
		for (byte[] h : huellas) {
			if (Arrays.equals(imprint, h)) {
				return;
			}
		}
		s.rebajar(SignatureVO.NO_VALIDA, COD_SELLO, "El sello de tiempo no corresponde a los datos sellados");
	}

	// ---------------------------------------------------------------- OCSP

	/** Interpreta una respuesta OCSP del certificado (emisor null: se busca en el almacén de confianza). */
	public CertificateValidityVO verifyOCSP(X509Certificate cert, X509Certificate emisor, byte[] ocsp) throws Exception {
		// The trust store certificates are passed along so the responder's signature and the
		// issuer can be checked against them.
		return OcspServerContext.interpretarRespuesta(cert, emisor, ocsp, certsConfianza());
	}

	/**
	 * Estado del certificado a la fecha dada según el respondedor OCSP que le corresponda en el
	 * contexto; null si no hay respondedor para él. El emisor es <code>certRaiz</code> o se busca.
	 */
	public CertificateValidityVO checkCertificateValidity(X509Certificate cert, X509Certificate certRaiz, Date fecha,
			OcspServerContext ocsp, boolean usarCache) throws Exception {
		// A null context or a certificate without a configured responder returns null; callers
		// take that to mean no OCSP check.
		OcspServerContext.OcspServerConfig cfg = (ocsp != null) ? ocsp.buscarConfig(cert) : null;
		if (cfg == null) {
			return null;
		}
		// The responder's trusted certificates and the trust store are merged, and the HashSet
		// removes duplicates.
		Set<X509Certificate> confiables = new HashSet<X509Certificate>(cfg.getConfiables());
		confiables.addAll(certsConfianza());
		// The issuer is taken from certRaiz, then from the responder's configuration, then from
		// the trusted set; if all three fail, the call throws.
		X509Certificate emisor = (certRaiz != null) ? certRaiz : cfg.buscarEmisor(cert);
		if (emisor == null) {
			emisor = OcspServerContext.buscarEmisor(cert, confiables);
		}
		if (emisor == null) {
			throw new CertificateException("No se encuentra el emisor de " + CertificateOperations.toDebugStringFor(cert, true));
		}
		// Two cache levels: an already interpreted status, then a raw response. The responder is
		// asked only when both miss, and ocsp cannot be null here because cfg came from it.
		String clave = OcspServerContext.clave(cert);
		CertificateValidityVO v = usarCache ? ocsp.consultarCache(clave) : null;
		if (v == null) {
			byte[] resp = usarCache ? ocsp.consultarRespuestaCache(clave) : null;
			v = OcspServerContext.interpretarRespuesta(cert, emisor, (resp != null) ? resp : cfg.consultar(cert, emisor), confiables);
			if (usarCache) {
				ocsp.guardarCache(clave, v);
			}
		}
		_log.debug(".checkCertificateValidity() " + CertificateOperations.toDebugStringFor(cert, false) + " -> " + v);
		// The cached status is adjusted to each call's date, so one cached answer serves checks at
		// different dates.
		return v.aFecha(fecha);
	}

	// ---------------------------------------------------------------- Almacenes y configuración

	public KeyStore getTruststore() throws GeneralSecurityException {
		// Loaded on first use; a null type means JKS, and an IOException is wrapped as a
		// KeyStoreException.
		if (truststore == null) {
			try {
				truststore = CertificateOperations.loadKeyStore(null, truststoreFilePath,
					(truststoreType != null) ? truststoreType : "JKS", truststorePass);
			} catch (IOException e) {
				throw new KeyStoreException("No se ha podido cargar el almacén de confianza '" + truststoreFilePath + "': " + e.getMessage(), e);
			}
		}
		return truststore;
	}

	/**
	 * Load failures are only logged here and give an empty list, so TSA certificate lookups just
	 * find nothing, whereas comprobarCertificado reads the store directly and records the error.
	 */
	private List<X509Certificate> certsConfianza() {
		if (truststoreFilePath == null) {
			return Collections.emptyList();
		}
		try {
			return Arrays.asList(CertificateOperations.getPublicCertsFrom(getTruststore()));
		} catch (GeneralSecurityException e) {
			_log.warn(".certsConfianza() " + e.getMessage());
			return Collections.emptyList();
		}
	}

	/**
	 * A null password becomes an empty char array.
	 */
	private static char[] clave(String s) {
		return (s != null) ? s.toCharArray() : new char[0];
	}

	/**
	 * The standard encoder emits no line breaks, unlike the MIME decoder used for input.
	 */
	private static String b64(byte[] b) {
		return Base64.getEncoder().encodeToString(b);
	}

	public String getTsaUrl() {
		return tsaUrl;
	}

	/**
	 * A null URL turns off timestamping in firmar and in completion.
	 */
	public void setTsaUrl(String tsaUrl) {
		this.tsaUrl = tsaUrl;
	}

	public void setTsaUsername(String tsaUsername) {
		this.tsaUsername = tsaUsername;
	}

	public void setTsaPassword(String tsaPassword) {
		this.tsaPassword = tsaPassword;
	}

	public void setTsaPolicy(String tsaPolicy) {
		this.tsaPolicy = tsaPolicy;
	}

	public void setTsaRequireCert(boolean tsaRequireCert) {
		this.tsaRequireCert = tsaRequireCert;
	}

	public void setTsaTimeout(Integer tsaTimeout) {
		this.tsaTimeout = tsaTimeout;
	}

	/**
	 * Clearing the cached store makes the next getTruststore reload with the new path; the type
	 * and password setters do the same.
	 */
	public void setTruststoreFilePath(String truststoreFilePath) {
		this.truststoreFilePath = truststoreFilePath;
		this.truststore = null;
	}

	public void setTruststoreType(String truststoreType) {
		this.truststoreType = truststoreType;
		this.truststore = null;
	}

	public void setTruststorePass(String truststorePass) {
		this.truststorePass = truststorePass;
		this.truststore = null;
	}
}
