/*
 * Verifies detached CAdES and attached XAdES signatures, produces server-side PAdES, XAdES or
 * CAdES signatures and requests timestamps, all on top of a SignerByDss and the Bouncy Castle
 * provider. Each public entry point gets a SignerByDss freshly built from the client's
 * configuration by getSignerDs, then turns the signer's SignaturesVO results into FirmaVO entries
 * inside an ArrayListFirmasVO. The FirmaVO holder fields come from a certificate interpreter and
 * from the X.509 fields. Certificates are judged by verificarCertificado in three gated stages:
 * holder decoding, validity plus PKIX chain against the truststore, then an OCSP-backed status
 * check. The OCSP server context is built lazily from per-provider configuration keys and kept in
 * a field. clientId must be set through init before any call that reads configuration.
 */
package es.seltedor.sle.commons.pki.seltedor;

import es.seltedor.common.util.commons.BasicTypesOperations;
import es.seltedor.common.util.commons.BasicValidations;
import es.seltedor.common.util.debug.DebugOperations;
import es.seltedor.common.util.interpretador.FactoriaInterpretador;
import es.seltedor.common.util.interpretador.InterpretadorCertificados;
import es.seltedor.common.util.interpretador.SleFactoriaInterpretador;
import es.seltedor.common.util.interpretador.exception.InterpretadorException;
import es.seltedor.common.util.interpretador.logger.AdaptadorLog4j;
import es.seltedor.common.util.interpretador.vo.CertificadoVO;
import es.seltedor.common.util.security.CMSSignerByBC;
import es.seltedor.common.util.security.CertificateOperations;
import es.seltedor.common.util.security.CertificateValidityVO;
import es.seltedor.common.util.security.OcspServerContext;
import es.seltedor.common.util.security.SignatureVO;
import es.seltedor.common.util.security.SignaturesVO;
import es.seltedor.common.util.security.SignerByDss;
import es.seltedor.merlin.licitacion.commons.XmlResumenAdjunto;
import es.seltedor.merlin.licitacion.commons.utils.Constantes;
import es.seltedor.merlin.licitacion.commons.utils.HashHelper;
import es.seltedor.merlin.licitacion.commons.utils.PKIHelper;
import es.seltedor.merlin.licitacion.commons.utils.SleConfigurationManager;
import es.seltedor.merlin.licitacion.commons.utils.XmlUtil;
import es.seltedor.merlin.licitacion.commons.utils.integraciones.interfaces.FormatoFirmaEnum;
import es.seltedor.merlin.licitacion.commons.utils.integraciones.interfaces.OpcionesFirma;
import es.seltedor.merlin.licitacion.commons.utils.integraciones.interfaces.PlataformaPKI;
import es.seltedor.merlin.licitacion.commons.utils.integraciones.vo.ArrayListFirmasVO;
import es.seltedor.merlin.licitacion.commons.utils.integraciones.vo.FirmaVO;
import es.seltedor.merlin.licitacion.commons.vo.aperturaPlicas.AdjuntosVO;
import es.seltedor.merlin.licitacion.exceptions.SleException;
import es.seltedor.sle.commons.pki.utils.DefaultBasePlataformaPKI;
import es.seltedor.sle.commons.pki.utils.Propiedades;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertPath;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.xml.bind.JAXBException;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;

import org.apache.log4j.Logger;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * PKI platform implementation whose only advertised capability is timestamping. clientId,
 * cacheManager, NOMBRE_CLASE_INTERPRETE, rellenarDatosFromCert and toByteArray are not declared in
 * this class, so they are inherited, and their values and behaviour come from there.
 */
public class PkiSeltedor extends DefaultBasePlataformaPKI {

	private static Logger _log = Logger.getLogger(PkiSeltedor.class);

	/**
	 * Returned by getMetaInfo and printed by toString; the text is used as it stands.
	 */
	private static String INFO = "PKI SELTEDOR ($Revision$)";

	/**
	 * The capability set consulted by supports. It holds only SELLADO_TIEMPO, so supports answers
	 * true for that capability and false for every other one.
	 */
	private static Set<PlataformaPKI.CapacidadesPlataformaPKI> CAPACIDADES = new HashSet<PlataformaPKI.CapacidadesPlataformaPKI>(Arrays.asList(
		new PlataformaPKI.CapacidadesPlataformaPKI[] { PlataformaPKI.CapacidadesPlataformaPKI.SELLADO_TIEMPO }));

	protected static final boolean REMOVE_PROVIDER = false;

	/**
	 * Only toString reads this field. Signing and verification instead use the SignerByDss that
	 * getSignerDs builds on each call.
	 */
	private CMSSignerByBC signer = null;
	private SignerByDss firmante = null;
	/**
	 * Built on the first call to getOcspServerContext and reused for the rest of the instance's
	 * life. It stays null if the truststore load fails, so the next call tries the whole build
	 * again.
	 */
	private OcspServerContext ocspServerContext = null;

	public PkiSeltedor() {
	}
	
	public String getMetaInfo() {
		return INFO;
	}

	public boolean supports(PlataformaPKI.CapacidadesPlataformaPKI capacidad) {
		return CAPACIDADES.contains(capacidad);
	}

	/**
	 * Reports readiness without checking anything. Missing keystore or TSA settings only show up
	 * when getSignerDs or getOcspServerContext actually run.
	 */
	public boolean isReady() {
		return true;
	}

	@Override
	public String toString() {
		final StringBuffer sb = new StringBuffer();
		sb.append("PKISeltedor{");
		sb.append(" INFO='").append(INFO).append('\'');
		sb.append(", clientId='").append(clientId).append('\'');
		// The signer field can still be null here, in which case the literal text null is
		// appended.
		sb.append(", signer='").append(signer).append('\'');
		sb.append('}');
		return sb.toString();
	}

	@Override
	public void init(String clientId) {
		// Every later configuration lookup goes through
		// SleConfigurationManager.forClientId(clientId), so this must run before any signing,
		// verification or OCSP setup.
		this.clientId = clientId;
		_log.info(new StringBuilder(".init(").append(clientId).append(") Inicializada implementación PKI SELTEDOR OK. ").append(this.toString()).toString());
	}
	
	@Override
	public ArrayListFirmasVO obtenerInformacionFirma(String firma,
			Date verificacionDate) throws SleException {
		// Extraction only: no document is given and the signature, TSA and OCSP checks are all
		// off. As a result each returned FirmaVO is marked valid with code "000", whatever the
		// signer reported.
		return verificarFirmaInterno(firma, null, null, null, null, false, false, false, verificacionDate);
	}


	@Override
	public ArrayListFirmasVO verificarFirma(final String firma, final byte[] documento, Date verificacionDate) throws SleException {
		// Checks the signature against the document, but no timestamp or OCSP evidence is supplied
		// or checked.
		return verificarFirmaInterno(firma, documento, null, null, null, true, false, false, verificacionDate);
	}

	@Override
	public ArrayListFirmasVO verificarFirma(String firma, byte[] documento, byte[] timestamp,
			byte[] ocsp, String encoding, Date verificacionDate) throws SleException {
		// Turns on all three checks and passes the caller's timestamp and OCSP bytes through. The
		// encoding argument only appears in the log line of verificarFirmaInterno.
		return verificarFirmaInterno(firma, documento, timestamp, ocsp, encoding, true, true, true, verificacionDate);
	}


