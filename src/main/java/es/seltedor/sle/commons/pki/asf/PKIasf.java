/*
 * Adapts a remote signature platform to the PlataformaPKI contract by calling three SOAP web
 * services: server signing and signature verification, X.509 certificate validation, and time
 * stamping. Each service is reached at the configured base URL followed by its service name. init
 * reads the per-client settings, including that base URL, the truststore and the call timeout, and
 * must run before any service call, because the calls build their port from those fields and set
 * the stored timeout whenever the port is an Axis stub. Before each call, when the URL contains
 * "https", the truststore path and password are written into JVM-wide system properties. Replies
 * are mapped into FirmaVO and ArrayListFirmasVO objects, and the OCSP responses and time-stamp
 * tokens they carry are decoded locally with Bouncy Castle through helpers shared by signing,
 * verification and registration.
 */
package es.seltedor.sle.commons.pki.asf;

import es.seltedor.common.util.commons.BasicTypesOperations;
import es.seltedor.common.util.commons.DateOperations;
import es.seltedor.common.util.debug.DebugOperations;
import es.seltedor.common.util.interpretador.FactoriaInterpretador;
import es.seltedor.common.util.interpretador.InterpretadorCertificados;
import es.seltedor.common.util.interpretador.SleFactoriaInterpretador;
import es.seltedor.common.util.interpretador.exception.InterpretadorException;
import es.seltedor.common.util.interpretador.logger.AdaptadorLog4j;
import es.seltedor.common.util.interpretador.vo.CertificadoVO;
import es.seltedor.common.util.net.NetOperations;
import es.seltedor.common.util.security.CertificateOperations;
import es.seltedor.merlin.licitacion.commons.utils.integraciones.gv.utils.Base64;
import es.seltedor.merlin.licitacion.commons.utils.integraciones.interfaces.OpcionesFirma;
import es.seltedor.merlin.licitacion.commons.utils.integraciones.interfaces.PlataformaPKI;
import es.seltedor.merlin.licitacion.commons.utils.integraciones.vo.ArrayListFirmasVO;
import es.seltedor.merlin.licitacion.commons.utils.integraciones.vo.FirmaVO;
import es.seltedor.merlin.licitacion.exceptions.SleException;
import es.seltedor.merlin.licitacion.commons.utils.integraciones.vo.DocumentoVO;
import es.seltedor.sle.commons.pki.utils.DefaultBasePlataformaPKI;
import es.seltedor.sle.commons.pki.utils.Propiedades;
import es.red.demo.asf.asf.services.SignatureServer.SignatureServer;
import es.red.demo.asf.asf.services.SignatureServer.SignatureServerService;
import es.red.demo.asf.asf.services.SignatureServer.SignatureServerServiceLocator;
import es.red.demo.asf.asf.services.TSAClient.TSAClient;
import es.red.demo.asf.asf.services.TSAClient.TSAClientService;
import es.red.demo.asf.asf.services.TSAClient.TSAClientServiceLocator;
import es.red.demo.asf.asf.services.X509Validator.X509Validator;
import es.red.demo.asf.asf.services.X509Validator.X509ValidatorService;
import es.red.demo.asf.asf.services.X509Validator.X509ValidatorServiceLocator;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.xml.rpc.ServiceException;

import jfactory.CertInfo;
import jfactory.ParamsAddTimeStampToSignInfo;
import jfactory.ParamsGenerateTimeStampInfo;
import jfactory.ParamsSignInfo;
import jfactory.ParamsVerifyInfo;
import jfactory.ParamsX509Info;
import jfactory.ResultGenerateTimeStampInfo;
import jfactory.ResultInfo;
import jfactory.ResultResponseTSTInfo;
import jfactory.ResultSignInfo;
import jfactory.ResultSignWithTimeStampInfo;
import jfactory.ResultVerifyAndCertInfo;
import jfactory.ResultVerifyCertInfo;
import jfactory.ResultVerifyInfo;
import jfactory.ResultVerifyInfoSet;
import jfactory.TimeStampInfo;
import jfactory.VerificationCertInfo;

import org.apache.axis.client.Stub;
import org.apache.log4j.Logger;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenInfo;

/**
 * Implementación de una PKI que hace uso de las APIs ASF
 */
public class PKIasf extends DefaultBasePlataformaPKI {

	/** Servicio Web: Firma servidor */
	private static final String SERVICIO_FIRMA_SERVIDOR = "SignatureServer";

	/** Servicio Web : Validar certificado */
	private static final String SERVICIO_VAL_CERTIFICADO = "X509Validator";

	/** Servicio Web: Timestamp */
	private static final String SERVICIO_TIMESTAMP = "TSAClient";

	/** Mensaje de error genérico */
	protected static final String ERR_SW = "EL SERVICIO WEB RETORNO UN CODIGO DE ERROR" ;

	/**
	 * Reason used when a call returns no reply object or no result info; ERR_SW is used instead
	 * when the reply is flagged as an error, and it is followed by the service's sub-code, error
	 * page and message.
	 */
	protected static final String ERR_SW_NO_HAY_RESPUESTA = "EL SERVICIO WEB NO DEVOLVIO DATOS";

	/** Mensaje de error desconocido */
	protected static final String ERR_DESC = "ERROR DESCONOCIDO";

	/** Mensaje de error al llamar al servicio web de ASF */
	protected static final String ERR_CON_SW = "ERROR AL LLAMAR AL SERVICIO WEB DE ASF";

	/** Mensaje de error al codificar el certificado a Base64 */
	protected static final String ERR_COD_BASE64 = "ERROR AL CODIFICAR A BASE64";

	/** Mensaje de error cuando la URL del servicio web está mal formada */
	protected static final String ERR_URL = "URL DEL SERVICIO WEB MAL FORMATEADA";

	/** Mensaje de error en acceso I/O */
	protected static final String ERR_IO = "ERROR EN ACCESO I/O";

	/**
	 * Used as the operation name of the SleException raised when a certificate cannot be read from
	 * bytes or from the request; the reasons declared below are attached to exceptions of that
	 * kind.
	 */
	protected static final String VERIFICAR_CERTIFICADO = "VALIDACION CERTIFICADO";
	protected static final String ERR_NO_HAY_CERTIFICADO = "NO SE PUDO OBTENER EL CERTIFICADO";
	protected static final String ERR_NO_HAY_DATOS_CERT = "NO SE OBTUVIERON LOS DATOS DEL CERTIFICADO";
	protected static final String ERR_JDOM = "ERROR AL PARSEAR EL XML DE RESPUESTA";
	protected static final String ERR_NO_HAY_DATOS_FIRMA = "NO SE OBTUVIERON LOS DATOS DE LOS FIRMANTES";

	private static Logger log = Logger.getLogger(PKIasf.class);

	/**
	 * Description returned by getMetaInfo.
	 */
	private static String INFO = "PKI ASF ($Revision$)";

	/**
	 * Only time stamping is advertised, so supports returns true for SELLADO_TIEMPO and false for
	 * every other capability, even though signing and verification are implemented below.
	 */
	private static Set<PlataformaPKI.CapacidadesPlataformaPKI> CAPACIDADES = new HashSet<>(Arrays.asList(new PlataformaPKI.CapacidadesPlataformaPKI[] {
		PlataformaPKI.CapacidadesPlataformaPKI.SELLADO_TIEMPO }));

	/**
	 * Set by init from isReady and cleared when init fails; every later isReady call overwrites it
	 * with the latest connectivity result.
	 */
	private boolean initOk = false;

	// Indica la url del servidor ASF a utilizar
	private String URL_SW;

	// Ruta del truststore a utilizar
	private String RUTA_TRUSTSTORE;

	// Password del truststore a utilizar
	private String PASS_TRUSTSTORE;

	// ID de aplicación
	private String INVOKING_APP;

	// Indica el ID de operación para la verificación
	private String OPERACION_VERIFICAR_FIRMA;

	// Indica el ID de operación para la firma
	private String OPERACION_FIRMA;

	// Indica el alias a utilizar en la firma
	private String ALIAS_ASF;

	/**
	 * Call timeout in milliseconds applied to every Axis stub, and null until init runs.
	 * Stub.setTimeout takes an int, so a service call made before init fails when this null is
	 * unboxed.
	 */
	private Integer timeout = null;

	public PKIasf() {
	}

	public String getMetaInfo() {
		return INFO;
	}

	public boolean supports(PlataformaPKI.CapacidadesPlataformaPKI capacidad) {
		return CAPACIDADES.contains(capacidad);
	}

	@Override
	public String toString() {
		// Builds a one-line description for the logs that includes every configuration field; the
		// password appears as **** when set and as null when absent, so the logs show only whether
		// one exists.
		StringBuffer sb = new StringBuffer();
		sb.append("PKIasf{");
		sb.append(" INFO='").append(INFO).append('\'');
		sb.append(", clientId='").append(clientId).append('\'');
		sb.append(", URL_SW='").append(URL_SW).append('\'');
		sb.append(", RUTA_TRUSTSTORE='").append(RUTA_TRUSTSTORE).append('\'');
		// La contraseña no se muestra, toString() se vuelca en los logs
		sb.append(", PASS_TRUSTSTORE='").append(PASS_TRUSTSTORE != null ? "****" : null).append('\'');
		sb.append(", INVOKING_APP='").append(INVOKING_APP).append('\'');
		sb.append(", OPERACION_VERIFICAR_FIRMA='").append(OPERACION_VERIFICAR_FIRMA).append('\'');
		sb.append(", OPERACION_FIRMA='").append(OPERACION_FIRMA).append('\'');
		sb.append(", ALIAS_ASF='").append(ALIAS_ASF).append('\'');
		sb.append('}');
		return sb.toString();
	}

	@Override
	public void init(String clientId) {
		// clientId is stored in the base class before any property is read, so toString and the
		// log lines below can show it even when a lookup throws.
		super.clientId = clientId;
		Propiedades prop = new Propiedades(clientId);
		try {
			// Recuperando los datos de conexión del fichero de configuración.
			this.URL_SW = prop.recuperarPropiedad("URL_WEBSERVICE_ASF");
			this.RUTA_TRUSTSTORE = prop.recuperarPropiedad("RUTA_TRUSTSTORE");
			this.PASS_TRUSTSTORE = prop.recuperarPropiedad("PASS_TRUSTSTORE");
			this.INVOKING_APP = prop.recuperarPropiedad("INVOKING_APP_ASF");
			this.OPERACION_VERIFICAR_FIRMA = prop.recuperarPropiedad("OPERACION_VERIFICACION_FIRMA");
			this.OPERACION_FIRMA = prop.recuperarPropiedad("OPERACION_FIRMA");
			this.ALIAS_ASF = prop.recuperarPropiedad("ALIAS_SERVIDOR");
			// 60*1000 is handed to toInteger as the fallback for a missing or unusable TIMEOUT;
			// the value is in milliseconds because it goes straight to Stub.setTimeout.
			timeout = BasicTypesOperations.toInteger(prop.recuperarPropiedad("TIMEOUT"), 60*1000); //Valor por defecto un 1minuto

			// Verificación rápida de conectividad
			this.initOk = isReady();

			// A failed probe is only logged as a warning; nothing here blocks later calls, which
			// still try the configured URL.
			if (initOk) {
				if (log.isInfoEnabled()) {
					log.info(new StringBuffer(".init(").append(clientId).append(") PKI ASF inicializada OK. ").append(toString()));
				}
			} else {
				log.warn(".init(" + clientId + ") Problema inicializando implementación PKI ASF (Parece NO haber conectividad con la URL del servicio. Compruebe la configuración.). " + toString());
			}
		} catch (Exception e) {
			// Any exception while reading configuration or probing is swallowed after logging, so
			// init never throws; initOk records the failure.
			log.error(".init(" + clientId + ") Problema inicializando implementación PKI ASF. " + toString(), e);
			this.initOk = false;
		}
	}

	/**
	 * Probes the signing service URL with a 5000 ms timeout and caches the answer in initOk. A
	 * null base URL short-circuits to false before any network access, and the truststore
	 * properties are set before the probe so that an HTTPS check uses the configured truststore.
	 */
	public boolean isReady() {
		//Añadimos "SignatureServer" a la URL del servicio ASF para hacer un ping.
		String strUrlTest = this.URL_SW + SERVICIO_FIRMA_SERVIDOR;

		if (this.URL_SW == null) {
			this.initOk = false;
			return initOk;
		}

		this.ensureHTTPSSystemProperties();
		// The scheme is chosen by a substring test, so a URL containing "https" anywhere is probed
		// as HTTPS.
		if (strUrlTest.contains("https")) {
			this.initOk = NetOperations.checkHttpsUrl(strUrlTest, 5000);
		} else {
			this.initOk = NetOperations.checkHttpUrl(strUrlTest, 5000);

		}

		return this.initOk;
	}

