/*
 * Routes each PKI operation for one client either to an @firma delegate or to an ASF delegate.
 * init reads the client's properties, parses up to three optional dd/MM/yyyy cutoff dates, and
 * creates and initialises both delegates, so it must run before any other call. Date-routed
 * methods truncate the relevant date to midnight. They pick ASF when the default client is "asf"
 * or when that date is on or before the operation's cutoff. Validation and registration keep
 * base64 signatures that decode to text containing "AFIRMA" and "xades" on @firma. The other
 * operations go straight to @firma, and every date-routed call wraps its failures in SleException.
 */
package es.seltedor.sle.commons.pki.red;

import es.seltedor.common.util.commons.BasicTypesOperations;
import es.seltedor.common.util.commons.BasicValidations;
import es.seltedor.merlin.licitacion.commons.utils.integraciones.gv.utils.Base64;
import es.seltedor.merlin.licitacion.commons.utils.integraciones.interfaces.OpcionesFirma;
import es.seltedor.merlin.licitacion.commons.utils.integraciones.interfaces.PlataformaPKI;
import es.seltedor.merlin.licitacion.commons.utils.integraciones.vo.ArrayListFirmasVO;
import es.seltedor.merlin.licitacion.commons.utils.integraciones.vo.FirmaVO;
import es.seltedor.merlin.licitacion.commons.vo.aperturaPlicas.AdjuntosVO;
import es.seltedor.merlin.licitacion.exceptions.SleException;
import es.seltedor.sle.commons.pki.afirmaIntegra.PKIafirmaIntegra;
import es.seltedor.sle.commons.pki.asf.PKIasf;
import es.seltedor.sle.commons.pki.utils.DefaultBasePlataformaPKI;
import es.seltedor.sle.commons.pki.utils.Propiedades;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Plataforma PKI para distribución de invocaciones entre las plataformas PKI
 * @Firma y ASF. En función de las propiedades del cliente redirige las
 * peticiones a la plataforma correspondiente.
 */
public class PKIred extends DefaultBasePlataformaPKI {

  /**
   * Shared by all instances; date-routed methods use it to log errors before wrapping them.
   */
  private static Logger log = Logger.getLogger(PKIred.class);

  /**
   * Returned unchanged by getMetaInfo.
   */
  private static String INFO = "PKI AFIRMA_RED ($Revision$)";

  /**
   * Holds only SELLADO_TIEMPO, so supports answers true for that one capability and false for
   * every other.
   */
  private static Set<PlataformaPKI.CapacidadesPlataformaPKI> CAPACIDADES = new HashSet<PlataformaPKI.CapacidadesPlataformaPKI>(Arrays.asList(PlataformaPKI.CapacidadesPlataformaPKI.SELLADO_TIEMPO));

  /**
   * Created in init and used both to parse the cutoff properties and to cut dates down to whole
   * days; until init sets it, date-routed calls fail inside their try and surface as SleException.
   */
  SimpleDateFormat formatoFechas;

  /**
   * Plataforma @ FIRMA
   */
  private PKIafirmaIntegra pkiAfirmaIntegra;

  /**
   * Plataforma ASF
   */
  private PKIasf pkiAsf;

  /**
   * Plataforma a usar por defecto ("@firma" o "asf")
   */
  private String CLIENTE_DEFECTO;

  // Fechas (inclusive) hasta las que cada operación se redirige a ASF
  private Date FIRMA_SERVIDOR_ASF_HASTA;

  /**
   * Cutoff for the three verificarFirma overloads; null when the property is empty, which leaves
   * routing to CLIENTE_DEFECTO alone.
   */
  private Date VERIFICACION_ASF_HASTA;

  /**
   * Cutoff for registrarFirma with a validation date; null when the property is empty, which
   * leaves routing to CLIENTE_DEFECTO alone.
   */
  private Date REGISTRO_ASF_HASTA;

  public String getMetaInfo() {
    return INFO;
  }

