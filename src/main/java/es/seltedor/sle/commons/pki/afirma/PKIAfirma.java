/*
 * Turns client requests into calls to remote signature and certificate services, and also signs
 * data locally with a configured keystore. init must run first, because it reads per-client
 * settings into instance fields that all other methods use. Each remote operation fills a
 * Hashtable of parameters, crearMensajePeticion turns it into an XML request, and the port for
 * URL_SW plus a service name sends it. A RespuestaSW from FactoriaRespuestaSW then checks the
 * reply and extracts results. The registrarFirma variants follow their registration call with
 * verificarFirma and attach the receipt, while firmaServidorInterno and obtenerCertificadoServidor
 * open the keystore and may overwrite the shared ALIAS field.
 */
package es.seltedor.sle.commons.pki.afirma;

import afirmaws.services.AlmacenarDocumento.CustodiaRemote;
import afirmaws.services.AlmacenarDocumento.CustodiaRemoteService;
import afirmaws.services.AlmacenarDocumento.CustodiaRemoteServiceLocator;
import afirmaws.services.ValidarCertificado.ValidacionRemote;
import afirmaws.services.ValidarCertificado.ValidacionRemoteServiceLocator;
import afirmaws.services.ValidarFirma.FirmaRemote;
import afirmaws.services.ValidarFirma.FirmaRemoteService;
import afirmaws.services.ValidarFirma.FirmaRemoteServiceLocator;

import es.seltedor.merlin.licitacion.commons.utils.integraciones.interfaces.PlataformaPKI;
import es.seltedor.merlin.licitacion.commons.utils.integraciones.vo.ArrayListFirmasVO;
import es.seltedor.merlin.licitacion.commons.utils.integraciones.vo.DocumentoVO;
import es.seltedor.merlin.licitacion.commons.utils.integraciones.vo.FirmaVO;
import es.seltedor.merlin.licitacion.exceptions.SleException;
import es.seltedor.sle.commons.pki.utils.Propiedades;
import es.gob.afirma.callbacks.CachePasswordCallback;
import es.gob.afirma.exceptions.AOCancelledOperationException;
import es.gob.afirma.exceptions.AOException;
import es.gob.afirma.keystores.AOKeyStoreManager;
import es.gob.afirma.keystores.AOKeyStoreManagerFactory;
import es.gob.afirma.misc.AOConstants;
import es.gob.afirma.misc.AOCryptoUtil;
import es.gob.afirma.signers.AOCMSSigner;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.security.KeyStore;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.xml.rpc.ServiceException;

import org.apache.log4j.Logger;
import org.jdom.JDOMException;

/**
 * Implementación de la interfaz de acceso a servicios de plataforma pki para
 * @firma.
 * 
 */
public class PKIAfirma implements PlataformaPKI {
    // Constantes para la invocación de los servicios web de @firma.
    private static final String SERVICIO_VAL_CERTIFICADO = "ValidarCertificado";
    /**
     * Each service name has two jobs. It is appended to URL_SW to form the endpoint address, and
     * it is written as the text of the peticion element of the request, so one constant keeps both
     * in step.
     */
    private static final String SERVICIO_VAL_FIRMA = "ValidarFirma";
    private static final String SERVICIO_CUSTODIA = "AlmacenarDocumento";
    private static final String SERVICIO_REG_FIRMA = "FirmaUsuario2FasesF2";
    // Constantes que definen los mensajes de error
    private static final String ERR_NO_HAY_CERTIFICADO = "NO SE PUDO OBTENER EL CERTIFICADO";
    /**
     * These texts are combined with details to build SleException messages and log lines. For
     * example, ERR_SW is followed by ": ", the remote code, "->" and the remote description.
     */
    private static final String ERR_SW = "EL SERVICIO WEB RETORNO UN CODIGO DE ERROR";
    private static final String ERR_SW_NO_HAY_RESPUESTA = "EL SERVICIO WEB NO DEVOLVIO DATOS";
    private static final String ERR_NO_HAY_DATOS_CERT = "NO SE OBTUVIERON LOS DATOS DEL CERTIFICADO";
    private static final String ERR_DESC = "ERROR DESCONOCIDO";
    private static final String ERR_CONN_SW = "ERROR AL LLAMAR AL SERVICIO WEB DE @FIRMA";
    private static final String ERR_COD_BASE64 = "ERROR AL CODIFICAR A BASE64";
    private static final String ERR_URL = "URL DEL SERVICIO WEB MAL FORMATEADA";
    private static final String ERR_IO = "ERROR EN ACCESO I/O";
    private static final String ERR_JDOM = "ERROR AL PARSEAR EL XML DE RESPUESTA";
    private static final String ERR_NO_HAY_DATOS_FIRMA = "NO SE OBTUVIERON LOS DATOS DE LOS FIRMANTES";
    private static final String ERR_CUSTODIA = "EL SW NO PUDO REALIZAR LA CUSTODIA DEL DOCUMENTO";
    // Logger
    private static Logger log = Logger.getLogger(PKIAfirma.class);

    /**
     * Returned unchanged by getMetaInfo and shown first in toString.
     */
    private static String INFO = "PKI @firma ($Revision$)";
    /**
     * The set is built from an empty array, so it stays empty and supports returns false for every
     * capability passed to it.
     */
    private static Set<CapacidadesPlataformaPKI> CAPACIDADES = new HashSet(Arrays.asList(new CapacidadesPlataformaPKI[0]));

    /**
     * Assigned by init and read here only by toString and the init log lines.
     */
    private String clientId = null;

    /**
     * The base address for every remote call. A service name is appended with no separator, so a
     * base ending in "/" plus "ValidarFirma" gives that service's address. If the text "https"
     * appears anywhere in it, every call first sets the JVM trust store properties.
     */
    private String URL_SW;
    /**
     * ID_APLIC is sent as idAplicacion in every request. MODO_VAL_CERT and OBTENER_INFO_CERT go
     * only into certificate validation, as modoValidacion and obtenerInfo, and VERSION becomes the
     * versionMsg element of each request.
     */
    private String ID_APLIC;
    private String MODO_VAL_CERT;
    private String OBTENER_INFO_CERT;
    /**
     * True only when the CUSTODIA_DOCS property is exactly "true". Only the DocumentoVO variant of
     * registrarFirma reads it, to fill the custodiarDocumento parameter.
     */
    private boolean CUSTODIA_DOCS;
    private String VERSION;

    /**
     * The trust store path and password are copied into JVM-wide system properties before each
     * https call. They are therefore shared by the whole process rather than held per instance,
     * and two instances with different values overwrite each other.
     */
    private String RUTA_TRUSTSTORE;
    private String PASS_TRUSTSTORE;
    /**
     * The keystore fields drive firmaServidorInterno and obtenerCertificadoServidor. STORETYPE
     * picks the store kind through convertirTipoAlmacenATipoAfirma and ALIAS selects the entry,
     * but for PKCS12 stores both methods replace ALIAS with the first alias of the store.
     */
    private String RUTA_KEYSTORE;
    private String PASS_KEYSTORE;
    private String STORETYPE;
    private String ALIAS;

    public String getMetaInfo () {
        return INFO;
    }

    public boolean supports (CapacidadesPlataformaPKI capacidad) {
        return CAPACIDADES.contains(capacidad);
    }


    @Override
    public String toString () {
        // init writes this text to the log after success and after failure, so it shows how far
        // loading got: settings not yet read appear as null. Only the two passwords are masked.
        final StringBuffer sb = new StringBuffer();
        sb.append("PKIAfirma{");
        sb.append(" INFO='").append(INFO).append('\'');
        sb.append(", clientId='").append(clientId).append('\'');
        sb.append(", URL_SW='").append(URL_SW).append('\'');
        sb.append(", ID_APLIC='").append(ID_APLIC).append('\'');
        sb.append(", MODO_VAL_CERT='").append(MODO_VAL_CERT).append('\'');
        sb.append(", OBTENER_INFO_CERT='").append(OBTENER_INFO_CERT).append('\'');
        sb.append(", CUSTODIA_DOCS=").append(CUSTODIA_DOCS);
        sb.append(", VERSION='").append(VERSION).append('\'');
        sb.append(", RUTA_TRUSTSTORE='").append(RUTA_TRUSTSTORE).append('\'');
        // Las contraseñas no se muestran porque esta representación se escribe en el log
        sb.append(", PASS_TRUSTSTORE='").append("****").append('\'');
        sb.append(", RUTA_KEYSTORE='").append(RUTA_KEYSTORE).append('\'');
        sb.append(", PASS_KEYSTORE='").append("****").append('\'');
        sb.append(", STORETYPE='").append(STORETYPE).append('\'');
        sb.append(", ALIAS='").append(ALIAS).append('\'');
        sb.append('}');
        return sb.toString();
    }