	@Override
	public ArrayListFirmasVO verificarFirmaAttached(byte[] binDoc, byte[] tsaValidar, byte[] ocspValidar,
							  OpcionesFirma opcionesVerificacion) throws SleException {
		// The attached XAdES counterpart of verificarFirmaInterno. The signature and OCSP flags
		// come from the configured defaults for FIRMA_INDICE_ELECTRONICO, not from
		// opcionesVerificacion, and OCSP evidence is read from each signature.
		if(_log.isDebugEnabled()) _log.debug("verificarFirmaDetached() : BEGIN");
		
		ArrayListFirmasVO listaFirmas = new ArrayListFirmasVO();
		
		try {

			SignerByDss signer = getSignerDs();
			
			
			SleConfigurationManager cfg = SleConfigurationManager.forClientId(clientId);
			
			//Cargamos opciones de firma por defecto para leer el campo validarOCSP y validarFirma
			OpcionesFirma opcionesRegistro = PKIHelper.componerOpcionesFirmaPorDefecto(PKIHelper.PuntoFirma.FIRMA_INDICE_ELECTRONICO, cfg);
			
			// The flags passed to the signer here are fixed and do not depend on verifySIGN or
			// verifyOCSP read below. Those two flags only steer how each SignatureVO is
			// post-processed.
			SignaturesVO signatures = signer.verifyAttachedXAdES(binDoc, getOcspServerContext(), null, opcionesVerificacion, true, true, true, false);
			

			boolean verifySIGN = opcionesRegistro.isSolicitarValidacionFirma();
			boolean verifyOCSP = opcionesRegistro.isSolicitarValidacionCertificados();
				
			// firmasValidas starts true and is ANDed with each signature's result, while ocspOk is
			// ORed. ocspComprobado records whether any OCSP check ran, so a document with no
			// embedded OCSP response does not fail the OCSP rule below.
			boolean firmasValidas = true;
			boolean ocspOk = false;
			boolean ocspComprobado = false;
			if (signatures != null) {
				List<SignatureVO> signaturesLst = signatures.getSignatures();
				Iterator<SignatureVO> iterator = signaturesLst.iterator();
				while (iterator.hasNext()) {
					SignatureVO signatureVO = iterator.next();
					FirmaVO firmaVO = new FirmaVO();
					// Each entry carries the whole attached document, converted with the platform
					// default charset, as its signature text.
					firmaVO.setFirma(new String(binDoc));
	
					X509Certificate cert = signatureVO.getSigner();
					_log.debug(".verificarFirmaInterno() Accediendo a datos certificado empleando la libreria Seltedor X509");
					
					// A new interpreter factory and interpreter are created for every signature.
					// An InterpretadorException here aborts the whole loop through the catch chain
					// below.
					FactoriaInterpretador factoriaInterprete = new SleFactoriaInterpretador(new AdaptadorLog4j(NOMBRE_CLASE_INTERPRETE,Logger.getLogger(
								NOMBRE_CLASE_INTERPRETE)));
					InterpretadorCertificados interprete = factoriaInterprete.getInterpretadorCertificados(null);
				
					CertificadoVO datosCertificado = interprete.interpretaCertificado(cert);
					
					
			
					// rellenarDatosFromCert may already set the issuer. That is why the issuer DN
					// is only a fallback a few lines further down, applied when the interpreter
					// left it null.
					rellenarDatosFromCert(firmaVO,datosCertificado);
					
					
	 			
					if (cert.getSerialNumber() != null) {
						// The serial number is stored in lowercase hexadecimal without leading
						// zeros. For example, serial 255 becomes "ff" and serial 4096 becomes
						// "1000".
						firmaVO.setVersionCertificado(cert.getSerialNumber().toString(16));
					}
					
					if (cert.getSubjectDN() != null) {
						firmaVO.setDescription((cert.getSubjectDN().toString()));
					}
					
					if (firmaVO.getEmisorCertificado() == null) {
						if (cert.getIssuerDN() != null) {
							firmaVO.setEmisorCertificado((cert.getIssuerDN().toString()));
						}
					}
					if (cert.getSubjectDN() != null) {
						firmaVO.setAsuntoCertificado((cert.getSubjectDN().toString()));
					}
					if (cert.getNotAfter() != null) {
						// The LONG date style uses the JVM default locale, so the stored expiry
						// text depends on where the code runs.
						DateFormat formato = DateFormat.getDateInstance(DateFormat.LONG);
						firmaVO.setValidez(formato.format(cert.getNotAfter()));
					}
					if (cert.getSubjectDN() != null) {
						firmaVO.setDescription((cert.getSubjectDN().toString()));
					}
					
					_log.debug(new StringBuilder(".verificarFirmaInterno() Firmante: ").append(firmaVO.getNombrePersona()).append(" - ").append(firmaVO.getNif()).toString());
					
					// This last assignment replaces the subject DN descriptions set above, so the
					// X500Principal string form is what the entry keeps.
					firmaVO.setDescription((cert.getSubjectX500Principal().toString()));
	
					firmaVO.setTimestamp(signatureVO.getTsa());
					
					signatureVO.getTsa();
	
					firmaVO.setFechaFirma(signatureVO.getSignatureTime());
					
					firmaVO.setFechaSelloTiempo(signatureVO.getTsaTime());
					// Converts the TSA signer info to its string form and copes with a missing
					// value.
					firmaVO.setFirmanteSelloTiempo(BasicTypesOperations.<String>safeToString(signatureVO.getTsaSignerInfo()));
					
					firmaVO.setSignedHash(signatureVO.getSignedHash());
					firmaVO.setSignedHashAlgorithm(signatureVO.getSignedHashAlgorithm());
					 
			// When signature validation is not requested, a NO_VALIDA verdict from the signer is
			// only logged. The entry is still marked valid with code "000".
			if(!verifySIGN)
			{
				if(signatureVO.getValidity() == SignatureVO.NO_VALIDA)
					_log.debug(".verificarFirmaInterno() Ignorando fallo validación...");
				firmaVO.setValido(true);
				firmaVO.setCausaErrorValidez("000");
			}
			else{
					// Both VALIDA and INDETERMINADA go on to the certificate check. Any other
					// verdict ends the entry immediately with valido false and code "002".
					boolean resultado = ((signatureVO.getValidity() == SignatureVO.VALIDA) || (signatureVO
							.getValidity() == SignatureVO.INDETERMINADA));
					if (!resultado) {
						firmaVO.setValido(false);
						firmaVO.setCausaErrorValidez("002");
					} else {
						OpcionesFirma opciones = new OpcionesFirma();
						// The certificate is judged at the timestamp time if there is one, else at
						// the caller's verification date, else now. For example, a signature
						// stamped before the certificate expired is checked at the stamp time and
						// can still pass.
						opciones.setFechaValidacion(firmaVO.getFechaSelloTiempo());
						
						if(opciones.getFechaValidacion() == null){
							opciones.setFechaValidacion(opcionesVerificacion.getFechaValidacion());
							
							if (opciones.getFechaValidacion() == null) {
								opciones.setFechaValidacion(new Date());
							}
						}
						
						// The DER encoding goes to the byte[] overload of verificarCertificado.
						// The valido of the FirmaVO it returns decides between codes "000" and
						// "002".
						resultado = resultado && verificarCertificado(cert.getEncoded(),opciones).getValido();
						
						if (resultado) {
							firmaVO.setValido(true);
							firmaVO.setCausaErrorValidez("000");
						} else {
							firmaVO.setValido(false);
							firmaVO.setCausaErrorValidez("002");
						}
					}
				}
				
				// A null valido counts as a pass here, so a single entry with valido false is
				// enough to make the whole set invalid.
				firmasValidas = firmasValidas && ((firmaVO.getValido() == null) || (firmaVO.getValido())); 
				
	
				// Validar OCSP si procede
				X509Certificate certFirmante = signatureVO.getSigner();
				// Runs only when the configured defaults ask for certificate validation and the
				// signature carries its own OCSP response. validarOCSP prefers the timestamp time
				// over the date passed in.
				if (verifyOCSP && (signatureVO.getOcsp()!=null) ) {
					Boolean certValido = validarOCSP(certFirmante, signatureVO.getOcsp(), firmaVO, 
							opcionesVerificacion.getFechaValidacion());
					// validarOCSP builds its result from a boolean expression, so unboxing it here
					// cannot meet a null. A single passing signature is enough to set ocspOk.
					ocspOk = ocspOk || certValido;
					ocspComprobado = true;
				}
				
				listaFirmas.add(firmaVO);
			}
				// The list-level signed hash and its algorithm are copied only when the signer
				// returned a result.
				listaFirmas.setSignedHash(signatures.getSignedHash());
				listaFirmas.setSignedHashAlgorithm(signatures.getSignedHashAlgorithm());
			} else {
				// A null result from the signer leaves the list empty and marks the set invalid.
				firmasValidas = false;
			}
			
			// Si se pidió validar OCSP y ninguna firma la superó, el conjunto no es válido
			if (ocspComprobado && !ocspOk) {
				_log.warn(".verificarFirmaAttached() Problema con la verificación OCSP.");
				firmasValidas = false;
				// This text replaces any earlier resultadoVerificacion, so the OCSP failure is
				// what callers see.
				listaFirmas.setResultadoVerificacion("Validación OCSP no superada");
			}
			
			listaFirmas.setGlobalValidity(firmasValidas);
			// The list-level signature is the whole attached document, the same string stored in
			// each entry.
			listaFirmas.setFirma(new String(binDoc));
		} catch (NoSuchAlgorithmException errorAlgorithm) {
			// Every failure type is handled the same way: it is logged, global validity becomes
			// false and result code "003" is set. The list is returned with whatever entries were
			// added before the failure. Because Exception is caught last, no exception escapes
			// this method.
			_log.error(new StringBuilder(".verificarFirmaInterno() Error al obtener informacion de la firma ").append(errorAlgorithm.getMessage()).toString(),errorAlgorithm);
			listaFirmas.setGlobalValidity(false);
			listaFirmas.setResultadoVerificacion("003");

		} catch (NoSuchProviderException errorProvider) {
			_log.error(new StringBuilder(".verificarFirmaInterno() Error al obtener informacion de la firma ").append(errorProvider.getMessage()).toString(),errorProvider);
			listaFirmas.setGlobalValidity(false);
			listaFirmas.setResultadoVerificacion("003");
		} catch (CertStoreException errorCertStore) {
			_log.error(new StringBuilder(".verificarFirmaInterno() Error al obtener informacion de la firma ").append(errorCertStore.getMessage()).toString(),errorCertStore);
			listaFirmas.setGlobalValidity(false);
			listaFirmas.setResultadoVerificacion("003");
		}catch (InterpretadorException errorInterpretador) {
			_log.error(new StringBuilder(".verificarFirmaInterno() Error al obtener informacion de la firma ").append(errorInterpretador.getMessage()).toString(),errorInterpretador);
			listaFirmas.setGlobalValidity(false);
			listaFirmas.setResultadoVerificacion("003");
		}catch (CertificateEncodingException errorEncoding) {
			_log.error(new StringBuilder(".verificarFirmaInterno() Error al obtener informacion de la firma ").append(errorEncoding.getMessage()).toString(),errorEncoding);
			listaFirmas.setGlobalValidity(false);
			listaFirmas.setResultadoVerificacion("003");
		} catch (IOException errorIO) {
			_log.error(new StringBuilder(".verificarFirmaInterno() Error al obtener informacion de la firma ").append(errorIO.getMessage()).toString(),errorIO);
			listaFirmas.setGlobalValidity(false);
			listaFirmas.setResultadoVerificacion("003");
		} catch (Exception e) {
			_log.error(new StringBuilder(".verificarFirmaInterno() Error al obtener informacion de la firma ").append(e.getMessage()).toString(),e);
			listaFirmas.setGlobalValidity(false);
			listaFirmas.setResultadoVerificacion("003");
		}
		
		if(_log.isDebugEnabled()) _log.debug("verificarFirmaDetached() : END");
		
		return listaFirmas;
		
	}
	