  public boolean supports(PlataformaPKI.CapacidadesPlataformaPKI capacidad) {
    return CAPACIDADES.contains(capacidad);
  }

  /**
   * Both delegates must be ready, because date-routed calls can reach either one; this needs init
   * to have created them.
   */
  public boolean isReady() {
    return pkiAfirmaIntegra.isReady() && pkiAsf.isReady();
  }

  @Override
  public void init(String clientId) {
    // Stored before the try, so the client id is kept even if property loading or delegate setup
    // fails.
    this.clientId = clientId;
    Propiedades prop = new Propiedades(clientId);
    try {
      // An empty value or "@firma" makes @firma the default; "asf" sends every date-routed call to
      // ASF whatever the dates.
      CLIENTE_DEFECTO = prop.recuperarPropiedad("CLIENTE_DEFECTO");

      String strfirmaServHasta = prop.recuperarPropiedad("FIRMA_SERVIDOR_ASF_HASTA");
      String strVerifHasta = prop.recuperarPropiedad("VERIFICACION_ASF_HASTA");
      String strRegHasta = prop.recuperarPropiedad("REGISTRO_ASF_HASTA");

      // Day precision only: cutoffs and truncated dates compare as midnight of their day in the
      // default time zone.
      formatoFechas = new SimpleDateFormat("dd/MM/yyyy");

      // Each cutoff is parsed only when present; a missing one stays null and turns its date rule
      // off.
      if (!BasicValidations.isEmpty(strfirmaServHasta)) {
        FIRMA_SERVIDOR_ASF_HASTA = formatoFechas.parse(strfirmaServHasta);
      }

      if (!BasicValidations.isEmpty(strVerifHasta)) {
        VERIFICACION_ASF_HASTA = formatoFechas.parse(strVerifHasta);
      }

      if (!BasicValidations.isEmpty(strRegHasta)) {
        REGISTRO_ASF_HASTA = formatoFechas.parse(strRegHasta);
      }

      // The delegates are created after the dates are parsed, so a malformed cutoff throws before
      // this point and leaves both delegates null.
      pkiAfirmaIntegra = new PKIafirmaIntegra();
      pkiAsf = new PKIasf();
      // Both delegates are initialised with the same client id, so they read that client's
      // properties.
      pkiAfirmaIntegra.init(clientId);
      pkiAsf.init(clientId);
    } catch (Exception e) {
      // The failure is logged and not rethrown; fields assigned after the failing step keep their
      // previous value, null on a fresh instance.
      log.error(".init(" + clientId + ") Problema inicializando implementación PKI RED. " + toString(), e);
    }
  }

  @Override
  public FirmaVO verificarCertificado(X509Certificate certificado, OpcionesFirma opcionesVerificacion) throws SleException {
    FirmaVO firmaVO = null;
    // Certificate checks ignore the cutoffs and follow CLIENTE_DEFECTO alone; a value other than
    // empty, "@firma" or "asf" matches no branch and null is returned.
    if (BasicValidations.isEmpty(CLIENTE_DEFECTO) || BasicTypesOperations.equals("@firma", CLIENTE_DEFECTO)) {
      firmaVO = pkiAfirmaIntegra.verificarCertificado(certificado, opcionesVerificacion);
    } else if (BasicTypesOperations.equals("asf", CLIENTE_DEFECTO)) {
      firmaVO = pkiAsf.verificarCertificado(certificado, opcionesVerificacion);
    }
    return firmaVO;
  }

