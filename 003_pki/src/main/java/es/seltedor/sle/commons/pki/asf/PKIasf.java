package es.seltedor.sle.commons.pki.asf;

import es.seltedor.common.util.commons.BasicTypesOperations;
import es.seltedor.common.util.debug.DebugOperations;
import es.seltedor.common.util.net.NetOperations;
import es.seltedor.common.util.security.CertificateOperations;
import es.seltedor.merlin.licitacion.commons.utils.integraciones.interfaces.PlataformaPKI;
import es.seltedor.merlin.licitacion.commons.utils.integraciones.vo.ArrayListFirmasVO;
import es.seltedor.merlin.licitacion.commons.utils.integraciones.vo.DocumentoVO;
import es.seltedor.merlin.licitacion.commons.utils.integraciones.vo.FirmaVO;
import es.seltedor.merlin.licitacion.exceptions.SleException;
import es.seltedor.sle.commons.pki.utils.Propiedades;
import es.red.demo.asf.asf.services.SignatureServer.SignatureServer;
import es.red.demo.asf.asf.services.SignatureServer.SignatureServerService;
import es.red.demo.asf.asf.services.SignatureServer.SignatureServerServiceLocator;
import es.red.demo.asf.asf.services.TSAClient.TSAClient;
import es.red.demo.asf.asf.services.TSAClient.TSAClientService;
import es.red.demo.asf.asf.services.TSAClient.TSAClientServiceLocator;
import es.red.demo.asf.asf.services.X509Validator.X509Validator;
import es.red.demo.asf.asf.services.X509Validator.X509ValidatorServiceLocator;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.xml.rpc.ServiceException;

import jfactory.CertInfo;
import jfactory.ParamsAddTimeStampToSignInfo;
import jfactory.ParamsSignInfo;
import jfactory.ParamsVerifyInfo;
import jfactory.ParamsX509Info;
import jfactory.ResultInfo;
import jfactory.ResultSignInfo;
import jfactory.ResultSignWithTimeStampInfo;
import jfactory.ResultVerifyAndCertInfo;
import jfactory.ResultVerifyCertInfo;
import jfactory.ResultVerifyInfo;
import jfactory.ResultVerifyInfoSet;
import jfactory.VerificationCertInfo;

import org.apache.axis.client.Stub;
import org.apache.log4j.Logger;

import sun.misc.BASE64Decoder;
import sun.misc.BASE64Encoder;

/**
 * PlataformaPKI implementation backed by the ASF web services SignatureServer, X509Validator and
 * TSAClient. Every call builds a new locator and stub with the configured timeout; nothing is kept
 * between calls.
 */
public class PKIasf implements PlataformaPKI
{
  private static final String SERVICIO_FIRMA_SERVIDOR = "SignatureServer";
  private static final String SERVICIO_VAL_CERTIFICADO = "X509Validator";
  private static final String SERVICIO_TIMESTAMP = "TSAClient";
  protected static final String VERIFICAR_CERTIFICADO = "VALIDACION CERTIFICADO";
  protected static final String ERR_NO_HAY_CERTIFICADO = "NO SE PUDO OBTENER EL CERTIFICADO";
  protected static final String ERR_SW = "EL SERVICIO WEB RETORNO UN CODIGO DE ERROR";
  protected static final String ERR_SW_NO_HAY_RESPUESTA = "EL SERVICIO WEB NO DEVOLVIO DATOS";
  protected static final String ERR_NO_HAY_DATOS_CERT = "NO SE OBTUVIERON LOS DATOS DEL CERTIFICADO";
  protected static final String ERR_DESC = "ERROR DESCONOCIDO";
  protected static final String ERR_CON_SW = "ERROR AL LLAMAR AL SERVICIO WEB DE ASF";
  protected static final String ERR_COD_BASE64 = "ERROR AL CODIFICAR A BASE64";
  protected static final String ERR_URL = "URL DEL SERVICIO WEB MAL FORMATEADA";
  protected static final String ERR_IO = "ERROR EN ACCESO I/O";
  protected static final String ERR_JDOM = "ERROR AL PARSEAR EL XML DE RESPUESTA";
  protected static final String ERR_NO_HAY_DATOS_FIRMA = "NO SE OBTUVIERON LOS DATOS DE LOS FIRMANTES";