	@Override
	public ArrayListFirmasVO obtenerInformacionFirma(String firma, byte[] binDoc, byte[] tsaInfo, byte[] ocspInfo,
	OpcionesFirma opcionesInfo) throws SleException {
		// The prefix is built only when debug logging is on. Otherwise it stays null, and the
		// warning lines below start with the literal text null.
		String logMsgPreffix = null;
		if (_log.isDebugEnabled()) {
			 logMsgPreffix = new StringBuilder(".obtenerInformacionFirma(")
				.append(DebugOperations.toShortDebugString(firma)).append(", ")
				.append(DebugOperations.toShortDebugString(binDoc)).append(", ")
				.append(DebugOperations.toShortDebugString(tsaInfo)).append(", ")
				.append(DebugOperations.toShortDebugString(ocspInfo)).append(", ")
				.append(opcionesInfo).append(", ")
				.append(UUID.randomUUID().toString()).append(") ")
				.toString();
			_log.debug(new StringBuilder(logMsgPreffix).append("BEGIN"));
		}
		ArrayListFirmasVO result = null;
		// A null options object is replaced by a default one. Only its validation date is read
		// afterwards.
		if (opcionesInfo == null) {
			opcionesInfo = new OpcionesFirma();
		}
		try {
			// All three checks are off, so any timestamp or OCSP bytes given are stored or decoded
			// but not verified.
			result = verificarFirmaInterno(firma, binDoc, tsaInfo, ocspInfo, null, false, false, false, opcionesInfo.getFechaValidacion());
			if (_log.isDebugEnabled()) {
				_log.debug(new StringBuilder(logMsgPreffix).append("END returning ").append(result));
			}
			return result;
		} catch (SleException e) {
			_log.warn(logMsgPreffix + " No se ha podido completar la operación ", e);
			throw e;
		} catch(Exception e) {
			_log.warn(logMsgPreffix + " No se ha podido completar la operación ", e);
			throw new SleException("No se ha podido completar la decodificación de la firma", e, this);
		}
	}

	/**
	 * Verifica una firma CAdES detached y compone la lista de firmas con los datos de cada firmante.
	 * Los indicadores <code>verifySIGN</code>, <code>verifyTSA</code> y <code>verifyOCSP</code>
	 * indican qué comprobaciones se realizan.
	 */
	protected ArrayListFirmasVO verificarFirmaInterno(String firma, byte[] documento,
	byte[] timestamp, byte[] ocsp, String encoding, boolean verifySIGN, boolean verifyTSA, boolean verifyOCSP, Date verificacionDate)
	throws SleException {
		// Logs a shortened form of every input at info level, so large signatures and documents
		// are not written out in full.
		if (_log.isInfoEnabled()) {
			_log.info(".verificarFirmaInterno(SIGN=" + DebugOperations.toShortDebugString(firma)
					+ ", DOC=" + DebugOperations.toShortDebugString(documento)
					+ ", TSA=" + DebugOperations.toShortDebugString(timestamp)
					+ ", OCSP=" + DebugOperations.toShortDebugString(ocsp)
					+ ", ENC=" + encoding
					+ ", vSIGN=" + verifySIGN
					+ ", vTSA=" + verifyTSA
					+ ", vOCSP=" + verifyOCSP
					+ ") BEGIN");
		}
		// Created before the try block so that the error paths can still mark this same list
		// invalid and return it.
		ArrayListFirmasVO listaFirmas = new ArrayListFirmasVO();
		
		try
		{
		
			SignerByDss signer = getSignerDs();
			
			// The verification flags and date are passed to the signer through this options object
			// and also as separate booleans in the call below.
			OpcionesFirma opcionesRegistro = new OpcionesFirma();
			
			opcionesRegistro.setFechaValidacion(verificacionDate);
			//Establecemos los parámetros de verificación solicitados
			opcionesRegistro.setSolicitarSelloTiempo(verifyTSA);
			opcionesRegistro.setSolicitarValidacionCertificados(verifyOCSP);
			opcionesRegistro.setSolicitarValidacionFirma(verifySIGN);
			
			// verifySIGN is passed for both of the first two signer flags, and verifyTSA is passed
			// for the third.
			SignaturesVO signatures = signer.verifyDetachedCAdES(firma, documento, getOcspServerContext(), null, opcionesRegistro, verifySIGN, verifySIGN, verifyTSA, false);


			// A caller-supplied timestamp is decoded into the result only when the signer found no
			// embedded one. verifyTSA decides whether decodeTSInfo also verifies it.
			if (timestamp != null && signatures != null && signatures.getTsa() == null) {
				signer.decodeTSInfo(signatures, timestamp, verifyTSA);
			}

			boolean firmasValidas = true;
			boolean ocspOk = false;
			if (signatures != null) {
				List<SignatureVO> signaturesLst = signatures.getSignatures();
				Iterator<SignatureVO> iterator = signaturesLst.iterator();
				while (iterator.hasNext()) {
					SignatureVO signatureVO = iterator.next();
					FirmaVO firmaVO = new FirmaVO();
					// Each entry stores the caller's signature text as given, not a per-signature
					// encoding.
					firmaVO.setFirma(firma);

					X509Certificate cert = signatureVO.getSigner();
					_log.debug(".verificarFirmaInterno() Accediendo a datos certificado empleando la libreria Seltedor X509");
					
					FactoriaInterpretador factoriaInterprete = new SleFactoriaInterpretador(new AdaptadorLog4j(NOMBRE_CLASE_INTERPRETE,Logger.getLogger(
								NOMBRE_CLASE_INTERPRETE)));
					InterpretadorCertificados interprete = factoriaInterprete.getInterpretadorCertificados(null);
				
					CertificadoVO datosCertificado = interprete.interpretaCertificado(cert);
					
					
			
					rellenarDatosFromCert(firmaVO,datosCertificado);
					
					
	 			
					if (cert.getSerialNumber() != null) {
						firmaVO.setVersionCertificado(cert.getSerialNumber().toString(16));
					}
					
					if (cert.getSubjectDN() != null) {
						firmaVO.setDescription((cert.getSubjectDN().toString()));
					}
					
					if (firmaVO.getEmisorCertificado() == null) {
						if (cert.getIssuerDN() != null) {
							firmaVO.setEmisorCertificado((cert.getIssuerDN().toString()));
						}
					}
					if (cert.getSubjectDN() != null) {
						firmaVO.setAsuntoCertificado((cert.getSubjectDN().toString()));
					}
					if (cert.getNotAfter() != null) {
						DateFormat formato = DateFormat.getDateInstance(DateFormat.LONG);
						firmaVO.setValidez(formato.format(cert.getNotAfter()));
					}
					if (cert.getSubjectDN() != null) {
						firmaVO.setDescription((cert.getSubjectDN().toString()));
					}
					
					_log.debug(new StringBuilder(".verificarFirmaInterno() Firmante: ").append(firmaVO.getNombrePersona()).append(" - ").append(firmaVO.getNif()).toString());
					
					firmaVO.setDescription((cert.getSubjectX500Principal().toString()));

					firmaVO.setTimestamp(signatureVO.getTsa());
					// When the caller gave no timestamp, the first signature that carries a TSA
					// token fills it. That token then becomes the list-level timestamp set after
					// the loop.
					if (timestamp == null) {
						timestamp = signatureVO.getTsa();
					}

					firmaVO.setFechaFirma(signatureVO.getSignatureTime());
					firmaVO.setFechaSelloTiempo(signatureVO.getTsaTime());
					firmaVO.setFirmanteSelloTiempo(BasicTypesOperations.<String>safeToString(signatureVO.getTsaSignerInfo()));
					
					firmaVO.setSignedHash(signatureVO.getSignedHash());
					firmaVO.setSignedHashAlgorithm(signatureVO.getSignedHashAlgorithm());
					 
			if(!verifySIGN)
			{
				if(signatureVO.getValidity() == SignatureVO.NO_VALIDA)
					_log.debug(".verificarFirmaInterno() Ignorando fallo validación...");
				firmaVO.setValido(true);
				firmaVO.setCausaErrorValidez("000");
			}
			else{
					boolean resultado = ((signatureVO.getValidity() == SignatureVO.VALIDA) || (signatureVO
							.getValidity() == SignatureVO.INDETERMINADA));
					if (!resultado) {
						firmaVO.setValido(false);
						firmaVO.setCausaErrorValidez("002");
					} else {
						OpcionesFirma opciones = new OpcionesFirma();
						opciones.setFechaValidacion(firmaVO.getFechaSelloTiempo());
						
						if(opciones.getFechaValidacion() == null){
							// Falls back from the timestamp time to the caller's date and then to
							// now, matching the date choice in validarOCSP.
							opciones.setFechaValidacion(verificacionDate);
							
							if (opciones.getFechaValidacion() == null) {
								opciones.setFechaValidacion(new Date());
							}
						}
						
						resultado = resultado && verificarCertificado(cert.getEncoded(),opciones).getValido();
						
						if (resultado) {
							firmaVO.setValido(true);
							firmaVO.setCausaErrorValidez("000");
						} else {
							firmaVO.setValido(false);
							firmaVO.setCausaErrorValidez("002");
						}
					}
				}
				
				firmasValidas = firmasValidas && ((firmaVO.getValido() == null) || (firmaVO.getValido())); 
				
	
				// Validar OCSP si procede
				X509Certificate certFirmante = signatureVO.getSigner();
				// Unlike the attached variant, the same caller-supplied OCSP response is used for
				// every signature, and it is checked at the caller's verification date.
				if (verifyOCSP && ocsp!=null) {
					Boolean certValido = validarOCSP(certFirmante, ocsp, firmaVO, 
							verificacionDate);
					ocspOk = ocspOk || certValido;
				}
				
				listaFirmas.add(firmaVO);
			}
				listaFirmas.setSignedHash(signatures.getSignedHash());
				listaFirmas.setSignedHashAlgorithm(signatures.getSignedHashAlgorithm());
			} else {
				firmasValidas = false;
			}
			
			// Si se pidió validar OCSP y ninguna firma la superó, el conjunto no es válido
			if (verifyOCSP && ocsp!=null && !ocspOk) {
				_log.warn(".verificarFirmaInterno() Problema con la verificación OCSP.");
				firmasValidas = false;
				listaFirmas.setResultadoVerificacion("Validación OCSP no superada");
			}
			
			listaFirmas.setGlobalValidity(firmasValidas);
			listaFirmas.setFirma(firma);
			listaFirmas.setTimestamp(timestamp);
			// The OCSP bytes are stored exactly as the caller passed them, without taking any from
			// the signatures.
			listaFirmas.setOcsp(ocsp);
		} catch (CMSException errorCMS) {
			// CMS parsing errors are handled like every other failure: the list is marked invalid
			// with code "003" and returned, not thrown.
			_log.error(new StringBuilder(".verificarFirmaInterno() Error al obtener informacion de la firma ").append(errorCMS.getMessage()).toString(),errorCMS);
			listaFirmas.setGlobalValidity(false);
			listaFirmas.setResultadoVerificacion("003");
		} catch (NoSuchAlgorithmException errorAlgorithm) {
			_log.error(new StringBuilder(".verificarFirmaInterno() Error al obtener informacion de la firma ").append(errorAlgorithm.getMessage()).toString(),errorAlgorithm);
			listaFirmas.setGlobalValidity(false);
			listaFirmas.setResultadoVerificacion("003");

		} catch (NoSuchProviderException errorProvider) {
			_log.error(new StringBuilder(".verificarFirmaInterno() Error al obtener informacion de la firma ").append(errorProvider.getMessage()).toString(),errorProvider);
			listaFirmas.setGlobalValidity(false);
			listaFirmas.setResultadoVerificacion("003");
		} catch (CertStoreException errorCertStore) {
			_log.error(new StringBuilder(".verificarFirmaInterno() Error al obtener informacion de la firma ").append(errorCertStore.getMessage()).toString(),errorCertStore);
			listaFirmas.setGlobalValidity(false);
			listaFirmas.setResultadoVerificacion("003");
		}catch (InterpretadorException errorInterpretador) {
			_log.error(new StringBuilder(".verificarFirmaInterno() Error al obtener informacion de la firma ").append(errorInterpretador.getMessage()).toString(),errorInterpretador);
			listaFirmas.setGlobalValidity(false);
			listaFirmas.setResultadoVerificacion("003");
		}catch (CertificateEncodingException errorEncoding) {
			_log.error(new StringBuilder(".verificarFirmaInterno() Error al obtener informacion de la firma ").append(errorEncoding.getMessage()).toString(),errorEncoding);
			listaFirmas.setGlobalValidity(false);
			listaFirmas.setResultadoVerificacion("003");
		} catch (IOException errorIO) {
			_log.error(new StringBuilder(".verificarFirmaInterno() Error al obtener informacion de la firma ").append(errorIO.getMessage()).toString(),errorIO);
			listaFirmas.setGlobalValidity(false);
			listaFirmas.setResultadoVerificacion("003");
		} catch (Exception e) {
			_log.error(new StringBuilder(".verificarFirmaInterno() Error al obtener informacion de la firma ").append(e.getMessage()).toString(),e);
			listaFirmas.setGlobalValidity(false);
			listaFirmas.setResultadoVerificacion("003");
		}
		if (_log.isDebugEnabled()) {
			_log.debug(new StringBuilder(".verificarFirmaInterno() END returning ").append(listaFirmas));
		}
		return listaFirmas;
	}