  @Override
  public String firmaServidor(String xmlDeposito) throws SleException {
    try {
      String firma;
      // Formatting and re-parsing drops the time of day: a call at 14:30 becomes midnight of the
      // same day, so it compares equal to a cutoff on that day.
      Date fechaHoy = formatoFechas.parse(formatoFechas.format(new Date()));

      // The after-or-equals test makes the cutoff day inclusive: with cutoff day D, any call
      // during D goes to ASF, and from D+1 onward it goes to @firma unless the default client is
      // "asf"; no XAdES check applies to server signing.
      if (BasicTypesOperations.equals("asf", CLIENTE_DEFECTO) || (FIRMA_SERVIDOR_ASF_HASTA != null && (FIRMA_SERVIDOR_ASF_HASTA.after(fechaHoy) || FIRMA_SERVIDOR_ASF_HASTA.equals(fechaHoy)))) {
        firma = pkiAsf.firmaServidor(xmlDeposito);
      } else {
        firma = pkiAfirmaIntegra.firmaServidor(xmlDeposito);
      }

      return firma;
    } catch (Exception e) {
      if (log.isInfoEnabled()) {
        log.error(".firmaServidor() - Se ha producido un error al realizar la firma en servidor: " + e);
      }
      throw new SleException("Error al realizar la firma en servidor", e, this);
    }
  }

  @Override
  public String firmaServidor(byte[] documento) throws Exception {
    try {
      String firma;
      Date fechaHoy = formatoFechas.parse(formatoFechas.format(new Date()));

      // Same routing as the XML overload, applied to raw document bytes.
      if (BasicTypesOperations.equals("asf", CLIENTE_DEFECTO) || (FIRMA_SERVIDOR_ASF_HASTA != null && (FIRMA_SERVIDOR_ASF_HASTA.after(fechaHoy) || FIRMA_SERVIDOR_ASF_HASTA.equals(fechaHoy)))) {
        firma = pkiAsf.firmaServidor(documento);
      } else {
        firma = pkiAfirmaIntegra.firmaServidor(documento);
      }

      return firma;
    } catch (Exception e) {
      if (log.isInfoEnabled()) {
        log.error(".firmaServidor() - Se ha producido un error al realizar la firma en servidor: " + e);
      }
      throw new SleException("Error al realizar la firma en servidor", e, this);
    }
  }

  @Override
  public ArrayListFirmasVO registrarFirma(String firma, String certificado, byte[] texto) throws SleException {
    // No date rule applies to this overload; it always goes to @firma.
    return pkiAfirmaIntegra.registrarFirma(firma, certificado, texto);
  }

  @Override
  public ArrayListFirmasVO registrarFirma(String firma, byte[] texto, Date fechaValidacion) throws SleException {
    ArrayListFirmasVO listaFirmas = null;

    try {
      // A null validation date turns the cutoff rule off, so only a default client of "asf" can
      // then pick ASF.
      fechaValidacion = fechaValidacion != null ? formatoFechas.parse(formatoFechas.format(fechaValidacion)) : null;

      // Short-circuit order means the signature is decoded only when a registration cutoff and a
      // validation date both exist; if it decodes to AFIRMA XAdES text, the call stays on @firma
      // even within the cutoff.
      if (BasicTypesOperations.equals("asf", CLIENTE_DEFECTO) || (REGISTRO_ASF_HASTA != null && fechaValidacion != null && (!esXadesAfirma(firma) && (REGISTRO_ASF_HASTA.after(fechaValidacion) || REGISTRO_ASF_HASTA.equals(fechaValidacion))))) {
        listaFirmas = pkiAsf.registrarFirma(firma, texto, fechaValidacion);
      } else {
        listaFirmas = pkiAfirmaIntegra.registrarFirma(firma, texto, fechaValidacion);
      }

      return listaFirmas;
    } catch (Exception e) {
      if (log.isInfoEnabled()) {
        log.error(".registrarFirma() - Se ha producido un error al registrar la firma: " + e);
      }
      throw new SleException("Error al realizar el registro de firma", e, this);
    }
  }

