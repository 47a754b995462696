package es.seltedor.common.util.security;

import java.util.ArrayList;
import java.util.List;

/**
 * Resultado de firmar o verificar un documento: la lista de firmas y los datos del conjunto (la
 * firma completa, el documento firmado, la peor validez y los datos de la primera firma).
 */
public class SignaturesVO extends SignatureVO {

	final List<SignatureVO> signatures = new ArrayList<SignatureVO>();
	byte[] documentoFirmado;

	public List<SignatureVO> getSignatures() {
		return signatures;
	}

	public byte[] getDocumentoFirmado() {
		return documentoFirmado;
	}

	/** Toma del conjunto de firmas la peor validez y los datos de la primera. */
	void resumir() {
		validity = VALIDA;
		validityReasonMessage = null;
		if (signatures.isEmpty()) {
			rebajar(NO_VALIDA, 1, "No se han encontrado firmas");
			return;
		}
		SignatureVO p = signatures.get(0);
		signer = p.signer;
		signatureTime = p.signatureTime;
		signedHash = p.signedHash;
		signedHashAlgorithm = p.signedHashAlgorithm;
		tsa = p.tsa;
		tsaTime = p.tsaTime;
		tsaSignerInfo = p.tsaSignerInfo;
		ocsp = p.ocsp;
		ocspTime = p.ocspTime;
		ocspSignerInfo = p.ocspSignerInfo;
		for (SignatureVO s : signatures) {
			rebajar(s.validity, s.validityReasonCode, s.validityReasonMessage);
		}
	}
}