	protected Boolean validarOCSP(X509Certificate certFirmante, byte[] ocsp,
								FirmaVO firmaVO, Date verificacionDate) throws Exception {
		
		// Checks an OCSP response for the signer's certificate and copies its response date,
		// signer and revocation date onto the entry. The ocsp bytes are stored on the entry even
		// when the check fails.
		Boolean salida = false;
		// No issuer certificate is passed, only the signer's certificate and the raw response
		// bytes.
		CertificateValidityVO certificateValidityVO = this.getSignerDs().verifyOCSP(certFirmante,null,ocsp);
		
		firmaVO.setOcsp(ocsp); 
		
		// Primero, determinar la fecha de la verificación
		Date fechaValidacion = firmaVO.getFechaSelloTiempo();
		if(fechaValidacion == null){
			fechaValidacion = verificacionDate;
			if (fechaValidacion == null) {
				fechaValidacion = new Date();
			}
		}
		
		if (certificateValidityVO != null) {
			firmaVO.setFechaOcsp(certificateValidityVO.getOcspResponseDate());
			firmaVO.setFirmanteOcsp(certificateValidityVO.getOcspSignerDescription());
			firmaVO.setFechaRevocacion(certificateValidityVO.getRevocationDate());
		}
		
		// The result is true only when a validity object came back and reports the certificate as
		// valid on the chosen date. It is never null.
		salida = (certificateValidityVO != null && certificateValidityVO.isValidOn(fechaValidacion)); 

		return salida;

	}
	
	
	
	
	
	

	protected void verificarValidezCertificado(X509Certificate cert, Date fechaValidacion, FirmaVO firma,
	OpcionesFirma opcionesVerificacion) throws Exception {
		// The root certificate is left null and the signer is given only the OCSP context.
		// CONFIRMED status is the only status that makes the entry valid.
		X509Certificate rootCert = null;
		CertificateValidityVO certValidityVO = this.getSignerDs().checkCertificateValidity(cert, 
				rootCert, fechaValidacion, getOcspServerContext(), true);
		if(certValidityVO!=null) {
			firma.setValido(certValidityVO.getActualStatus()==CertificateValidityVO.CertValidityStatus.CONFIRMED);
		} else {
			// Without a validity result, the entry is valid only when certificate validation was
			// not requested. The cause text is set in both cases.
			firma.setValido(!opcionesVerificacion.isSolicitarValidacionCertificados());
			firma.setCausaErrorValidez("OCSP no configurado para este certificado");
		}
	}

	@Override
	public FirmaVO verificarCertificado(X509Certificate cert, OpcionesFirma opcionesVerificacion) {
		// Runs three stages in order, and each one runs only if the previous ones left ok true.
		// opcionesVerificacion must not be null, because its date is read straight away.
		if (_log.isDebugEnabled()) {
			_log.debug(new StringBuilder().append(".verificarCertificado(")
				.append(CertificateOperations.toDebugStringFor(cert, false))
				.append(", opcionesVerificacion]) BEGIN"));
		}
		FirmaVO firma = new FirmaVO();
		// A missing validation date means the certificate is checked as of the current time.
		Date fechaValidacion = (opcionesVerificacion.getFechaValidacion() != null)
			? opcionesVerificacion.getFechaValidacion() : new Date();
		boolean ok = true;
		// Primero, comprobar que podemos extraer los datos del titular del certificado
		try {
			FactoriaInterpretador factoriaInterprete = new SleFactoriaInterpretador(new AdaptadorLog4j(NOMBRE_CLASE_INTERPRETE, Logger.getLogger(NOMBRE_CLASE_INTERPRETE)));
			InterpretadorCertificados interprete = factoriaInterprete.getInterpretadorCertificados(null);
			CertificadoVO datosCertificado = interprete.interpretaCertificado(cert);
			// Fills the holder data on the returned FirmaVO. A decoding failure stops the later
			// chain and OCSP stages.
			rellenarDatosFromCert(firma,datosCertificado);
		} catch (InterpretadorException e) {
			if (_log.isDebugEnabled()) {
				_log.debug(new StringBuilder(".verificarCertificado() No se ha podido completar la decodificación del certificado ")
					.append(CertificateOperations.toDebugStringFor(cert, true)), e);
			}
			ok = false;
		}
		// Segundo, verificar el certificado contra la jerarquía de CAs
		if (ok) {
			try {
				KeyStore ksTrust = getSignerDs().getTruststore();
				// Expiry and not-yet-valid errors from checkValidity are GeneralSecurityException
				// subclasses, so the catch below turns them into ok false.
				cert.checkValidity(fechaValidacion);
				X509Certificate[] trustedCerts = CertificateOperations.getPublicCertsFrom(ksTrust);
				
				// Truststore entries that are not self-signed are gathered into a CertStore as
				// candidate intermediates for path building. Self-signed entries are left out of
				// this store.
				Enumeration<String> en = ksTrust.aliases();
				List<X509Certificate> nonCAs = new ArrayList<X509Certificate>();
				while (en.hasMoreElements()) {
					X509Certificate currentCert = (X509Certificate) ksTrust.getCertificate(en.nextElement());
					if (!CertificateOperations.isSelfSigned(currentCert)) {
						nonCAs.add(currentCert);
					}
				}
				
				Set<CertStore> certStores = new HashSet<CertStore>(1);
				CertStore certStore = CertificateOperations.convert2CertStore(nonCAs);
				// convert2CertStore may return null, for example when there are no intermediates.
				// The set is then left empty rather than holding a null store.
				if (certStore != null) {
					certStores.add(certStore);
				}
				
				// Generar el PKIX Certification Path
				CertPath certPath = CertificateOperations.buildCertPath(cert, ksTrust, certStores);
				
				// Verificar el PKIX CertPath
				CertificateOperations.verifyCertificationChain(certPath, trustedCerts, opcionesVerificacion.getFechaValidacion());
			} catch (GeneralSecurityException e) {
				if (_log.isDebugEnabled()) {
					_log.debug(new StringBuilder(".verificarCertificado() No se ha podido completar la verificación básica del certificado ")
						.append(CertificateOperations.toDebugStringFor(cert, true)), e);
				}
				ok = false;
			}
		}
		
		// Tercero, verificar solicitud del servicio OCSP
		if (ok) {
			try {
				// verificarValidezCertificado writes valido and possibly a cause onto the same
				// FirmaVO. Its outcome is read back on the next line.
				verificarValidezCertificado(cert, fechaValidacion, firma, opcionesVerificacion);
				// A null valido counts as a pass, the same rule the verification loops apply.
				ok = (firma.getValido() == null) || firma.getValido();
			} catch (Exception e) {
				if (_log.isDebugEnabled()) {
					_log.debug(new StringBuilder(".verificarCertificado() No se ha podido completar la verificación OCSP del certificado ")
						.append(CertificateOperations.toDebugStringFor(cert, true)), e);
				}
				ok = false;
			}
		}
		
		// The final ok overwrites whatever valido the stages set. A cause text from the OCSP stage
		// can still remain on the entry.
		firma.setValido(ok);
		
		return firma;
	}