	/**
	 * Realiza una firma servidor
	 *
	 * @param binDoc
	 *            datos a firmar
	 * @param opcionesFirma
	 *            opciones de la firma
	 * @return ArrayListFirmasVO con la firma generada
	 * @throws SleException
	 */
	@Override
	public ArrayListFirmasVO firmaServidor(byte[] binDoc, OpcionesFirma opcionesFirma) throws SleException {
		// Signs binDoc through the signing service with the configured server alias, then
		// optionally attaches the OCSP data returned by the service and a time stamp obtained in a
		// second call. The FirmaVO is filled first and its values are copied to the list-level
		// fields at the end, so the element and the list describe the same signature. When debug
		// is on, a random UUID in the log prefix pairs the BEGIN and END lines of concurrent
		// calls.
		String logMsgPreffix = null;
		if (log.isDebugEnabled()) {
			logMsgPreffix = new StringBuilder(".firmaServidor(").append(DebugOperations.toShortDebugString(binDoc)).append(", ").append(opcionesFirma).append(", ").append(UUID.randomUUID().toString()).append(") ").toString();

			log.debug(new StringBuilder(logMsgPreffix).append("BEGIN"));
		}

		ArrayListFirmasVO result = new ArrayListFirmasVO();
		FirmaVO firmaVO = new FirmaVO();

		// Null options become a fresh OpcionesFirma, so the TSA and OCSP flags below take that
		// object's defaults.
		if (opcionesFirma == null) {
			opcionesFirma = new OpcionesFirma();
		}

		// The service takes an array of certificate aliases; only the configured ALIAS_ASF is
		// sent.
		String[] alias = { this.ALIAS_ASF };

		// Runs before the port is built, so the HTTPS connection opened by the call sees the
		// truststore properties.
		this.ensureHTTPSSystemProperties();

		// Both flags are read once. They decide whether revocation data is requested, whether a
		// stamp is added, and which list fields are copied at the end.
		boolean doTSA = opcionesFirma.isSolicitarSelloTiempo();
		boolean doOCSP = opcionesFirma.isSolicitarValidacionCertificados();

		try {
			SignatureServerService servicio = new SignatureServerServiceLocator();
			SignatureServer port = servicio.getSignatureServer(new java.net.URL(this.URL_SW + SERVICIO_FIRMA_SERVIDOR));

			// The locator returns the SignatureServer interface, and the timeout can be set only
			// when the concrete object is an Axis Stub; every service call in this class repeats
			// this step.
			if ((port != null) && (port instanceof Stub)) {
				((Stub) port).setTimeout(timeout);
			}

			// The request asks for a detached signature with the signing date included and the
			// signature registered on the server. No time stamp is requested here, because
			// stamping is a separate call made further down when doTSA is set.
			ParamsSignInfo parametros = new ParamsSignInfo();
			parametros.setData(binDoc);
			parametros.setSignatureAlgorithm(7L);
			parametros.setAttachedCertPathLength(1);
			parametros.setOperationTypeId(this.OPERACION_FIRMA);
			parametros.setDigestAlgorithm(1L);
			parametros.setDataType(1L);
			parametros.setSignatureCertificates(alias);
			parametros.setDetached(Boolean.TRUE);
			parametros.setAddTimeStampNonRepudiation(false);
			parametros.setIncludeSignDate(true);
			// Revocation information is registered only when OCSP validation was requested. The
			// same flag picks the certificate verification level: 1 without OCSP and 2 with it.
			parametros.setRegisterRevocationInf(doOCSP);
			parametros.setRegisterSign(true);
			parametros.setTimeStamp(false);

			int certVerifyParam = 1;
			if (doOCSP) {
				certVerifyParam = 2;
			}
			parametros.setVerifySigningCerts(certVerifyParam);

			if (log.isDebugEnabled()) {
				log.debug(new StringBuffer(".firmaServidor() Invocando servicio web..."));
			}

			// INVOKING_APP identifies this client application to the service; every call in this
			// class sends it.
			ResultSignInfo respuesta = port.signS(parametros, this.INVOKING_APP);

			// A null reply and a reply without result info are treated alike: both raise
			// FIRMA_SERVIDOR with ERR_SW_NO_HAY_RESPUESTA.
			ResultInfo rinfo = respuesta != null ? respuesta.getResultInfo() : null;

			if (rinfo == null) {
				String errMsg = ERR_SW_NO_HAY_RESPUESTA;
				log.warn(".firmaServidor() " + errMsg);

				throw new SleException("FIRMA_SERVIDOR", errMsg);
			}

			if (log.isInfoEnabled()) {
				log.info(new StringBuffer()
						.append(".firmaServidor() respuesta ")
						.append(rinfo.isError() ? "ERR" : "OK")
						.append(" [")
						.append(rinfo.getSubCode())
						.append("] (")
						.append(rinfo.getErrorPage())
						.append(") ")
						.append(rinfo.getMessage()));
			}

			// A reply flagged as an error also raises FIRMA_SERVIDOR, with the sub-code, error
			// page and message in the text, so callers never receive a partly filled result.
			if (rinfo.isError()) {
				String errMsg = ERR_SW + " : [" + rinfo.getSubCode() + "] (" + rinfo.getErrorPage() + ") " + rinfo.getMessage();
				log.warn(".firmaServidor() " + errMsg);

				throw new SleException("FIRMA_SERVIDOR", errMsg);
			}

			// The signed data object is stored as the signature text. The signing date is this
			// machine's clock when the reply arrives, not a value read from the response.
			String txtFirma = respuesta.getSignedDataObject();
			firmaVO.setFirma(txtFirma);
			firmaVO.setFechaFirma(new Date());

			// The document id, when present, becomes the non-repudiation id in its string form.
			if (respuesta.getDocumentIdObject() != null) {
				firmaVO.setIdNoRepudio(String.valueOf(respuesta.getDocumentIdObject()));
			}

			if (doOCSP) {
				ResultVerifyCertInfo[] validacionesCertificados = respuesta.getServerRevocationResponsesObject(); // Puede ser de 0, 1 o mas elementos
				// decodeOcspAsf writes the OCSP fields to both firmaVO and result; the array form
				// stops at the first element that yields OCSP data.
				if (validacionesCertificados != null) {
					decodeOcspAsf(validacionesCertificados, firmaVO, result);
				}
			}

			if (doTSA) {
				// The stamping call can return a signature with the stamp embedded, and
				// sellarTiempoFirmaAsf then replaces the text in firmaVO. This runs before the
				// copy below so that the list-level signature is the stamped one.
				firmaVO = this.sellarTiempoFirmaAsf(binDoc, firmaVO, opcionesFirma);
			}

			// Firma individual
			result.add(firmaVO);
			// Read after stamping, so this is the possibly replaced text.
			result.setFirma(firmaVO.getFirma());

			// Propiedades de ArrayListFirmasVO
			if (doOCSP) {
				result.setOcsp(firmaVO.getOcsp());
				result.setOcspDate(firmaVO.getFechaOcsp());
				result.setOcspIssuer(firmaVO.getFirmanteOcsp());
				result.setRevocationDate(firmaVO.getFechaRevocacion());
			}
			if (doTSA) {
				result.setTimestamp(firmaVO.getTimestamp());
				result.setTsaDate(firmaVO.getFechaSelloTiempo());
				result.setTsaIssuer(firmaVO.getFirmanteSelloTiempo());
			}
			if (log.isDebugEnabled()) {
				log.debug(new StringBuffer(".firmaServidor() END returning ").append(result));
			}
			return result;
		} catch (MalformedURLException e) {
			// URL and transport failures are logged and rethrown as FIRMA_SERVIDOR with the
			// underlying exception attached; SleExceptions raised above pass through unchanged.
			log.error(".firmaServidor() " + ERR_URL + " : " + e.getMessage(), e);
			throw new SleException("FIRMA_SERVIDOR", e, this);
		} catch (javax.xml.rpc.ServiceException e) {
			log.error(".firmaServidor() " + ERR_CON_SW + " : " + e.getMessage(), e);
			throw new SleException("FIRMA_SERVIDOR", e, this);
		} catch (java.rmi.RemoteException e) {
			log.error(".firmaServidor() " + ERR_CON_SW + " : " + e.getMessage(), e);
			throw new SleException("FIRMA_SERVIDOR", e, this);
		}
	}

	/**
	 * Registra una firma, sellándola en tiempo si se solicita y no se informa sello, y recuperando sus datos de sellado de tiempo, OCSP, etc.
	 *
	 * @param txtFirma
	 *            Texto correspondiente a la firma
	 * @param binDoc
	 *            Texto original que firma ('/Base64') (OPCIONAL)
	 * @param tsaRegistro
	 *            Datos de validación TSA (timestamp)
	 * @param ocspRegistro
	 *            Datos de validación OCSP (ocsp)
	 * @param opcionesRegistro
	 *            Opciones del registro
	 * @return ArrayListFirmasVO Objecto con la información de la firma
	 * @throws SleException
	 */
	@Override
	public ArrayListFirmasVO registrarFirma(String txtFirma, byte[] binDoc, byte[] tsaRegistro, byte[] ocspRegistro, OpcionesFirma opcionesRegistro) throws SleException {
		// Registers an existing signature by sending it through verificarFirmaAsf, after first
		// stamping it when no time stamp was supplied and one is requested. The verification flags
		// are derived from the data present and from the options: supplied data turns the matching
		// check on, and an option can turn it on even without data.
		String logMsgPreffix = null;
		if (log.isDebugEnabled()) {
			logMsgPreffix = new StringBuilder(".registrarFirma(").append(DebugOperations.toShortDebugString(txtFirma)).append(", ").append(DebugOperations.toShortDebugString(binDoc)).append(
												", ").append(DebugOperations.toShortDebugString(tsaRegistro)).append(", ").append(DebugOperations.toShortDebugString(
													ocspRegistro)).append(", ").append(opcionesRegistro).append(", ").append(UUID.randomUUID().toString()).append(") ").toString();
			log.debug(new StringBuilder(logMsgPreffix).append("BEGIN"));
		}

		ArrayListFirmasVO result = null;
		if (opcionesRegistro == null) {
			opcionesRegistro = new OpcionesFirma();
		}
		try {
			// Example: a null tsaRegistro with SolicitarSelloTiempo true stamps the signature;
			// when tsaRegistro is supplied, no new stamp is requested whatever the options say.
			boolean doTSA = (tsaRegistro == null) && opcionesRegistro.isSolicitarSelloTiempo();
			if (doTSA) {
				// FirmaVO con solo la firma, para solicitar el sello de tiempo
				FirmaVO firmaVOparaTSA = new FirmaVO();
				firmaVOparaTSA.setFirma(txtFirma);
				// sellarTiempoFirmaAsf reads the signature from its FirmaVO, which is why this
				// throwaway object receives txtFirma before the call.
				firmaVOparaTSA = this.sellarTiempoFirmaAsf(binDoc,firmaVOparaTSA,opcionesRegistro);
				tsaRegistro = firmaVOparaTSA.getTimestamp();
				// Se registra la firma con el sello incrustado
				txtFirma = firmaVOparaTSA.getFirma();
			}

			// Trace: after stamping with SolicitarValidacionCertificados false, verifyTSA is true
			// and verifyOCSP is false, so verificarFirmaAsf sends UseTimeStamp false, because that
			// flag needs both checks.
			boolean verifyTSA =  (tsaRegistro != null)
						|| opcionesRegistro.isSolicitarSelloTiempo();
			boolean verifyOCSP = (ocspRegistro != null)
						|| opcionesRegistro.isSolicitarValidacionCertificados();
			boolean verifySIGN =  (binDoc != null)
						|| opcionesRegistro.isSolicitarValidacionFirma();


			// The optional validation date is passed through unchanged; verificarFirmaAsf does not
			// send it when it is null.
			result = this.verificarFirmaAsf(txtFirma, binDoc, tsaRegistro, ocspRegistro, null, verifySIGN, verifyTSA, verifyOCSP, opcionesRegistro.getFechaValidacion());

			// Si no nos informaron del binario de la firma, lo rellenamos.
			if (result != null && !result.isEmpty() && result.getFirma() == null ) {
				FirmaVO firmaVO = result.get(0);
				firmaVO.setFirma(txtFirma);
			}

			if (log.isDebugEnabled()) {
				log.debug(new StringBuilder(logMsgPreffix).append("END returning ").append(result));
			}
			return result;
		} catch (SleException e) {
			// SleExceptions keep their operation and reason. Anything else, such as a runtime
			// failure during stamping or decoding, is wrapped in a new SleException together with
			// this instance.
			log.warn(logMsgPreffix + " No se ha podido completar la operación ", e);
			throw e;
		} catch (Exception e) {
			log.warn(logMsgPreffix + " No se ha podido completar la operación ", e);
			throw new SleException("No se ha podido completar el registro de la firma ", e, this);
		}
	}