    /**
     * Inicialización de la implementación de acceso a los servicios de la
     * plataforma Pki.
     * @param clientId Identificador del cliente que utiliza la implementación de
     * acceso a la Plataforma Pki.
     */
    public void init(String clientId) {
        // Must run before any other method, because every request builder and both keystore
        // methods read the fields assigned here. On a fresh instance without it, the first
        // Hashtable.put of the null ID_APLIC, or the first use of a null field, throws
        // NullPointerException.
        this.clientId = clientId;
        // Settings are looked up per client id through Propiedades, so instances initialised with
        // different ids can use different endpoints, trust stores and keystores.
        Propiedades prop = new Propiedades(clientId);
        // Any exception while reading is logged with toString and not rethrown. Fields read before
        // the failing key keep their new values, and the rest keep their previous ones, which on a
        // fresh instance are null and false.
        try {
            URL_SW = prop.recuperarPropiedad("URL_WEBSERVICE_AFIRMA");
            ID_APLIC = prop.recuperarPropiedad("ID_APLIC");
            MODO_VAL_CERT = prop.recuperarPropiedad("MODO_VAL_CERT");
            OBTENER_INFO_CERT = prop.recuperarPropiedad("OBTENER_INFO_CERT");
            VERSION = prop.recuperarPropiedad("VERSI0N_SW");
            RUTA_TRUSTSTORE = prop.recuperarPropiedad("RUTA_TRUSTSTORE");
            PASS_TRUSTSTORE = prop.recuperarPropiedad("PASS_TRUSTSTORE");
            RUTA_KEYSTORE = prop.recuperarPropiedad("RUTA_KEYSTORE");
            PASS_KEYSTORE = prop.recuperarPropiedad("PASS_KEYSTORE");
            ALIAS = prop.recuperarPropiedad("ALIAS_CERTIFICADO");
            STORETYPE = prop.recuperarPropiedad("STORETYPE");
            String hayCustodia = prop.recuperarPropiedad("CUSTODIA_DOCS");
            // Evaluates to true only for a non-null value equal to "true" with exact case; null,
            // "TRUE" or "yes" all give false.
            CUSTODIA_DOCS = ((hayCustodia != null) && ((hayCustodia == null) || (hayCustodia.compareTo("true") == 0)));

            // The success message includes toString, so every setting except the passwords appears
            // in the info log once per init.
            log.info(new StringBuilder(".init(").append(clientId).append(") ")
                    .append("Inicializada implementación PK @firma OK. ")
                    .append(toString())
                    .toString());
        } catch (Exception e) {
            log.error(new StringBuilder(".init(").append(clientId).append(") ").append("Error inicializando implementación PKI @firma. ").append(toString()).toString(), e);
        }
    }