	@Override
	public ArrayListFirmasVO registrarFirma(String firma, Date verificacionDate) throws SleException {
		// With no document, this ends in obtenerInformacionFirma through the byte[] overload.
		return registrarFirma(firma, (byte[]) null, verificacionDate);
	}

	@Override
	public ArrayListFirmasVO registrarFirma(String firma, String txtDoc, byte[] tsaValidar,
			byte[] ocspValidar, OpcionesFirma opcionesRegistro) throws SleException {
		// The text document is converted to bytes with the inherited toByteArray before the full
		// registration logic runs.
		return this.registrarFirma(firma, toByteArray(txtDoc), tsaValidar, ocspValidar, opcionesRegistro);
	}

	@Override
	public ArrayListFirmasVO registrarFirma(String firma, byte[] texto, Date verificacionDate) throws SleException {
		ArrayListFirmasVO result = null;
		// A null document means extraction only. Any document at all triggers a signature check
		// without TSA or OCSP.
		if (texto == null) {
			result = this.obtenerInformacionFirma(firma, verificacionDate);
		} else {
			result = this.verificarFirma(firma, texto, verificacionDate);
		}
		return result;
	}

	@Override
	public ArrayListFirmasVO firmaServidor(byte[] binDoc, OpcionesFirma opcionesFirma) throws SleException {
		// Picks the signing call from the format name. PADES goes to signAttachedPAdES,
		// XADES_DETACHED and XADES_ENVELOPED go to signXAdES, and every other format produces a
		// detached CAdES signature.
		String logMsgPreffix = null;
		if (_log.isDebugEnabled()) {
			logMsgPreffix = new StringBuilder(".firmaServidor(")
				.append(DebugOperations.toShortDebugString(binDoc)).append(", ")
				.append(opcionesFirma).append(", ")
				.append(UUID.randomUUID().toString()).append(") ")
				.toString();
			_log.debug(new StringBuilder(logMsgPreffix).append("BEGIN"));
		}
		ArrayListFirmasVO result = null;
		
		if (opcionesFirma == null) {
			opcionesFirma = new OpcionesFirma();
		}
		
		try {
			SignerByDss signer = getSignerDs();
			// This initial value is always replaced by one of the three branches below.
			SignaturesVO signaturesVO = new SignaturesVO();
			String opcionesFirmaFormato = opcionesFirma.getFormato().name();
			String formatoFirmaPADES = FormatoFirmaEnum.PADES.name();
			String formatoFirmaXADESDetached = FormatoFirmaEnum.XADES_DETACHED.name();
			String formatoFirmaXADESAttached = FormatoFirmaEnum.XADES_ENVELOPED.name();
			
			if (opcionesFirmaFormato.equals(formatoFirmaPADES)) {
				signaturesVO = signer.signAttachedPAdES(binDoc, null, opcionesFirma, getOcspServerContext());
			} else if (opcionesFirmaFormato.equals(formatoFirmaXADESDetached) || opcionesFirmaFormato.equals(formatoFirmaXADESAttached)) {
				signaturesVO = signer.signXAdES(binDoc, null, opcionesFirma, getOcspServerContext());
			} else {
				signaturesVO = signer.signDetachedCAdES(binDoc, null, opcionesFirma, getOcspServerContext());
			}
			// The signer's result is converted with toArrayListFirmas, so validity here is the
			// signer's tri-state and not the stricter rules of verificarFirmaInterno.
			result = toArrayListFirmas(signaturesVO);
			if (_log.isDebugEnabled()) {
				_log.debug(new StringBuilder(logMsgPreffix).append("END returning ").append(result));
			}
			return result;
		} catch (SleException e) {
			_log.warn(logMsgPreffix + " No se ha podido completar la operación ", e);
			throw e;
		} catch(Exception e) {
			_log.warn(logMsgPreffix + " No se ha podido completar la operación ", e);
			throw new SleException("No se ha podido completar la firma de servidor", e, this);
		}
	}

	@Override
	public FirmaVO sellarTiempo(byte[] binDoc, OpcionesFirma opcionesSellado) throws SleException {
		// Asks the configured TSA for a token over the document and verifies it against the same
		// bytes. When no TSA URL is configured, or stamping is explicitly not requested, an empty
		// FirmaVO is returned without error.
		String logMsgPreffix = null;
		if (_log.isDebugEnabled()) {
			 logMsgPreffix = new StringBuilder(".sellarTiempo(")
				.append(DebugOperations.toShortDebugString(binDoc)).append(", ")
				.append(opcionesSellado).append(", ")
				.append(UUID.randomUUID().toString()).append(") ")
				.toString();
			_log.debug(new StringBuilder(logMsgPreffix).append("BEGIN"));
		}
		// Created before the condition so that the skipped case still returns a non-null FirmaVO.
		FirmaVO result = new FirmaVO();
		SignerByDss signer = getSignerDs();
		byte [] tsa = null;
		SignatureVO signatureVO = null;
		
		if((opcionesSellado == null || opcionesSellado.isSolicitarSelloTiempo()) && signer.getTsaUrl()!= null) {
		
			try {
				tsa = signer.generateTSA(binDoc);
				signatureVO = signer.verifyTSA(tsa, binDoc);
				result.setFirma(signatureVO.getSignatureB64());
				result.setTimestamp(signatureVO.getTsa());
				result.setFechaSelloTiempo(signatureVO.getTsaTime());
				result.setFirmanteSelloTiempo(signatureVO.getTsaSignerInfo());
				// Only a VALIDA verdict counts as valid, and the signer's own reason code and
				// message are copied unchanged.
				result.setValido(signatureVO.getValidity() == SignatureVO.VALIDA);
				result.setCodigoError(signatureVO.getValidityReasonCode());
				result.setCausaErrorValidez(signatureVO.getValidityReasonMessage());
			} catch (Exception e) {
				_log.warn(logMsgPreffix  + " No se ha podido completar la operación ", e);
				throw new SleException("No se ha podido generar el TSA", e, this);
			}
		}
		if (_log.isDebugEnabled()) {
			_log.debug(new StringBuilder(logMsgPreffix).append("END returning ").append(result));
		}
		return result;
	}

	@Override
	public ArrayListFirmasVO registrarFirma(String txtFirma, byte[] binDoc, byte[] tsaRegistro, byte[] ocspRegistro,
	OpcionesFirma opcionesRegistro) throws SleException {
		// Picks between the verification paths of this class and a direct signer call, according
		// to which evidence was supplied and which checks the options request.
		String logMsgPreffix = null;
		if (_log.isDebugEnabled()) {
			logMsgPreffix = new StringBuilder(".registrarFirma(")
				.append(DebugOperations.toShortDebugString(txtFirma)).append(", ")
				.append(DebugOperations.toShortDebugString(binDoc)).append(", ")
				.append(DebugOperations.toShortDebugString(tsaRegistro)).append(", ")
				.append(DebugOperations.toShortDebugString(ocspRegistro)).append(", ")
				.append(opcionesRegistro).append(", ").append(UUID.randomUUID().toString()).append(") ")
				.toString();
			_log.debug(new StringBuilder(logMsgPreffix).append("BEGIN"));
		}
		ArrayListFirmasVO result = null;
		if (opcionesRegistro == null) {
			opcionesRegistro = new OpcionesFirma();
		}
		try {
			// The fast path needs a document plus either both TSA and OCSP bytes or neither check
			// requested. For example, with TSA stamping requested, TSA bytes given and OCSP bytes
			// missing, the condition fails and the signer path runs.
			if (binDoc != null && ((tsaRegistro != null && ocspRegistro != null)
					|| (!opcionesRegistro.isSolicitarSelloTiempo() && 
					!opcionesRegistro.isSolicitarValidacionCertificados()))) {
				if (opcionesRegistro.isSolicitarValidacionFirma()) {
					// On the fast path with neither check requested, one of TSA or OCSP may still
					// be supplied alone. That case goes to the full verifier with the other
					// argument null.
					if (tsaRegistro == null && ocspRegistro == null) {
						result = verificarFirma(txtFirma, binDoc, opcionesRegistro.getFechaValidacion());
					} else {
						result = verificarFirma(txtFirma, binDoc, tsaRegistro, ocspRegistro, null,
								opcionesRegistro.getFechaValidacion());
					}
				} else {
					result = obtenerInformacionFirma(txtFirma, binDoc, tsaRegistro, ocspRegistro, opcionesRegistro);
				}
			} else {
				SignaturesVO signaturesVO = null;
				SignerByDss signer = getSignerDs();
				// The signer's flags follow the inputs: the signature is checked only when a
				// document exists, and OCSP or TSA only when their bytes were supplied. The last
				// flag is fixed to true.
				signaturesVO = signer.verifyDetachedCAdES(txtFirma, binDoc, getOcspServerContext(), null, opcionesRegistro,
								binDoc != null, ocspRegistro != null, tsaRegistro != null, true);
				result = toArrayListFirmas(signaturesVO);
			}
			// When the list has no signature text, the raw signature is set on the first entry
			// only, not on the list.
			if (result != null && !result.isEmpty() && result.getFirma() == null) {
				FirmaVO firmaVO = result.get(0);
				firmaVO.setFirma(txtFirma);
			}
			if (_log.isDebugEnabled()) {
				_log.debug(new StringBuilder(logMsgPreffix).append("END returning ").append(result));
			}
			return result;
		} catch (SleException e) {
			_log.warn(logMsgPreffix + " No se ha podido completar la operación ", e);
			throw e;
		} catch(Exception e) {
			_log.warn(logMsgPreffix + " No se ha podido completar la operación ", e);
			throw new SleException("No se ha podido completar el registro de la firma ", e, this);
		}
	}