  @Override
  public ArrayListFirmasVO registrarFirma(String firma, Date fechaValidacion) throws SleException {
    ArrayListFirmasVO listaFirmas = null;

    try {
      // Truncated the same way as the other overloads; null stays null and disables the cutoff.
      fechaValidacion = fechaValidacion != null ? formatoFechas.parse(formatoFechas.format(fechaValidacion)) : null;

      // As in the other date-routed calls, XAdES @firma signatures stay on @firma under the date rule.
      if (BasicTypesOperations.equals("asf", CLIENTE_DEFECTO) || (REGISTRO_ASF_HASTA != null && fechaValidacion != null && (!esXadesAfirma(firma) && (REGISTRO_ASF_HASTA.after(fechaValidacion) || REGISTRO_ASF_HASTA.equals(fechaValidacion))))) {
        listaFirmas = pkiAsf.registrarFirma(firma, fechaValidacion);
      } else {
        listaFirmas = pkiAfirmaIntegra.registrarFirma(firma, fechaValidacion);
      }

      return listaFirmas;
    } catch (Exception e) {
      if (log.isInfoEnabled()) {
        log.error(".registrarFirma() - Se ha producido un error al registrar la firma: " + e);
      }
      throw new SleException("Error al realizar el registro de firma", e, this);
    }
  }

  @Override
  public ArrayListFirmasVO registrarFirma(String txtFirma, byte[] binDoc, byte[] tsaRegistro, byte[] ocspRegistro, String xmlResumen, AdjuntosVO adjunto, OpcionesFirma opcionesRegistro) throws SleException {
    // Esta funcionalidad se delega en @Firma en cualquier caso
    return pkiAfirmaIntegra.registrarFirma(txtFirma, binDoc, tsaRegistro, ocspRegistro, xmlResumen, adjunto, opcionesRegistro);
  }

  @Override
  public ArrayListFirmasVO verificarFirma(String firma, byte[] documento, Date fechaValidacion) throws SleException {
    ArrayListFirmasVO listaFirmas = null;

    try {
      // Truncation to midnight lets a validation timestamp on the cutoff day count as within it.
      fechaValidacion = fechaValidacion != null ? formatoFechas.parse(formatoFechas.format(fechaValidacion)) : null;

      // Verification uses its own cutoff, so it can move back to @firma on a different day from
      // registration or server signing.
      if (BasicTypesOperations.equals("asf", CLIENTE_DEFECTO) || (VERIFICACION_ASF_HASTA != null && fechaValidacion != null && (!esXadesAfirma(firma) && (VERIFICACION_ASF_HASTA.after(fechaValidacion) || VERIFICACION_ASF_HASTA.equals(fechaValidacion))))) {
        listaFirmas = pkiAsf.verificarFirma(firma, documento, fechaValidacion);
      } else {
        listaFirmas = pkiAfirmaIntegra.verificarFirma(firma, documento, fechaValidacion);
      }

      return listaFirmas;
    } catch (Exception e) {
      if (log.isInfoEnabled()) {
        log.error(".verificarFirma() - Se ha producido un error al verificar la firma: " + e);
      }
      throw new SleException("Error al realizar la verificación de firma", e, this);
    }
  }

  @Override
  public ArrayListFirmasVO verificarFirma(String firma, byte[] documento, byte[] timestamp, byte[] ocsp, String encoding, Date fechaValidacion) throws SleException {
    ArrayListFirmasVO listaFirmas = null;

    try {
      // This overload also passes the timestamp, OCSP and encoding through unchanged to whichever
      // platform is chosen.
      fechaValidacion = fechaValidacion != null ? formatoFechas.parse(formatoFechas.format(fechaValidacion)) : null;

      if (BasicTypesOperations.equals("asf", CLIENTE_DEFECTO) || (VERIFICACION_ASF_HASTA != null && fechaValidacion != null && (!esXadesAfirma(firma) && (VERIFICACION_ASF_HASTA.after(fechaValidacion) || VERIFICACION_ASF_HASTA.equals(fechaValidacion))))) {
        listaFirmas = pkiAsf.verificarFirma(firma, documento, timestamp, ocsp, encoding, fechaValidacion);
      } else {
        listaFirmas = pkiAfirmaIntegra.verificarFirma(firma, documento, timestamp, ocsp, encoding, fechaValidacion);
      }

      return listaFirmas;
    } catch (Exception e) {
      if (log.isInfoEnabled()) {
        log.error(".verificarFirma() - Se ha producido un error al verificar la firma: " + e);
      }
      throw new SleException("Error al realizar la verificación de firma", e, this);
    }
  }