    @Override
    public FirmaVO obtenerSelladoTiempo (String firma) throws SleException {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    /**
     * Método encargado de invocar al servicio web de @firma para verificar la
     * validez de una firma.
     *
     * @param firma Firma a verificar
     * @param documento Si la firma es desacoplada se debe de añadir el
     * documento al que referencia.
     * @return ArrayListFirmasVO con el resultado de la verificación de la firma.
     * @throws es.seltedor.merlin.licitacion.exceptions.SleException
     */
    public ArrayListFirmasVO verificarFirma (String firma, byte[] documento) throws SleException {
        // Makes one remote call to ValidarFirma and returns the signer list built from the reply.
        // The registrarFirma variants call this method after their own registration call and then
        // attach a receipt to the list it returns.
        log.info("Entrando en metodo verificarFirma");

        log.info("Generando el XML de peticion");
        try {

            // The parameter table uses raw types. Every value put into it must be non-null,
            // because Hashtable.put throws NullPointerException for a null value.
            Hashtable parametros = new Hashtable();

            // The MIME encoder breaks its output into lines of at most 76 characters joined by
            // CRLF. Those line breaks end up inside the CDATA section of the datos element.
            Base64.Encoder encoder = Base64.getMimeEncoder();

            parametros.put("idAplicacion", this.ID_APLIC);
            // The signature goes through serializarFirma, which turns '*' into '+' and '-' into
            // '/'. It is then wrapped in CDATA so that its characters are taken literally when the
            // request XML is parsed.
            parametros.put("firmaElectronica", new StringBuilder("<![CDATA[").append(serializarFirma(firma)).append("]]>").toString());
            // The datos element is added only when a document is supplied. With null, as
            // obtenerInformacionFirma and the two-argument registrarFirma pass, the request
            // carries the signature alone.
            if (documento != null) {
                // The document is Base64 encoded before serializarFirma runs. The Base64 alphabet
                // contains neither '*' nor '-', so that step leaves the encoded text unchanged.
                String base64DocSerializado = serializarFirma(encoder.encodeToString(documento));
                parametros.put("datos", new StringBuilder("<![CDATA[").append(base64DocSerializado).append("]]>").toString());
            }

            // Builds the full XML text with peticion set to ValidarFirma; the parameters above
            // become child elements of parametros.
            String peticion = crearMensajePeticion(PKIAfirma.SERVICIO_VAL_FIRMA, parametros);

            /**
             * ********* Realizar la llamada al servicio web *************
             */
            if (this.URL_SW.indexOf("https") != -1) {
                // The test is a plain substring search, so any URL containing "https" sets the
                // properties. They are set before the port is created and the request is sent.
                System.setProperty("javax.net.ssl.trustStore", this.RUTA_TRUSTSTORE);
                System.setProperty("javax.net.ssl.trustStorePassword", this.PASS_TRUSTSTORE);
            }

            log.info("Realizando la llamada al servicio web de @firma");
            // The port is bound to URL_SW plus "ValidarFirma", so the address always comes from
            // the configured base.
            FirmaRemoteService servicio = new FirmaRemoteServiceLocator();
            FirmaRemote port = servicio.getValidarFirma(new URL(this.URL_SW + PKIAfirma.SERVICIO_VAL_FIRMA));
            // The request is sent as one XML string and the reply comes back as a string.
            // Connection failures surface as RemoteException and are handled below.
            String respuesta = port.validarFirma(peticion);


            /**
             * **********Procesar la repuesta ******************
             */
            log.info("Procesando respuesta del Servicio web");
            // The raw reply is handed to a RespuestaSW from FactoriaRespuestaSW. isCorrrecta,
            // getCodError, getDesError and getValidacionFirma all read from it after setRespuesta.
            RespuestaSW resSW = FactoriaRespuestaSW.getRespuestaSW();
            resSW.setRespuesta(respuesta);
            // A reply flagged as not correct becomes an SleException with code VERIFICAR_FIRMA.
            // Its message joins ERR_SW with the remote code and description in the form "...:
            // code->description".
            if (!resSW.isCorrrecta()) {
                // SE PRODUJO UN ERROR
                log.info(new StringBuilder(PKIAfirma.ERR_SW).append(": ").append(resSW.getCodError()).append("->").append(resSW.getDesError()).toString());
                throw new SleException("VERIFICAR_FIRMA", new StringBuilder(PKIAfirma.ERR_SW).append(": ").append(resSW.getCodError()).append("->").append(resSW.getDesError()).toString());
            }

            // A reply flagged as correct can still lack signer data. A null list is turned into
            // ERR_NO_HAY_DATOS_FIRMA instead of being returned to the caller.
            ArrayListFirmasVO listaFirmas = resSW.getValidacionFirma();
            if (listaFirmas == null) {
                // NO SE DEVOLVIO NINGUN DATO O HUBO UN ERROR
                throw new SleException("VERIFICAR_FIRMA", PKIAfirma.ERR_NO_HAY_DATOS_FIRMA);
            }
            // The list is returned as RespuestaSW built it; registrarFirma later stores its
            // receipt on this same object through setOcsp.
            return listaFirmas;
        } catch (RemoteException ex) {
            // ERROR AL LLAMAR AL SW
            log.error(new StringBuilder(PKIAfirma.ERR_CONN_SW).append(" : ").append(ex.getMessage()).toString(), ex);
            // Each handler logs the exception with its stack trace and throws a new SleException
            // built from strings only. The original exception object is not handed to the
            // SleException.
            throw new SleException("VERIFICAR_FIRMA", new StringBuilder(PKIAfirma.ERR_CONN_SW).append(" : ").append(ex.getMessage()).toString());
        } catch (ServiceException ex) {
            // ERROR AL LLAMAR AL SW
            log.error(new StringBuilder(PKIAfirma.ERR_CONN_SW).append(" : ").append(ex.getMessage()).toString(), ex);
            throw new SleException("VERIFICAR_FIRMA", new StringBuilder(PKIAfirma.ERR_CONN_SW).append(" : ").append(ex.getMessage()).toString());
        } catch (MalformedURLException ex) {
            // URL MAL FORMATEADA
            log.error(new StringBuilder(PKIAfirma.ERR_URL).append(" : ").append(ex.getMessage()).toString(), ex);
            // MalformedURLException extends IOException, so this handler has to stay above the
            // IOException one; in the opposite order the code would not compile.
            throw new SleException("VERIFICAR_FIRMA", new StringBuilder(PKIAfirma.ERR_URL).append(" : ").append(ex.getMessage()).toString());
        } catch (IOException ex) {
            // ERROR DE ACCESO I/O
            log.error(new StringBuilder(PKIAfirma.ERR_IO).append(" : ").append(ex.getMessage()).toString(), ex);
            throw new SleException("VERIFICAR_FIRMA", new StringBuilder(PKIAfirma.ERR_IO).append(" : ").append(ex.getMessage()).toString());
        } catch (JDOMException ex) {
            // ERROR AL PARSEAR EL XML DE VUELTA
            log.error(new StringBuilder(PKIAfirma.ERR_JDOM).append(" : ").append(ex.getMessage()).toString(), ex);
            // A JDOMException from the try block is reported as a failure to parse the reply XML.
            throw new SleException("VERIFICAR_FIRMA", new StringBuilder(PKIAfirma.ERR_JDOM).append(" : ").append(ex.getMessage()).toString());

        }
    }

    @Override
    public ArrayListFirmasVO verificarFirma (String firma, byte[] documento, byte[] timestamp, byte[] ocsp, String encoding) throws SleException {
        // The timestamp, ocsp and encoding arguments are not used, so the result is the same as
        // the two-argument call with the same signature and document.
        return verificarFirma(firma, documento);
    }

    public ArrayListFirmasVO obtenerInformacionFirma (String firma) throws SleException {
        // Passing null means no datos element is sent, so the remote service receives only the
        // signature to analyse.
        return verificarFirma(firma, null);
    }

    @Override
    public boolean verificarCertificado (byte[] certificado) throws SleException {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    /**
     * Método encargado de invocar al servicio web de @firma para verificar la
     * validez de un certificado.
     *
     * @param request petición en la que se encuentra el certificado que se desea
     * validar.
     * @return FirmaVO con el resultado de la verificación del certificado.
     * @throws es.seltedor.merlin.licitacion.exceptions.SleException
     */
    public FirmaVO verificarCertificado (HttpServletRequest request) throws SleException {
        // Validates the client certificate of the current HTTPS request. Rejected certificates
        // come back as a FirmaVO marked not valid, while transport, reply or parsing errors throw
        // SleException.
        log.info("Entrando en metodo verificarCertificado de la request");

        log.info("Obteniendo el certificado de la request");
        // Under the servlet standard, this attribute holds the certificate chain the client
        // presented over TLS, with the client's own certificate first. Only that first entry is
        // sent for validation.
        X509Certificate certificados[] = (X509Certificate[]) request.getAttribute("javax.servlet.request.X509Certificate");

        // The branch runs only when the array exists and its first entry is non-null. Otherwise
        // the else branch throws an SleException that also carries
        // SleException.NO_HAY_CERTIFICADOS, which sets a missing certificate apart from a failed
        // validation.
        if ((certificados != null) && ((certificados == null) || (certificados[0] != null))) {
            log.info("Generado el mensaje de peticion al SW");
            Hashtable parametros = new Hashtable();

            Base64.Encoder encoder = Base64.getMimeEncoder();
            try {
                // getEncoded yields the DER bytes of the certificate. These are Base64 encoded,
                // passed through serializarFirma and wrapped in CDATA, and an encoding failure is
                // reported as ERR_COD_BASE64.
                parametros.put("certificado", ("<![CDATA[" + serializarFirma(encoder.encodeToString(certificados[0].getEncoded())) + "]]>"));
                // The validation mode and info flag are copied from configuration unchanged. If
                // init could not read them they are null, and Hashtable.put throws
                // NullPointerException here.
                parametros.put("modoValidacion", this.MODO_VAL_CERT);
                parametros.put("obtenerInfo", this.OBTENER_INFO_CERT);
                parametros.put("idAplicacion", this.ID_APLIC);
                // Realizar la llamada SOAP

                String peticion = crearMensajePeticion(PKIAfirma.SERVICIO_VAL_CERTIFICADO, parametros);
                log.info("Realizando la llamada al servicio web de @firma");
                // Unlike verificarFirma, this method creates the locator before setting the trust
                // store properties; the properties are still set before the port is obtained and
                // called.
                ValidacionRemoteServiceLocator locator = new ValidacionRemoteServiceLocator();
                if (this.URL_SW.indexOf("https") != -1) {
                    System.setProperty("javax.net.ssl.trustStore", this.RUTA_TRUSTSTORE);
                    System.setProperty("javax.net.ssl.trustStorePassword", this.PASS_TRUSTSTORE);
                }
                ValidacionRemote port =
                        locator.getValidarCertificado(new URL(this.URL_SW + PKIAfirma.SERVICIO_VAL_CERTIFICADO));

                // The complete reply, including any certificate data, is written to the info log
                // before it is processed.
                String respuesta = port.validarCertificado(peticion);
                log.info(respuesta);

                log.info("Procesando respuesta del Servicio web");
                RespuestaSW resSW = FactoriaRespuestaSW.getRespuestaSW();
                resSW.setRespuesta(respuesta);
                // SE PRODUJO UN ERROR
                if (!resSW.isCorrrecta()) {

                    log.info(new StringBuilder(PKIAfirma.ERR_SW).append(": ").append(resSW.getCodError()).append("->").append(resSW.getDesError()).toString());
                    throw new SleException("VERIFICAR CERTIFICADO", new StringBuilder(PKIAfirma.ERR_SW).append(": ").append(resSW.getCodError()).append("->").append(resSW.getDesError()).toString());
                }
                // No ha habido error, se pueden procesar los datos
                Hashtable datosValidacion = resSW.getValidacionSimple();
                // A null table means the reply had no validation block. This is treated as an
                // error and thrown, rather than reported as an invalid certificate.
                if (datosValidacion == null) {
                    // NO SE DEVOLVIO NINGUN DATO O HUBO UN ERROR
                    log.error(PKIAfirma.ERR_SW_NO_HAY_RESPUESTA);
                    throw new SleException("VERIFICAR CERTIFICADO", PKIAfirma.ERR_SW_NO_HAY_RESPUESTA);
                } else {
                    //DEVUELVE LOS DATOS   
                    int resultadoValidacion = Integer.parseInt((String) datosValidacion.get(resSW.getTagValidacion()));
                    // The code read just above is the text under getTagValidacion parsed as an
                    // int; a non-numeric value throws NumberFormatException, which none of the
                    // handlers here catches. This empty FirmaVO is filled for every outcome except
                    // code 0 with data.
                    FirmaVO firma = new FirmaVO();
                    // Only code 0 counts as valid. Codes 1 to 5 mark the certificate invalid and
                    // copy the remote description as the cause, and any other number, for example
                    // 7, gives ERR_DESC. These cases return normally, so callers must read the
                    // validity flag of the result.
                    switch (resultadoValidacion) {

                        // Certificado válido
                        case 0:
                            log.info("El certificado es un certificado valido, recogemos sus datos");

                            // When the reply says valid but carries no certificate data, the
                            // result is marked not valid with ERR_NO_HAY_DATOS_CERT. Missing data
                            // therefore never produces a valid result.
                            FirmaVO firmaRes = resSW.getCertificado();
                            if (firmaRes == null) {
                                // NO SE OBTUVIERON LOS DATOS DEL CERTIFICADO
                                log.error(PKIAfirma.ERR_NO_HAY_DATOS_CERT);
                                firma.setValido(false);
                                firma.setCausaErrorValidez(PKIAfirma.ERR_NO_HAY_DATOS_CERT);
                            } else {
                                // The FirmaVO built from the reply is marked valid and replaces
                                // the empty one, so the caller gets the certificate details the
                                // service returned.
                                firmaRes.setValido(true);
                                firma = firmaRes;
                            }
                            break;
                        case 1:
                            // Codes 1, 2, 3 and 5 log the remote description and store it as the
                            // cause; code 4 stores it without logging.
                            log.info((String) datosValidacion.get(resSW.getTagDesValidacion()));
                            firma.setValido(false);
                            firma.setCausaErrorValidez((String) datosValidacion.get(resSW.getTagDesValidacion()));
                            break;
                        case 2:
                            log.info((String) datosValidacion.get(resSW.getTagDesValidacion()));
                            firma.setValido(false);
                            firma.setCausaErrorValidez((String) datosValidacion.get(resSW.getTagDesValidacion()));
                            break;
                        case 3:
                            log.info((String) datosValidacion.get(resSW.getTagDesValidacion()));
                            firma.setValido(false);
                            firma.setCausaErrorValidez((String) datosValidacion.get(resSW.getTagDesValidacion()));
                            break;
                        case 4:
                            firma.setValido(false);
                            firma.setCausaErrorValidez((String) datosValidacion.get(resSW.getTagDesValidacion()));
                            break;
                        case 5:
                            log.info((String) datosValidacion.get(resSW.getTagDesValidacion()));
                            firma.setValido(false);
                            firma.setCausaErrorValidez((String) datosValidacion.get(resSW.getTagDesValidacion()));
                            break;
                        default:
                            // Any code outside 0 to 5 is stored with the fixed text ERR_DESC
                            // instead of a remote description.
                            log.info(PKIAfirma.ERR_DESC);
                            firma.setValido(false);
                            firma.setCausaErrorValidez(PKIAfirma.ERR_DESC);
                    }
                    return firma;
                }

            } catch (RemoteException ex) {
                // ERROR AL LLAMAR AL SW
                log.error(new StringBuilder(PKIAfirma.ERR_CONN_SW).append(" : ").append(ex.getMessage()).toString(), ex);
                throw new SleException("VALIDAR_CERTIFICADO", new StringBuilder(PKIAfirma.ERR_CONN_SW).append(" : ").append(ex.getMessage()).toString());
            } catch (CertificateEncodingException ex) {
                // ERROR AL CODIFICAR A BASE64
                log.error(new StringBuilder(PKIAfirma.ERR_COD_BASE64).append(" : ").append(ex.getMessage()).toString(), ex);
                // Raised by getEncoded above when the certificate cannot be turned into its
                // encoded form.
                throw new SleException("VALIDAR_CERTIFICADO", new StringBuilder(PKIAfirma.ERR_COD_BASE64).append(" : ").append(ex.getMessage()).toString());
            } catch (MalformedURLException ex) {
                // URL MAL FORMATEADA
                log.error(new StringBuilder(PKIAfirma.ERR_URL).append(" : ").append(ex.getMessage()).toString(), ex);
                throw new SleException("VALIDAR_CERTIFICADO", new StringBuilder(PKIAfirma.ERR_URL).append(" : ").append(ex.getMessage()).toString());
            } catch (ServiceException ex) {
                // ERROR AL LLAMAR AL SW
                log.error(new StringBuilder(PKIAfirma.ERR_CONN_SW).append(" : ").append(ex.getMessage()).toString(), ex);
                throw new SleException("VALIDAR_CERTIFICADO", new StringBuilder(PKIAfirma.ERR_CONN_SW).append(" : ").append(ex.getMessage()).toString());
            } catch (IOException ex) {
                // ERROR DE ACCESO I/O
                log.error(new StringBuilder(PKIAfirma.ERR_IO).append(" : ").append(ex.getMessage()).toString(), ex);
                throw new SleException("VALIDAR_CERTIFICADO", new StringBuilder(PKIAfirma.ERR_IO).append(" : ").append(ex.getMessage()).toString());
            } catch (JDOMException ex) {
                // ERROR AL PARSEAR EL XML DE VUELTA
                log.error(new StringBuilder(PKIAfirma.ERR_JDOM).append(" : ").append(ex.getMessage()).toString(), ex);
                throw new SleException("VALIDAR_CERTIFICADO", new StringBuilder(PKIAfirma.ERR_JDOM).append(" : ").append(ex.getMessage()).toString());
            }
        } else {
            // NO SE HA PODIDO OBTENER EL CERTIFICADO DE LA REQUEST
            log.error(PKIAfirma.ERR_NO_HAY_CERTIFICADO);
            throw new SleException("VERIFICAR CERTIFICADO", PKIAfirma.ERR_NO_HAY_CERTIFICADO, SleException.NO_HAY_CERTIFICADOS);
        }
    }

    /**
     * Método encargado de realizar la llamada al servicio web de @firma para
     * realizar la custodia de un documento con su firma y el certificado.
     *
     * @param firma Firma del documento.
     * @param certificado Certificado en el que se basa la firma.
     * @param texto Documento firmado.
     * @return ArrayListFirmasVO con la información de la firma.
     * @throws es.seltedor.merlin.licitacion.exceptions.SleException
     */
    public ArrayListFirmasVO registrarFirma (String firma, String certificado, byte[] texto) throws SleException {
        // Registration takes two remote calls in sequence: FirmaUsuario2FasesF2 with the signature
        // and signer certificate, then verificarFirma with the document. A failure in either call
        // ends the method with an exception. The texto bytes are not part of the registration
        // request; they reach only the verification call.
        log.info("Entrando en el metodo registrarFirmaTexto");

        log.info("Generando el XML de peticion");
        try {

            Hashtable parametros = new Hashtable();

            Base64.Encoder encoder = Base64.getMimeEncoder();

            parametros.put("idAplicacion", this.ID_APLIC);
            parametros.put("firmaElectronica", new StringBuilder("<![CDATA[").append(serializarFirma(firma)).append("]]>").toString());
            // The certificate text is passed through serializarFirma like the signature, so any
            // '*' or '-' in it becomes '+' or '/'.
            parametros.put("certificadoFirmante", new StringBuilder("<![CDATA[").append(serializarFirma(certificado)).append("]]>").toString());
            String peticion = crearMensajePeticion(PKIAfirma.SERVICIO_REG_FIRMA, parametros);

            /**
             * ********* Realizar la llamada al servicio web *************
             */
            if (this.URL_SW.indexOf("https") != -1) {
                System.setProperty("javax.net.ssl.trustStore", this.RUTA_TRUSTSTORE);
                System.setProperty("javax.net.ssl.trustStorePassword", this.PASS_TRUSTSTORE);
            }

            log.info("Realizando la llamada al servicio web de @firma");
            afirmaws.services.FirmaUsuario2FasesF2.FirmaRemoteService servicio = new afirmaws.services.FirmaUsuario2FasesF2.FirmaRemoteServiceLocator();
            // The port is bound to URL_SW plus "FirmaUsuario2FasesF2", the same name written in
            // the peticion element.
            afirmaws.services.FirmaUsuario2FasesF2.FirmaRemote port = servicio.getFirmaUsuario2FasesF2(new URL(this.URL_SW + PKIAfirma.SERVICIO_REG_FIRMA));

            // A rejected or malformed reply is handled exactly as in verificarFirma, but with the
            // code REGISTRAR_FIRMA.
            String respuesta = port.firmaUsuario2FasesF2(peticion);

            /**
             * **********Procesar la repuesta ******************
             */
            RespuestaSW resSW = FactoriaRespuestaSW.getRespuestaSW();
            resSW.setRespuesta(respuesta);
            if (!resSW.isCorrrecta()) {
                // SE PRODUJO UN ERROR
                log.info(new StringBuilder(PKIAfirma.ERR_SW).append(": ").append(resSW.getCodError()).append("->").append(resSW.getDesError()).toString());
                throw new SleException("REGISTRAR_FIRMA", new StringBuilder(PKIAfirma.ERR_SW).append(": ").append(resSW.getCodError()).append("->").append(resSW.getDesError()).toString());
            }
            Hashtable<String, String> datosRegistro = resSW.getDatosRegistroFirma();
            // The receipt is the text under getTagJustificante, turned into bytes with the
            // platform default charset. If the tag is absent, get returns null and getBytes throws
            // NullPointerException. The receipt is attached only after the verification call below
            // succeeds, so a failed verification discards it.
            byte[] ocsp = datosRegistro.get(resSW.getTagJustificante()).getBytes();

            // Se verifica la firma con el documento
            ArrayListFirmasVO listaFirmas = this.verificarFirma(firma, texto);
            // Se añade el justificante de la firma
            listaFirmas.setOcsp(ocsp);


            // The list returned is the verification result, now carrying the registration receipt
            // set through setOcsp.
            return listaFirmas;
        } catch (RemoteException ex) {
            // ERROR AL LLAMAR AL SW
            log.error(new StringBuilder(PKIAfirma.ERR_CONN_SW).append(" : ").append(ex.getMessage()).toString(), ex);
            throw new SleException("REGISTRAR_FIRMA", new StringBuilder(PKIAfirma.ERR_CONN_SW).append(" : ").append(ex.getMessage()).toString());
        } catch (MalformedURLException ex) {
            // URL MAL FORMATEADA
            log.error(new StringBuilder(PKIAfirma.ERR_URL).append(" : ").append(ex.getMessage()).toString(), ex);
            throw new SleException("REGISTRAR_FIRMA", new StringBuilder(PKIAfirma.ERR_URL).append(" : ").append(ex.getMessage()).toString());
        } catch (ServiceException ex) {
            // ERROR AL LLAMAR AL SW
            log.error(new StringBuilder(PKIAfirma.ERR_CONN_SW).append(" : ").append(ex.getMessage()).toString(), ex);
            throw new SleException("REGISTRAR_FIRMA", new StringBuilder(PKIAfirma.ERR_CONN_SW).append(" : ").append(ex.getMessage()).toString());
        } catch (IOException ex) {
            // ERROR DE ACCESO I/O
            log.error(new StringBuilder(PKIAfirma.ERR_IO).append(" : ").append(ex.getMessage()).toString(), ex);
            throw new SleException("REGISTRAR_FIRMA", new StringBuilder(PKIAfirma.ERR_IO).append(" : ").append(ex.getMessage()).toString());
        } catch (JDOMException ex) {
            // ERROR AL PARSEAR EL XML DE VUELTA
            log.error(new StringBuilder(PKIAfirma.ERR_JDOM).append(" : ").append(ex.getMessage()).toString(), ex);
            throw new SleException("REGISTRAR_FIRMA", new StringBuilder(PKIAfirma.ERR_JDOM).append(" : ").append(ex.getMessage()).toString());

        }
    }

    /**
     * Método encargado de realizar la llamada al servicio web de @firma para
     * realizar la custodia de la firma y el certificado.
     *
     * @param firma Firma.
     * @param certificado Certificado en el que se basa la firma.
     * @return ArrayListFirmasVO con la información de la firma.
     * @throws es.seltedor.merlin.licitacion.exceptions.SleException
     */
    public ArrayListFirmasVO registrarFirma (String firma, String certificado) throws SleException {
        // Same two-call sequence as the byte[] variant, but verification receives no document, so
        // only the signature is checked on the second call.
        log.info("Entrando en el metodo registrarFirmaSinDatos");

        log.info("Generando el XML de peticion");
        try {

            Hashtable parametros = new Hashtable();

            Base64.Encoder encoder = Base64.getMimeEncoder();

            parametros.put("idAplicacion", this.ID_APLIC);
            parametros.put("firmaElectronica", new StringBuilder("<![CDATA[").append(serializarFirma(firma)).append("]]>").toString());
            // Signature and certificate are prepared exactly as in the byte[] variant, and the
            // request has the same three parameters.
            parametros.put("certificadoFirmante", new StringBuilder("<![CDATA[").append(serializarFirma(certificado)).append("]]>").toString());
            String peticion = crearMensajePeticion(PKIAfirma.SERVICIO_REG_FIRMA, parametros);

            /**
             * ********* Realizar la llamada al servicio web *************
             */
            if (this.URL_SW.indexOf("https") != -1) {
                System.setProperty("javax.net.ssl.trustStore", this.RUTA_TRUSTSTORE);
                System.setProperty("javax.net.ssl.trustStorePassword", this.PASS_TRUSTSTORE);
            }

            log.info("Realizando la llamada al servicio web de @firma");
            afirmaws.services.FirmaUsuario2FasesF2.FirmaRemoteService servicio = new afirmaws.services.FirmaUsuario2FasesF2.FirmaRemoteServiceLocator();
            afirmaws.services.FirmaUsuario2FasesF2.FirmaRemote port = servicio.getFirmaUsuario2FasesF2(new URL(this.URL_SW + PKIAfirma.SERVICIO_REG_FIRMA));

            String respuesta = port.firmaUsuario2FasesF2(peticion);

            /**
             * **********Procesar la repuesta ******************
             */
            RespuestaSW resSW = FactoriaRespuestaSW.getRespuestaSW();
            resSW.setRespuesta(respuesta);
            if (!resSW.isCorrrecta()) {
                // SE PRODUJO UN ERROR
                log.info(new StringBuilder(PKIAfirma.ERR_SW).append(": ").append(resSW.getCodError()).append("->").append(resSW.getDesError()).toString());
                throw new SleException("REGISTRAR_FIRMA", new StringBuilder(PKIAfirma.ERR_SW).append(": ").append(resSW.getCodError()).append("->").append(resSW.getDesError()).toString());
            }
            Hashtable<String, String> datosRegistro = resSW.getDatosRegistroFirma();
            // The receipt follows the same rules as in the byte[] variant: it is read from the tag
            // getTagJustificante with the default charset, and a missing tag throws
            // NullPointerException.
            byte[] ocsp = datosRegistro.get(resSW.getTagJustificante()).getBytes();

            // Se verifica la firma sin documento
            ArrayListFirmasVO listaFirmas = this.verificarFirma(firma, null);
            // Se añade el justificante de la firma
            listaFirmas.setOcsp(ocsp);


            // Returns the verification result for the signature alone, with the receipt attached.
            return listaFirmas;
        } catch (RemoteException ex) {
            // ERROR AL LLAMAR AL SW
            log.error(new StringBuilder(PKIAfirma.ERR_CONN_SW).append(" : ").append(ex.getMessage()).toString(), ex);
            throw new SleException("REGISTRAR_FIRMA", new StringBuilder(PKIAfirma.ERR_CONN_SW).append(" : ").append(ex.getMessage()).toString());
        } catch (MalformedURLException ex) {
            // URL MAL FORMATEADA
            log.error(new StringBuilder(PKIAfirma.ERR_URL).append(" : ").append(ex.getMessage()).toString(), ex);
            throw new SleException("REGISTRAR_FIRMA", new StringBuilder(PKIAfirma.ERR_URL).append(" : ").append(ex.getMessage()).toString());
        } catch (ServiceException ex) {
            // ERROR AL LLAMAR AL SW
            log.error(new StringBuilder(PKIAfirma.ERR_CONN_SW).append(" : ").append(ex.getMessage()).toString(), ex);
            throw new SleException("REGISTRAR_FIRMA", new StringBuilder(PKIAfirma.ERR_CONN_SW).append(" : ").append(ex.getMessage()).toString());
        } catch (IOException ex) {
            // ERROR DE ACCESO I/O
            log.error(new StringBuilder(PKIAfirma.ERR_IO).append(" : ").append(ex.getMessage()).toString(), ex);
            throw new SleException("REGISTRAR_FIRMA", new StringBuilder(PKIAfirma.ERR_IO).append(" : ").append(ex.getMessage()).toString());
        } catch (JDOMException ex) {
            // ERROR AL PARSEAR EL XML DE VUELTA
            log.error(new StringBuilder(PKIAfirma.ERR_JDOM).append(" : ").append(ex.getMessage()).toString(), ex);
            throw new SleException("REGISTRAR_FIRMA", new StringBuilder(PKIAfirma.ERR_JDOM).append(" : ").append(ex.getMessage()).toString());

        }
    }

    /**
     * Método encargado de realizar la llamada al servicio web de @firma para
     * realizar la custodia de un documento con su firma y el certificado.
     *
     * @param firma Firma del documento.
     * @param certificado Certificado en el que se basa la firma.
     * @param documento Documento firmado.
     * @return ArrayListFirmasVO con la información de la firma.
     * @throws es.seltedor.merlin.licitacion.exceptions.SleException
     */
    public ArrayListFirmasVO registrarFirma (String firma, String certificado, DocumentoVO documento) throws SleException {
        // Unlike the other two variants, this one sends the document content, its name and
        // description, and the custodiarDocumento flag in the registration request. The same
        // document bytes are then used for verification.
        log.info("Entrando en el metodo registrarFirmaDocumento");

        log.info("Generando el XML de peticion");
        try {

            Hashtable parametros = new Hashtable();

            Base64.Encoder encoder = Base64.getMimeEncoder();

            parametros.put("idAplicacion", this.ID_APLIC);
            parametros.put("firmaElectronica", new StringBuilder("<![CDATA[").append(serializarFirma(firma)).append("]]>").toString());
            parametros.put("certificadoFirmante", new StringBuilder("<![CDATA[").append(serializarFirma(certificado)).append("]]>").toString());

            // A null DocumentoVO stops the method with SleException code ERROR before any remote
            // call or trust store change.
            if (documento != null) {
                // The DocumentoVO content is Base64 encoded, passed through serializarFirma, which
                // leaves Base64 text unchanged, and wrapped in CDATA like the signature.
                String base64DocSerializado = serializarFirma(encoder.encodeToString(documento.getDocumento()));
                parametros.put("documento", new StringBuilder("<![CDATA[").append(base64DocSerializado).append("]]>").toString());
                // Name and description are free text, so they are escaped with escaparXml rather
                // than wrapped in CDATA. If either is null, escaparXml returns null and
                // Hashtable.put then throws NullPointerException.
                parametros.put("nombreDocumento", escaparXml(documento.getNombre()));
                parametros.put("tipoDocumento", escaparXml(documento.getDescripcion()));
                // custodiarDocumento is sent as "true" only when init read the exact value "true"
                // for CUSTODIA_DOCS; otherwise it is sent as "false".
                if (this.CUSTODIA_DOCS) {
                    parametros.put("custodiarDocumento", "true");
                } else {
                    parametros.put("custodiarDocumento", "false");
                }

            } else {
                throw new SleException("ERROR", "No se ha indicado el documento");
            }

            String peticion = crearMensajePeticion(PKIAfirma.SERVICIO_REG_FIRMA, parametros);

            /**
             * ********* Realizar la llamada al servicio web *************
             */
            if (this.URL_SW.indexOf("https") != -1) {
                System.setProperty("javax.net.ssl.trustStore", this.RUTA_TRUSTSTORE);
                System.setProperty("javax.net.ssl.trustStorePassword", this.PASS_TRUSTSTORE);
            }

            log.info("Realizando la llamada al servicio web de @firma");
            afirmaws.services.FirmaUsuario2FasesF2.FirmaRemoteService servicio = new afirmaws.services.FirmaUsuario2FasesF2.FirmaRemoteServiceLocator();
            afirmaws.services.FirmaUsuario2FasesF2.FirmaRemote port = servicio.getFirmaUsuario2FasesF2(new URL(this.URL_SW + PKIAfirma.SERVICIO_REG_FIRMA));

            String respuesta = port.firmaUsuario2FasesF2(peticion);

            /**
             * **********Procesar la repuesta ******************
             */
            RespuestaSW resSW = FactoriaRespuestaSW.getRespuestaSW();
            resSW.setRespuesta(respuesta);
            if (!resSW.isCorrrecta()) {
                // SE PRODUJO UN ERROR
                log.info(new StringBuilder(PKIAfirma.ERR_SW).append(": ").append(resSW.getCodError()).append("->").append(resSW.getDesError()).toString());
                throw new SleException("REGISTRAR_FIRMA", new StringBuilder(PKIAfirma.ERR_SW).append(": ").append(resSW.getCodError()).append("->").append(resSW.getDesError()).toString());
            }

            Hashtable<String, String> datosRegistro = resSW.getDatosRegistroFirma();
            // Receipt extraction works as in the other variants; a missing justificante tag throws
            // NullPointerException at getBytes.
            byte[] ocsp = datosRegistro.get(resSW.getTagJustificante()).getBytes();

            // Se verifica la firma con el documento
            ArrayListFirmasVO listaFirmas = this.verificarFirma(firma, documento.getDocumento());
            // Se añade el justificante de la firma
            listaFirmas.setOcsp(ocsp);


            // The result comes from verifying the signature against documento.getDocumento(), the
            // same bytes sent for registration, with the receipt attached.
            return listaFirmas;
        } catch (RemoteException ex) {
            // ERROR AL LLAMAR AL SW
            log.error(new StringBuilder(PKIAfirma.ERR_CONN_SW).append(" : ").append(ex.getMessage()).toString(), ex);
            throw new SleException("REGISTRAR_FIRMA", new StringBuilder(PKIAfirma.ERR_CONN_SW).append(" : ").append(ex.getMessage()).toString());
        } catch (MalformedURLException ex) {
            // URL MAL FORMATEADA
            log.error(new StringBuilder(PKIAfirma.ERR_URL).append(" : ").append(ex.getMessage()).toString(), ex);
            throw new SleException("REGISTRAR_FIRMA", new StringBuilder(PKIAfirma.ERR_URL).append(" : ").append(ex.getMessage()).toString());
        } catch (ServiceException ex) {
            // ERROR AL LLAMAR AL SW
            log.error(new StringBuilder(PKIAfirma.ERR_CONN_SW).append(" : ").append(ex.getMessage()).toString(), ex);
            throw new SleException("REGISTRAR_FIRMA", new StringBuilder(PKIAfirma.ERR_CONN_SW).append(" : ").append(ex.getMessage()).toString());
        } catch (IOException ex) {
            // ERROR DE ACCESO I/O
            log.error(new StringBuilder(PKIAfirma.ERR_IO).append(" : ").append(ex.getMessage()).toString(), ex);
            throw new SleException("REGISTRAR_FIRMA", new StringBuilder(PKIAfirma.ERR_IO).append(" : ").append(ex.getMessage()).toString());
        } catch (JDOMException ex) {
            // ERROR AL PARSEAR EL XML DE VUELTA
            log.error(new StringBuilder(PKIAfirma.ERR_JDOM).append(" : ").append(ex.getMessage()).toString(), ex);
            throw new SleException("REGISTRAR_FIRMA", new StringBuilder(PKIAfirma.ERR_JDOM).append(" : ").append(ex.getMessage()).toString());

        }
    }

    /**
     * Método encargado de invocar al servicio web de @firma para realizar la
     * custodia de un documento.
     *
     * @param documento Documento a custodiar.
     * @param nombre Nombre del documento.
     * @param tipo Descripcion del documento.
     * @return String con el id Documento que genera el servicio web.
     * @throws es.seltedor.merlin.licitacion.exceptions.SleException
     */
    public String realizarCustodiaDocumentos (byte[] documento, String nombre, String tipo) throws SleException {
        // Stores a document alone through AlmacenarDocumento, with no signature, and returns the
        // identifier the service assigns. CUSTODIA_DOCS is not consulted, so storage is always
        // requested.
        log.info("Entrando en metodo realizarCustodiaDocumentos");

        log.info("Generando el XML de peticion");
        try {

            Hashtable parametros = new Hashtable();

            Base64.Encoder encoder = Base64.getMimeEncoder();

            parametros.put("idAplicacion", this.ID_APLIC);
            // Name and type are escaped free text. A null value makes escaparXml return null,
            // which Hashtable.put rejects with NullPointerException.
            parametros.put("nombreDocumento", escaparXml(nombre));
            parametros.put("tipoDocumento", escaparXml(tipo));
            // A null document array makes encodeToString throw NullPointerException before any
            // request is built.
            parametros.put("documento", ("<![CDATA[" + serializarFirma(encoder.encodeToString(documento)) + "]]>"));
            String peticion = crearMensajePeticion(PKIAfirma.SERVICIO_CUSTODIA, parametros);
            /**
             * ********* Realizar la llamada al servicio web *************
             */
            if (this.URL_SW.indexOf("https") != -1) {
                System.setProperty("javax.net.ssl.trustStore", this.RUTA_TRUSTSTORE);
                System.setProperty("javax.net.ssl.trustStorePassword", this.PASS_TRUSTSTORE);
            }

            log.info("Realizando la llamada al servicio web de @firma");
            CustodiaRemoteService servicio = new CustodiaRemoteServiceLocator();
            CustodiaRemote port =
                    servicio.getAlmacenarDocumento(new URL(this.URL_SW + PKIAfirma.SERVICIO_CUSTODIA));

            // The reply is checked in two steps: first the general isCorrrecta flag, then the
            // storage state inside the custody block.
            String respuesta = port.almacenarDocumento(peticion);

            /**
             * **********Procesar la repuesta ******************
             */
            log.info("Procesando respuesta del Servicio web");
            RespuestaSW resSW = FactoriaRespuestaSW.getRespuestaSW();
            resSW.setRespuesta(respuesta);
            if (!resSW.isCorrrecta()) {
                // SE PRODUJO UN ERROR
                log.info(new StringBuilder(PKIAfirma.ERR_SW).append(": ").append(resSW.getCodError()).append("->").append(resSW.getDesError()).toString());
                throw new SleException("CUSTODIA_DOCUMENTOS", new StringBuilder(PKIAfirma.ERR_SW).append(": ").append(resSW.getCodError()).append("->").append(resSW.getDesError()).toString());
            }
            Hashtable<String, String> datosCustodia = resSW.getCustodia();
            // A reply that passes isCorrrecta but has no custody block is reported as
            // ERR_SW_NO_HAY_RESPUESTA.
            if (datosCustodia == null) {
                // NO SE DEVOLVIO NINGUN DATO O HUBO UN ERROR
                log.error(PKIAfirma.ERR_SW_NO_HAY_RESPUESTA);
                throw new SleException("CUSTODIA_DOCUMENTOS", PKIAfirma.ERR_SW_NO_HAY_RESPUESTA);
            } else {
                String estado = datosCustodia.get(resSW.getTagEstado());
                // The state must equal "true" exactly, including case. Any other value, for
                // example "false", throws ERR_CUSTODIA even though the reply as a whole was
                // flagged correct.
                if (estado.compareTo("true") != 0) {
                    throw new SleException("CUSTODIA_DOCUMENTOS", PKIAfirma.ERR_CUSTODIA);
                }
                // The identifier under getTagIdDocumento is returned as it is; if that tag is
                // absent, get returns null and the method returns null without an error.
                return datosCustodia.get(resSW.getTagIdDocumento());
            }
        } catch (RemoteException ex) {
            // ERROR AL LLAMAR AL SW
            log.error(new StringBuilder(PKIAfirma.ERR_CONN_SW).append(" : ").append(ex.getMessage()).toString(), ex);
            throw new SleException("VALIDAR_CERTIFICADO", new StringBuilder(PKIAfirma.ERR_CONN_SW).append(" : ").append(ex.getMessage()).toString());
        } catch (MalformedURLException ex) {
            // URL MAL FORMATEADA
            log.error(new StringBuilder(PKIAfirma.ERR_URL).append(" : ").append(ex.getMessage()).toString(), ex);
            throw new SleException("VALIDAR_CERTIFICADO", new StringBuilder(PKIAfirma.ERR_URL).append(" : ").append(ex.getMessage()).toString());
        } catch (ServiceException ex) {
            // ERROR AL LLAMAR AL SW
            log.error(new StringBuilder(PKIAfirma.ERR_CONN_SW).append(" : ").append(ex.getMessage()).toString(), ex);
            throw new SleException("VALIDAR_CERTIFICADO", new StringBuilder(PKIAfirma.ERR_CONN_SW).append(" : ").append(ex.getMessage()).toString());
        } catch (IOException ex) {
            // ERROR DE ACCESO I/O
            log.error(new StringBuilder(PKIAfirma.ERR_IO).append(" : ").append(ex.getMessage()).toString(), ex);
            throw new SleException("VALIDAR_CERTIFICADO", new StringBuilder(PKIAfirma.ERR_IO).append(" : ").append(ex.getMessage()).toString());
        } catch (JDOMException ex) {
            // ERROR AL PARSEAR EL XML DE VUELTA
            log.error(new StringBuilder(PKIAfirma.ERR_JDOM).append(" : ").append(ex.getMessage()).toString(), ex);
            throw new SleException("VALIDAR_CERTIFICADO", new StringBuilder(PKIAfirma.ERR_JDOM).append(" : ").append(ex.getMessage()).toString());

        }
    }

    /**
     * Escapa los caracteres especiales de XML de un texto libre que se
     * inserta tal cual en el mensaje de petición.
     *
     * @param texto Texto a escapar.
     * @return Texto escapado, o null si el texto es null.
     */
    private static String escaparXml (String texto) {
        // A null value passes through as null, so whether null is accepted is up to the caller.
        if (texto == null) {
            return null;
        }
        // The ampersand is replaced first so that the '&' introduced by "&lt;" and "&gt;" is not
        // escaped again; for example "A<B & C" becomes "A&lt;B &amp; C". Quote characters are left
        // as they are, since they need no escaping in element content.
        return texto.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }


    /**
     * Crea el mensaje de petición que se le pasará al servicio web desde el
     * servicio que se solicita y los parámetros de entrada en una tabla hash.
     *
     * @param servicio Servicio al se realiza la petición.
     * @param parametros Lista de los parámetros de entrada.
     * @return Petición para el servicio web en formato String.
     */
    private String crearMensajePeticion (String servicio, Hashtable parametros) {

        // Construir mensaje de entrada
        StringBuffer mensaje = new StringBuffer();
        // Every service shares this envelope; only the peticion text, the version and the
        // parameter elements change between requests.
        mensaje.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        mensaje.append("<mensajeEntrada xmlns=\"https://afirmaws/ws/validacion\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:SchemaLocation=\"http://afirmaws/ws/validacion https://pre-afirma.redinteradministrativa.es/afirmaws/xsd/mvalidacion/ws.xsd\">");
        mensaje.append("<peticion>");
        // The service name is written without escaping; the callers in this class pass only the
        // SERVICIO_ constants.
        mensaje.append(servicio);
        mensaje.append("</peticion>");
        mensaje.append("<versionMsg>");
        // A null VERSION, for example after a failed init, is appended as the four letters "null",
        // because StringBuffer.append writes null that way.
        mensaje.append(this.VERSION);
        mensaje.append("</versionMsg>");
        mensaje.append("<parametros>");

        // Keys become element names and values are appended as they are, so each value must
        // already be valid XML content: callers wrap Base64 text in CDATA and escape free text.
        // For example, the key idAplicacion with value app yields
        // <idAplicacion>app</idAplicacion>. The elements follow the Hashtable's own iteration
        // order, not the order of the put calls.
        Set<String> lista = parametros.keySet();
        Iterator<String> itr = lista.iterator();
        while (itr.hasNext()) {
            String cadena = itr.next();
            mensaje.append(new StringBuilder("<").append(cadena).append(">").toString());
            mensaje.append(parametros.get(cadena));
            mensaje.append(new StringBuilder("</").append(cadena).append(">").toString());
        }
        mensaje.append("</parametros>");

        mensaje.append("</mensajeEntrada>");
        // The full request, including Base64 documents and certificates, is logged at info level,
        // so log volume grows with the size of the document.
        log.info(mensaje.toString());
        return mensaje.toString();


    }

    /**
     * Método que se encargal de codificar el String que contiene la Firma para
     * que esta pueda ser utilizada por el servicio.
     *
     * @param firma Firma.
     * @return String con la firma codificada.
     */
    public String serializarFirma (String firma) {
        // Walks the text one character at a time, writing '+' for '*' and '/' for '-' and copying
        // every other character; for example "MII*ab-c" becomes "MII+ab/c". A null argument throws
        // NullPointerException at toCharArray.
        char caracteres[] = firma.toCharArray();
        StringBuffer salida = new StringBuffer();
        int contadorAsterisco = 0;
        int contadorBarra = 0;
        for (int i = 0; i < caracteres.length; i++) {
            if (caracteres[i] == '*') {
                salida.append("+");
                contadorAsterisco++;
            } else {
                if (caracteres[i] == '-') {
                    salida.append("/");
                    contadorBarra++;

                } else {
                    salida.append(caracteres[i]);

                }
            }
        }
        // The complete result, which can be a whole signature, is written at debug level.
        log.debug("%%%%%%%%%%%%%%% La firma serializada es " + salida.toString());
        return salida.toString();
    }

    /**
     * Firma un documento con el certificado del servidor.
     *
     * @param xmlDeposito xml que se va a firmar.
     * @return String con el deposito firmado
     * @throws Exception si ocurre algún problema en la firma.
     */
    public String firmaServidor (String xmlDeposito) throws Exception {
        if (log.isDebugEnabled()) {
            log.debug("firmaServidor(String) BEGIN().");
        }

        // The XML is converted to bytes as UTF-8 before signing, so the signature covers the UTF-8
        // form whatever the platform default charset is.
        return firmaServidorInterno(xmlDeposito.getBytes("UTF-8"));
    }

    /**
     * Matches STORETYPE without regard to case: "JKS" maps to JAVA, "p12", "pfx" or "PKCS12" to
     * PKCS12, and "jceks" to JCEKS. Any other value, including null, returns null, and that null
     * is passed on to the keystore factory.
     */
    private AOConstants.AOKeyStore convertirTipoAlmacenATipoAfirma () {
        AOConstants.AOKeyStore resultado = null;
        if ("JKS".equalsIgnoreCase(STORETYPE)) {
            return AOConstants.AOKeyStore.JAVA;
        } else if (("p12".equalsIgnoreCase(STORETYPE)) || ("pfx".equalsIgnoreCase(STORETYPE)) || ("PKCS12".equalsIgnoreCase(STORETYPE))) {
            return AOConstants.AOKeyStore.PKCS12;
        } else if ("jceks".equalsIgnoreCase(STORETYPE)) {
            return AOConstants.AOKeyStore.JCEKS;
        }

        return resultado;
    }

    /**
     * Firma un array de bytes con el certificado del servidor.
     *
     * @param documento datos que se van a firmar.
     * @return String con el deposito firmado
     * @throws Exception si ocurre algún problema en la firma.
     */
    public String firmaServidor (byte[] documento) throws Exception {
        if (log.isDebugEnabled()) {
            log.debug("firmaServidor(byte[]) BEGIN().");
        }
        // The bytes are signed exactly as given, with no charset conversion.
        return firmaServidorInterno(documento);
    }

    private String firmaServidorInterno (byte[] documento) throws SleException {
        // Each call resolves the store type and opens the keystore again; nothing from a previous
        // call is reused apart from the ALIAS field.
        AOConstants.AOKeyStore ConstanteAfirmaAlmacen = this.convertirTipoAlmacenATipoAfirma();

        if (log.isDebugEnabled()) {
            log.debug("firmaServidorInterno()." + "Seteamos el password del almacen de tipo " + ConstanteAfirmaAlmacen);
        }
        // The same callback supplies PASS_KEYSTORE both when the store is opened and when the
        // private key entry is read, so the store and the key must share one password.
        CachePasswordCallback callback = new CachePasswordCallback(this.PASS_KEYSTORE.toCharArray());

        try {
            AOCryptoUtil.RawBASE64Encoder encoder = new AOCryptoUtil.RawBASE64Encoder();
            if (log.isDebugEnabled()) {
                log.debug("firmaServidorInterno()." + "Codificamos el contenido del documento ");
            }
            if (log.isDebugEnabled()) {
                log.debug("firmaServidorInterno()." + "Accedemos al almacen " + RUTA_KEYSTORE);
            }
            // The store is opened from the path in RUTA_KEYSTORE with the type resolved above and
            // the password callback; the other two arguments are null.
            AOKeyStoreManager objKeyStore = AOKeyStoreManagerFactory.getAOKeyStoreManager(ConstanteAfirmaAlmacen,
                                                                                          RUTA_KEYSTORE,
                                                                                          null,
                                                                                          callback,
                                                                                          null); // Ubicación del keyStore

            // Buscamos el primer alias de la lista PKC12 porque
            // para lo demás es necesario.
            if (AOConstants.AOKeyStore.PKCS12.equals(ConstanteAfirmaAlmacen)) {
                // For PKCS12 stores, the ALIAS field is replaced by the first alias the store
                // lists, and this change stays on the instance. Later calls and toString then show
                // that alias instead of the configured one.
                this.ALIAS = objKeyStore.getAliases()[0];
            }

            // A null store, a null key entry or a null certificate is logged as a warning; none of
            // these checks throws by itself.
            if (objKeyStore == null) {
                log.warn("firmaServidorInterno." + "El almacen es null.");
            }
            if (log.isDebugEnabled()) {
                log.debug("firmaServidorInterno()." + "Accedemos a la clave privada del certificado con alias  " + ALIAS);
            }
            // The private key entry is found under ALIAS, either the configured alias or, for
            // PKCS12, the first alias set just above.
            KeyStore.PrivateKeyEntry objPrivateKey = objKeyStore.getKeyEntry(ALIAS, callback);
            if (objPrivateKey == null) {
                log.warn("firmaServidorInterno." +
                         "La clave privada del certificado es null." +
                         " Alias del certificado " +
                         ALIAS);
            }
            // Accedemos al certificado
            if (log.isDebugEnabled()) {
                log.debug("firmaServidorInterno()." + "Obtenemos el certificado cuyo alisa es " + ALIAS);
            }
            // The certificate under the same alias is passed to the signer together with the
            // private key.
            X509Certificate objCert = (X509Certificate) objKeyStore.getCertificate(ALIAS);
            if (objCert == null) {
                log.warn("firmaServidor(byte[])." + "El certificado es null." + " Alias " + ALIAS);
            }

            AOCMSSigner objFirmaCMS = new AOCMSSigner();
            if (log.isDebugEnabled()) {
                log.debug("firmaServidorInterno()." + "Realizamos la firma en cuestion ");
            }
            // Produces a CMS signature with SHA256withRSA over the document stream, using the
            // signer's mode string "Implícita", the private key and the certificate; the two
            // remaining arguments are null.
            byte[] abFirma =
                objFirmaCMS.sign(new ByteArrayInputStream(documento), "SHA256withRSA", "Implícita", null, null, objPrivateKey,
                                 objCert);

            // The signature bytes are turned into Base64 text with the library's raw encoder, and
            // that text is what the method returns.
            String firmaB64 = encoder.encode(abFirma);
            if (log.isDebugEnabled()) {
                log.debug("firmaServidorInterno()." + "La firma obtenida es " + firmaB64);
            }
            if (log.isDebugEnabled()) {
                log.debug("firmaServidor(byte[]) END().");
            }
            return firmaB64;

        } catch (AOCancelledOperationException ex) {
            // Both library exception types become an SleException with code FIRMA_SERVIDOR,
            // carrying the original message text.
            log.error("Error realizando la firma de servidor para Afirma" + ex.getMessage(), ex);
            throw new SleException("FIRMA_SERVIDOR", "Error realizando la firma de servidor para Afirma : " + ex.getMessage());
        } catch (AOException ex) {
            log.error("Error realizando la firma de servidor para Afirma" + ex.getMessage(), ex);
            throw new SleException("FIRMA_SERVIDOR", "Error realizando la firma de servidor para Afirma : " + ex.getMessage());
        }
    }

    /**
     * Obtiene el certificado de firma usado por la aplicación.
     *
     * @return String que contiene el certificado codificado en X.509 y en
     * Base64
     */
    public String obtenerCertificadoServidor () throws Exception {
        // Opens the keystore exactly as firmaServidorInterno does, but reads only the certificate,
        // never the private key, and returns it as Base64 text.
        AOConstants.AOKeyStore ConstanteAfirmaAlmacen = this.convertirTipoAlmacenATipoAfirma();
        if (log.isDebugEnabled()) {
            log.debug("obtenerClavePublicaServidor()." + "Seteamos el password del almacen de tipo " + ConstanteAfirmaAlmacen);
        }
        CachePasswordCallback callback = new CachePasswordCallback(this.PASS_KEYSTORE.toCharArray());

        try {
            if (log.isDebugEnabled()) {
                log.debug("firmaServidorInterno()." + "Accedemos al almacen " + RUTA_KEYSTORE);
            }
            AOKeyStoreManager objKeyStore = AOKeyStoreManagerFactory.getAOKeyStoreManager(ConstanteAfirmaAlmacen,
                                                                                          RUTA_KEYSTORE,
                                                                                          null,
                                                                                          callback,
                                                                                          null); // Ubicación del keyStore
            if (objKeyStore == null) {
                log.warn("firmaServidorInterno." + "El almacen es null.");
            }
            // Buscamos el primer alias de la lista PKC12 porque
            // para lo demás es necesario.
            if (AOConstants.AOKeyStore.PKCS12.equals(ConstanteAfirmaAlmacen)) {
                // As in firmaServidorInterno, a PKCS12 store replaces the shared ALIAS field with
                // its first alias, which affects later signing calls on this instance.
                this.ALIAS = objKeyStore.getAliases()[0];
            }

            if (log.isDebugEnabled()) {
                log.debug("firmaServidorInterno()." + "Accedemos a la clave privada del certificado con alias  " + ALIAS);
            }
            // Accedemos al certificado
            if (log.isDebugEnabled()) {
                log.debug("firmaServidorInterno()." + "Obtenemos el certificado cuyo alisa es " + ALIAS);
            }
            // The certificate is read under ALIAS; no private key entry is looked up in this
            // method.
            X509Certificate objCert = (X509Certificate) objKeyStore.getCertificate(ALIAS);

            // Codificamos
            AOCryptoUtil.RawBASE64Encoder encoder = new AOCryptoUtil.RawBASE64Encoder();
            // getEncoded yields the DER form of the certificate. Its CertificateEncodingException
            // is not caught here and leaves through the throws Exception clause.
            return encoder.encode(objCert.getEncoded());
        } catch (AOCancelledOperationException ex) {
            log.error("Error realizando la firma de servidor para Afirma" + ex.getMessage(), ex);
            // Store access failures become an SleException with code OBTENER_CERTIFICADO_SERVIDOR,
            // while the log line keeps the same wording as the signing method.
            throw new SleException("OBTENER_CERTIFICADO_SERVIDOR", "Error accediendo al almacen del certificado de servidor : " + ex.getMessage());
        } catch (AOException ex) {
            log.error("Error realizando la firma de servidor para Afirma" + ex.getMessage(), ex);
            throw new SleException("OBTENER_CERTIFICADO_SERVIDOR", "Error accediendo al almacen del certificado de servidor : " + ex.getMessage());
        }
    }
}