	private ArrayListFirmasVO toArrayListFirmas(SignaturesVO signaturesVO) {
		// A null input gives null, and an empty signature list gives a list with no entries but
		// with the set-level fields still filled. Interpreter failures are only logged, so an
		// entry may lack holder data.
		if (signaturesVO == null) {
			return null;
		}
		ArrayListFirmasVO result = new ArrayListFirmasVO();
		List<SignatureVO> lstSignatures = signaturesVO.getSignatures();
		if (BasicValidations.hasElements(lstSignatures)) {
			Iterator<SignatureVO> iterator = lstSignatures.iterator();
			while (iterator.hasNext()) {
				SignatureVO signatureVO = iterator.next();
				FirmaVO firmaVO = new FirmaVO();
				firmaVO.setFirma(signatureVO.getSignatureB64());
				X509Certificate cert = signatureVO.getSigner();
				CertificadoVO datosCertificado = new CertificadoVO();
				try {
					_log.debug(".toArrayListFirmas() Accediendo a datos certificado empleando la libreria Seltedor X509");
							
					FactoriaInterpretador factoriaInterprete = new SleFactoriaInterpretador(new AdaptadorLog4j(NOMBRE_CLASE_INTERPRETE,Logger.getLogger(
					NOMBRE_CLASE_INTERPRETE)));
					InterpretadorCertificados interprete = factoriaInterprete.getInterpretadorCertificados(null);
						
					datosCertificado = interprete.interpretaCertificado(cert);
					rellenarDatosFromCert(firmaVO,datosCertificado);					
					
				} catch (InterpretadorException e) {
					_log.warn(new StringBuilder(".toArrayListFirmas() No se pudo decodificar info del titular del certificado "), e);
				}	
				// The hexadecimal serial is stored both as certificate version and as certificate
				// id. For example, serial 4096 gives "1000" in both fields.
				if (cert.getSerialNumber() != null) {
					firmaVO.setVersionCertificado(cert.getSerialNumber().toString(16));
				}
				if (cert.getSerialNumber() != null) {
					firmaVO.setIdCertificado(cert.getSerialNumber().toString(16));
				}
				if (cert.getSubjectDN() != null) {
					firmaVO.setDescription((cert.getSubjectDN().toString()));
				}
				if (firmaVO.getEmisorCertificado() == null) {
					if (cert.getIssuerDN() != null) {
						firmaVO.setEmisorCertificado((cert.getIssuerDN().toString()));
					}
				}
				if (cert.getSubjectDN() != null) {
					firmaVO.setAsuntoCertificado((cert.getSubjectDN().toString()));
				}
				if (cert.getNotAfter() != null) {
					DateFormat formato = DateFormat.getDateInstance(DateFormat.LONG);
					firmaVO.setValidez(formato.format(cert.getNotAfter()));
				}
				// The description ends as the subject DN string, with the X500Principal form used
				// only when getSubjectDN returns null.
				if (cert.getSubjectDN() != null) {
					firmaVO.setDescription((cert.getSubjectDN().toString()));
				} else {
					firmaVO.setDescription((cert.getSubjectX500Principal().toString()));
				}
				firmaVO.setTimestamp(signatureVO.getTsa());
				firmaVO.setFechaFirma(signatureVO.getSignatureTime());
				firmaVO.setFechaSelloTiempo(signatureVO.getTsaTime());
				firmaVO.setFirmanteSelloTiempo(BasicTypesOperations.<String>safeToString(signatureVO.getTsaSignerInfo()));
				firmaVO.setOcsp(signatureVO.getOcsp());
				firmaVO.setFechaOcsp(signatureVO.getOcspTime());
				firmaVO.setFirmanteOcsp(BasicTypesOperations.<String>safeToString(signatureVO.getOcspSignerInfo()));
				Boolean valido;
				// Maps the signer's verdict onto three states: VALIDA gives true, NO_VALIDA gives
				// false, and any other value, such as INDETERMINADA, leaves valido null.
				if (signatureVO.getValidity() == SignatureVO.VALIDA) {
					valido = Boolean.TRUE;
				} else if (signatureVO.getValidity() == SignatureVO.NO_VALIDA) {
					valido = Boolean.FALSE;
				} else {
					valido = null;
				}
				firmaVO.setValido(valido);
				firmaVO.setCausaErrorValidez(signatureVO.getValidityReasonMessage());
				firmaVO.setCodigoError(signatureVO.getValidityReasonCode());
				result.add(firmaVO);
			}
		}
		result.setFirma(signaturesVO.getSignatureB64());
		result.setDocumentoFirmado( signaturesVO.getDocumentoFirmado());
		// The repudiation id is the current time in milliseconds, so two lists built in the same
		// millisecond share it.
		result.setIdRepudio(System.currentTimeMillis());
		result.setTimestamp(signaturesVO.getTsa());
		result.setTsaDate(signaturesVO.getTsaTime());
		result.setTsaIssuer(signaturesVO.getTsaSignerInfo());
		result.setOcsp(signaturesVO.getOcsp());
		result.setOcspDate(signaturesVO.getOcspTime());
		result.setOcspIssuer(signaturesVO.getOcspSignerInfo());
		// Global validity is true only for a set-level VALIDA. An indeterminate set is reported as
		// invalid, even though its entries keep a null valido.
		Boolean validezGlobal = (signaturesVO.getValidity() == SignatureVO.VALIDA);
		result.setGlobalValidity(validezGlobal);
		result.setResultadoVerificacion(signaturesVO.getValidityReasonMessage());
		return result;
	}