	/**
	 * Verifica una firma codificadas en Base64
	 *
	 * @param firma
	 *            Datos de la firma en Base64
	 * @param encoding
	 *            null
	 * @param fechaValidacion
	 *            Date
	 * @return ArrayListFirmasVO Objecto con la información de la firma
	 * @throws SleException
	 */
	private ArrayListFirmasVO verificarFirmaAsf(String firma, byte[] documento, byte[] timestamp, byte[] ocsp, String encoding, boolean verifySIGN, boolean verifyTSA, boolean verifyOCSP, Date fechaValidacion) throws SleException {
		// Shared by the option-based verification, registration and information methods. It sends
		// the signature, plus the detached document and a validation date when given, to the
		// signing service, then builds one FirmaVO per signature in the reply, adds locally
		// decoded OCSP and time-stamp data, and mirrors the values found onto the list. Service
		// errors and empty replies throw, while URL and transport failures return a list marked
		// invalid.
		if (log.isInfoEnabled()) {
			log.info(".verificarFirmaAsf(SIGN=" + DebugOperations.toShortDebugString(firma) + ", DOC=" + DebugOperations.toShortDebugString(documento) + ", TSA=" + DebugOperations.toShortDebugString(
						timestamp) + ", OCSP=" + DebugOperations.toShortDebugString(ocsp) + ", ENC=" + encoding + ", vSIGN=" + verifySIGN + ", vTSA=" + verifyTSA + ", vOCSP=" + verifyOCSP + ") BEGIN");
		}

		ArrayListFirmasVO listaFirmas = new ArrayListFirmasVO();

		this.ensureHTTPSSystemProperties();

		try {
			SignatureServerService servicio = new SignatureServerServiceLocator();
			SignatureServer port = servicio.getSignatureServer(new java.net.URL(this.URL_SW + SERVICIO_FIRMA_SERVIDOR));

			if ((port != null) && (port instanceof Stub)) {
				((Stub) port).setTimeout(timeout);
			}

			ParamsVerifyInfo parametros = new ParamsVerifyInfo();

			// verifySIGN no se pasa al servicio: la firma se verifica siempre.
			parametros.setCheckRevocation(verifyOCSP);
			// The service's own time-stamp use is requested only when both the time-stamp and OCSP
			// checks are wanted; a time stamp on its own is decoded locally further down.
			// AddSignature follows the OCSP flag, and VerifyTimeStamp is always off.
			parametros.setUseTimeStamp(verifyTSA && verifyOCSP);
			parametros.setVerifyTimeStamp(false);
			parametros.setAddSignature(verifyOCSP);
			parametros.setDataDetachedObject(documento);
			parametros.setDataObject(firma);
			parametros.setIncludeCertsObject(true);
			// The operation id is trimmed, so stray spaces in the configured value do not reach
			// the service.
			parametros.setOperationTypeIdObject(this.OPERACION_VERIFICAR_FIRMA.trim());
			if (fechaValidacion != null) {
				parametros.setValidationDate(DateOperations.toCalendar(fechaValidacion));
			}

			if (log.isDebugEnabled()) {
				log.debug(new StringBuffer(".verificarFirmaAsf()" + " Invocando servicio web..."));
			}
			ResultVerifyInfoSet respuesta = port.verifySignatureS(parametros, this.INVOKING_APP);

			ResultInfo rinfo = respuesta != null ? respuesta.getResultInfo() : null;
			if (rinfo != null) {
				if (log.isInfoEnabled()) {
					log.info(new StringBuffer()
							.append(".verificarFirmaAsf() respuesta ")
							.append(rinfo.isError() ? "ERR" : "OK")
							.append(" [")
							.append(rinfo.getSubCode())
							.append("] (")
							.append(rinfo.getErrorPage())
							.append(") ")
							.append(rinfo.getMessage()));
				}
			} else {
				if (log.isInfoEnabled()) {
					log.info(new StringBuffer().append(".verificarFirmaAsf() respuesta <null>"));
				}
			}

			// A null reply, a missing signature array, missing result info or an error flag each
			// raise VERIFICAR_FIRMA; the reason includes the service's details only when result
			// info exists.
			if ((respuesta == null) || (respuesta.getArrayList() == null) || (rinfo == null) || rinfo.isError()) {
				String errMsg = rinfo != null
						? ERR_SW + " : [" + rinfo.getSubCode() + "] (" + rinfo.getErrorPage() + ") " + rinfo.getMessage()
						: ERR_SW_NO_HAY_RESPUESTA;
				log.warn(".verificarFirmaAsf() " + errMsg);

				throw new SleException("VERIFICAR_FIRMA", errMsg);
			}

			// todasValidas starts true and turns false at the first invalid signature, and
			// codigoErrorVerificacionAsf keeps the last failing code. For example, codes [0, 1, 3]
			// leave the list invalid with result "002", which comes from the 3.
			boolean todasValidas = true;
			Integer codigoErrorVerificacionAsf = null;
			for (int i = 0; i < respuesta.getArrayList().length; i++) {
				ResultVerifyInfo respuestaFirma = (ResultVerifyInfo) respuesta.getArrayList()[i];

				FirmaVO firmaRes = this.obtenerInformacionCertificado(respuestaFirma);

				// Every element receives the same submitted signature text.
				firmaRes.setFirma(firma);

				// Replaces the date set from getSignDate in obtenerInformacionCertificado, but
				// only when the object form is present.
				if (respuestaFirma.getSignDateObject() != null) {
					firmaRes.setFechaFirma(DateOperations.toDate(respuestaFirma.getSignDateObject()));
				}

				if (respuestaFirma.getDocumentIdObject() != null) {
					firmaRes.setIdNoRepudio(BasicTypesOperations.safeToString(respuestaFirma.getDocumentIdObject(), null));
				}

				if (respuestaFirma.getServerRevocationResponseObject() != null) {
					ResultVerifyCertInfo validacionCertificado = respuestaFirma.getServerRevocationResponseObject();

					// Passing listaFirmas makes decodeOcspAsf overwrite the list-level OCSP fields
					// as well, with nulls when this signature's response carries no OCSP array.
					decodeOcspAsf(new ResultVerifyCertInfo[]{validacionCertificado}, firmaRes, listaFirmas);
				}
				// OCSP bytes supplied by the caller become the element's OCSP when the service
				// returned none. They are stored as given, and no date or responder is decoded
				// from them.
				if  (firmaRes.getOcsp() == null && ocsp != null) {
					firmaRes.setOcsp(ocsp);
				}

				// The caller's timestamp is decoded once for each signature. decodeTsaAsf stores
				// the raw bytes even when it cannot read a date or issuer from them.
				if (timestamp != null) {
					this.decodeTsaAsf(timestamp, firmaRes, listaFirmas);
				}
				if (firmaRes.getTimestamp() == null && timestamp != null) {
					firmaRes.setTimestamp(timestamp);
				}

				// Validez de esta firma; una sola inválida invalida el conjunto
				if (respuestaFirma.getVerifyResultObject().intValue() != 0) {
					// The log shows the symbolic name from convertirCodigoErrorVerificacion(code,
					// true), while the element and the list store the short numeric form.
					log.info(".verificarFirmaAsf() La verificacion de una firma no ha sido correcta, CODIGO: " + respuestaFirma.getVerifyResultObject() + "; DESCRIPCION: " + this
							.convertirCodigoErrorVerificacion(respuestaFirma.getVerifyResultObject(), true));
					codigoErrorVerificacionAsf = respuestaFirma.getVerifyResultObject();

					firmaRes.setValido(false);
					firmaRes.setCausaErrorValidez(this.convertirCodigoErrorVerificacion(codigoErrorVerificacionAsf));
					todasValidas = false;
				} else {
					firmaRes.setValido(true);
				}

				// Lista de la información de cada firma encontrada.
				listaFirmas.add(firmaRes);

				// Reflejar informaciones ya encontradas en el global...
				if (firmaRes.getOcsp() != null) {
					// Each signature that has OCSP or time-stamp data overwrites the list-level
					// copies, so after the loop they describe the last signature that had them.
					listaFirmas.setOcsp(firmaRes.getOcsp());
					listaFirmas.setOcspDate(firmaRes.getFechaOcsp());
					listaFirmas.setOcspIssuer(firmaRes.getFirmanteOcsp());
					listaFirmas.setRevocationDate(firmaRes.getFechaRevocacion());
				}
				if (firmaRes.getTimestamp() != null) {
					listaFirmas.setTimestamp(firmaRes.getTimestamp());
					listaFirmas.setTsaDate(firmaRes.getFechaSelloTiempo());
					listaFirmas.setTsaIssuer(firmaRes.getFirmanteSelloTiempo());
				}
				if (firmaRes.getIdNoRepudio() != null) {
					// The non-repudiation id is converted back to a Long for the list; with
					// several signatures the last non-null id wins.
					listaFirmas.setIdRepudio(BasicTypesOperations.toLongObject(firmaRes.getIdNoRepudio()));
				}
			}

			// With an empty signature array the loop does nothing, and the list is returned empty
			// but marked valid.
			listaFirmas.setGlobalValidity(todasValidas);
			if (codigoErrorVerificacionAsf != null) {
				// Se pone el código del error de la última firma con error que se encuentre.
				listaFirmas.setResultadoVerificacion(this.convertirCodigoErrorVerificacion(codigoErrorVerificacionAsf));
			}

			if (log.isDebugEnabled()) {
				log.debug(new StringBuffer(".verificarFirmaAsf() END returning ").append(listaFirmas));
			}

			return listaFirmas;
		} catch (MalformedURLException e) {
			// URL and transport failures do not throw. The caller gets an empty list with global
			// validity false and result "003", a value convertirCodigoErrorVerificacion never
			// produces, so it can be told apart from a service verdict.
			log.error(".verificarFirmaAsf() " + ERR_URL + " : " + e.getMessage(), e);
			listaFirmas.setGlobalValidity(false);
			listaFirmas.setResultadoVerificacion("003");

			return listaFirmas;
		} catch (javax.xml.rpc.ServiceException e) {
			log.error(".verificarFirmaAsf() " + ERR_CON_SW + " : " + e.getMessage(), e);
			listaFirmas.setGlobalValidity(false);
			listaFirmas.setResultadoVerificacion("003");

			return listaFirmas;
		} catch (java.rmi.RemoteException e) {
			log.error(".verificarFirmaAsf() " + ERR_CON_SW + " : " + e.getMessage(), e);
			listaFirmas.setGlobalValidity(false);
			listaFirmas.setResultadoVerificacion("003");

			return listaFirmas;
		}
	}

	@Override
	public ArrayListFirmasVO registrarFirma(String firma, Date fechaValidacion) throws SleException {
		// Delegates without any document text.
		return this.registrarFirma(firma, null, fechaValidacion);
	}

	@Override
	public ArrayListFirmasVO registrarFirma(String firma, byte[] texto, Date fechaValidacion) throws SleException {
		// Both branches reach verificarFirmaAsf with the TSA and OCSP checks off. At the service
		// they differ only in whether texto is sent as the detached document, because the
		// signature-check flag is not transmitted.
		ArrayListFirmasVO result;
		if (texto == null) {
			result = this.obtenerInformacionFirma(firma, fechaValidacion);
		} else {
			result = this.verificarFirma(firma, texto, fechaValidacion);
		}
		return result;
	}

	/**
	 * Obtiene el sellado de tiempo de los datos proporcionados
	 *
	 * @param binDoc
	 *            Datos a sellar
	 * @param opcionesSellado
	 *            Opciones del sellado
	 * @return FirmaVO Objeto con el sellado temporal
	 * @throws SleException
	 */
	@Override
	public FirmaVO sellarTiempo(byte[] binDoc, OpcionesFirma opcionesSellado) throws SleException {
		// No existing object is passed, so a fresh FirmaVO receives the token.
		return this.sellarTiempoBinarioAsf(binDoc, null, opcionesSellado);
	}