  private static Logger log = Logger.getLogger(PKIasf.class);
  private static String INFO = "PKI ASF ($Revision$)";
  /**
   * Built from an empty array, so supports() returns false for every capacity.
   */
  private static Set<CapacidadesPlataformaPKI> CAPACIDADES = new HashSet<CapacidadesPlataformaPKI>(Arrays.asList(new CapacidadesPlataformaPKI[0]));
  private String clientId = null;
  private boolean initOk = false;
  private String URL_SW;
  private String RUTA_TRUSTSTORE;
  private String PASS_TRUSTSTORE;
  private String INVOKING_APP;
  private String OPERACION_VERIFICAR_FIRMA;
  private String OPERACION_FIRMA;
  private String ALIAS_ASF;
  private Integer timeout = null;


  public PKIasf()
  {
  }


  public String getMetaInfo()
  {
    return INFO;
  }

  public boolean supports(CapacidadesPlataformaPKI capacidad)
  {
    return CAPACIDADES.contains(capacidad);
  }

  public String toString() {
    final StringBuffer sb = new StringBuffer();
    sb.append("PKIasf{");
    sb.append(" INFO='").append(INFO).append('\'');
    sb.append(", clientId='").append(clientId).append('\'');
    sb.append(", URL_SW='").append(URL_SW).append('\'');
    sb.append(", RUTA_TRUSTSTORE='").append(RUTA_TRUSTSTORE).append('\'');
    // La clave del truststore no se muestra, este texto acaba en los logs
    sb.append(", PASS_TRUSTSTORE='").append((PASS_TRUSTSTORE != null) ? "****" : null).append('\'');
    sb.append(", INVOKING_APP='").append(INVOKING_APP).append('\'');
    sb.append(", OPERACION_VERIFICAR_FIRMA='").append(OPERACION_VERIFICAR_FIRMA).append('\'');
    sb.append(", OPERACION_FIRMA='").append(OPERACION_FIRMA).append('\'');
    sb.append(", ALIAS_ASF='").append(ALIAS_ASF).append('\'');
    sb.append('}');
    return sb.toString();
  }


  /**
   * Loads the per-client configuration. It must run before any service method: until then URL_SW
   * is null, and the first URL_SW.indexOf call throws NullPointerException.
   */
  public void init(String clientId)
  {
    this.clientId = clientId;
    Propiedades prop = new Propiedades(clientId);
    try
    {
      URL_SW = prop.recuperarPropiedad("URL_WEBSERVICE_ASF");
      RUTA_TRUSTSTORE = prop.recuperarPropiedad("RUTA_TRUSTSTORE");
      PASS_TRUSTSTORE = prop.recuperarPropiedad("PASS_TRUSTSTORE");
      INVOKING_APP = prop.recuperarPropiedad("INVOKING_APP");
      OPERACION_VERIFICAR_FIRMA = prop.recuperarPropiedad("OPERACION_VERIFICACION_FIRMA");
      OPERACION_FIRMA = prop.recuperarPropiedad("OPERACION_FIRMA");
      ALIAS_ASF = prop.recuperarPropiedad("ALIAS_SERVIDOR");
      // TIMEOUT reaches the Axis stubs through setTimeout, in milliseconds. 60000, one minute, is
      // the fallback argument.
      timeout = BasicTypesOperations.toInteger(prop.recuperarPropiedad("TIMEOUT"), 60000);

      // A failed probe only logs a warning. The configuration stays loaded, and the service
      // methods still call the endpoints, since none of them consult initOk.
      initOk = isReady();
      if (initOk)
      {
        if (log.isInfoEnabled()) log.info(".init(" + clientId + ") PKI ASF inicializada OK. " + toString());
      }
      else
      {
        log.warn(".init(" + clientId + ") Problema inicializando implementación PKI ASF (Parece NO haber conectividad con la URL del servicio. Compruebe la configuración.). " + toString());
      }
    }
    catch (Exception e)
    {
      log.error(".init(" + clientId + ") Problema inicializando implementación PKI ASF. " + toString(), e);
      initOk = false;
    }
  }