	private OcspServerContext getOcspServerContext() {
		// Builds the context only once per instance. Later calls return the stored object, so
		// configuration changes after the first call are not picked up.
		if (ocspServerContext == null) {
			OcspServerContext ocspContext = new OcspServerContext();
			SleConfigurationManager cfg = SleConfigurationManager.forClientId(clientId);
			
			// Provider names come from a semicolon-separated list. For example, "A;B" makes the
			// loop read keys such as PLATPKI_OCSP_URL.A and then PLATPKI_OCSP_URL.B.
			String[] ocspProviders = BasicTypesOperations.toStringArray(
				cfg.getStringParameter("PLATPKI_OCSP_PROVIDERS"), ";");
			if (BasicValidations.hasElements(ocspProviders)) {
				KeyStore truststore = null;
				String truststoreFilePath = null;
				String storetype = cfg.getStringParameter("PLATPKI_STORETYPE", "PKCS12");
				if (!storetype.equalsIgnoreCase("JKS")) {
					_log.debug(".getOcspServerContext() El storetype no es JKS, vamos a cambiarlo...");
					storetype = "PKCS12";
				}
				truststoreFilePath = cfg.getStringParameter("PLATPKI_RUTA_TRUSTSTORE");
				String truststoreType = cfg.getStringParameter("PLATPKI_TRUSTSTORE_TYPE", Propiedades.TRUSTSTORE_TYPE_DEFAULT);
				String truststorePass =cfg.getStringParameter("PLATPKI_PASS_TRUSTSTORE");
				
				try {
					// The truststore is loaded only when at least one provider is listed. Its load
					// needs the Bouncy Castle provider to be registered first.
					CertificateOperations.ensureProviderLoaded(new BouncyCastleProvider());

					truststore = CertificateOperations.loadKeyStore(null, truststoreFilePath, truststoreType, truststorePass);

				} catch (Exception e) {
					_log.error(new StringBuilder(".getOcspServerContext() No se ha podido cargar el keystore de tipo ").append(truststoreType)
						.append(" en la ruta '").append(truststoreFilePath).append("'. Detalles=").append(e.getMessage()), e);
					// Returning here skips the field assignment, so callers pass a null context to
					// the signer and the next call attempts the build again.
					return null;
				}
				for (int i = 0; i < ocspProviders.length; i++) {
					String ocspProvider = ocspProviders[i];
					String ocspProviderUrl = cfg.getStringParameter(new StringBuilder("PLATPKI_OCSP_URL.")
						.append(ocspProvider).toString());
					Integer ocspTimeout = cfg.getIntegerParameter(new StringBuilder("PLATPKI_OCSP_TIMEOUT.")
						.append(ocspProvider).toString(), null);
					String ocspUsername = cfg.getStringParameter(new StringBuilder("PLATPKI_OCSP_USERNAME.")
					.append(ocspProvider).toString());
					String ocspPassword = cfg.getStringParameter(new StringBuilder("PLATPKI_OCSP_PASSWORD.")
					.append(ocspProvider).toString());
					
					String pathAlmacenFirmador = cfg.getStringParameter( new StringBuilder("PLATPKI_OCSP_PATH_STORE.")
							.append(ocspProvider).toString());
					String aliasFirmador = cfg.getStringParameter(new StringBuilder("PLATPKI_OCSP_SIGNER_ALIAS.")
							.append(ocspProvider).toString(),"");
					String passFirmador  = cfg.getStringParameter(new StringBuilder("PLATPKI_OCSP_SIGNER_PASS.")
							.append(ocspProvider).toString(),"");
					String passAlmacen  = cfg.getStringParameter(new StringBuilder("PLATPKI_OCSP_STORE_PASS.")
							.append(ocspProvider).toString(),"");
					String tipoAlmacenCertificadoFirma = cfg.getStringParameter(new StringBuilder("PLATPKI_OCSP_STORE_TYPE.")
							.append(ocspProvider).toString(),"JKS");
					
					// Aliases name truststore entries whose public certificates become this
					// provider's root certificates.
					String[] ocspProviderAliases = cfg.getStringArrayParameter(new StringBuilder("PLATPKI_OCSP_ALIASES.")
						.append(ocspProvider).toString());

					if (BasicValidations.hasElements(ocspProviderAliases)) {
						 Set<X509Certificate> certSet = new HashSet<X509Certificate>();
						for (int j = 0; j < ocspProviderAliases.length; j++) {
							String ocspProviderAlias = ocspProviderAliases[j];
							X509Certificate cert = CertificateOperations.getPublicCertificate(truststore, ocspProviderAlias);
							// An alias with no certificate in the truststore is skipped with a
							// warning. The remaining aliases are still used.
							if (cert != null) {
									certSet.add(cert);
							} else {
								_log.warn(new StringBuilder(".getOcspServerContext() Alias '").append(ocspProviderAlias)
									.append("' no encontrado para proveedor OCSP '").append(ocspProvider).append("'. Ignorando...").toString());
							}
						}
						// A provider is added only if at least one alias resolved and a non-empty
						// URL is configured. Otherwise it is skipped with a warning.
						if (BasicValidations.hasElements(certSet) && BasicValidations.isNotEmpty(ocspProviderUrl)) {
							OcspServerContext.OcspServerConfig ocspProviderConfig = new OcspServerContext.OcspServerConfig(ocspProviderUrl);
							ocspProviderConfig.setRootCerts(certSet);
							ocspProviderConfig.setTimeout(ocspTimeout);
							ocspProviderConfig.setUsername(ocspUsername);
							ocspProviderConfig.setPassword(ocspPassword);
							ocspProviderConfig.setRutaAlmacenCertificadoFirma(pathAlmacenFirmador);
							ocspProviderConfig.setAliasCertificadoFirma(aliasFirmador);
							ocspProviderConfig.setPasswordCertificadoFirma(passFirmador);
							ocspProviderConfig.setPasswordAlmacenFirma(passAlmacen);
							ocspProviderConfig.setTipoAlmacenCertificadoFirma(tipoAlmacenCertificadoFirma);
							
							// Each provider configuration also carries the truststore path, type
							// and password, in addition to its own signing store settings.
							ocspProviderConfig.setTrustedPass(truststorePass);
							ocspProviderConfig.setTrustedPath(truststoreFilePath);
							ocspProviderConfig.setTrustedType(truststoreType);
							
							ocspContext.addServerConfig(ocspProviderConfig);
						} else {
							_log.warn(new StringBuilder(".getOcspServerContext() Ignorando proveedor OCSP '").append(ocspProvider)
								.append("' por faltar parámetros requeridos para su configuración...").toString());
						}
					} else {
						_log.warn(new StringBuilder(".getOcspServerContext() Aliases no definidos para proveedor OCSP ")
							.append(ocspProvider).toString());
					}
				}
			}
			// The default responder is configured by URL only and is read even when no providers
			// are listed.
			String ocspDefaultUrl = cfg.getStringParameter("PLATPKI_OCSP_DEFAULTURL");
			if (BasicValidations.isNotEmpty(ocspDefaultUrl)) {
				OcspServerContext.OcspServerConfig ocspDefaultConfig = new OcspServerContext.OcspServerConfig(ocspDefaultUrl);
				ocspContext.setDefaultConfig(ocspDefaultConfig);
			}
			
			// Each of the four caches may be null, either when no cache manager is available or
			// when creating it failed. The context receives whatever getCache returned.
			Cache positiveValidationsCache = getCache(cacheManager, "OCSP_PositiveValidationsCache");
			ocspContext.setPositiveValidationsCache(positiveValidationsCache);

			Cache negativeValidationsCache = getCache(cacheManager, "OCSP_NegativeValidationsCache");
			ocspContext.setNegativeValidationsCache(negativeValidationsCache);

			Cache unknownValidationsCache = getCache(cacheManager, "OCSP_UnknownValidationsCache");
			ocspContext.setUnknownValidationsCache(unknownValidationsCache);

			Cache ocspResponsesCache = getCache(cacheManager, "OCSP_ResponsesCache");
			ocspContext.setOcspResponsesCache(ocspResponsesCache);
			
			// The field is assigned only after the whole build has finished, so a failure partway
			// through never leaves a half-built context stored.
			ocspServerContext = ocspContext;
			if (_log.isDebugEnabled()) {
				_log.debug(new StringBuilder(".getOcspServerContext() Initialized ").append(ocspServerContext));
			}
		}
		return ocspServerContext;
	}

	private static final Cache getCache(CacheManager cacheManager, String cacheName) {
		// Returns the named cache and creates it with the manager's defaults when it is missing.
		// It gives null when there is no manager, and any Throwable is logged and turns into a
		// null result.
		Cache c = null;
		try {
			if (cacheManager != null) {
				c = cacheManager.getCache(cacheName);
				if (c == null) {
					cacheManager.addCache(cacheName);
					c = cacheManager.getCache(cacheName);
				}
			} else {
				_log.info(new StringBuilder(".getCache(").append(cacheName).append(") Gestor de cachés no disponible. "));
			}
		} catch (Throwable t) {
			_log.warn(new StringBuilder(".getCache(").append(cacheName).append(") No se ha podido instanciar la caché. Motivos: ").append(t.getMessage()));
		}
		return c;
	}
	
	

	protected SignerByDss getSignerDs(){
	
		// A new signer is built on every call from the current configuration, with no caching.
		// Every operation therefore pays the keystore setup cost but always sees current settings.
		SleConfigurationManager cfg = SleConfigurationManager.forClientId(clientId);

		// Any store type other than JKS, compared without regard to case, is replaced by PKCS12
		// below. For example, "jks" is kept as it is and "PKCS11" becomes "PKCS12".
		String storetype = cfg.getStringParameter("PLATPKI_STORETYPE", "PKCS12");
			
		String storepath = cfg.getStringParameter("PLATPKI_RUTA_KEYSTORE");
		String pwd = cfg.getStringParameter("PLATPKI_PASS_KEYSTORE");
			
		String alias = cfg.getStringParameter("PLATPKI_ALIAS_CERTIFICADO");
		
		//################################################################################################
		// Configuración timestamp
		//################################################################################################
		String tsaUrl = cfg.getStringParameter("PLATPKI_TSA_URL");

		String tsaUsername = cfg.getStringParameter("PLATPKI_TSA_USERNAME");
		String tsaPassword =  cfg.getStringParameter("PLATPKI_TSA_PASSWD");
		
		String tsaTruststoreFilePath = cfg.getStringParameter("PLATPKI_RUTA_TRUSTSTORE");
		
	
		String tsaTruststoreType  =cfg.getStringParameter("PLATPKI_TRUSTSTORE_TYPE", Propiedades.TRUSTSTORE_TYPE_DEFAULT);
				
		String tsaTruststorePass = cfg.getStringParameter("PLATPKI_PASS_TRUSTSTORE");
		
		// Por defecto no se exige el certificado de la TSA
		boolean tsaRequireCert = BasicTypesOperations.toBooleanObject(cfg.getStringParameter("PLATPKI_TSA_REQUIRECERT"), Propiedades.TSA_REQUIRECERT_DEFAULT);
		
		String tsaPolicy = cfg.getStringParameter("PLATPKI_TSA_POLICY", Propiedades.TSA_POLICY_DEFAULT);
		
		Integer tsaTimeout = cfg.getIntegerParameter("PLATPKI_TSA_TIMEOUT", Propiedades.TSA_TIMEOUT_DEFAULT);
		
		// El storetype no es JKS, vamos a cambiarlo...
		if (!storetype.equalsIgnoreCase("JKS")) {
			_log.debug(".getSigner() El storetype no es JKS, vamos a cambiarlo...");
			storetype = "PKCS12";
		}
	
				
		// Se asegura que el proveedor BC está cargado
		CertificateOperations.ensureProviderLoaded(new BouncyCastleProvider());		
		
		// The keystore password is passed both as the store password and as the key password for
		// the given alias.
		SignerByDss firmante = new SignerByDss(storepath, storetype, pwd, alias, pwd);
		
		// TSA credentials, policy, timeout and certificate requirement are applied only when a TSA
		// URL is configured. Without one, getTsaUrl stays unset and sellarTiempo returns an empty
		// result.
		if (tsaUrl != null){
			firmante.setTsaUrl(tsaUrl);
			
			firmante.setTsaUsername(tsaUsername);
			firmante.setTsaPassword(tsaPassword);
			
			firmante.setTruststoreFilePath(tsaTruststoreFilePath);
			firmante.setTruststoreType(tsaTruststoreType);
			firmante.setTruststorePass(tsaTruststorePass);
			
			firmante.setTsaRequireCert(tsaRequireCert);
			firmante.setTsaPolicy(tsaPolicy);
			firmante.setTsaTimeout(tsaTimeout);
			
		}
		
		else{
			// Sin TSA solo se configura el truststore
			firmante.setTruststoreFilePath(tsaTruststoreFilePath);
			firmante.setTruststoreType(tsaTruststoreType);
			firmante.setTruststorePass(tsaTruststorePass);
		}

		return firmante;
	}