	/**
	 * Verifica un certificado
	 *
	 * @param cert
	 *            Certificado a verificar
	 * @param opcionesVerificacion
	 *            Opciones de la verificación
	 * @return FirmaVO Objeto con la información del certificado y la validez
	 * @throws SleException
	 */
	@Override
	public FirmaVO verificarCertificado(X509Certificate cert, OpcionesFirma opcionesVerificacion) throws SleException {

		// Validates one certificate in two stages: a local reading of its fields through the
		// certificate interpreter, then a call to the validation service, which returns
		// certificate data, any OCSP responses and a state code. If the local reading fails, the
		// service is never called and the result is only marked invalid; service and transport
		// failures throw with ERROR_ACCESO_PKI.
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder().append(".verificarCertificado(").append(CertificateOperations.toDebugStringFor(cert, false)).append(", opcionesVerificacion]) BEGIN"));
		}

		if (opcionesVerificacion == null) {
			opcionesVerificacion = new OpcionesFirma();
		}

		FirmaVO firma = new FirmaVO();

		// The current time is used when the options carry no validation date; the date matters
		// only for state 2 below.
		Date fechaValidacion = opcionesVerificacion.getFechaValidacion() != null ? opcionesVerificacion.getFechaValidacion() : new Date();

		boolean doOCSP = opcionesVerificacion.isSolicitarValidacionCertificados();
		boolean ok = true;

		// Interpretamos los datos del certificado...
		try {
			FactoriaInterpretador factoriaInterprete = new SleFactoriaInterpretador(new AdaptadorLog4j(NOMBRE_CLASE_INTERPRETE, org.apache.log4j.Logger
					.getLogger(NOMBRE_CLASE_INTERPRETE)));
			InterpretadorCertificados interprete = factoriaInterprete.getInterpretadorCertificados(null);

			CertificadoVO datosCertificado = interprete.interpretaCertificado(cert);

			// rellenarDatosFromCert fills the FirmaVO from the local reading.
			// recogerDatosCertificado later writes the service's values into the same object, so
			// any field set by both ends up with the service's value.
			this.rellenarDatosFromCert(firma, datosCertificado);
		} catch (InterpretadorException e) {
			// Si no se puede interpretar el certificado, no se valida.
			if (log.isDebugEnabled()) {
				log.debug(new StringBuilder(".verificarCertificado() No se ha podido completar la decodificación del certificado ").append(CertificateOperations.toDebugStringFor(cert, true)), e);
			}
			ok = false;
		}
		if (ok) { // Solo hacemos la validación si nos lo han podido interpretar...

			try {
				X509ValidatorService servicio = new X509ValidatorServiceLocator();
				this.ensureHTTPSSystemProperties();

				X509Validator port = servicio.getX509Validator(new java.net.URL(this.URL_SW + SERVICIO_VAL_CERTIFICADO));

				if ((port != null) && (port instanceof Stub)) {
					((Stub) port).setTimeout(timeout);
				}
				ParamsX509Info parametros = new ParamsX509Info();
				// The DER encoding is sent as Base64 text. Revocation checking and the return of
				// revocation data both follow the OCSP option, while the validity check is always
				// requested.
				parametros.setCertStringObject(Base64.encode(cert.getEncoded()));
				parametros.setCheckRevocation(doOCSP);
				parametros.setIncludeRevocationInfo(doOCSP);
				parametros.setCheckValidity(true);
				parametros.setSourceInputTypeObject(1);

				if (log.isDebugEnabled()) {
					log.debug(new StringBuffer(".verificarCertificado() Invocando servicio web..."));
				}
				ResultVerifyAndCertInfo respuesta = port.validateAndGetInfoS(parametros, this.INVOKING_APP);

				ResultInfo rinfo = respuesta != null ? respuesta.getResultInfo() : null;
				if (rinfo != null) {
					if (log.isInfoEnabled()) {
						log.info(new StringBuffer()
								.append(".verificarCertificado() respuesta ")
								.append(rinfo.isError() ? "ERR" : "OK")
								.append(" [")
								.append(rinfo.getSubCode())
								.append("] (")
								.append(rinfo.getErrorPage())
								.append(") ")
								.append(rinfo.getMessage()));
					}
				} else {
					if (log.isInfoEnabled()) {
						log.info(new StringBuffer().append(".verificarCertificado() respuesta <null>"));
					}
				}

				// Missing result info or an error flag raises an exception marked
				// ERROR_ACCESO_PKI; the service's details are included when a reply object was
				// returned.
				if ((rinfo == null) || (rinfo.isError())) {
					String errMsg;
					if (respuesta != null) { // Si nos dan un resultado aunque sea erroneo, nos informan del error...
						errMsg = ERR_SW + " : [" + respuesta.getResultInfo().getSubCode() + "] (" + respuesta.getResultInfo().getErrorPage() + ") " + respuesta.getResultInfo().getMessage();
					} else {
						errMsg = ERR_SW_NO_HAY_RESPUESTA;
					}
					log.warn(errMsg);

					throw new SleException("VERIFICAR_CERTIFICADO", errMsg, SleException.ERROR_ACCESO_PKI);
				}

				// Only the first entry of the state array decides validity below; the whole array
				// goes to the log.
				int[] resultadoValidacion = respuesta.getStateObject();
				if (log.isDebugEnabled()) {
					log.debug(".verificarCertificado() Procesando respuesta del Servicio web [" + BasicTypesOperations.toString(resultadoValidacion, ", ") + "] ");
				}

				CertInfo[] certInfo = respuesta.getCertInfoObject();
				this.recogerDatosCertificado(certInfo, firma);

				// Tratar OCSP...
				VerificationCertInfo[] verificationCertInfos = respuesta.getResponses();
				// With no list target, decodeOcspAsf writes only to firma, and it resets firma's
				// OCSP fields to null when no response carries an OCSP array.
				this.decodeOcspAsf(verificationCertInfos, firma, null);

				// State 6 is accepted as it stands, and state 2 is rechecked locally against the
				// validation date. States 3, 4, 5 and 25 are rejected with their own code and
				// reason, and any other value is rejected with ERR_DESC and no code.
				switch (resultadoValidacion[0]) {
					case 2: {
						// Se comprueba el periodo de validez contra la fecha de validación
						Date notAfter = DateOperations.toDate(respuesta.getCertInfo()[0].getNotAfter());
						Date notBefore = DateOperations.toDate(respuesta.getCertInfo()[0].getNotBefore());
						if (!fechaValidacion.after(notAfter) && !fechaValidacion.before(notBefore)) {
							firma.setValido(true);
						} else {
							firma.setValido(false);
							firma.setCodigoError(2);
							firma.setCausaErrorValidez("El certificado ha expirado o aún no es válido");
						}
						break;
					}
					case 3:
						firma.setValido(false);
						firma.setCodigoError(3);
						firma.setCausaErrorValidez("El emisor del certificado no es de confianza o no se encuentra registrado");
						break;
					case 4:
						firma.setValido(false);
						firma.setCodigoError(4);
						firma.setCausaErrorValidez("El certificado está revocado");
						break;
					case 5:
						firma.setValido(false);
						firma.setCodigoError(5);
						firma.setCausaErrorValidez("No se ha podido realizar la validación");
						break;
					case 6:
						firma.setValido(true);
						break;
					case 25:
						firma.setValido(false);
						firma.setCodigoError(25);
						firma.setCausaErrorValidez("No se ha podido realizar la validación");
						break;
					default:
						firma.setValido(false);
						firma.setCausaErrorValidez(ERR_DESC);
						break;
				}
			} catch (RemoteException ex) {
				// Every failure on the remote path, including encoding the certificate, is
				// reported with ERROR_ACCESO_PKI and the message of the cause; the cause object
				// itself is not attached.
				log.error(".verificarCertificado() " + ERR_CON_SW + " : " + ex.getMessage(), ex);
				throw new SleException("VALIDAR_CERTIFICADO", ERR_CON_SW + " : " + ex.getMessage(), SleException.ERROR_ACCESO_PKI);
			} catch (CertificateEncodingException ex) {
				log.error(".verificarCertificado() " + ERR_COD_BASE64 + " : " + ex.getMessage(), ex);
				throw new SleException("VALIDAR_CERTIFICADO", ERR_COD_BASE64 + " : " + ex.getMessage(), SleException.ERROR_ACCESO_PKI);
			} catch (MalformedURLException ex) {
				log.error(".verificarCertificado() " + ERR_URL + " : " + ex.getMessage(), ex);
				throw new SleException("VALIDAR_CERTIFICADO", ERR_URL + " : " + ex.getMessage(), SleException.ERROR_ACCESO_PKI);
			} catch (javax.xml.rpc.ServiceException ex) {
				log.error(".verificarCertificado() " + ERR_CON_SW + " : " + ex.getMessage(), ex);
				throw new SleException("VALIDAR_CERTIFICADO", ERR_CON_SW + " : " + ex.getMessage(), SleException.ERROR_ACCESO_PKI);
			}
		}
		// Reached with ok false only when the local reading failed; otherwise the switch has
		// already set validity.
		if (!ok) {
			firma.setValido(ok);
		}

		if (log.isDebugEnabled()) {
			log.debug(".verificarCertificado() END returning " + firma);
		}

		return firma;
	}

	/**
	 * Obtiene la información de la firma sin verificarla
	 *
	 * @param firma
	 *            Firma codificada en Base64
	 * @param fechaValidacion
	 *            Date
	 * @return ArrayListFirmasVO
	 * @throws SleException
	 */
	@Override
	public ArrayListFirmasVO obtenerInformacionFirma(String firma, Date fechaValidacion) throws SleException {
		// All flags are false and no document, time-stamp or OCSP data is sent, so the result
		// holds only the service's per-signature verdicts and certificate fields.
		return this.verificarFirmaAsf(firma, null, null, null, null, false, false, false, fechaValidacion);
	}

	/**
	 * Verifica una firma
	 *
	 * @param firma
	 *            Firma codificada en Base64
	 * @param documento
	 *            byte[] Texto original que firma la firma ('/Base64')
	 * @param fechaValidacion
	 *            Date
	 * @return ArrayListFirmasVO
	 * @throws SleException
	 */
	@Override
	public ArrayListFirmasVO verificarFirma(String firma, byte[] documento, Date fechaValidacion) throws SleException {
		// Sends the document, with the TSA and OCSP checks off.
		return this.verificarFirmaAsf(firma, documento, null, null, null, true, false, false, fechaValidacion);
	}

	/**
	 * Verifica una firma
	 *
	 * @param firma
	 *            Texto correspondiente a la firma
	 * @param documento
	 *            Texto original que firma ('/Base64') (OPCIONAL)
	 * @param timestamp
	 *            Datos de validación TSA (timestamp)
	 * @param ocsp
	 *            Datos de validación OCSP (ocsp)
	 * @param encoding
	 *            Ya introducido en el binDoc. Recomendamos valor NULL
	 * @param fechaValidacion
	 *            Date
	 * @return ArrayListFirmasVO
	 * @throws SleException
	 */
	@Override
	public ArrayListFirmasVO verificarFirma(String firma, byte[] documento, byte[] timestamp, byte[] ocsp, String encoding, Date fechaValidacion) throws SleException {
		// Each check is on exactly when its data is supplied. For example, a timestamp without
		// OCSP gives verifyTSA true and verifyOCSP false, so the service's own time-stamp use
		// stays off.
		return this.verificarFirmaAsf(firma, documento, timestamp, ocsp, encoding, (documento != null), (timestamp != null), (ocsp != null), fechaValidacion);
	}

	/**
	 * Verifica una firma según las opciones de verificación indicadas
	 *
	 * @param txtFirma
	 *            Texto correspondiente a la firma
	 * @param binDoc
	 *            Texto original que firma ('/Base64') (OPCIONAL)
	 * @param tsaValidar
	 *            Datos de validación TSA (timestamp)
	 * @param ocspValidar
	 *            Datos de validación OCSP (ocsp)
	 * @param opcionesVerificacion
	 *            Opciones de la verificación
	 * @return ArrayListFirmasVO Objecto con la información de la firma
	 * @throws SleException
	 */
	@Override
	public ArrayListFirmasVO verificarFirma(String txtFirma, byte[] binDoc, byte[] tsaValidar, byte[] ocspValidar, OpcionesFirma opcionesVerificacion) throws SleException {
		// Without time-stamp or OCSP data, the call falls back to the three-argument
		// verificarFirma, which uses only the validation date from the options. With either piece
		// of data, a check needs both its data and its option: a supplied tsaValidar with
		// SolicitarSelloTiempo false leaves verifyTSA false, though verificarFirmaAsf still
		// decodes the bytes locally.
		String logMsgPreffix = null;
		if (log.isDebugEnabled()) {
			logMsgPreffix = new StringBuilder(".verificarFirma(").append(DebugOperations.toShortDebugString(txtFirma)).append(", ").append(DebugOperations.toShortDebugString(binDoc)).append(", ").append(
												DebugOperations.toShortDebugString(tsaValidar)).append(", ").append(DebugOperations.toShortDebugString(ocspValidar)).append(", ").append(opcionesVerificacion)
				.append(", ").append(UUID.randomUUID().toString()).append(") ").toString();

			log.debug(new StringBuilder(logMsgPreffix).append("BEGIN"));
		}

		ArrayListFirmasVO result = null;

		if (opcionesVerificacion == null) {
			opcionesVerificacion = new OpcionesFirma();
		}

		try {
			if ((tsaValidar == null) && (ocspValidar == null)) {
				result = this.verificarFirma(txtFirma, binDoc, opcionesVerificacion.getFechaValidacion());
			} else {
				result = this.verificarFirmaAsf(txtFirma, binDoc, tsaValidar, ocspValidar, null, (binDoc != null) && opcionesVerificacion
						.isSolicitarValidacionFirma(), (tsaValidar != null) && opcionesVerificacion.isSolicitarSelloTiempo(), (ocspValidar != null) && opcionesVerificacion
						.isSolicitarValidacionCertificados(), opcionesVerificacion.getFechaValidacion());
			}

			if (log.isDebugEnabled()) {
				log.debug(new StringBuilder(logMsgPreffix).append("END returning ").append(result));
			}
			return result;
		} catch (SleException e) {
			log.warn(logMsgPreffix + " No se ha podido completar la operación ", e);
			throw e;
		} catch (Exception e) {
			log.warn(logMsgPreffix + " No se ha podido completar la operación ", e);
			throw new SleException("No se ha podido completar la verificación de la firma ", e, this);
		}
	}

	/**
	 * Obtiene la información de la firma, sin realizar ningún tipo de verificación pero decodificando los datos existentes (Sellado de tiempo, ocsp, etc.)
	 *
	 * @param firma
	 *            Texto correspondiente a la firma(OBLIGATORIO)
	 * @param binDoc
	 *            Texto original que firma ('/Base64')(OPCIONAL)
	 * @param tsaInfo
	 *            Datos de validación TSA (timestamp) (OPCIONAL)
	 * @param ocspInfo
	 *            Datos de validación OCSP (ocsp) (OPCIONAL)
	 * @param opcionesInfo
	 *            Opciones de la operación
	 * @return ArrayListFirmasVO Objeto con la información de la firma
	 * @throws SleException
	 */
	@Override
	public ArrayListFirmasVO obtenerInformacionFirma(String firma, byte[] binDoc, byte[] tsaInfo, byte[] ocspInfo, OpcionesFirma opcionesInfo) throws SleException {
		String logMsgPreffix = null;
		if (log.isDebugEnabled()) {
			logMsgPreffix = new StringBuilder(".obtenerInformacionFirma(").append(DebugOperations.toShortDebugString(firma)).append(", ").append(DebugOperations.toShortDebugString(binDoc)).append(", ")
					.append(DebugOperations.toShortDebugString(tsaInfo)).append(", ").append(DebugOperations.toShortDebugString(ocspInfo)).append(", ").append(opcionesInfo).append(", ")
					.append(UUID.randomUUID().toString()).append(") ").toString();
			log.debug(new StringBuilder(logMsgPreffix).append("BEGIN"));
		}

		ArrayListFirmasVO result = null;
		if (opcionesInfo == null) {
			opcionesInfo = new OpcionesFirma();
		}
		try {
			// Every check flag is false, but any supplied time-stamp and OCSP bytes are still
			// attached and decoded locally by verificarFirmaAsf, and binDoc goes to the service as
			// the detached document.
			result = this.verificarFirmaAsf(firma, binDoc, tsaInfo, ocspInfo, null, false, false, false, opcionesInfo.getFechaValidacion());

			if (log.isDebugEnabled()) {
				log.debug(new StringBuilder(logMsgPreffix).append("END returning ").append(result));
			}
			return result;
		} catch (SleException e) {
			log.warn(logMsgPreffix + " No se ha podido completar la operación ", e);
			throw e;
		} catch (Exception e) {
			log.warn(logMsgPreffix + " No se ha podido completar la operación ", e);
			throw new SleException("No se ha podido completar la decodificación de la firma", e, this);
		}
	}

	/**
	 * Firma servidor
	 *
	 * @return firma generada o los datos recogidos del servidor
	 * @throws Exception
	 */
	@Override
	public String firmaServidor(byte[] datafile) throws Exception {
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder().append(".firmaServidor(").append(DebugOperations.toShortDebugString(datafile)).append(") BEGIN"));
		}

		// Passes null options, which firmaServidor(byte[], OpcionesFirma) replaces with a new
		// OpcionesFirma, and returns only the list-level signature text; the other result fields
		// are discarded.
		ArrayListFirmasVO signaturesVO = this.firmaServidor(datafile, null);
		String signatureB64 = signaturesVO.getFirma();

		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder(".firmaServidor() END returning ").append(signaturesVO));
		}

		return signatureB64;
	}

	// Metodos auxiliares

	private FirmaVO recogerDatosCertificado(CertInfo[] certInfo, FirmaVO firma) {
		// Copies the holder and certificate fields of the first CertInfo into the given FirmaVO,
		// or into a new one when firma is null. The remaining entries are ignored, a null or empty
		// array leaves the object untouched, and each field is set even when the service value is
		// null.
		FirmaVO firmaRes = firma;
		if (firmaRes == null) {
			firmaRes = new FirmaVO();
		}

		if ((certInfo != null) && (certInfo.length > 0)) {
			firmaRes.setNif(certInfo[0].getNifObject());
			firmaRes.setNombrePersona(certInfo[0].getFullNameObject());
			firmaRes.setEmail(certInfo[0].getEmailObject());
			// The expiry is stored as day/month/year text, not as a Date.
			firmaRes.setValidez(DateOperations.toString(certInfo[0].getNotAfterObject(), "dd/MM/yyyy"));
			// The certificate id and the version field both receive the serial number string.
			firmaRes.setIdCertificado(certInfo[0].getSerialNumberAsString());
			firmaRes.setVersionCertificado(certInfo[0].getSerialNumberAsString());
			firmaRes.setAsuntoCertificado(certInfo[0].getSubjectObject());
			firmaRes.setEmisorCertificado(certInfo[0].getIssuerObject());

			if (log.isDebugEnabled()) {
				log.debug(new StringBuilder().append(".recogerDatosCertificado([certInfo]) CertInfos= ").append(DebugOperations.toDebugString(certInfo)));
			}

			if (log.isDebugEnabled()) {
				log.debug(new StringBuilder().append(".recogerDatosCertificado([certInfo]) CertItems= ").append(DebugOperations.toDebugString(certInfo[0].getCertItems())));
			}
		}

		return firmaRes;
	}

	/**
	 * Obtiene la información del firmante del contenido de ResultVerifyInfo
	 */
	private FirmaVO obtenerInformacionCertificado(ResultVerifyInfo respuestaFirma) {
		// ResultVerifyInfo is accepted where a CertInfo is expected, so each signature result
		// supplies its own signer's certificate fields. The null second argument makes
		// recogerDatosCertificado create the FirmaVO.
		FirmaVO firmaRes = this.recogerDatosCertificado(new CertInfo[] { respuestaFirma }, null);

		firmaRes.setFechaFirma(DateOperations.toDate(respuestaFirma.getSignDate()));

		if (respuestaFirma.getDocumentIdObject() != null) {
			firmaRes.setIdNoRepudio(BasicTypesOperations.safeToString(respuestaFirma.getDocumentIdObject(), null));
		}

		return firmaRes;
	}

	/**
	 * Short form, used for the result codes stored on elements and lists.
	 */
	private String convertirCodigoErrorVerificacion(Integer codigoError) {
		return convertirCodigoErrorVerificacion(codigoError, false);
	}

	/**
	 * Maps a service verification code to a three-character result code or to a symbolic name.
	 * Codes -1 and 1 both give "001", 0 gives "000", and every certificate-related code listed
	 * gives "002". An unlisted code such as 6 gives "-6", or "Error desconocido (6)" when the
	 * description is requested.
	 */
	private String convertirCodigoErrorVerificacion(Integer codigoError, boolean devolverDescripcion) {
		switch (codigoError.intValue()) {
			case -1:
				return devolverDescripcion ? "SIGNATURE_NOT_VERIFIED" : "001";
			case 0:
				return devolverDescripcion ? "SIGNATURE_OK" : "000";
			case 1:
				return devolverDescripcion ? "SIGNATURE_NOT_VALID" : "001";
			case 2:
				return devolverDescripcion ? "SIGNATURE_CERTIFICATE_NOT_VALID" : "002";
			case 3:
				return devolverDescripcion ? "SIGNATURE_CERTIFICATE_UNTRUSTED" : "002";
			case 4:
				return devolverDescripcion ? "SIGNATURE_CERTIFICATE_REVOKED" : "002";
			case 5:
				return devolverDescripcion ? "SIGNATURE_CERTIFICATE_NOT_VERIFIED" : "002";
			case 7:
				return devolverDescripcion ? "SIGNATURE_CERTIFICATE_USE_NOT_VALID" : "002";
			case 8:
				return devolverDescripcion ? "SIGNATURE_CERTIFICATE_ALGORITHM_NOT_DEFINED" : "002";
			case 9:
				return devolverDescripcion ? "SIGNATURE_CERTIFICATE_ALGORITHM_NOT_VALID" : "002";
			case 10:
				return devolverDescripcion ? "SIGNATURE_CERTIFICATE_NOT_FOUND" : "002";
			case 20:
				return devolverDescripcion ? "SIGNATURE_CERTIFICATE_CHAIN_NOT_FOUND" : "002";
		}
		return devolverDescripcion ? "Error desconocido (" + codigoError + ")" : "-" + codigoError;
	}

	/**
	 * Writes the truststore path and password into JVM-wide system properties, which every thread
	 * and every instance shares, so with several differently configured clients the last call
	 * wins. Nothing is set for a URL without "https" or for settings that are null.
	 */
	private void ensureHTTPSSystemProperties() {
		if ((this.URL_SW != null) && this.URL_SW.contains("https")) {
			if (this.RUTA_TRUSTSTORE != null) {
				System.setProperty("javax.net.ssl.trustStore", this.RUTA_TRUSTSTORE);
			}
			if (this.PASS_TRUSTSTORE != null) {
				System.setProperty("javax.net.ssl.trustStorePassword", this.PASS_TRUSTSTORE);
			}
		}

	}

	/**
	 * Overrides the base class's working character set with ISO-8859-1.
	 */
	@Override
	protected String getWorkingEncoding() {
		return "ISO-8859-1";
	}

	/**
	 * Each element's responses are decoded in turn until one of them carries OCSP responses, so
	 * the first element with OCSP responses decides the outcome.
	 */
	private void decodeOcspAsf(ResultVerifyCertInfo[] ocsps, FirmaVO firmaVO, ArrayListFirmasVO firmasVO) throws SleException {
		// A null array leaves both targets untouched. An element without OCSP responses still
		// makes the inner decode reset the targets' OCSP fields to null before the loop moves on
		// to the next element.
		if (ocsps != null) {
			for (int i = 0; i < ocsps.length; i++) {
				ResultVerifyCertInfo validacionCertificado = ocsps[i];
				VerificationCertInfo[] lista = validacionCertificado.getResponsesObject();

				this.decodeOcspAsf(lista, firmaVO, firmasVO);
				if (((firmaVO != null) && (firmaVO.getOcsp() != null)) || ((firmasVO != null) && (firmasVO.getOcsp() != null))) {
					break;
				}
			}
		}
	}

	/**
	 * Reads the production time and responder id of the chosen entry; the revocation date is
	 * always null here. Both targets are then overwritten, with nulls when no entry qualified, so
	 * a call with an empty or null array clears any earlier OCSP data.
	 */
	private void decodeOcspAsf(VerificationCertInfo[] ocsps, FirmaVO firmaVO, ArrayListFirmasVO firmasVO) throws SleException {
		byte[] ocsp = null;
		Date fechaOcsp = null;
		String firmanteOcsp = null;
		Date fechaRevocacion = null;

		// Se toma el primer elemento con respuestas OCSP; todas sus respuestas se empaquetan en un zip.
		try {
			if (ocsps != null) {
				for (int i = 0; i < ocsps.length; i++) {
					// Null entries and entries whose OCSP array is null or empty are skipped.
					if ((ocsps[i] != null) && (ocsps[i].getOCSPArrayObject() != null) && (ocsps[i].getOCSPArrayObject().length > 0)) {
						String[] ocspResponsesB64 = ocsps[i].getOCSPArrayObject();

						ocsp = this.createOcspZip(ocspResponsesB64);
						fechaOcsp = DateOperations.toDate(ocsps[i].getProducedAt());
						firmanteOcsp = ocsps[i].getResponderID();
						fechaRevocacion = null;
						break;
					}
				}
			}
		} catch (IOException ioe) {
			// A packaging failure ends the decode before either target is changed.
			throw new SleException("No se han podido codificar las respuestas OCSP devueltas por ASF", ioe, this);
		}


		if (firmaVO != null) {
			firmaVO.setOcsp(ocsp);
			firmaVO.setFechaOcsp(fechaOcsp);
			firmaVO.setFirmanteOcsp(firmanteOcsp);
			firmaVO.setFechaRevocacion(fechaRevocacion);
		}

		if (firmasVO != null) {
			firmasVO.setOcsp(ocsp);
			firmasVO.setOcspDate(fechaOcsp);
			firmasVO.setOcspIssuer(firmanteOcsp);
			firmasVO.setRevocationDate(fechaRevocacion);
		}
	}

	/**
	 * Reads the generation time and TSA name from timestamp bytes, accepting either a bare
	 * time-stamp token or a CMS signature whose signers carry embedded tokens. The raw bytes are
	 * stored on the targets whatever the outcome; when neither reading succeeds, the date and
	 * issuer are stored as null, and parse errors are only logged at debug level.
	 */
	private void decodeTsaAsf(byte[] timestamp, FirmaVO firmaVO, ArrayListFirmasVO firmasVO) throws SleException {
		// TIMESTAMP
		Date fechaTsa = null;
		String firmanteTsa = null;

		// Hands a Bouncy Castle provider to CertificateOperations before any CMS parsing.
		CertificateOperations.ensureProviderLoaded(new BouncyCastleProvider());

		// Primer intento: el dato es directamente un TimeStampToken.
		try {
			// When the bytes are not a time-stamp token, this parsing throws, and the catch leaves
			// the date and issuer null for the second reading.
			CMSSignedData signedData = new CMSSignedData(timestamp);
			TimeStampToken tto = new TimeStampToken(signedData);
			TimeStampTokenInfo tsti = tto.getTimeStampInfo();
			if (tsti != null) {
				fechaTsa = tsti.getGenTime();
				firmanteTsa = BasicTypesOperations.safeToString(tsti.getTsa());
			} else {
				if (log.isDebugEnabled()) {
					log.debug(".decodeTsaAsf() No se ha podido decodificar info sello tiempo devuelta por ASF (nula). ");
				}
			}
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				log.debug(".decodeTsaAsf() No se han podido decodificar la respuesta TSA devuelta por ASF por " + e.getMessage());
			}
		}


		// Segundo intento: sello de tiempo incrustado en los atributos firmados de una firma CMS.
		if (fechaTsa == null && firmanteTsa == null) {
			// The second reading runs only when the first yielded neither a date nor a TSA name,
			// so a token with a valid date but a null TSA name is not read again.
			if (log.isDebugEnabled()) {
				log.debug(".decodeTsaAsf() Se intentará ahora con TSA incrustada en firma...");
			}

			try {
				CMSSignedData firmaCMS = new CMSSignedData(timestamp);
				SignerInformationStore signers = firmaCMS.getSignerInfos();

				Collection c = signers.getSigners();
				Iterator itr = c.iterator();
				while (itr.hasNext()) {
					SignerInformation signer = (SignerInformation) itr.next();


					// A signer without signed attributes, or one with a malformed embedded token,
					// throws inside the loop; the catch below then ends the scan and keeps any
					// time already found from earlier signers.
					AttributeTable signedAttr = signer.getSignedAttributes();

					TimeStampToken tto = null;

					Attribute attrTsa = signedAttr.get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
					if (attrTsa != null && attrTsa.getAttrValues() != null && attrTsa.getAttrValues().size() > 0) {
						// Only the first value of each signer's signature time-stamp attribute is
						// read.
						ASN1Encodable dob = attrTsa.getAttrValues().getObjectAt(0);
						TimeStampTokenInfo tsti = null;
						if (dob != null) {
							CMSSignedData signedData = new CMSSignedData(dob.toASN1Primitive().getEncoded());
							tto = new TimeStampToken(signedData);
							tsti = tto.getTimeStampInfo();
						}

						if (tsti != null) {
							if (log.isDebugEnabled()) {
								log.debug(".decodeTsaAsf() Encontrada info TSA incrustada en firma. ");
							}
							// Se conserva el sello más reciente
							if (fechaTsa == null || fechaTsa.before(tsti.getGenTime())) {
								// Example: signers stamped at 10:00 and 10:05 leave 10:05 and that
								// token's TSA name, whichever order they are read in.
								fechaTsa = tsti.getGenTime();
								firmanteTsa = BasicTypesOperations.safeToString(tsti.getTsa());
							}
						} else {
							if (log.isDebugEnabled()) {
								log.debug(".decodeTsaAsf() No se ha podido decodificar info sello tiempo incrustada en la firma. ");
							}
						}
					} else {
						if (log.isDebugEnabled()) {
							log.debug(".decodeTsaAsf() No se ha encontrado información sello tiempo incrustado en la firma. ");
						}
					}
				}
			} catch (Exception e) {
				if (log.isDebugEnabled()) {
					log.debug(".decodeTsaAsf() No se ha encontrado información sello tiempo incrustado en la firma. " + e.getMessage());
				}
			}
		}

		// The input bytes are stored as given, not the inner token extracted above.
		if (firmaVO != null) {
			firmaVO.setTimestamp(timestamp);
			firmaVO.setFechaSelloTiempo(fechaTsa);
			firmaVO.setFirmanteSelloTiempo(firmanteTsa);
		}
		if (firmasVO != null) {
			firmasVO.setTimestamp(timestamp);
			firmasVO.setTsaDate(fechaTsa);
			firmasVO.setTsaIssuer(firmanteTsa);
		}
	}


	/**
	 * Asks the time-stamp service to add a stamp to the signature held in firmaVO, and returns
	 * firmaVO updated with the stamp's data and possibly with its signature replaced by the
	 * stamped version. Error flags and null replies throw SELLAR_TIEMPO; a failure of the remote
	 * call arrives in the IOException branch, because RemoteException extends IOException.
	 */
	private FirmaVO sellarTiempoFirmaAsf(byte[] binDoc, FirmaVO firmaVO, OpcionesFirma opcionesSellado) throws SleException {
		String logMsgPreffix = null;
		if (log.isDebugEnabled()) {
			logMsgPreffix = new StringBuilder(".sellarTiempoFirmaAsf(")
					.append(DebugOperations.toShortDebugString(binDoc)).append(", ").append(opcionesSellado)
					.append(", ").append(UUID.randomUUID().toString()).append(") ").toString();
			log.debug(new StringBuilder(logMsgPreffix).append("BEGIN"));
		}

		FirmaVO aFirmas = firmaVO;
		if (aFirmas == null) {
			aFirmas = new FirmaVO();
		}

		this.ensureHTTPSSystemProperties();

		try {

			TSAClientService servicio = new TSAClientServiceLocator();

			TSAClient port = servicio.getTSAClient(new java.net.URL(this.URL_SW + SERVICIO_TIMESTAMP));
			if ((port != null) && (port instanceof Stub)) {
				((Stub) port).setTimeout(timeout);
			}

			ParamsAddTimeStampToSignInfo parametros = new ParamsAddTimeStampToSignInfo();
			// The TSA alias and identification value are fixed constants, and no prebuilt
			// time-stamp request is sent.
			parametros.setAliasObject("TSARedes");
			parametros.setIdentificationObject(4);
			parametros.setTimeStampRequestObject(null);
			parametros.setSignature(firmaVO.getFirma());

			if (log.isDebugEnabled()) {
				log.debug(new StringBuffer(".sellarTiempoFirmaAsf() Invocando servicio web ASF..."));
			}


			ResultSignWithTimeStampInfo respuesta = port.addTimeStampToSignS(parametros, this.INVOKING_APP);

			ResultInfo rinfo = respuesta != null ? respuesta.getResultInfo() : null;
			if (rinfo != null) {
				if (log.isInfoEnabled()) {
					log.info(new StringBuffer()
							.append(".sellarTiempoFirmaAsf() respuesta ")
							.append(rinfo.isError() ? "ERR" : "OK")
							.append(" [")
							.append(rinfo.getSubCode())
							.append("] (")
							.append(rinfo.getErrorPage())
							.append(") ")
							.append(rinfo.getMessage()));
				}
			} else {
				if (log.isInfoEnabled()) {
					log.info(new StringBuffer().append(".sellarTiempoFirmaAsf() respuesta <null>"));
				}
			}

			// The error flag is checked before the missing reply; a reply without result info is
			// accepted and read.
			if ((respuesta != null) && (respuesta.getResultInfo() != null) && (respuesta.getResultInfo().isError())) {
				String errMsg = ERR_SW + " : [" + respuesta.getResultInfo().getSubCode() + "] (" + respuesta.getResultInfo().getErrorPage() + ") " + respuesta.getResultInfo().getMessage();
				log.warn(".sellarTiempoFirmaAsf() " + errMsg);

				throw new SleException("SELLAR_TIEMPO", errMsg);
			} else if (respuesta == null) {
				String errMsg = ERR_SW_NO_HAY_RESPUESTA;
				log.warn(".sellarTiempoFirmaAsf() " + errMsg);

				throw new SleException("SELLAR_TIEMPO", errMsg);
			}

			// The stamped signature is read once and used both as the replacement candidate and as
			// the fallback timestamp below.
			String firmaConTsaIncrustada = respuesta.getSignatureWithTimeStampObject();

			// Solo se sustituye la firma si la devuelta es más larga que la original (incluye el sello incrustado).
			if (firmaVO != null && (firmaVO.getFirma() != null && firmaConTsaIncrustada != null && firmaConTsaIncrustada.length() > aFirmas.getFirma()
					.length())) {
				aFirmas.setFirma(respuesta.getSignatureWithTimeStampObject());
			}


			// Stamp data comes only from the first returned token: its Base64 data, its generation
			// time, and its serial number, which is stored in the stamp's issuer field.
			byte[] tsaData = null;
			Date tsaDate = null;
			String tsaIssuer = null;
			ResultResponseTSTInfo[] tsas = respuesta.getTimeStampsObject();
			if (BasicTypesOperations.getSize(tsas) > 0) {
				ResultResponseTSTInfo tsa = tsas[0];
				if (tsa != null && tsa.getDataObject() != null) {
					tsaData = Base64.decode(tsa.getDataObject());
				}
				if (tsa != null && tsa.getGenTimeObject() != null) {
					tsaDate = DateOperations.toDate(tsa.getGenTimeObject());
				}
				if (tsa != null && tsa.getSerialNumberObject() != null) {
					tsaIssuer = BasicTypesOperations.safeToString(tsa.getSerialNumberObject());
				}
			}

			// When no token data came back, the whole stamped signature is decoded and stored as
			// the time stamp; when that value is verified later, the second reading in
			// decodeTsaAsf handles this form.
			if ((tsaData == null) && (firmaConTsaIncrustada != null)) {
				tsaData = Base64.decode(firmaConTsaIncrustada);
			}
			// In that fallback the date and issuer stay null, and they replace any values already
			// on the object.
			aFirmas.setTimestamp(tsaData);
			aFirmas.setFechaSelloTiempo(tsaDate);
			aFirmas.setFirmanteSelloTiempo(tsaIssuer);

			if (log.isDebugEnabled()) {
				log.debug(new StringBuilder(logMsgPreffix).append("END returning").append(aFirmas));
			}

			return aFirmas;
		} catch (MalformedURLException ex) {
			log.error(".sellarTiempoAsf() " + ERR_URL + " : " + ex.getMessage(), ex);
			throw new SleException("SELLAR_TIEMPO", ex, this);
		} catch (javax.xml.rpc.ServiceException ex) {
			log.error(".sellarTiempoAsf() " + ERR_CON_SW + " : " + ex.getMessage(), ex);
			throw new SleException("SELLAR_TIEMPO", ex, this);

		} catch (IOException e) {
			log.error(".sellarTiempoAsf() " + ERR_IO + " : " + e.getMessage(), e);
			throw new SleException("SELLAR_TIEMPO", e, this);
		}
	}

	/**
	 * Requests a time-stamp token over the Base64 of binDoc and returns it with its generation
	 * time and serial number. A null firmaVO, as sellarTiempo passes, yields a fresh object.
	 */
	private FirmaVO sellarTiempoBinarioAsf(byte[] binDoc, FirmaVO firmaVO, OpcionesFirma opcionesSellado) throws SleException {
		String logMsgPreffix = null;
		if (log.isDebugEnabled()) {
			logMsgPreffix = new StringBuilder(".sellarTiempoBinarioAsf(")
					.append(DebugOperations.toShortDebugString(binDoc)).append(", ").append(opcionesSellado)
					.append(", ").append(UUID.randomUUID().toString()).append(") ").toString();
			log.debug(new StringBuilder(logMsgPreffix).append("BEGIN"));
		}

		FirmaVO aFirmas = firmaVO;
		if (aFirmas == null) {
			aFirmas = new FirmaVO();
		}

		this.ensureHTTPSSystemProperties();

		try {

			TSAClientService servicio = new TSAClientServiceLocator();

			TSAClient port = servicio.getTSAClient(new java.net.URL(this.URL_SW + SERVICIO_TIMESTAMP));
			if ((port != null) && (port instanceof Stub)) {
				((Stub) port).setTimeout(timeout);
			}

			ParamsGenerateTimeStampInfo parametros = new ParamsGenerateTimeStampInfo();
			// The document goes to the service as Base64 text, alongside the fixed TSA policy
			// alias.
			parametros.setOriginalDataToTimeStamp(Base64.encode(binDoc));

			parametros.setTsaClientPolicyAliasObject("TSARedes");

			if (log.isDebugEnabled()) {
				log.debug(new StringBuffer(".sellarTiempoBinarioAsf() Invocando servicio web ASF..."));
			}

			ResultGenerateTimeStampInfo respuesta = port.generateTimeStampS(parametros, this.INVOKING_APP);

			ResultInfo rinfo = respuesta != null ? respuesta.getResultInfo() : null;
			if (rinfo != null) {
				if (log.isInfoEnabled()) {
					log.info(new StringBuffer()
							.append(".sellarTiempoBinarioAsf() respuesta ")
							.append(rinfo.isError() ? "ERR" : "OK")
							.append(" [")
							.append(rinfo.getSubCode())
							.append("] (")
							.append(rinfo.getErrorPage())
							.append(") ")
							.append(rinfo.getMessage()));
				}
			} else {
				if (log.isInfoEnabled()) {
					log.info(new StringBuffer().append(".sellarTiempoBinarioAsf() respuesta <null>"));
				}
			}

			// As in sellarTiempoFirmaAsf, an error flag throws first and a null reply throws next,
			// while a reply without result info goes on to be read.
			if ((respuesta != null) && (respuesta.getResultInfo() != null) && (respuesta.getResultInfo().isError())) {
				String errMsg = ERR_SW + " : [" + respuesta.getResultInfo().getSubCode() + "] (" + respuesta.getResultInfo().getErrorPage() + ") " + respuesta.getResultInfo().getMessage();
				log.warn(".sellarTiempoBinarioAsf() " + errMsg);

				throw new SleException("SELLAR_TIEMPO", errMsg);
			} else if (respuesta == null) {
				String errMsg = ERR_SW_NO_HAY_RESPUESTA;
				log.warn(".sellarTiempoBinarioAsf() " + errMsg);

				throw new SleException("SELLAR_TIEMPO", errMsg);
			}


			// The token is stored before the verification info is checked; when that check throws,
			// a caller coming through sellarTiempo sees only the exception, because its object was
			// created in this call.
			aFirmas.setTimestamp(Base64.decode(respuesta.getTimeStampTokenObject()));

			if (respuesta.getResultVerifyTimeStampInfoObject() == null) {
				String errMsg = "Respuestas TSA devueltas por ASF vacías";
				log.warn(".sellarTiempoBinarioAsf() " + errMsg);

				throw new SleException("SELLAR_TIEMPO", errMsg);
			}

			TimeStampInfo tsa = respuesta.getResultVerifyTimeStampInfoObject().getTimeStampInfoObject();
			aFirmas.setFechaSelloTiempo(DateOperations.toDate(tsa.getTimeStampGenerationDateObject()));
			// As in sellarTiempoFirmaAsf, the token's serial number fills the issuer field.
			aFirmas.setFirmanteSelloTiempo(BasicTypesOperations.safeToString(tsa.getTimeStampSerialNumberObject()));


			if (log.isDebugEnabled()) {
				log.debug(new StringBuilder(logMsgPreffix).append("END returning").append(aFirmas));
			}

			return aFirmas;
		} catch (MalformedURLException ex) {
			log.error(".sellarTiempoBinarioAsf() " + ERR_URL + " : " + ex.getMessage(), ex);
			throw new SleException("SELLAR_TIEMPO", ex, this);
		} catch (javax.xml.rpc.ServiceException ex) {
			log.error(".sellarTiempoBinarioAsf() " + ERR_CON_SW + " : " + ex.getMessage(), ex);
			throw new SleException("SELLAR_TIEMPO", ex, this);
		} catch (IOException e) {
			log.error(".sellarTiempoBinarioAsf() " + ERR_IO + " : " + e.getMessage(), e);
			throw new SleException("SELLAR_TIEMPO", e, this);
		}
	}

	// Métodos no implementados en esta plataforma

	@Override
	public String firmaServidor(String xmlDeposito) throws SleException
	{
		// Signs XML text converted to bytes by toByteArray, sending a smaller parameter set than
		// firmaServidor(byte[], OpcionesFirma): no detached, date, registration or revocation
		// flags, and different digest and data-type values. Each failure becomes an SleException
		// that carries only the message of its cause.
		if (log.isDebugEnabled()) log.debug(DebugOperations.appendShortDebugFor(new StringBuffer(".firmaServidor("), xmlDeposito).append(") BEGIN"));

		String[] alias = new String[1];
		alias[0] = ALIAS_ASF;
		// These truststore properties are set without null checks. System.setProperty rejects a
		// null value, so an HTTPS URL needs both settings configured.
		if (URL_SW.indexOf("https") != -1)
		{
			System.setProperty("javax.net.ssl.trustStore", RUTA_TRUSTSTORE);
			System.setProperty("javax.net.ssl.trustStorePassword", PASS_TRUSTSTORE);
		}

		try
		{
			byte[] datafile = toByteArray(xmlDeposito);
			SignatureServerService servicio;
			SignatureServer port;

			servicio = new SignatureServerServiceLocator();

			/** Creamos el proxy para la URL especificada **/
			port = servicio.getSignatureServer(new URL(URL_SW + SERVICIO_FIRMA_SERVIDOR));

			// ESTABLECER EL TIMEOUT
			if ((port != null) && (port instanceof Stub))
			{
				((Stub)port).setTimeout(timeout);
			}

			ParamsSignInfo parametros = new ParamsSignInfo();
			parametros.setData(datafile);
			parametros.setSignatureAlgorithm(7);
			parametros.setAttachedCertPathLength(1);
			parametros.setOperationTypeId(OPERACION_FIRMA);
			parametros.setDigestAlgorithm(0);
			parametros.setDataType(0);
			parametros.setSignatureCertificates(alias);

			if (log.isDebugEnabled()) log.debug(new StringBuffer(".firmaServidor() Invocando servicio web..."));
			ResultSignInfo respuesta = port.signS(parametros, INVOKING_APP);

			ResultInfo rinfo = (respuesta != null) ? respuesta.getResultInfo() : null;
			if (rinfo != null)
			{
				if (log.isInfoEnabled()) log.info(new StringBuffer().append(".firmaServidor() respuesta ").append((rinfo.isError() == true) ? "ERR" : "OK").append(" [").append(rinfo.getSubCode()).append("] (").append(rinfo.getErrorPage()).append(") ").append(rinfo.getMessage()));
			}
			else
			{
				if (log.isInfoEnabled()) log.info(new StringBuffer().append(".firmaServidor() respuesta <null>"));
			}

			// An error flag from the service ends the call with an exception.
			if ((rinfo != null) && rinfo.isError())
			{
				String errMsg = ERR_SW + " : [" + rinfo.getSubCode() + "] (" + rinfo.getErrorPage() + ") " + rinfo.getMessage();
				log.warn(".firmaServidor() " + errMsg);
				throw new SleException("FIRMA_SERVIDOR", errMsg);
			}
			String result = respuesta.getSignedDataObject();
			if (log.isDebugEnabled()) log.debug(DebugOperations.appendShortDebugFor(new StringBuffer(".firmaServidor() END returning "), result));
			return result;
		}
		catch (MalformedURLException e)
		{
			log.error(".firmaServidor() " + ERR_URL + " : " + e.getMessage(), e);
			throw new SleException("FIRMA_SERVIDOR", ERR_URL + " : " + e.getMessage());
		}
		catch (ServiceException e)
		{
			log.error(".firmaServidor() " + ERR_CON_SW + " : " + e.getMessage(), e);
			throw new SleException("FIRMA_SERVIDOR", ERR_CON_SW + " : " + e.getMessage());
		}
		catch (RemoteException e)
		{
			log.error(".firmaServidor() " + ERR_CON_SW + " : " + e.getMessage(), e);
			throw new SleException("FIRMA_SERVIDOR", ERR_CON_SW + " : " + e.getMessage());
		}
	}

	@Override
	public FirmaVO obtenerSelladoTiempo(String firma) throws SleException {
		// Returns null for every signature; no time-stamp lookup is made.
		return null;
	}

	@Override
	public String obtenerCertificadoServidor() throws Exception {
		// Returns null; no server certificate is fetched.
		return null;
	}

	@Override
	public ArrayListFirmasVO registrarFirma(String firma, String certificado, byte[] texto) throws SleException
	{
		// Verifies the signature against texto with revocation checking, and only when the whole
		// set is valid asks the time-stamp service to embed a stamp. The stamped signature,
		// decoded from MIME Base64, becomes the list's timestamp.
		if (log.isDebugEnabled()) log.debug(DebugOperations.appendShortDebugFor(new StringBuffer(".registrarFirma("), firma).append(", cert, texto)"));

		// Verifica la firma y, si es valida, le añade un sello de tiempo (addTimeStampToSignS)
		ArrayListFirmasVO aFirmas = new ArrayListFirmasVO();

		// The three-argument verificarFirmaAsf returns an invalid list instead of throwing on URL
		// or transport failures, so such failures end in the generic validation exception below.
		aFirmas = verificarFirmaAsf(firma, texto, true);
		if (aFirmas != null && aFirmas.getGlobalValidity() == true)
		{
			if (URL_SW.indexOf("https") != -1)
			{
				System.setProperty("javax.net.ssl.trustStore", RUTA_TRUSTSTORE);
				System.setProperty("javax.net.ssl.trustStorePassword", PASS_TRUSTSTORE);
			}

			try
			{
				TSAClientService servicio = new TSAClientServiceLocator();
				TSAClient port;

				/** Creamos el proxy para la URL especificada **/
				port = servicio.getTSAClient(new URL(URL_SW + SERVICIO_TIMESTAMP));

				// ESTABLECER EL TIMEOUT
				if ((port != null) && (port instanceof Stub))
				{
					((Stub)port).setTimeout(timeout);
				}

				ParamsAddTimeStampToSignInfo parametros = new ParamsAddTimeStampToSignInfo();
				parametros.setAliasObject("TSARedes");
				parametros.setIdentificationObject(4);
				// Only the signature is sent; the hash and request fields are explicitly null.
				parametros.setMessageToHashObject(null);
				parametros.setTimeStampRequestObject(null);
				parametros.setSignatureObject(firma);

				if (log.isDebugEnabled()) log.debug(new StringBuffer(".registrarFirma() Invocando servicio web..."));
				ResultSignWithTimeStampInfo respuesta = port.addTimeStampToSignS(parametros, INVOKING_APP);

				ResultInfo rinfo = (respuesta != null) ? respuesta.getResultInfo() : null;
				if (rinfo != null)
				{
					if (log.isInfoEnabled()) log.info(new StringBuffer().append(".registrarFirma() respuesta ").append((rinfo.isError() == true) ? "ERR" : "OK").append(" [").append(rinfo.getSubCode()).append("] (").append(rinfo.getErrorPage()).append(") ").append(rinfo.getMessage()));
				}
				else
				{
					if (log.isInfoEnabled()) log.info(new StringBuffer().append(".registrarFirma() respuesta <null>"));
				}

				if (respuesta.getResultInfo() != null && respuesta.getResultInfo().isError())
				{
					String errMsg = ERR_SW + " : " +
													"[" + respuesta.getResultInfo().getSubCode() + "] (" + respuesta.getResultInfo().getErrorPage() + ") " + respuesta.getResultInfo().getMessage();
					log.warn(".registrarFirma() " + errMsg);
					throw new SleException("REGISTRAR_FIRMA", errMsg);
				}
				else
				{
					// The MIME decoder ignores the line breaks that Base64 text may carry.
					java.util.Base64.Decoder decoder = java.util.Base64.getMimeDecoder();
					byte[] timeStamp = decoder.decode(respuesta.getSignatureWithTimeStampObject());
					// The list's timestamp holds the whole stamped signature, not a bare token;
					// the second reading in decodeTsaAsf can parse that form.
					aFirmas.setTimestamp(timeStamp);
					if (log.isDebugEnabled()) log.debug(".registrarFirma() END");
					return aFirmas;
				}
			}
			catch (MalformedURLException ex)
			{
				log.error(".registrarFirma() " + ERR_URL + " : " + ex.getMessage(), ex);
				throw new SleException("REGISTRAR_FIRMA", ERR_URL + " : " + ex.getMessage());
			}
			catch (ServiceException ex)
			{
				log.error(".registrarFirma() " + ERR_CON_SW + " : " + ex.getMessage(), ex);
				throw new SleException("REGISTRAR_FIRMA", ERR_CON_SW + " : " + ex.getMessage());
			}
			catch (IOException e)
			{
				// RemoteException is a subclass of IOException, so a failed addTimeStampToSignS call lands
				// here and is reported as ERR_IO, not ERR_CON_SW. A reply that cannot be Base64-decoded
				// throws IllegalArgumentException from the decoder, which is not caught here.
				log.error(".registrarFirma() " + ERR_IO + " : " + e.getMessage(), e);
				throw new SleException("REGISTRAR_FIRMA", ERR_IO + " : " + e.getMessage());
			}
		}
		else
		{
			log.error("El proceso de validacion de la firma ha sido incorrecto");
			// Reached both for a rejected signature and for a URL or transport failure, because
			// the verification reports both as invalid.
			throw new SleException("El proceso de validacion de firma ha sido incorrecto");
		}
	}

	// Métodos de la interfaz de plataforma PKI anterior

	public ArrayListFirmasVO obtenerInformacionFirma(String firma) throws SleException
	{
		// Runs as the one-argument verificarFirmaAsf, with no document and with revocation
		// checking off.
		if (log.isDebugEnabled()) log.debug(DebugOperations.appendShortDebugFor(new StringBuffer(".obtenerInformacionFirma("), firma).append(")"));

		// IMPLEMENTACION EN ASF COMO UNA VERIFICACION. 
		return verificarFirma(firma, null);
	}

	public String realizarCustodiaDocumentos(byte[] documento, String nombre, String tipo) throws SleException
	{
		// Always throws UnsupportedOperationException after logging the document name.
		log.error(DebugOperations.appendShortDebugFor(new StringBuffer(".realizarCustodiaDocumentos("), nombre).append("). Función no soportada."));
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public ArrayListFirmasVO registrarFirma(String firma, String certificado) throws SleException
	{
		if (log.isDebugEnabled()) log.debug(DebugOperations.appendShortDebugFor(new StringBuffer(".registrarFirma("), firma).append(", cert)"));

		// Delegates to obtenerInformacionFirma, so no document and no revocation check are
		// involved.
		return obtenerInformacionFirma(firma);
	}

	public ArrayListFirmasVO registrarFirma(String firma, String certificado, DocumentoVO documento) throws SleException
	{
		if (log.isDebugEnabled()) log.debug(".registrarFirma(firma, certificado, documento)");
		// Unwraps the document bytes and registers through the three-argument form above,
		// including its time-stamp step.
		return registrarFirma(firma, certificado, documento.getDocumento());
	}

	public FirmaVO verificarCertificado(HttpServletRequest request) throws SleException
	{
		if (log.isDebugEnabled()) log.debug(".verificarCertificado(request) BEGIN");

		// The servlet container exposes the client certificate chain under this standard
		// attribute. The first element is the client's own certificate, and only that element is
		// validated.
		X509Certificate[] certificados = (X509Certificate[])request.getAttribute("javax.servlet.request.X509Certificate");
		X509Certificate certificado;

		// The branch requires a non-null, non-empty chain whose first element is non-null;
		// anything else raises NO_HAY_CERTIFICADOS.
		if (certificados != null && certificados.length != 0 && (certificados.length <= 0 || certificados[0] != null))
		{
			if (certificados[0] != null)
			{
				certificado = certificados[0];
				// Goes to the private single-argument verificarCertificado, which requests no
				// revocation check.
				return verificarCertificado(certificado);
			}
			else
			{
				log.error(ERR_NO_HAY_CERTIFICADO);
				throw new SleException(VERIFICAR_CERTIFICADO, ERR_NO_HAY_CERTIFICADO, SleException.NO_HAY_CERTIFICADOS);
			}
		}
		else
		{
			log.error(ERR_NO_HAY_CERTIFICADO);
			throw new SleException("VERIFICAR CERTIFICADO", ERR_NO_HAY_CERTIFICADO, SleException.NO_HAY_CERTIFICADOS);
		}
	}

	private FirmaVO verificarCertificado(X509Certificate certificado) throws SleException
	{
		// Validates through the certificate service with only the validity check requested and
		// maps the first state code to a FirmaVO. Only state 6 fills holder data, through the
		// one-argument recogerDatosCertificado; the failing states carry just the code and reason,
		// and, unlike the option-based verificarCertificado, state 2 is not rechecked against a
		// date.
		if (log.isDebugEnabled()) log.debug(new StringBuffer(".verificarCertificado(X509Certificate) BEGIN"));

		try
		{
			// The MIME encoder splits the Base64 text into lines of 76 characters.
			java.util.Base64.Encoder encoder = java.util.Base64.getMimeEncoder();
			X509ValidatorServiceLocator locator = new X509ValidatorServiceLocator();
			if (URL_SW.indexOf("https") != -1)
			{
				System.setProperty("javax.net.ssl.trustStore", RUTA_TRUSTSTORE);
				System.setProperty("javax.net.ssl.trustStorePassword", PASS_TRUSTSTORE);
			}

			X509Validator port = locator.getX509Validator(new URL(URL_SW + SERVICIO_VAL_CERTIFICADO));

			/** Preparamos el proxy para la URL especificada **/
			if ((port != null) && (port instanceof Stub))
			{
				((Stub)port).setTimeout(timeout);
			}

			ParamsX509Info parametros = new ParamsX509Info();
			parametros.setCertStringObject(encoder.encodeToString(certificado.getEncoded()));
			parametros.setCheckValidity(true);
			parametros.setSourceInputTypeObject(1);

			if (log.isDebugEnabled()) log.debug(new StringBuffer(".verificarCertificado() Invocando servicio web..."));
			ResultVerifyAndCertInfo respuesta = port.validateAndGetInfoS(parametros, INVOKING_APP);

			ResultInfo rinfo = (respuesta != null) ? respuesta.getResultInfo() : null;
			if (rinfo != null)
			{
				if (log.isInfoEnabled()) log.info(new StringBuffer().append(".verificarCertificado() respuesta ").append((rinfo.isError() == true) ? "ERR" : "OK").append(" [").append(rinfo.getSubCode()).append("] (").append(rinfo.getErrorPage()).append(") ").append(rinfo.getMessage()));
			}
			else
			{
				if (log.isInfoEnabled()) log.info(new StringBuffer().append(".verificarCertificado() respuesta <null>"));
			}

			if (respuesta.getResultInfo().isError())
			{
				String errMsg = ERR_SW + " : " +
												"[" + respuesta.getResultInfo().getSubCode() + "] (" + respuesta.getResultInfo().getErrorPage() + ") " + respuesta.getResultInfo().getMessage();
				log.warn(errMsg);
				throw new SleException("VERIFICAR_FIRMA", errMsg, SleException.ERROR_ACCESO_PKI);
			}
			else
			{
				CertInfo[] certInfo = respuesta.getCertInfoObject();
				// Códigos de retorno tratados:
				// 2 -> Certificado expirado o aún no válido
				// 3 -> Emisor del certificado no es de confianza o no se encuentra registrado
				// 4 -> El certificado está revocado
				// 5, 25 -> No se ha podido realizar la validación
				// 6 -> Certificado válido.
				int[] resultadoValidacion = respuesta.getStateObject();
				if (log.isDebugEnabled()) log.debug(".verificarCertificado() Procesando respuesta del Servicio web [" + BasicTypesOperations.toString(resultadoValidacion, ", ") + "] ");

				FirmaVO firma = new FirmaVO();
				switch (resultadoValidacion[0])
				{
					case 2:
						log.info("El certificado ha expirado o aún no es válido");
						firma.setValido(false);
						firma.setCodigoError(resultadoValidacion[0]);
						firma.setCausaErrorValidez("El certificado ha expirado o aún no es válido");
						break;
					case 3:
						log.info("El emisor del certificado no es de confianza o no se encuentra registrado");
						firma.setValido(false);
						firma.setCodigoError(resultadoValidacion[0]);
						firma.setCausaErrorValidez("El emisor del certificado no es de confianza o no se encuentra registrado");
						break;
					case 4:
						log.info("El certificado está revocado");
						firma.setValido(false);
						firma.setCodigoError(resultadoValidacion[0]);
						firma.setCausaErrorValidez("El certificado está revocado");
						break;
					case 5:
						log.info("No se ha podido realizar la validación");
						firma.setValido(false);
						firma.setCodigoError(resultadoValidacion[0]);
						firma.setCausaErrorValidez("No se ha podido realizar la validación");
						break;
					case 6:
						log.info("Certificado valido");
						// The one-argument recogerDatosCertificado always returns an object, which
						// is empty when certInfo is null or empty.
						FirmaVO firmaRes = this.recogerDatosCertificado(certInfo);
						if (firmaRes != null)
						{
							firmaRes.setValido(true);
							firma = firmaRes;
						}
						else
						{
							log.error(ERR_NO_HAY_DATOS_CERT);
							firma.setValido(false);
							firma.setCausaErrorValidez(ERR_NO_HAY_DATOS_CERT);
						}
						break;
					case 25:
						log.info("No se ha podido realizar la validación");
						firma.setValido(false);
						firma.setCodigoError(resultadoValidacion[0]);
						firma.setCausaErrorValidez("No se ha podido realizar la validación");
						break;
					default:
						log.info(ERR_DESC);
						firma.setValido(false);
						firma.setCausaErrorValidez(ERR_DESC);
				}
				if (log.isDebugEnabled()) log.debug(".verificarCertificado() END ");
				return firma;
			}
		}
		catch (RemoteException ex)
		{
			// Failures are logged without their stack trace and rethrown with ERROR_ACCESO_PKI.
			log.error(ERR_CON_SW + " : " + ex.getMessage());
			throw new SleException("VALIDAR_CERTIFICADO", ERR_CON_SW + " : " + ex.getMessage(), SleException.ERROR_ACCESO_PKI);
		}
		catch (CertificateEncodingException ex)
		{
			log.error(ERR_COD_BASE64 + " : " + ex.getMessage());
			throw new SleException("VALIDAR_CERTIFICADO", ERR_COD_BASE64 + " : " + ex.getMessage(), SleException.ERROR_ACCESO_PKI);
		}
		catch (MalformedURLException ex)
		{
			log.error(ERR_URL + " : " + ex.getMessage());
			throw new SleException("VALIDAR_CERTIFICADO", ERR_URL + " : " + ex.getMessage(), SleException.ERROR_ACCESO_PKI);
		}
		catch (ServiceException ex)
		{
			log.error(ERR_CON_SW + " : " + ex.getMessage());
			throw new SleException("VALIDAR_CERTIFICADO", ERR_CON_SW + " : " + ex.getMessage(), SleException.ERROR_ACCESO_PKI);
		}
	}

	public boolean verificarCertificado(byte[] certificado) throws SleException
	{
		if (log.isDebugEnabled()) log.debug(new StringBuffer(".verificarCertificado(byte[]) BEGIN"));
		// A null array returns false without any call. Bytes that do not parse as an X.509
		// certificate raise NO_HAY_CERTIFICADOS, while service failures propagate from the private
		// verificarCertificado.
		if (certificado != null)
		{
			try {
				// Paso 1. Deserializar el array de bytes y obtener el Certificado.
				X509Certificate cert = CertificateOperations.loadX509Certificate(new ByteArrayInputStream(certificado));

				// Paso 2. Comprobar el certificado contra la PKI y devolver el resultado.
				FirmaVO resultadoVerificacion = verificarCertificado(cert);

				// Only the validity flag is returned; the code and reason are dropped.
				return resultadoVerificacion.getValido();
			}
			catch (CertificateException e)
			{
				log.error(".verificarCertificado() No se ha podido cargar el certificado. ", e);
				throw new SleException(VERIFICAR_CERTIFICADO, ERR_NO_HAY_CERTIFICADO, SleException.NO_HAY_CERTIFICADOS);
			}
		}
		else
		{
			log.warn(".verificarCertificado() Certificado nulo. Devolviendo false ");
			return false;
		}
	}

	public ArrayListFirmasVO verificarFirma(String firma, byte[] documento) throws SleException
	{
		if (log.isDebugEnabled()) log.debug(".verificarFirmaAsf()");

		// With a document, the signature is checked against it without revocation checking;
		// without one, the one-argument form verifies the signature on its own.
		if (documento != null)
		{
			return verificarFirmaAsf(firma, documento, false);
		}
		else
		{
			return verificarFirmaAsf(firma);
		}
	}

	public ArrayListFirmasVO verificarFirma(String firma, byte[] documento, byte[] timestamp, byte[] ocsp, String encoding) throws SleException
	{
		if (log.isDebugEnabled()) log.debug(".verificarFirma(firma, documento, timestamp, ocsp, encoding)");
		// Only the signature and document are passed on.
		return verificarFirma(firma, documento);
	}

	private FirmaVO recogerDatosCertificado(CertInfo[] certInfo)
	{
		// Always builds a new FirmaVO from the first CertInfo. Unlike the two-argument form, it
		// does not set the certificate id; only the version field receives the serial number.
		FirmaVO firmaRes = new FirmaVO();
		if (certInfo != null && certInfo.length > 0)
		{
			firmaRes.setEmail(certInfo[0].getEmailObject());

			firmaRes.setNombrePersona(certInfo[0].getFullNameObject());

			firmaRes.setNif(certInfo[0].getNifObject());

			// Expiry is stored as day/month/year text, as in obtenerInformacionCertificado.
			firmaRes.setValidez(DateOperations.toString(certInfo[0].getNotAfterObject(), "dd/MM/yyyy"));

			firmaRes.setVersionCertificado(certInfo[0].getSerialNumberAsString());

			firmaRes.setAsuntoCertificado(certInfo[0].getSubjectObject());

			firmaRes.setEmisorCertificado(certInfo[0].getIssuerObject());
		}
		return firmaRes;
	}

	private ArrayListFirmasVO verificarFirmaAsf(String firma, byte[] documento, boolean comprobarCertificado) throws SleException
	{
		// Verifies through the signing service and stops at the first rejected signature,
		// returning at once with global validity false and that signature's mapped code. With
		// comprobarCertificado set, revocation checking is requested and each accepted signature
		// gets the first OCSP string of its revocation response, stored as that string's bytes,
		// neither decoded nor packaged.
		if (log.isDebugEnabled()) log.debug(DebugOperations.appendShortDebugFor(DebugOperations.appendShortDebugFor(new StringBuffer(".verificarFirmaAsf("), firma).append(", "), documento).append(", ").append(comprobarCertificado).append(") BEGIN"));

		ArrayListFirmasVO listaFirmas = new ArrayListFirmasVO();
		if (URL_SW.indexOf("https") != -1)
		{
			System.setProperty("javax.net.ssl.trustStore", RUTA_TRUSTSTORE);
			System.setProperty("javax.net.ssl.trustStorePassword", PASS_TRUSTSTORE);
		}

		try
		{
			SignatureServerService servicio;
			SignatureServer port;

			servicio = new SignatureServerServiceLocator();

			/** Creamos el proxy para la URL especificada **/
			port = servicio.getSignatureServer(new URL(URL_SW + SERVICIO_FIRMA_SERVIDOR));

			// ESTABLECER EL TIMEOUT
			if ((port != null) && (port instanceof Stub))
			{
				((Stub)port).setTimeout(timeout);
			}

			ParamsVerifyInfo parametros = new ParamsVerifyInfo();
			parametros.setCheckRevocation(comprobarCertificado);
			parametros.setAddSignature(comprobarCertificado);
			parametros.setDataDetachedObject(documento);
			parametros.setDataObject(firma);
			parametros.setIncludeCertsObject(true);
			parametros.setOperationTypeIdObject(OPERACION_VERIFICAR_FIRMA.trim());

			if (log.isDebugEnabled()) log.debug(new StringBuffer(".verificarFirmaAsf() Invocando servicio web..."));
			ResultVerifyInfoSet respuesta = port.verifySignatureS(parametros, INVOKING_APP);

			ResultInfo rinfo = (respuesta != null) ? respuesta.getResultInfo() : null;
			if (rinfo != null)
			{
				if (log.isInfoEnabled()) log.info(new StringBuffer().append(".verificarFirmaAsf() respuesta ").append((rinfo.isError() == true) ? "ERR" : "OK").append(" [").append(rinfo.getSubCode()).append("] (").append(rinfo.getErrorPage()).append(") ").append(rinfo.getMessage()));
			}
			else
			{
				if (log.isInfoEnabled()) log.info(new StringBuffer().append(".verificarFirmaAsf() respuesta <null>"));
			}

			if (respuesta.getArrayList() != null && !respuesta.getResultInfo().isError())
			{
				for (int i = 0; i < respuesta.getArrayList().length; i++)
				{
					FirmaVO firmaRes = new FirmaVO();
					ResultVerifyInfo respuestaFirma = (ResultVerifyInfo)respuesta.getArrayList()[i];
					// Example: codes [0, 4, 0] return a list holding the first two entries with
					// result "002"; the third signature is never examined.
					if (respuestaFirma.getVerifyResultObject().intValue() != 0)
					{ // false

						firmaRes = this.obtenerInformacionCertificado(respuestaFirma);
						firmaRes.setValido(false);
						listaFirmas.add(firmaRes);
						log.warn(".verificarFirmaAsf() La verificacion no ha sido correcta, CODIGO:" + respuestaFirma.getVerifyResultObject());
						listaFirmas.setGlobalValidity(false);
						listaFirmas.setResultadoVerificacion(convertirCodigoErrorVerificacion(respuestaFirma.getVerifyResultObject()));
						return listaFirmas;
					}
					else
					{ // true
						firmaRes = obtenerInformacionCertificado(respuestaFirma);
						firmaRes.setValido(true);

						//Si se ha solicitado comprobar también el certificado, recuperamos el OCSP
						if (comprobarCertificado)
						{
							ResultVerifyCertInfo validacionCertificado = respuestaFirma.getServerRevocationResponseObject();
							VerificationCertInfo[] lista = validacionCertificado.getResponsesObject();
							if (lista != null && lista.length > 0 && lista[0] != null && lista[0].getOCSPArrayObject() != null && lista[0].getOCSPArrayObject().length > 0 && lista[0].getOCSPArrayObject()[0] != null)
							{
								firmaRes.setOcsp(lista[0].getOCSPArrayObject()[0].getBytes());
							}
							else
							{
								firmaRes.setOcsp(null);
							}
						}

						listaFirmas.add(firmaRes);
						// The list-level OCSP follows the last accepted signature, and is null
						// when that signature had none or revocation was not checked.
						listaFirmas.setOcsp(firmaRes.getOcsp());
						if (comprobarCertificado)
						{
							// The document id goes onto the list only with revocation checking,
							// and the last signature's id wins.
							listaFirmas.setIdRepudio(respuestaFirma.getDocumentIdObject());
						}
					}
				}
				if (listaFirmas == null)
				{
					throw new SleException("VERIFICAR_FIRMA", ERR_NO_HAY_DATOS_FIRMA);
				}
				else
				{
					// Reached only when every signature passed, which includes an empty array.
					listaFirmas.setGlobalValidity(true);
					// La verificacion se ha realizado correctamente
					if (log.isDebugEnabled()) log.debug(new StringBuffer(".verificarFirmaAsf() END "));
					return listaFirmas;
				}
			}
			else
			{
				String errMsg = ERR_SW + " : " +
												"[" + respuesta.getResultInfo().getSubCode() + "] (" + respuesta.getResultInfo().getErrorPage() + ") " + respuesta.getResultInfo().getMessage();
				log.warn(".verificarFirmaAsf() " + errMsg);
				throw new SleException("VERIFICAR_FIRMA", errMsg);
			}
		}
		catch (MalformedURLException e)
		{
			// URL and transport failures return an empty list marked invalid with "003" instead of
			// throwing; a service error flag throws above.
			log.error(ERR_URL + " : " + e.getMessage());
			listaFirmas.setGlobalValidity(false);
			listaFirmas.setResultadoVerificacion("003");
			return listaFirmas;
		}
		catch (ServiceException e)
		{
			log.error(ERR_CON_SW + " : " + e.getMessage());
			listaFirmas.setGlobalValidity(false);
			listaFirmas.setResultadoVerificacion("003");
			return listaFirmas;
		}
		catch (RemoteException e)
		{
			log.error(ERR_CON_SW + " : " + e.getMessage());
			listaFirmas.setGlobalValidity(false);
			listaFirmas.setResultadoVerificacion("003");
			return listaFirmas;
		}
	}

	private ArrayListFirmasVO verificarFirmaAsf(String firma) throws SleException
	{
		// Verifies a signature without a detached document or revocation checking and, unlike the
		// three-argument form, examines every signature. Service errors throw VERIFICAR_FIRMA,
		// while URL and transport failures return an invalid list with "003".
		if (log.isDebugEnabled()) log.debug(DebugOperations.appendShortDebugFor(new StringBuffer(".verificarFirmaAsf("), firma).append(") BEGIN"));

		ArrayListFirmasVO listaFirmas = new ArrayListFirmasVO();
		if (URL_SW.indexOf("https") != -1)
		{
			System.setProperty("javax.net.ssl.trustStore", RUTA_TRUSTSTORE);
			System.setProperty("javax.net.ssl.trustStorePassword", PASS_TRUSTSTORE);
		}
		try
		{
			SignatureServerService servicio = new SignatureServerServiceLocator();
			SignatureServer port;

			/** Creamos el proxy para la URL especificada **/
			port = servicio.getSignatureServer(new URL(URL_SW + SERVICIO_FIRMA_SERVIDOR));

			// ESTABLECER EL TIMEOUT
			if ((port != null) && (port instanceof Stub))
			{
				((Stub)port).setTimeout(timeout);
			}

			ParamsVerifyInfo parametros = new ParamsVerifyInfo();
			parametros.setCheckRevocation(false);
			parametros.setDataDetachedObject(null);
			parametros.setDataObject(firma);
			parametros.setIncludeCertsObject(true);
			parametros.setOperationTypeIdObject(OPERACION_VERIFICAR_FIRMA.trim());

			if (log.isDebugEnabled()) log.debug(new StringBuffer(".verificarFirmaAsf() Invocando servicio web..."));
			ResultVerifyInfoSet respuesta = port.verifySignatureS(parametros, INVOKING_APP);

			ResultInfo rinfo = (respuesta != null) ? respuesta.getResultInfo() : null;
			if (rinfo != null)
			{
				if (log.isInfoEnabled()) log.info(new StringBuffer().append(".verificarFirmaAsf() respuesta ").append((rinfo.isError() == true) ? "ERR" : "OK").append(" [").append(rinfo.getSubCode()).append("] (").append(rinfo.getErrorPage()).append(") ").append(rinfo.getMessage()));
			}
			else
			{
				if (log.isInfoEnabled()) log.info(new StringBuffer().append(".verificarFirmaAsf() respuesta <null>"));
			}

			if (respuesta.getArrayList() != null && !respuesta.getResultInfo().isError())
			{
				// Once any signature fails, todasValidas stays false, and each later valid entry
				// rewrites global validity with it. For example, codes [0, 3, 0] set it to true,
				// then false, then false, with result "002"; an empty array leaves global validity
				// as the new list had it.
				boolean todasValidas = true;
				for (int i = 0; i < respuesta.getArrayList().length; i++)
				{
					FirmaVO firmaRes = new FirmaVO();
					ResultVerifyInfo respuestaFirma = (ResultVerifyInfo)respuesta.getArrayList()[i];
					if (respuestaFirma.getVerifyResultObject().intValue() != 0)
					{ // false
						firmaRes = this.obtenerInformacionCertificado(respuestaFirma);
						firmaRes.setValido(false);
						listaFirmas.add(firmaRes);
						log.debug(".verificarFirmaAsf() La verificacion no ha sido correcta, CODIGO:" + respuestaFirma.getVerifyResultObject());
						listaFirmas.setResultadoVerificacion(convertirCodigoErrorVerificacion(respuestaFirma.getVerifyResultObject()));
						todasValidas = false;
						listaFirmas.setGlobalValidity(false);
					}
					else
					{ // true
						firmaRes = obtenerInformacionCertificado(respuestaFirma);
						firmaRes.setValido(true);
						listaFirmas.add(firmaRes);
						listaFirmas.setGlobalValidity(todasValidas);
					}
				}

				if (listaFirmas == null)
				{
					throw new SleException("VERIFICAR_FIRMA", ERR_NO_HAY_DATOS_FIRMA);
				}
				else
				{
					if (log.isDebugEnabled()) log.debug(new StringBuffer(".verificarFirmaAsf() END "));
					return listaFirmas;
				}
			}
			else
			{
				String errMsg = ERR_SW + " : " +
												"[" + respuesta.getResultInfo().getSubCode() + "] (" + respuesta.getResultInfo().getErrorPage() + ") " + respuesta.getResultInfo().getMessage();
				log.warn(".verificarFirmaAsf() " + errMsg);
				throw new SleException("VERIFICAR_FIRMA", errMsg);
			}
		}
		catch (MalformedURLException e)
		{
			log.error(".verificarFirmaAsf() " + ERR_URL + " : " + e.getMessage());
			listaFirmas.setGlobalValidity(false);
			listaFirmas.setResultadoVerificacion("003");
			return listaFirmas;
		}
		catch (ServiceException e)
		{
			log.error(".verificarFirmaAsf() " + ERR_CON_SW + " : " + e.getMessage());
			listaFirmas.setGlobalValidity(false);
			listaFirmas.setResultadoVerificacion("003");
			return listaFirmas;
		}
		catch (RemoteException e)
		{
			log.error(".verificarFirmaAsf() " + ERR_CON_SW + " : " + e.getMessage());
			listaFirmas.setGlobalValidity(false);
			listaFirmas.setResultadoVerificacion("003");
			return listaFirmas;
		}
	}

	/**
	 * Firma con certificado de servidor de un documento custodiado. No implementado en esta plataforma.
	 *
	 * @param idDocumento Identificador del documento contenido en el repositorio.
	 * @return String Firma del documento
	 * @throws SleException Siempre, el método no está implementado.
	 */
	public String firmaServidorDocumentoCustodiado(String idDocumento) throws SleException
	{
		throw new SleException("firmaServidorDocumentoCustodiado() - Método no implementado!");
	}

	/**
	 * Realiza la firma con certificado de servidor (NO CUSTODIADO) de un documento que se encuentra en un repositorio
	 * NO custodiado.
	 *
	 * @param documento Documento a firmar.
	 * @param nombreDocumento Nombre con el documento a firmar.
	 * @param tipoMIME MIME del documento.
	 * @throws SleException Cualquier error en el proceso de firma del documento.
	 * @return String Firma del documento
	 */
	public String firmaServidorDocumentoNoCustodiado(String nombreDocumento, String tipoMIME, byte[] documento) throws SleException
	{
		try {
			// Signs the bytes through firmaServidor(byte[]); the name and MIME type are not sent.
			// Any exception, an SleException included, is wrapped in a new SleException.
			return this.firmaServidor(documento);
		} catch (Exception e) {
			log.error("firmaServidorDocumentoNoCustodiado () - Error realizando la firma de servidor para Afirma" + e.getMessage(), e);
			throw new SleException("Error realizando la firma de servidor documento no custodiado.", e,this);
		}
	}
}
