package es.seltedor.common.util.security;

import java.io.Serializable;
import java.security.cert.X509Certificate;
import java.util.Date;

/** Estado de un certificado según una respuesta OCSP. */
public class CertificateValidityVO implements Serializable {

	private static final long serialVersionUID = 1L;

	/** CONFIRMED: vigente (no revocado); REVOKED: revocado; UNKNOWN: desconocido o respuesta no fiable. */
	public enum CertValidityStatus { CONFIRMED, REVOKED, UNKNOWN }

	X509Certificate certificate;
	CertValidityStatus status = CertValidityStatus.UNKNOWN;
	String message;
	Date revocationDate;
	Date ocspResponseDate;
	String ocspSignerDescription;
	byte[] ocspResponse;
	/** Fecha a la que se pidió la validez (null: la del OCSP). */
	Date fechaReferencia;

	/** Estado a la fecha de referencia: revocado después de ella cuenta como vigente. */
	public CertValidityStatus getActualStatus() {
		if (status == CertValidityStatus.REVOKED && fechaReferencia != null && revocationDate != null
				&& revocationDate.after(fechaReferencia)) {
			return CertValidityStatus.CONFIRMED;
		}
		return status;
	}

	/** Vigente y no revocado a esa fecha (null es ahora). */
	public boolean isValidOn(Date fecha) {
		Date f = (fecha != null) ? fecha : new Date();
		if (certificate != null && (f.before(certificate.getNotBefore()) || f.after(certificate.getNotAfter()))) {
			return false;
		}
		if (status == CertValidityStatus.REVOKED) {
			return revocationDate != null && f.before(revocationDate);
		}
		return status == CertValidityStatus.CONFIRMED;
	}

	CertificateValidityVO aFecha(Date fecha) {
		CertificateValidityVO c = new CertificateValidityVO();
		c.certificate = certificate;
		c.status = status;
		c.message = message;
		c.revocationDate = revocationDate;
		c.ocspResponseDate = ocspResponseDate;
		c.ocspSignerDescription = ocspSignerDescription;
		c.ocspResponse = ocspResponse;
		c.fechaReferencia = fecha;
		return c;
	}

	public Date getRevocationDate() {
		return revocationDate;
	}

	public Date getOcspResponseDate() {
		return ocspResponseDate;
	}

	public String getOcspSignerDescription() {
		return ocspSignerDescription;
	}

	@Override
	public String toString() {
		return "CertificateValidityVO{estado=" + status + ", revocacion=" + revocationDate + ", respuesta="
			+ ocspResponseDate + ", firmante=" + ocspSignerDescription + ", mensaje=" + message + "}";
	}
}
