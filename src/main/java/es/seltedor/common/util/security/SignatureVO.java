package es.seltedor.common.util.security;

import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * Datos de una firma (o de un sello de tiempo) tras firmarla o verificarla. Validez: 0 válida,
 * 1 no válida, 2 no comprobada o indeterminada.
 */
public class SignatureVO {

	public static final short VALIDA = 0;
	public static final short NO_VALIDA = 1;
	public static final short INDETERMINADA = 2;

	X509Certificate signer;
	Date signatureTime;
	short validity = INDETERMINADA;
	int validityReasonCode;
	String validityReasonMessage;
	/** Huella firmada en Base64 y su algoritmo. */
	String signedHash;
	String signedHashAlgorithm;
	byte[] tsa;
	Date tsaTime;
	String tsaSignerInfo;
	byte[] ocsp;
	Date ocspTime;
	String ocspSignerInfo;
	String signatureB64;
	/** Valor de la firma (lo que sella un sello de tiempo de firma). */
	byte[] valorFirma;

	/** Rebaja la validez (0 a 2 a 1) y guarda el primer motivo de la peor. */
	void rebajar(short validez, int codigo, String motivo) {
		if (validity == VALIDA || (validity == INDETERMINADA && validez == NO_VALIDA)
				|| (validity == validez && validityReasonMessage == null)) {
			validity = validez;
			validityReasonCode = codigo;
			validityReasonMessage = motivo;
		}
	}

	public X509Certificate getSigner() {
		return signer;
	}

	public Date getSignatureTime() {
		return signatureTime;
	}

	public short getValidity() {
		return validity;
	}

	public int getValidityReasonCode() {
		return validityReasonCode;
	}

	public String getValidityReasonMessage() {
		return validityReasonMessage;
	}

	public String getSignedHash() {
		return signedHash;
	}

	public String getSignedHashAlgorithm() {
		return signedHashAlgorithm;
	}

	public byte[] getTsa() {
		return tsa;
	}

	public Date getTsaTime() {
		return tsaTime;
	}

	public String getTsaSignerInfo() {
		return tsaSignerInfo;
	}

	public byte[] getOcsp() {
		return ocsp;
	}

	public Date getOcspTime() {
		return ocspTime;
	}

	public String getOcspSignerInfo() {
		return ocspSignerInfo;
	}

	public String getSignatureB64() {
		return signatureB64;
	}
}