  public boolean isReady()
  {
    // Endpoints are URL_SW followed directly by the service name, so the configured URL must end
    // with the path separator. Only the SignatureServer endpoint is probed; X509Validator and
    // TSAClient are not checked.
    String strUrlTest = URL_SW + SERVICIO_FIRMA_SERVIDOR;
    if (strUrlTest == null)
    {
      initOk = false;
      return initOk;
    }

    // Any URL containing the text https takes this branch. The truststore settings are JVM-wide
    // system properties, shared with every other part of the process that uses the default SSL
    // settings.
    if (strUrlTest.indexOf("https") != -1)
    {
      System.setProperty("javax.net.ssl.trustStore", RUTA_TRUSTSTORE);
      System.setProperty("javax.net.ssl.trustStorePassword", PASS_TRUSTSTORE);

      initOk = NetOperations.checkHttpsUrl(strUrlTest, 5000);
    }
    else
    {
      initOk = NetOperations.checkHttpUrl(strUrlTest, 5000);
    }

    return initOk;
  }


  public String firmaServidor(String xmlDeposito) throws SleException
  {
    if (log.isDebugEnabled()) log.debug(DebugOperations.appendShortDebugFor(new StringBuffer(".firmaServidor("), xmlDeposito).append(") BEGIN"));

    String[] alias = new String[1];
    alias[0] = ALIAS_ASF;
    if (URL_SW.indexOf("https") != -1)
    {
      System.setProperty("javax.net.ssl.trustStore", RUTA_TRUSTSTORE);
      System.setProperty("javax.net.ssl.trustStorePassword", PASS_TRUSTSTORE);
    }

    try
    {
      // getBytes uses the JVM default charset, so the bytes signed for the same XML depend on the
      // platform encoding. A null xmlDeposito throws NullPointerException, not SleException.
      byte[] datafile = xmlDeposito.getBytes();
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

      // These parameters match those in firmaServidor(byte[]). Changing them here alone makes the
      // two overloads sign differently.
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

      // rinfo is only logged. An error flag does not stop the method, which returns
      // getSignedDataObject as it comes.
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


  //=-=-=-=-=-=-=-=-=-= Verificar la firma =-=-=-=-=-=-=-=-=-=

  public ArrayListFirmasVO obtenerInformacionFirma(String firma) throws SleException
  {
    if (log.isDebugEnabled()) log.debug(DebugOperations.appendShortDebugFor(new StringBuffer(".obtenerInformacionFirma("), firma).append(")"));

    // IMPLEMENTACION EN ASF COMO UNA VERIFICACION. 
    return verificarFirma(firma, null);
  }


  public FirmaVO obtenerSelladoTiempo(String firma) throws SleException
  {
    log.error(DebugOperations.appendShortDebugFor(new StringBuffer(".obtenerSelladoTiempo("), firma).append("). Función no soportada."));
    throw new UnsupportedOperationException("Not supported yet.");
  }


  public String realizarCustodiaDocumentos(byte[] documento, String nombre, String tipo) throws SleException
  {
    log.error(DebugOperations.appendShortDebugFor(new StringBuffer(".realizarCustodiaDocumentos("), nombre).append("). Función no soportada."));
    throw new UnsupportedOperationException("Not supported yet.");
  }


  public ArrayListFirmasVO registrarFirma(String firma, String certificado) throws SleException
  {
    if (log.isDebugEnabled()) log.debug(DebugOperations.appendShortDebugFor(new StringBuffer(".registrarFirma("), firma).append(", cert)"));

    // The certificate argument is ignored. This is the same plain verification as
    // obtenerInformacionFirma.
    return obtenerInformacionFirma(firma);
  }


  public ArrayListFirmasVO registrarFirma(String firma, String certificado, byte[] texto) throws SleException
  {
    if (log.isDebugEnabled()) log.debug(DebugOperations.appendShortDebugFor(new StringBuffer(".registrarFirma("), firma).append(", cert, texto)"));

    // Verifica la firma y, si es valida, le añade un sello de tiempo (addTimeStampToSignS)
    ArrayListFirmasVO aFirmas = new ArrayListFirmasVO();

    // Verifies with revocation checking and setAddSignature enabled, which also fills ocsp and
    // idRepudio.
    aFirmas = verificarFirmaAsf(firma, texto, true);
    // Only a globally valid result gets a timestamp. In verificarFirmaAsf, URL, service creation
    // and remote failures return globalValidity false with code 003 instead of throwing. Here they
    // end in the generic validation exception below, and their cause appears only in the log.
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

        // An error flag from the TSA call throws. A null ResultInfo takes the success branch.
        if (respuesta.getResultInfo() != null && respuesta.getResultInfo().isError())
        {
          String errMsg = ERR_SW + " : " +
                          "[" + respuesta.getResultInfo().getSubCode() + "] (" + respuesta.getResultInfo().getErrorPage() + ") " + respuesta.getResultInfo().getMessage();
          log.warn(".registrarFirma() " + errMsg);
          throw new SleException("REGISTRAR_FIRMA", errMsg);
        }
        else
        {
          BASE64Decoder decoder = new BASE64Decoder();
          // What is stored as timestamp is the Base64-decoded getSignatureWithTimeStampObject of
          // the reply.
          byte[] timeStamp = decoder.decodeBuffer(respuesta.getSignatureWithTimeStampObject());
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
        // also ends here.
        log.error(".registrarFirma() " + ERR_IO + " : " + e.getMessage(), e);
        throw new SleException("REGISTRAR_FIRMA", ERR_IO + " : " + e.getMessage());
      }
    }
    else
    {
      log.error("El proceso de validacion de la firma ha sido incorrecto");
      throw new SleException("El proceso de validacion de firma ha sido incorrecto");
    }
  }


  public ArrayListFirmasVO registrarFirma(String firma, String certificado, DocumentoVO documento) throws SleException
  {
    if (log.isDebugEnabled()) log.debug(".registrarFirma(firma, certificado, documento)");
    // A null documento throws NullPointerException before any service call.
    return registrarFirma(firma, certificado, documento.getDocumento());
  }


  public FirmaVO verificarCertificado(HttpServletRequest request) throws SleException
  {
    if (log.isDebugEnabled()) log.debug(".verificarCertificado(request) BEGIN");

    // Per the Servlet specification, the container puts the client TLS chain under this attribute.
    // Only the first certificate, the client's own, is validated.
    X509Certificate[] certificados = (X509Certificate[])request.getAttribute("javax.servlet.request.X509Certificate");
    X509Certificate certificado;

    // A missing attribute, an empty array or a null first element all throw NO_HAY_CERTIFICADOS.
    if (certificados != null && certificados.length != 0 && (certificados.length <= 0 || certificados[0] != null))
    {
      if (certificados[0] != null)
      {
        certificado = certificados[0];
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
    if (log.isDebugEnabled()) log.debug(new StringBuffer(".verificarCertificado(X509Certificate) BEGIN"));

    try
    {
      BASE64Encoder encoder = new BASE64Encoder();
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
      parametros.setCertStringObject(encoder.encode(certificado.getEncoded()));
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

      // An error flag from the service is thrown with ERROR_ACCESO_PKI. Validation outcomes such
      // as revoked or expired come back as an invalid FirmaVO, not as an exception.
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
        // Only the first element of the state array is read. codigoError is set for 2, 3, 4, 5 and
        // 25. A valid certificate (6) and unknown codes leave it unset.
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
      // Every transport or encoding failure in this method maps to ERROR_ACCESO_PKI, so callers
      // cannot tell them apart by code.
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
    // A null array returns false without calling the service. Bytes that do not parse as a
    // certificate throw NO_HAY_CERTIFICADOS. Service errors propagate from verificarCertificado.
    if (certificado != null)
    {
      try {
        // Paso 1. Deserializar el array de bytes y obtener el Certificado.
        X509Certificate cert = CertificateOperations.loadX509Certificate(new ByteArrayInputStream(certificado));

        // Paso 2. Comprobar el certificado contra la PKI y devolver el resultado.
        FirmaVO resultadoVerificacion = verificarCertificado(cert);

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

    // A null document selects attached verification, which checks every signature. A document
    // selects detached verification, which stops at the first invalid signature. Neither path
    // checks revocation.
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
    // timestamp, ocsp and encoding are not passed on; only firma and documento take part.
    return verificarFirma(firma, documento);
  }


  /**
   * Only the first CertInfo is read. A null or empty array gives an empty FirmaVO, never null.
   */
  private FirmaVO recogerDatosCertificado(CertInfo[] certInfo)
  {
    FirmaVO firmaRes = new FirmaVO();
    if (certInfo != null && certInfo.length > 0)
    {
      firmaRes.setEmail(certInfo[0].getEmailObject());

      firmaRes.setNombrePersona(certInfo[0].getFullNameObject());

      firmaRes.setNif(certInfo[0].getNifObject());

      // Validez here is the toString of getNotAfterObject. obtenerInformacionCertificado formats
      // the same field as dd/MM/yyyy instead.
      firmaRes.setValidez(certInfo[0].getNotAfterObject().toString());

      firmaRes.setVersionCertificado(certInfo[0].getSerialNumberAsString());

      firmaRes.setAsuntoCertificado(certInfo[0].getSubjectObject());

      firmaRes.setEmisorCertificado(certInfo[0].getIssuerObject());
    }
    return firmaRes;
  }


  private ArrayListFirmasVO verificarFirmaAsf(String firma, byte[] documento, boolean comprobarCertificado) throws SleException
  {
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
      // comprobarCertificado drives both the revocation check and setAddSignature. registrarFirma
      // with a document passes true; verificarFirma passes false.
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

      // A null signature list or an error flag is thrown as SleException. Only URL, service
      // creation and remote failures become the 003 result below.
      if (respuesta.getArrayList() != null && !respuesta.getResultInfo().isError())
      {
        // If the service returns an empty list the loop does not run, and the result is globally
        // valid with no signatures.
        for (int i = 0; i < respuesta.getArrayList().length; i++)
        {
          FirmaVO firmaRes = new FirmaVO();
          ResultVerifyInfo respuestaFirma = (ResultVerifyInfo)respuesta.getArrayList()[i];
          // The first signature with a non-zero code ends the loop. Later signatures are not
          // added, and resultadoVerificacion holds that signature's translated code.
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
              // Only the first OCSP entry of the first revocation response is kept.
              if (lista != null && lista[0] != null && lista[0].getOCSPArrayObject() != null && lista[0].getOCSPArrayObject()[0] != null)
              {
                firmaRes.setOcsp(lista[0].getOCSPArrayObject()[0].getBytes());
              }
              else
              {
                firmaRes.setOcsp(null);
              }
            }

            listaFirmas.add(firmaRes);
            // ocsp and idRepudio on the list are overwritten for each signature, so with several
            // valid signatures they come from the last one.
            listaFirmas.setOcsp(firmaRes.getOcsp());
            if (comprobarCertificado)
            {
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

      // With an empty list, globalValidity stays as a new ArrayListFirmasVO holds it, since it is
      // only set inside the loop.
      if (respuesta.getArrayList() != null && !respuesta.getResultInfo().isError())
      {
        boolean todasValidas = true;
        // Unlike the detached variant, this loop visits every signature. todasValidas keeps
        // globalValidity false once any signature fails: for valid, invalid, valid the values set
        // are true, false, false. resultadoVerificacion ends with the code of the last invalid
        // signature.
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
   * Builds a FirmaVO from the certificate fields of one verified signature.
   */
  private FirmaVO obtenerInformacionCertificado(ResultVerifyInfo respuestaFirma)
  {
    FirmaVO firmaRes = new FirmaVO();


    firmaRes.setEmail(respuestaFirma.getEmailObject());

    firmaRes.setNombrePersona(respuestaFirma.getFullNameObject());

    firmaRes.setNif(respuestaFirma.getNifObject());

    Calendar validez = respuestaFirma.getNotAfterObject();
    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
    // A missing expiry date leaves validez, and the date in the description, as an empty string.
    String strdate = "";
    if (validez != null)
    {
      strdate = sdf.format(validez.getTime());
    }
    firmaRes.setValidez(strdate);

    firmaRes.setVersionCertificado(respuestaFirma.getSerialNumberAsString());

    firmaRes.setAsuntoCertificado(respuestaFirma.getSubjectObject());

    firmaRes.setEmisorCertificado(respuestaFirma.getIssuerObject());

    // Descripción con el asunto y la fecha de caducidad del certificado
    firmaRes.setDescription(respuestaFirma.getSubjectObject() + "\n \n Fecha de Caducidad:" + strdate);
    return firmaRes;
  }


  /**
   * Byte variant of firmaServidor(String): the bytes are signed as given, with no charset
   * conversion. Exceptions other than the three caught ones propagate unchanged.
   */
  public String firmaServidor(byte[] documento) throws Exception
  {
    if (log.isDebugEnabled()) log.debug(DebugOperations.appendShortDebugFor(new StringBuffer(".firmaServidor("), documento).append(") BEGIN"));

    String[] alias = new String[1];
    alias[0] = ALIAS_ASF;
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

      ParamsSignInfo parametros = new ParamsSignInfo();
      parametros.setData(documento);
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

      String result = respuesta.getSignedDataObject();
      if (log.isDebugEnabled()) log.debug(DebugOperations.appendShortDebugFor(new StringBuffer(".firmaServidor() END returning "), result));
      return result;
    }
    catch (MalformedURLException e)
    {
      log.error(".firmaServidor() " + ERR_URL + " : " + e.getMessage());
      throw new SleException("FIRMA_SERVIDOR", ERR_URL + " : " + e.getMessage());
    }
    catch (ServiceException e)
    {
      log.error(".firmaServidor() " + ERR_CON_SW + " : " + e.getMessage());
      throw new SleException("FIRMA_SERVIDOR", ERR_CON_SW + " : " + e.getMessage());
    }
    catch (RemoteException e)
    {
      log.error(".firmaServidor() " + ERR_CON_SW + " : " + e.getMessage());
      throw new SleException("FIRMA_SERVIDOR", ERR_CON_SW + " : " + e.getMessage());
    }
  }


  /**
   * Any code not listed, 6 among them, yields an empty string. Callers pass only non-zero codes,
   * since 0 marks a valid signature.
   */
  private String convertirCodigoErrorVerificacion(Integer codigoError)
  {
    /*
     Traduce el código de verificación del servicio a los códigos devueltos:
     001 -> NO_AUTOR
     002 -> FIRMA_INVALIDA
     (003 -> ERROR_INTERNO, asignado directamente en los errores de acceso al servicio)
     */
    switch (codigoError.intValue())
    {
      case -1:
        return "001";
      case 1:
        return "001";
      case 2:
        return "002";
      case 3:
        return "002";
      case 4:
        return "002";
      case 5:
        return "002";
      case 7:
        return "002";
      case 8:
        return "002";
      case 9:
        return "002";
      case 10:
        return "002";
      case 20:
        return "002";
      default:
        return "";
    }
  }


  public String obtenerCertificadoServidor() throws Exception
  {
    if (log.isDebugEnabled()) log.debug(new StringBuffer(".obtenerCertificadoServidor() : ''"));
    // Always returns an empty string; no certificate is fetched.
    return "";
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
    // nombreDocumento and tipoMIME are not used. Any failure, including the SleException thrown by
    // firmaServidor, is wrapped in a new SleException.
    try {
      return this.firmaServidor(documento);
    } catch (Exception e) {
      log.error("firmaServidorDocumentoNoCustodiado () - Error realizando la firma de servidor para Afirma" + e.getMessage(), e);
      throw new SleException("Error realizando la firma de servidor documento no custodiado.", e,this);
    }
  }
}