	@Override
	public String firmaServidor(String xmlDeposito) throws SleException	{

		// Converts the XML with the inherited toByteArray, signs it with default options through
		// the protected byte[] overload, and returns the resulting signature text.
		byte [] datafile = toByteArray(xmlDeposito);
		try{
			return this.firmaServidor(datafile);
		} catch(Exception e) {
			// The error is logged only when info logging is enabled. The wrapped SleException is
			// thrown either way.
			if(_log.isInfoEnabled())
			_log.error(".firmaServidor() - Se ha producido un error al llamar al servicio de firma de servidor: " + e);
			throw new SleException("No se ha podido completar la operación de firmaServidor ", e, this);
		}
	}

	@Override
	public FirmaVO obtenerSelladoTiempo(String firma) throws SleException {
			// Returns null without contacting any timestamp service.
			return null;
	}

	@Override
	public String obtenerCertificadoServidor() throws Exception {

		return "";
	}

	@Override
	public ArrayListFirmasVO registrarFirma(String firma, String certificado, byte[] texto) throws SleException {
		// Uses the current time as the verification date. A null text leads to extraction only, as
		// in the byte[] overload.
		return this.registrarFirma(firma, texto, new Date());
	}

	@Override
	protected String firmaServidor(byte[] documento) throws Exception {
		if (_log.isDebugEnabled()) {
			_log.debug(".firmaServidor(" + DebugOperations.toShortDebugString(documento) + ") BEGIN");
		}
		// Passing null options makes firmaServidor use a default OpcionesFirma, and with it the
		// CAdES branch unless the default format says otherwise.
		ArrayListFirmasVO signaturesVO = firmaServidor(documento, null);
		String signatureB64 = signaturesVO.getFirma();
		if (_log.isDebugEnabled()) {
			_log.debug(new StringBuilder(".firmaServidor() END returning ").append(signaturesVO));
		}
		return signatureB64;
	}
	
	@Override
	public ArrayListFirmasVO registrarFirma(String txtFirma, byte[] binDoc, byte[] tsaRegistro, byte[] ocspRegistro, String xmlResumen, 
			AdjuntosVO adjunto, OpcionesFirma opcionesRegistro) throws SleException {
			
			// Checks the summary against the attachment and the document hash first, then
			// registers the signature over the summary text rather than over binDoc. A failed
			// document check forces global validity false afterwards.
			boolean docValido = true;
			
			try {
	
	
				docValido = verificarDocumentos(binDoc, xmlResumen, adjunto);
	
			// The summary string is the signed content here, so the signature is expected to cover
			// the summary and not the raw document.
			ArrayListFirmasVO listaFirmas =  registrarFirma(txtFirma, xmlResumen, tsaRegistro, ocspRegistro, opcionesRegistro);
				
				if (!docValido) {
					listaFirmas.setGlobalValidity(false);
				}
				
				return listaFirmas; 
			} catch (Exception e) {
				
				if (_log.isInfoEnabled())
					_log.error(".verificarFirma() - Se ha producido un error en la verificación de firma: " + e);
				throw new SleException("Error al realizar la verificación de la firma hash ",
						e, this);
			}
		}

	/**
	 * Comprueba que el xml resumen coincide con los datos del adjunto y que el hash del documento es el esperado.
	 */
	private boolean verificarDocumentos(byte[] binDoc, String xmlResumen, AdjuntosVO adjunto) throws IOException, JAXBException {
		
		_log.debug(".verificarDocumentos() - INICIO");
		
		// An empty summary skips every check and returns true. A null attachment skips the field
		// comparison, and the hash is still checked when binDoc is given.
		boolean docValido = true;
		
		if (!BasicValidations.isEmpty(xmlResumen)) {
			XmlResumenAdjunto xmlResumenAdjunto = XmlUtil.convertXMLtoVO(xmlResumen);
			if (adjunto != null) {
				// Notification attachments must match the company CIF, the file name and the
				// notification type number written as a decimal string, for example 2 compared
				// with "2".
				if (BasicTypesOperations.equals(Constantes.TIPO_ADJUNTO_NOTIFICACIONES, xmlResumenAdjunto.getTipo())) {
					if (!BasicTypesOperations.equals(adjunto.getCifEmp(), xmlResumenAdjunto.getCifEmpresa()) 
							|| !BasicTypesOperations.equals(adjunto.getNomFich(), xmlResumenAdjunto.getNombre())
							|| !BasicTypesOperations.equals(Integer.toString(adjunto.getTipoNotificacion()), xmlResumenAdjunto.getTipoNotificacion())) {
						_log.error(".verificarDocumentos() - El xml resumen no coincide");
						docValido = false;
					}
				} else if (BasicTypesOperations.equals(Integer.valueOf(adjunto.getIdExpediente()), xmlResumenAdjunto.getIdExpediente())
						&& BasicTypesOperations.equals(adjunto.getCifEmp(), xmlResumenAdjunto.getCifEmpresa()) 
						&& BasicTypesOperations.equals(adjunto.getSobre(), xmlResumenAdjunto.getSobre())) {
					// Other attachments must match the file number, CIF and envelope.
					// Envelope-type summaries must also match the document count, for example 3
					// compared with "3".
					if (BasicTypesOperations.equals(Constantes.TIPO_ADJUNTO_SOBRE, xmlResumenAdjunto.getTipo())) {
						if (!BasicTypesOperations.equals(Integer.toString(adjunto.getDocCount()), xmlResumenAdjunto.getDocCounter())) {
							_log.error(".verificarDocumentos() - El xml resumen no coincide");
							docValido = false;
						}
					}
				} else {
					// A mismatch in file number, CIF or envelope makes the document invalid,
					// whatever the attachment type is.
					_log.error(".verificarDocumentos() - El xml resumen no coincide");
					docValido = false;
				}
			}
			if (binDoc != null) {
				// The bytes are written to a temporary file because HashHelper hashes a file. The
				// file is deleted right after the hash is computed.
				File fileDoc = File.createTempFile("doc", null);
				FileOutputStream fos = new FileOutputStream(fileDoc);
				fos.write(binDoc);
				fos.close();
				String hashServidor = HashHelper.calculateHexHash(fileDoc);
				fileDoc.delete();
				// A null hash skips the comparison and leaves the document valid. A mismatch with
				// the summary hash can still be accepted if it matches the attachment's
				// hashDocumento.
				if (hashServidor != null) {
					if (!hashServidor.equals(xmlResumenAdjunto.getHash())) {
						_log.warn(new StringBuilder(".verificarDocumentos() - Los hashes no coinciden (Leyendo Hash del XML): ").append(hashServidor).append(" != ").append(xmlResumenAdjunto.getHash()).toString());
						if(adjunto != null && adjunto.getHashDocumento() != null){
							_log.info("Verificando hash del campo HASH_DOCUMENT");
							if (!hashServidor.equals(adjunto.getHashDocumento())) {
								_log.warn(new StringBuilder(".verificarDocumentos() - Los hashes no coinciden (Leyendo Hash del HashDocumen: ").append(hashServidor).append(" != ").append(adjunto.getHashDocumento()).toString());
								docValido = false;
							}
						}else{
							// With no attachment hash to fall back on, a mismatch with the summary
							// hash makes the document invalid.
							docValido = false;
						}
					}			
				}
			}
		}
		
		_log.debug(new StringBuilder(".verificarDocumentos() - FIN con retorno: ").append(docValido).toString());
		
		return docValido;
	}

	@Override
	public ArrayListFirmasVO verificarFirma(String txtFirma, byte[] binDoc,
			byte[] tsaValidar, byte[] ocspValidar, String xmlResumen,
			AdjuntosVO adjunto, OpcionesFirma opcionesVerificacion) throws SleException {
		
		// Mirrors the registration variant: the documents are checked first, then the signature is
		// verified over the summary bytes, and a failed document check forces global validity
		// false.
		boolean docValido = true;
		try {


			docValido = verificarDocumentos(binDoc, xmlResumen, adjunto);

			// The summary text is converted to bytes with toByteArray and passed as the signed
			// document, together with the caller's TSA and OCSP evidence and options.
			ArrayListFirmasVO listaFirmas =  verificarFirma(txtFirma, toByteArray(xmlResumen), tsaValidar, ocspValidar,
					opcionesVerificacion);
			
			if (!docValido) {
				listaFirmas.setGlobalValidity(false);
			}
			
			return listaFirmas; 
		} catch (Exception e) {
			
			if (_log.isInfoEnabled())
				_log.error(".verificarFirma() - Se ha producido un error en la verificación de firma: " + e);
			throw new SleException("Error al realizar la verificación de la firma hash ",
					e, this);
		}
	}
}