  @Override
  public ArrayListFirmasVO verificarFirma(String txtFirma, byte[] binDoc, byte[] tsaValidar, byte[] ocspValidar, String xmlResumenAdjunto, AdjuntosVO adjunto, OpcionesFirma opcionesVerificacion) throws SleException {
    ArrayListFirmasVO listaFirmas = null;

    try {
    	// The validation date comes from the options object, so opcionesVerificacion must be
    	// non-null; otherwise the resulting exception is wrapped as SleException.
    	Date fechaValidacion = opcionesVerificacion.getFechaValidacion() != null ? formatoFechas.parse(formatoFechas.format(opcionesVerificacion.getFechaValidacion())) : null;

      if (BasicTypesOperations.equals("asf", CLIENTE_DEFECTO) || (VERIFICACION_ASF_HASTA != null && fechaValidacion != null && (!esXadesAfirma(txtFirma) && (VERIFICACION_ASF_HASTA.after(fechaValidacion) || VERIFICACION_ASF_HASTA.equals(fechaValidacion))))) {
        // The ASF call receives neither xmlResumenAdjunto nor adjunto; those two values reach only
        // @firma.
        listaFirmas = pkiAsf.verificarFirma(txtFirma, binDoc, tsaValidar, ocspValidar, opcionesVerificacion);
      } else {
        listaFirmas = pkiAfirmaIntegra.verificarFirma(txtFirma, binDoc, tsaValidar, ocspValidar, xmlResumenAdjunto, adjunto, opcionesVerificacion);
      }

      return listaFirmas;
    } catch (Exception e) {
      if (log.isInfoEnabled()) {
        log.error(".verificarFirma() - Se ha producido un error al verificar la firma: " + e);
      }
      throw new SleException("Error al realizar la verificación de firma", e, this);
    }
  }

  @Override
  public ArrayListFirmasVO obtenerInformacionFirma(String firma, Date fechaValidacion) throws SleException {
    // Esta funcionalidad se delega en @Firma en cualquier caso
    return pkiAfirmaIntegra.obtenerInformacionFirma(firma, fechaValidacion);
  }

  @Override
  public FirmaVO obtenerSelladoTiempo(String firma) throws SleException {
    // Esta funcionalidad se delega en @Firma en cualquier caso
    return pkiAfirmaIntegra.obtenerSelladoTiempo(firma);
  }

  @Override
  public String obtenerCertificadoServidor() throws Exception {
    // Esta funcionalidad se delega en @Firma en cualquier caso
    return pkiAfirmaIntegra.obtenerCertificadoServidor();
  }

  /**
   * Decodifica la firma en Base64 y comprueba si contiene los textos AFIRMA y
   * xades.
   * 
   * @param firma
   *          Firma a comprobar
   * @return true si la firma es XADES AFIRMA
   */
  private boolean esXadesAfirma(String firma) {
    // Stays false unless decoding succeeds and both markers are found.
    boolean retorno = false;

    try {
      // A decoding IOException is caught below, so unreadable input counts as not XAdES and
      // routing falls to the date rule.
      String firmaDecode = Base64.decodeToString(firma);

      // Both substrings are matched case-sensitively; an empty decoded text fails the check before
      // any search.
      if (!BasicValidations.isEmpty(firmaDecode) && firmaDecode.contains("AFIRMA") && firmaDecode.contains("xades")) {
        retorno = true;
      }
    } catch (IOException e) {
      // No hacemos nada
    }

    return retorno;
  }

}
