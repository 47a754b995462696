/*
 * Connects the platform's signature operations to an external DSS signing and verification service
 * through the Afirma5ServiceInvokerFacade, with TransformersFacade building request XML from
 * key/value maps and parsing the response back into maps. It supports certificate checks,
 * signature verification against a document or a stored summary XML, signature upgrade to a
 * configured AdES form, and server-side XAdES signing. Each operation fills a parameter map,
 * generates XML for a named service template, calls the service under INVOKING_APP and, when
 * REINTENTAR_SW_BACKUP is "S", retries once under INVOKING_APP_BACKUP. Signature calls may also
 * retry once with the document moved between the Base64XML and Base64Data keys. init must run
 * first, because every request reads the per-client properties it loads into instance fields.
 */
package es.seltedor.sle.commons.pki.afirmaIntegra;

import com.sun.org.apache.xml.internal.security.Init;

import es.seltedor.common.util.commons.BasicTypesOperations;
import es.seltedor.common.util.commons.BasicValidations;
import es.seltedor.common.util.debug.DebugOperations;
import es.seltedor.common.util.net.NetOperations;
import es.seltedor.common.util.security.CertificateOperations;
import es.seltedor.merlin.licitacion.commons.XmlResumenAdjunto;
import es.seltedor.merlin.licitacion.commons.utils.Constantes;
import es.seltedor.merlin.licitacion.commons.utils.HashHelper;
import es.seltedor.merlin.licitacion.commons.utils.SleConfigurationManager;
import es.seltedor.merlin.licitacion.commons.utils.XmlUtil;
import es.seltedor.merlin.licitacion.commons.utils.integraciones.gv.utils.Base64;
import es.seltedor.merlin.licitacion.commons.utils.integraciones.interfaces.OpcionesFirma;
import es.seltedor.merlin.licitacion.commons.utils.integraciones.interfaces.PlataformaPKI;
import es.seltedor.merlin.licitacion.commons.utils.integraciones.vo.ArrayListFirmasVO;
import es.seltedor.merlin.licitacion.commons.utils.integraciones.vo.FirmaVO;
import es.seltedor.merlin.licitacion.commons.vo.aperturaPlicas.AdjuntosVO;
import es.seltedor.merlin.licitacion.exceptions.SleException;
import es.seltedor.sle.commons.pki.utils.DefaultBasePlataformaPKI;
import es.seltedor.sle.commons.pki.utils.Propiedades;
import es.seltedor.sle.commons.pki.utils.TipoElevacionEnum;
import es.gob.afirma.afirma5ServiceInvoker.Afirma5ServiceInvokerException;
import es.gob.afirma.afirma5ServiceInvoker.Afirma5ServiceInvokerFacade;
import es.gob.afirma.transformers.TransformersException;
import es.gob.afirma.transformers.TransformersFacade;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.JAXBException;

import org.apache.log4j.Logger;

/**
 * Implements DefaultBasePlataformaPKI with per-client configuration held in instance fields, so
 * one instance serves the clientId passed to init; the public overloads mostly funnel into
 * verificarFirmaInterno, elevarFirma and the private firmaServidor.
 */
public class PKIafirmaIntegra extends DefaultBasePlataformaPKI {

    private static Logger log = Logger.getLogger(PKIafirmaIntegra.class);
    /**
     * Text returned unchanged by getMetaInfo.
     */
    private static String INFO = "PKI AFIRMA_INTEGRA ($Revision$)";
    /**
     * Single capability set consulted by supports; any other capability value makes supports
     * return false.
     */
    private static Set<PlataformaPKI.CapacidadesPlataformaPKI> CAPACIDADES = new HashSet<PlataformaPKI.CapacidadesPlataformaPKI>(Arrays.asList(PlataformaPKI.CapacidadesPlataformaPKI.SELLADO_TIEMPO));
    
    /**
     * Signature policy identifier sent only when server signing does not request the ES-T form.
     */
    private final static String POLITICA_FIRMA_AGE_19_IDENTIF = "urn:oid:2.16.724.1.3.1.1.2.1.9";

    
    /**
     * Primary service URL; used only for the reachability test in isReady, the truststore decision
     * and log messages, not to route requests.
     */
    private String URL_SW;
    /**
     * Backup service URL; tested by isReady only when the primary test fails, and used by
     * ensureHTTPSSystemProperties only when URL_SW is null.
     */
    private String URL_SW_BACKUP;
    /**
     * Truststore path and password copied into JVM-wide javax.net.ssl system properties by
     * ensureHTTPSSystemProperties.
     */
    private String RUTA_TRUSTSTORE;
    private String PASS_TRUSTSTORE;
    /**
     * Application name sent both as the claimed identity in every request and as the application
     * argument to invokeService.
     */
    private String INVOKING_APP;
    /**
     * Alternative application name swapped into the request when a call fails and
     * REINTENTAR_SW_BACKUP is "S".
     */
    private String INVOKING_APP_BACKUP;
    /**
     * Key name placed in the KeySelector of server signing requests to pick the signing key.
     */
    private String ALIAS_SERVIDOR;
    /**
     * Only the exact string "S" enables the backup retry; null or any other value makes service
     * failures throw at once.
     */
    private String REINTENTAR_SW_BACKUP;
    /**
     * Only "S" makes registrarFirma upgrade the signature before verifying it.
     */
    private String ELEVACION_FIRMA;
    /**
     * Text resolved through TipoElevacionEnum.getEnum to choose the AdES form requested by
     * elevarFirma.
     */
    private String TIPO_ELEVACION;
    /**
     * Only "S" makes server signing request the ES-T form; anything else requests EPES with the
     * signature policy.
     */
    private String SELLAR_TIEMPO;
    
    
    /**
     * Result of the connectivity check made during init; false also when loading the properties
     * throws.
     */
    private boolean initOk = false;


    
    //***************************
    //   CICLO DE VIDA
    //***************************
    
    public String getMetaInfo() {
        return INFO;
    }
    
    
    /**
     * Pure lookup in CAPACIDADES; no configuration or connectivity is consulted.
     */
    public boolean supports(final PlataformaPKI.CapacidadesPlataformaPKI capacidad){
        return CAPACIDADES.contains(capacidad);
    }
    

    
    /**
     * Has a side effect: the truststore system properties are set before the URLs are probed, so
     * an HTTPS probe can use them.
     */
    public boolean isReady() {
        ensureHTTPSSystemProperties();
        // Short-circuit OR: the backup URL is only probed when the primary probe fails or URL_SW
        // is null.
        return (testUrl(URL_SW) || testUrl(URL_SW_BACKUP));  
    }
    
    
    /**
     * Returns false for a null URL, without throwing.
     */
    private boolean testUrl(String strUrlTest) {
        boolean isOk;
        if(strUrlTest == null){
             isOk = false;
        }
        else if(strUrlTest.contains("https")){
             isOk = NetOperations.checkHttpsUrl(strUrlTest, 5000);
        }
        else{
             isOk = NetOperations.checkHttpUrl(strUrlTest, 5000);        
        }
        return isOk;
    }


    /*
     * Carga de propiedades
     */

    @Override
    public void init(String clientId) {
        // clientId is stored before anything else so later lookups, such as the
        // CIF_CERTIFICADO_ENT configuration read in obtenerInfoCertificado, use this client.
        this.clientId = clientId;
        // Properties are resolved per client; every field below is overwritten on each init call.
        Propiedades prop = new Propiedades(clientId);
        try  {
            // All eleven settings are read in sequence; if any read throws, the catch below leaves
            // the fields read so far set and marks initOk false.
            this.INVOKING_APP = prop.recuperarPropiedad("INVOKING_APP_AFIRMA");
            this.INVOKING_APP_BACKUP = prop.recuperarPropiedad("INVOKING_APP_AFIRMA_BACKUP");
            this.URL_SW = prop.recuperarPropiedad("URL_WEBSERVICE_AFIRMA");
            this.URL_SW_BACKUP = prop.recuperarPropiedad("URL_WEBSERVICE_AFIRMA_BACKUP");
            this.RUTA_TRUSTSTORE = prop.recuperarPropiedad("RUTA_TRUSTSTORE");
            this.PASS_TRUSTSTORE = prop.recuperarPropiedad("PASS_TRUSTSTORE");
            this.ALIAS_SERVIDOR = prop.recuperarPropiedad("ALIAS_SERVIDOR_AFIRMA");
            this.ELEVACION_FIRMA = prop.recuperarPropiedad("ELEVACION_FIRMA");
            this.TIPO_ELEVACION = prop.recuperarPropiedad("TIPO_ELEVACION");
            this.SELLAR_TIEMPO = prop.recuperarPropiedad("SELLAR_TIEMPO");
            this.REINTENTAR_SW_BACKUP = prop.recuperarPropiedad("REINTENTAR_SW_BACKUP"); 

            // Connectivity is checked after every field is loaded, because isReady needs the URLs
            // and truststore settings.
            this.initOk = isReady();
            if (initOk) {
                if (log.isInfoEnabled()) {
                    log.info(new StringBuffer(".init(")
                            .append(clientId)
                            .append(") PKI AFIRMA_INTEGRA inicializada OK. ")
                            .append(this.toString()));
                }
            } else {
                // An unreachable service only logs a warning; init never throws, so callers must
                // check isReady or rely on later call failures.
                log.warn(".init(" + clientId + ") Problema inicializando implementación PKI AFIRMA_INTEGRA (Parece NO haber conectividad con la URL del servicio. Compruebe la configuración.). " + this.toString());
            }
        } catch (Exception e) {
            // Any exception while loading is logged and swallowed, leaving the instance
            // uninitialised but usable for calls that will then fail.
            log.error(".init(" + clientId + ") Problema inicializando implementación PKI AFIRMA_INTEGRA. " + this.toString(), e);
            this.initOk = false;
        }
    }
    
    
    
    
    //**************************************************************
    //   VERIFICACIÓN DE CERTIFICADO
    //**************************************************************
    
    
    
    @Override
    public FirmaVO verificarCertificado(X509Certificate certificado, OpcionesFirma opcionesVerificacion) throws SleException{
        // Debug logging builds the certificate description only when debug is enabled, avoiding
        // the formatting cost otherwise.
        if(log.isDebugEnabled()){
            log.debug(new StringBuilder(".verificarCertificado(")
                    .append(CertificateOperations.toDebugStringFor(certificado, false))
                    .append(", opcionesVerificacion])")
                    .append(" BEGIN"));            
        }
        // Stays null if the service reports no individual signature report entries, and that null
        // is what the method returns.
        FirmaVO firmaVO = null;
        try {

            // The DER encoding of the certificate is Base64-encoded because the request carries it
            // as text in the X509Certificate element.
            String certificateBase64 = Base64.encode(certificado.getEncoded());

            // Revocation values are requested only when the caller asked for certificate
            // validation; certificate values are always requested below.
            String ocsp = opcionesVerificacion.isSolicitarValidacionCertificados()? "true":"false";
            
            // Keys are element paths in the request template and values are their text;
            // TransformersFacade turns this map into the XML body.
            Map<String, Object> params = new HashMap<String, Object>();
            // This key is overwritten with INVOKING_APP_BACKUP if the primary call fails, so the
            // map must be regenerated into XML after that change.
            params.put("dss:OptionalInputs/dss:ClaimedIdentity/dss:Name", INVOKING_APP);
            params.put("dss:SignatureObject/dss:Other/ds:X509Data/ds:X509Certificate", certificateBase64);

            params.put("dss:OptionalInputs/vr:ReturnVerificationReport/vr:ReportOptions/vr:IncludeCertificateValues", "true");
            params.put("dss:OptionalInputs/vr:ReturnVerificationReport/vr:ReportOptions/vr:IncludeRevocationValues", ocsp);
            params.put("dss:OptionalInputs/vr:ReturnVerificationReport/vr:ReportOptions/vr:ReportDetailLevel", "urn:oasis:names:tc:dss:1.0:reportdetail:allDetails");
            params.put("dss:OptionalInputs/vr:ReturnVerificationReport/vr:CheckOptions/vr:CheckCertificateStatus", "true");
            // Asks the service for the readable certificate fields that obtenerInfoCertificado
            // later reads, such as NIFResponsable and subject.
            params.put("dss:OptionalInputs/afxp:ReturnReadableCertificateInfo", "true");
            
            // Template name and version must match the service name passed to invokeService and
            // parseResponse below, otherwise the request and response formats disagree.
            String xmlValidacion = TransformersFacade.getInstance().generateXml(params, "DSSAfirmaVerifyCertificate", "1_0");
            String resultado = null;                
            try{
                // Any Afirma5ServiceInvokerException here is handled locally; one thrown by the
                // backup call instead reaches the outer catch and is wrapped there.
                resultado = Afirma5ServiceInvokerFacade.getInstance().invokeService(xmlValidacion, "DSSAfirmaVerifyCertificate", "verify", INVOKING_APP);
            }
            catch (Afirma5ServiceInvokerException e) {
                // The backup is tried once; there is no further retry if the backup call also
                // fails.
                if("S".equals(REINTENTAR_SW_BACKUP)) {
                    if (log.isInfoEnabled()) { 
                        log.error(".verificarCertificado() - Ha fallado la llamada al servicio " + URL_SW + ". Se reintenta llamando al servicio " + URL_SW_BACKUP);
                    }
                    // Rewrites the claimed identity in the same map and regenerates the XML, so
                    // the backup request differs only in application name.
                    params.put("dss:OptionalInputs/dss:ClaimedIdentity/dss:Name", INVOKING_APP_BACKUP);
                    xmlValidacion = TransformersFacade.getInstance().generateXml(params, "DSSAfirmaVerifyCertificate", "1_0");
                    resultado = Afirma5ServiceInvokerFacade.getInstance().invokeService(xmlValidacion, "DSSAfirmaVerifyCertificate", "verify", INVOKING_APP_BACKUP);
                }     
                else {
                    if(log.isInfoEnabled()){ 
                        log.error(".verificarCertificado() - Se ha producido un error al llamar al servicio de verificación de certificado: " + e);
                    }
                    // With backups disabled the service error is wrapped at once, keeping the
                    // original exception as the cause.
                    throw new SleException("No se ha podido completar la verificación del certificado ", e, this);
                }                
            }
            // The response is parsed with the same template as the request so the result keys line
            // up with getParserParameterValue lookups.
            Map<String, Object> mapResultado = TransformersFacade.getInstance().parseResponse(resultado, "DSSAfirmaVerifyCertificate", "1_0");
            
            // Throws if the major result code contains "error" in any case, before validity is
            // computed.
            verificarResultadoPeticion(mapResultado);

            // Se recuperan los códigos de resultado principal y secundario
            //Código mayor. Éxito indica que la operación se ha llevado completamente según lo solicitado.
            final String resultMayor = (String) mapResultado.get(TransformersFacade.getInstance().getParserParameterValue("ResultMayor"));
            //Si la validación del certificado se ha hecho bien
            final String resultMinor = (String) mapResultado.get(TransformersFacade.getInstance().getParserParameterValue("ResultMinor"));
            
            // Counts as valid when the major code is ValidSignature or Warning, or when the minor
            // code mentions MismatchedSignedData; for example a Warning major code yields true
            // even with a minor code present.
            Boolean firmaValida = resultMayor.equals("urn:afirma:dss:1.0:profile:XSS:resultmajor:ValidSignature") ||
                                    resultMayor.equals("urn:oasis:names:tc:dss:1.0:resultmajor:Warning") ||
                                    (resultMinor != null && resultMinor.contains("MismatchedSignedData"));
            
            // Passing null for the signature disables the XAdES text fallback, so only the
            // readable certificate info can fill the result.
            List<FirmaVO> listaFirmas = obtenerInfoCertificado(mapResultado, null);
            
            // Every entry gets the same validity flag, and each iteration overwrites firmaVO, so
            // the last reported entry is the one returned.
            for (FirmaVO firma : listaFirmas) {
                firmaVO = firma;
                firmaVO.setValido(firmaValida);
            }

            return firmaVO;
        }
        catch (Afirma5ServiceInvokerException e1) {
            // The invoker exception here comes from the backup call, since the primary failure is
            // handled inside the inner catch.
            if(log.isInfoEnabled()){ 
                log.error(".verificarCertificado() - Se ha producido un error al llamar al servicio de verificación de certificado: " + e1);
            }
            throw new SleException("No se ha podido completar la verificación del certificado ", e1, this);            
        }
        catch (TransformersException e2) {
            if(log.isInfoEnabled()){ 
                log.error(".verificarCertificado() - Se ha producido un error al generar el XML de la operación de verificación de certificado: " + e2);
            }
            throw new SleException("No se ha podido completar la verificación del certificado ", e2, this);            
        } catch (CertificateEncodingException e3) {
            if(log.isInfoEnabled()){ 
                log.error(".verificarCertificado() - Se ha producido un error al intentar codificar el certificado en base64: " + e3);
            }
            throw new SleException("No se ha podido completar la verificación del certificado ", e3, this);            
        } catch (IOException e4) {
            if(log.isInfoEnabled()){ 
                log.error(".verificarCertificado() - Se ha producido un error: " + e4);
            }
            throw new SleException("No se ha podido completar la verificación del certificado ", e4, this); 
        }
    }
    
    
    
    
    //**************************************************************
    //   VERIFICACIÓN DE FIRMA
    //**************************************************************
    
    /**
     * Elevación de firma XAdES al tipo configurado en TIPO_ELEVACION
     * @param firma
     * @param documento
     * @return 
     */
        
    private String elevarFirma(String firma, byte[] documento) throws SleException, Afirma5ServiceInvokerException {
        
        // An empty string is returned when the service provides no upgraded signature;
        // registrarFirma then keeps the original signature.
        String firmaElevada = "";
        
        try {
            
            // Starts from the same verification parameters as a plain verification, so the upgrade
            // request also returns the verification report.
            Map<String, Object> params = this.obtenerParametrosVerificacion(firma, documento);
            
            /*
                     XAdES-A  (Archiving)                       urn:oasis:names:tc:dss:1.0:profiles:AdES:forms:ES-A
                     XAdES-C  (Complete)                        urn:oasis:names:tc:dss:1.0:profiles:AdES:forms:ES-C
                     XAdES-T  (Timestamped)                     urn:oasis:names:tc:dss:1.0:profiles:AdES:forms:ES-T
                     XAdES-X-L (Documents with Long validation) urn:oasis:names:tc:dss:1.0:profiles:AdES:forms:ES-X-L
            */
            
            
            String tipoElevacion = "urn:oasis:names:tc:dss:1.0:profiles:AdES:forms:ES-T";
            // Unmatched enum values keep the ES-T default; for example TIPO_ELEVACION resolving to
            // C sends the ES-C form URN.
            switch (TipoElevacionEnum.getEnum(this.TIPO_ELEVACION)){
                case T:
                    tipoElevacion = "urn:oasis:names:tc:dss:1.0:profiles:AdES:forms:ES-T";
                    break;
                case C:
                    tipoElevacion = "urn:oasis:names:tc:dss:1.0:profiles:AdES:forms:ES-C";
                    break;
                case XL:
                    tipoElevacion = "urn:oasis:names:tc:dss:1.0:profiles:AdES:forms:ES-X-L";
                    break;
                case A:
                    tipoElevacion = "urn:oasis:names:tc:dss:1.0:profiles:AdES:forms:ES-A";
                    break;
            }
            
            // The Type attribute tells the service which form to return the updated signature in.
            params.put("dss:OptionalInputs/dss:ReturnUpdatedSignature@Type", tipoElevacion);
            // Present with an empty value; the element's presence carries the request, not its
            // text.
            params.put("dss:OptionalInputs/afxp:IgnoreGracePeriod", "");

            // create the request xml
            String xmlValidacion = TransformersFacade.getInstance().generateXml(params,"DSSAfirmaVerify","1_0");
            // getBytes uses the platform default charset, so the logged size may differ from the
            // bytes actually sent.
            log.debug(".elevarFirma() - Tamaño petición: " + xmlValidacion.getBytes().length);

            String resultado = null;

            try{
                
                // Same primary/backup pattern as certificate verification, using the
                // DSSAfirmaVerify template.
                resultado = Afirma5ServiceInvokerFacade.getInstance().invokeService(xmlValidacion, "DSSAfirmaVerify", "verify", INVOKING_APP);
                
            }catch (Afirma5ServiceInvokerException e){
                
                // A failing backup call throws Afirma5ServiceInvokerException out of this method,
                // since only SleException and TransformersException are caught below.
                if("S".equals(REINTENTAR_SW_BACKUP)) {
                    if(log.isInfoEnabled()){ 
                        log.error(".elevarFirma() - Ha fallado la llamada al servicio " + URL_SW + ". Se reintenta llamando al servicio " + URL_SW_BACKUP);
                    }
                    params.put("dss:OptionalInputs/dss:ClaimedIdentity/dss:Name", INVOKING_APP_BACKUP);
                    xmlValidacion = TransformersFacade.getInstance().generateXml(params,"DSSAfirmaVerify","1_0");
                    resultado = Afirma5ServiceInvokerFacade.getInstance().invokeService(xmlValidacion, "DSSAfirmaVerify", "verify", INVOKING_APP_BACKUP);

                }     
                else {
                    if(log.isInfoEnabled()){ 
                        log.error(".elevarFirma() - Se ha producido un error al llamar al servicio de verificación de firma: " + e);
                    }
                    throw new SleException("No se ha podido completar la verificación de la firma ", e, this );
                }                
            }

            // Response codes and the upgraded signature are read from this map.
            Map<String, Object> mapResultado = TransformersFacade.getInstance().parseResponse(resultado, "DSSAfirmaVerify","1_0");

            //Código mayor. Éxito indica que la operación se ha llevado completamente según lo solicitado.
            String resultMayor = (String) mapResultado.get(TransformersFacade.getInstance().getParserParameterValue("ResultMayor"));
            //Si la validación del certificado se ha hecho bien
            String resultMinor = (String) mapResultado.get(TransformersFacade.getInstance().getParserParameterValue("ResultMinor"));
            // Needed to recognise the specific message the service returns when the signature
            // already has the requested form.
            String resultMessage = (String) mapResultado.get(TransformersFacade.getInstance().getParserParameterValue("ResultMessage"));
            
            // Se recupera la firma elevada, al ser xades puede venir informada en 2 entregables diferentes.
            firmaElevada = BasicTypesOperations.safeToString(mapResultado.get("dss:OptionalOutputs/dss:UpdatedSignature/dss:SignatureObject/dss:Base64Signature"));
            
            // When the signature is not in Base64Signature it is taken from the
            // document-with-signature output instead; BasicTypesOperations.safeToString is used
            // for both reads.
            if(BasicValidations.isEmpty(firmaElevada)){
                firmaElevada = BasicTypesOperations.safeToString(mapResultado.get("dss:OptionalOutputs/dss:DocumentWithSignature/dss:Document/dss:Base64XML"));
            }
            
            // Success requires both a major code containing Success and a non-empty upgraded
            // signature.
            Boolean elevacionCorrecta = (resultMayor.contains("urn:oasis:names:tc:dss:1.0:resultmajor:Success")) && !BasicValidations.isEmpty(firmaElevada);

            // si aún  no se ha elevado la firma, comprobamos si el sistema considera la firma no elevable por tener el nivel requerido
            if (elevacionCorrecta || ("No se puede actualizar una firma XADES-T al tipo urn:oasis:names:tc:dss:1.0:profiles:AdES:forms:ES-T".equals(resultMessage) && resultMinor.contains("IncorrectUpdateSignatureType")) ) {
                // A signature already at ES-T, reported with that exact message and an
                // IncorrectUpdateSignatureType minor code, also counts as correctly upgraded.
                elevacionCorrecta = true;
            }

            // elevacionCorrecta only controls this warning; the method still returns firmaElevada,
            // which may be empty.
            if (!elevacionCorrecta && log.isInfoEnabled()) {
                log.warn(".elevarFirma() - No se ha completado la elevación de la firma, el proceso ha fallado o el elemento de firma esta vacío.");
            }
            
        } catch (SleException e) {
            // SleException from parameter building or from the non-backup branch above is logged
            // and rewrapped with an upgrade-specific message.
            if(log.isInfoEnabled()){ 
                log.error(".elevarFirma() - Se ha producido un error en la elevacion de firma: " + e);
            }
            throw new SleException("No se ha podido completar la elevación de la firma ", e, this );                
        } catch (TransformersException e1) {
            if(log.isInfoEnabled()){ 
                log.error(".elevarFirma() - Se ha producido un error en la elevacion de firma: " + e1);
            }
            // TransformersException comes from generating the request XML or parsing the response.
            throw new SleException("Error al construir el xml para la elevación de la firma ", e1, this );
        }

        // Returns the upgraded signature text, or an empty string when the service returned none.
        return firmaElevada;

    }

    /**
     * Verifica que los ficheros aportados son los mismso que los firmados, guardados en el fichero de resumen.
     * @param binDoc
     * @param xmlResumen
     * @param adjunto
     * @return
     * @throws IOException
     * @throws JAXBException
     */
    private boolean verificarDocumentos(byte[] binDoc, String xmlResumen, AdjuntosVO adjunto) throws IOException, JAXBException {
        // Compares the summary XML saved at signing time with the attachment record and recomputes
        // the file hash.
        log.debug(".verificarDocumentos() - INICIO");
        
        // Starts valid and is only ever set to false, so every failing check is logged even after
        // an earlier mismatch.
        boolean docValido = true;

        // With an empty summary no check runs and the method returns true.
        if(!BasicValidations.isEmpty(xmlResumen)){

            // Se convierte el xml resumen en objeto
            XmlResumenAdjunto xmlResumenAdjunto = XmlUtil.convertXMLtoVO(xmlResumen);

            // si el adjunto está nulo no se pueden realizar estas comprobaciones
            if (adjunto != null) {

                // El xml resumen pudiera venir con datos distintos a los de BBDD al comprobar
                // que existe en la tabla Adjuntos, por lo que se realiza aquí una comprobación
                // extra del xml resumen
                if (BasicTypesOperations.equals(Constantes.TIPO_ADJUNTO_NOTIFICACIONES, xmlResumenAdjunto.getTipo())) {
                    // Notification attachments are matched on company CIF, file name and
                    // notification type, with the type converted to text; for example
                    // tipoNotificacion 3 must match the string "3".
                    if (!BasicTypesOperations.equals(adjunto.getCifEmp(), xmlResumenAdjunto.getCifEmpresa())
                            || !BasicTypesOperations.equals(adjunto.getNomFich(), xmlResumenAdjunto.getNombre())
                            || !BasicTypesOperations.equals(Integer.toString(adjunto.getTipoNotificacion()), xmlResumenAdjunto.getTipoNotificacion())) {
                        log.error(".verificarDocumentos() - El xml resumen no coincide");
                        docValido = false;
                    }
                } else {
                    // Other attachment types are matched on expedient id, company CIF and
                    // envelope.
                    if (!BasicTypesOperations.equals(Integer.valueOf(adjunto.getIdExpediente()), xmlResumenAdjunto.getIdExpediente())
                            || !BasicTypesOperations.equals(adjunto.getCifEmp(), xmlResumenAdjunto.getCifEmpresa())
                            || !BasicTypesOperations.equals(adjunto.getSobre(), xmlResumenAdjunto.getSobre())) {
                        log.error(".verificarDocumentos() - El xml resumen no coincide");
                        docValido = false;
                    } else if (BasicTypesOperations.equals(Constantes.TIPO_ADJUNTO_SOBRE, xmlResumenAdjunto.getTipo())) {
                        // Envelope-type summaries also compare the document count as text, checked
                        // only after the first three fields matched.
                        if (!BasicTypesOperations.equals(Integer.toString(adjunto.getDocCount()), xmlResumenAdjunto.getDocCounter())) {
                            log.error(".verificarDocumentos() - El xml resumen no coincide");
                            docValido = false;
                        }
                    }
                }
            }



            // The hash check runs whether or not adjunto is null; a null binDoc skips it.
            if (binDoc != null) {

                // The bytes are written to a temporary file because HashHelper.calculateHexHash
                // takes a File.
                File fileDoc = File.createTempFile("doc", null);
                FileOutputStream fos = new FileOutputStream(fileDoc);
                fos.write(binDoc);
                fos.close();

                String hashServidor = HashHelper.calculateHexHash(fileDoc);
                // The temporary file is deleted right after hashing so no copy of the document
                // stays on disk.
                fileDoc.delete();
                // A null hash skips the comparison and leaves the document valid; otherwise it
                // must equal the hash stored in the summary, compared as case-sensitive strings.
                if (hashServidor != null && !hashServidor.equals(xmlResumenAdjunto.getHash())) {
                    log.error(".verificarDocumentos() - Los hashes no coinciden: " + hashServidor + " != " + xmlResumenAdjunto.getHash());
                    docValido = false;
                }
            }

        }
        log.debug(".verificarDocumentos() - FIN con retorno: " +  docValido);
        // true means every performed check matched; it does not include the signature check.
        return docValido;
        
    }

    
    
    /**
     * Summary-based verification: the document checks and the signature check run in order, and a
     * document mismatch lowers the global validity without discarding the signer details.
     */
    @Override
    public ArrayListFirmasVO verificarFirma(String txtFirma, byte[] binDoc, byte[] tsaValidar, 
                                            byte[] ocspValidar, String xmlResumen, AdjuntosVO adjunto, OpcionesFirma opcionesVerificacion) throws SleException{

        ArrayListFirmasVO listaFirmas;
        boolean docValido = true;
        
        try {

            // Runs first so that a hash or metadata mismatch is known before verification; its
            // IOException or JAXBException falls into the catch below.
            docValido = verificarDocumentos(binDoc, xmlResumen, adjunto);

            // Se verifica la firma
            listaFirmas = verificarFirma(txtFirma, toByteArray(xmlResumen), tsaValidar, ocspValidar, opcionesVerificacion);

            // Only lowers validity; a valid document never raises a signature the service
            // rejected.
            if (!docValido) {
                listaFirmas.setGlobalValidity(false);
            }

            return listaFirmas;
            
        }  catch (Exception e) {
            // Any exception, including SleException from the delegate, is rewrapped with a generic
            // message.
            if(log.isInfoEnabled()){ 
                log.error(".verificarFirma() - Se ha producido un error en la verificación de firma: " + e);
            }
            throw new SleException("Error al realizar la verificación de la firma hash ", e, this);    
        }
        
    }

    @Override
    public ArrayListFirmasVO verificarFirma(String txtFirma, String txtDoc, byte[] tsaValidar, byte[] ocspValidar, OpcionesFirma opcionesVerificacion) throws SleException {
        // The text document is converted to bytes and only the validation date is taken from the
        // options; the time-stamp and OCSP arguments are not forwarded.
        return verificarFirma(txtFirma, toByteArray(txtDoc), opcionesVerificacion.getFechaValidacion());
    }
        
    /**
     * Verifica la firma del Servidor que llega en el vector de bytes, utiliza el documento original.
     */
    @Override
    public ArrayListFirmasVO verificarFirma( String firma, byte[] documento, byte[] timestamp, byte[] ocsp, String encoding, Date fechaValidacion ) throws SleException {
        // The time-stamp, OCSP and encoding arguments are dropped; verification depends only on
        // the signature and the document.
        return verificarFirma( firma, documento, fechaValidacion );
    }
    
    /**
     * Verifica la firma que llega en el vector de bytes, utiliza el documento original.
     */
    @Override
    public ArrayListFirmasVO verificarFirma( String firma, byte[] documento, Date fechaValidacion) throws SleException {
        // Builds verification parameters and runs verificarFirmaInterno with the format retry
        // still allowed; the three checked failures are each wrapped in SleException.
        if (log.isInfoEnabled()) {
            log.info(".verificarFirma(SIGN=" + DebugOperations.toShortDebugString(firma) + ", DOC=" + DebugOperations.toShortDebugString(documento) + ") BEGIN");
        }
        ArrayListFirmasVO listaFirmas = null;

        try {

            // Chooses how the signature and document are placed in the request, depending on
            // whether the signature is XAdES.
            Map<String, Object> params = this.obtenerParametrosVerificacion(firma, documento);

            // reintento false lets the internal method retry once with the other document format.
            listaFirmas = this.verificarFirmaInterno(params, firma, false);

        } catch (Afirma5ServiceInvokerException e1) {
            if (log.isInfoEnabled()) {
                log.error(".verificarFirma() - Se ha producido un error al llamar al servicio de verificación de firma: " + e1);
            }
            throw new SleException("No se ha podido completar la verificación de la firma ", e1, this);
        } catch (TransformersException e2) {
            if (log.isInfoEnabled()) {
                log.error(".verificarFirma() - Se ha producido un error al generar el XML de la operación de verificación de firma: " + e2);
            }
            throw new SleException("No se ha podido completar la verificación de la firma ", e2, this);
        } catch (IOException e3) {
            if (log.isInfoEnabled()) {
                log.error(".verificarFirma() - Se ha producido un error en la verificación de firma: " + e3);
            }
            throw new SleException("No se ha podido completar la verificación de la firma ", e3, this);
        }

        return listaFirmas;

    }


    /**
     * Verifica la firma que llega en el vector de bytes, utiliza el documento original.
     * @param params Los parametros de entrada a Afirma para verificar la firma.
     * @param reintento Si la llamada ya es el reintento con el otro formato de documento.
     * @return Objeto de tipo ArrayListFirmasVO con el resultado de la validación.
     * @throws Afirma5ServiceInvokerException
     * @throws TransformersException
     * @throws IOException
     * @throws SleException
     */
    private ArrayListFirmasVO verificarFirmaInterno( Map<String, Object> params, String firma, boolean reintento) throws Afirma5ServiceInvokerException, TransformersException, IOException, SleException {

        // Replaced below on every path, so this initial empty list is never returned.
        ArrayListFirmasVO listaFirmas = new ArrayListFirmasVO();
        
        //============================================================================
        // Ahora ya tenemos todos los parámetros para la verificación creados.

        //invocamos al servicio
        // create the request xml
        String xmlValidacion = TransformersFacade.getInstance().generateXml(params,"DSSAfirmaVerify","1_0");
        // Logs the request size computed with the platform default charset.
        log.debug(".verificarFirma() - Tamaño petición: " + xmlValidacion.getBytes().length);

        // Si falla la llamada y está configurado, se reintenta con el servicio de respaldo
        String resultado;      
        try{
            
            // Primary call under INVOKING_APP; the params map is shared with the recursive retry,
            // so later calls see changes made here.
            resultado = Afirma5ServiceInvokerFacade.getInstance().invokeService(xmlValidacion, "DSSAfirmaVerify", "verify", INVOKING_APP);
            
        }catch (Afirma5ServiceInvokerException e1){
            
            // Only the exact value "S" enables the backup path.
            if("S".equals(REINTENTAR_SW_BACKUP)) {
                if(log.isInfoEnabled()){ 
                    log.error(".verificarFirma() - Ha fallado la llamada al servicio " + URL_SW + ". Se reintenta llamando al servicio " + URL_SW_BACKUP);
                }
                // The map keeps the backup identity afterwards, so a format retry from this call
                // also sends INVOKING_APP_BACKUP as claimed identity.
                params.put("dss:OptionalInputs/dss:ClaimedIdentity/dss:Name", INVOKING_APP_BACKUP);
                xmlValidacion = TransformersFacade.getInstance().generateXml(params,"DSSAfirmaVerify","1_0");
                log.debug(".verificarFirma() - Tamaño petición: " + xmlValidacion.getBytes().length);
                resultado = Afirma5ServiceInvokerFacade.getInstance().invokeService(xmlValidacion, "DSSAfirmaVerify", "verify", INVOKING_APP_BACKUP);
                
            }     
            else {
                if(log.isInfoEnabled()){ 
                    log.error(".verificarFirma() - Se ha producido un error al llamar al servicio de verificación de firma: " + e1);
                }
                throw new SleException("No se ha podido completar la verificación de la firma ", e1, this );
            }                
        }
        

        // Parsed with the same DSSAfirmaVerify template used to build the request.
        Map<String, Object> mapResultado = TransformersFacade.getInstance().parseResponse(resultado, "DSSAfirmaVerify","1_0");

        // Se recuperan los códigos de resultado principal y secundario
        //Código mayor. Éxito indica que la operación se ha llevado completamente según lo solicitado.
        String resultMayor = (String) mapResultado.get(TransformersFacade.getInstance().getParserParameterValue("ResultMayor"));
        //Si la validación del certificado se ha hecho bien
        String resultMinor = (String) mapResultado.get(TransformersFacade.getInstance().getParserParameterValue("ResultMinor"));
        String resultMessage = (String) mapResultado.get(TransformersFacade.getInstance().getParserParameterValue("ResultMessage"));


        // Si el mensaje de resultado se refiere al XML, se reintenta una vez con el otro formato de documento.
        if (!reintento && resultMessage != null && resultMessage.contains("XML")) {

            // Se intercambia Base64XML por Base64Data, y viceversa.
            if(params.get("dss:InputDocuments/dss:Document/dss:Base64XML") != null){
                // Moves the document value from the XML key to the binary key, so the retry sends
                // the same data under the other document type.
                params.put("dss:InputDocuments/dss:Document/dss:Base64Data", params.get("dss:InputDocuments/dss:Document/dss:Base64XML"));
                params.remove("dss:InputDocuments/dss:Document/dss:Base64XML");
            }else{
                params.put("dss:InputDocuments/dss:Document/dss:Base64XML", params.get("dss:InputDocuments/dss:Document/dss:Base64Data"));
                params.remove("dss:InputDocuments/dss:Document/dss:Base64Data");
            }

            // The recursive call passes true, so a second XML-related message does not recurse
            // again, which bounds retries to one.
            listaFirmas = this.verificarFirmaInterno(params, firma, true);

        } else {

            // Error major codes throw here only after the format retry had its chance.
            verificarResultadoPeticion(mapResultado);

            // Same validity rule as certificate verification: ValidSignature or Warning major, or
            // a MismatchedSignedData minor code.
            Boolean firmaValida = resultMayor.equals("urn:afirma:dss:1.0:profile:XSS:resultmajor:ValidSignature") ||
                    resultMayor.equals("urn:oasis:names:tc:dss:1.0:resultmajor:Warning") ||
                    (resultMinor != null && resultMinor.contains("MismatchedSignedData"));

            // Consideramos la verificación correcta en caso de ser una firma no válida por que el core de firma la considera no-válida.
            firmaValida = firmaValida || "El core de la firma no es valido".equals(resultMessage);

            // A fresh list holds one entry per individual signature report returned by the
            // service.
            listaFirmas = new ArrayListFirmasVO();
            // The signature is passed so that, when no readable certificate info is present, the
            // CIF can be looked up in the XAdES text.
            List<FirmaVO> firmasVO = obtenerInfoCertificado(mapResultado, firma);

            // All signers share the single overall validity flag; the service result is not split
            // per signer here.
            for (FirmaVO objetoFirma : firmasVO) {
                objetoFirma.setValido(firmaValida);
                listaFirmas.add(objetoFirma);
            }

            // The list carries the verified signature, which after an upgrade in registrarFirma is
            // the upgraded one.
            listaFirmas.setFirma(firma);
            listaFirmas.setGlobalValidity(firmaValida);
            // Keeps the raw service message so callers can see why a signature was judged as it
            // was.
            listaFirmas.setResultadoVerificacion(resultMessage);
        }

        return listaFirmas;
    }


    /**
     * Obtener la información del certificado que ha firmado.
     *
     * @param mapResultado Información resultado de la validación.
     * @param firma La firma; si no hay información del certificado y es XAdES, se busca en ella el CIF de la entidad.
     * @return List de FirmasVO.
     * @throws IOException Excepción por lectura o escritura
     * @throws SleException Excepción del paquete licitacionelectronica
     */
    private List<FirmaVO> obtenerInfoCertificado(Map<String, Object> mapResultado, String firma) throws IOException, SleException {

        if (log.isDebugEnabled()) {
            log.debug(".obtenerInfoCertificado() - BEGIN");
        }

        // One FirmaVO is created per report, even when no certificate data can be found for it.
        List<FirmaVO> listaFirmas = new ArrayList<>();

        // Obtenemos la información de los múltiples firmantes
        Map<String, Object>[] signReports = (Map<String, Object>[]) mapResultado.get(
                TransformersFacade.getInstance().getParserParameterValue("IndividualSignatureReport"));

        // Each entry of the IndividualSignatureReport array describes one signer.
        for (Map<String, Object> individualSignReport : signReports) {

            // Readable certificate info is present when the request asked for
            // ReturnReadableCertificateInfo.
            Map<String, String> certificateInfo = (Map) individualSignReport.get(
                    TransformersFacade.getInstance().getParserParameterValue("ReadableCertificateInfo"));

            FirmaVO objetoFirma = new FirmaVO();

            // When info exists the fields are copied from it; otherwise only a NIF may be set from
            // the signature text.
            if(certificateInfo != null){

                // The NIF is taken first from NIFResponsable; the subject is consulted only when
                // that is empty.
                objetoFirma.setNif(certificateInfo.get("NIFResponsable"));

                if(log.isDebugEnabled()){ log.debug(".obtenerInfoCertificado() - certificateInfo contiene valores:"); }

                if(log.isDebugEnabled()){ log.debug(".obtenerInfoCertificado() - Valor NIF: " +  certificateInfo.get("NIFResponsable")); }
                if(log.isDebugEnabled()){ log.debug(".obtenerInfoCertificado() - Valor SUBJECT: " + certificateInfo.get("subject")); }

                if(BasicValidations.isEmpty(objetoFirma.getNif()) ){

                    if(log.isDebugEnabled()){ log.debug(".obtenerInfoCertificado() - El nif es nulo, se recupera del subject."); }

                    // Fallback parses the subject DN as comma-separated key=value pairs.
                    String subject = certificateInfo.get("subject");
                    if(!BasicValidations.isEmpty(subject)){
                        // Splitting on "," does not honour escaped commas, so a value containing a
                        // comma splits into extra parts.
                        String[] subjectSplit = subject.split(",");

                        // Stops at the first SERIALNUMBER found; for example "CN=X,
                        // SERIALNUMBER=12345678Z, C=ES" gives keys "CN", "SERIALNUMBER", "C" after
                        // trimming, and the NIF becomes "12345678Z".
                        for(int i = 0; i < subjectSplit.length && BasicValidations.isEmpty(objetoFirma.getNif()); i++){
                            String elementoSubject = subjectSplit[i];
                            // Only the text before the first "=" is the key and only the part
                            // between the first and second "=" is the value; the value is not
                            // trimmed.
                            String[] elementoSplit = elementoSubject.split("=");
                            String clave = elementoSplit[0].trim();
                            // A part without "=" yields a null value, so such a part never sets
                            // the NIF.
                            String valor = (elementoSplit.length > 1) ? elementoSplit[1] : null;

                            if("SERIALNUMBER".equals(clave)){
                                objetoFirma.setNif(valor);
                            }
                        }
                    }
                }

                // Each field is copied even if null, so absent values leave the FirmaVO properties
                // null.
                objetoFirma.setNombre(certificateInfo.get("nombreResponsable"));
                objetoFirma.setNombrePersona(certificateInfo.get("NombreApellidosResponsable"));
                objetoFirma.setApellido1(certificateInfo.get("primerApellidoResponsable"));
                objetoFirma.setApellido2(certificateInfo.get("segundoApellidoResponsable"));
                objetoFirma.setEmail(certificateInfo.get("email"));
                objetoFirma.setIdCertificado(certificateInfo.get("numeroSerie"));
                objetoFirma.setValidez(certificateInfo.get("validoHasta"));
                objetoFirma.setAsuntoCertificado(certificateInfo.get("subject"));
                objetoFirma.setEmisorCertificado(certificateInfo.get("idEmisor"));

            } else{

                // Without certificate info the entry keeps only what the signature text can prove.
                if(log.isDebugEnabled()){ log.debug(".obtenerInfoCertificado() - certificateInfo es NULO. Se recupera el nif de la firma."); }

                // Only XAdES signatures are inspected; certificate verification passes a null
                // firma and never reaches this branch.
                if(firma != null && esFirmaXAdES(firma)){
                    // The whole decoded signature is searched as text, not parsed as XML.
                    String certificadoStr = Base64.decodeToString(firma);
                    // The entity CIF comes from the configuration of the client set in init.
                    SleConfigurationManager cfg = SleConfigurationManager.forClientId(clientId);
                    String cifEnt = cfg.getStringParameter("CIF_CERTIFICADO_ENT");

                    // The configured CIF is assigned only when it appears literally in the decoded
                    // signature; otherwise the entry stays without a NIF.
                    if(certificadoStr.contains(cifEnt)) {
                        objetoFirma.setNif(cifEnt);
                    }
                }
            }

            // Added whether or not any field was filled.
            listaFirmas.add(objetoFirma);
        }

        if(log.isDebugEnabled()){ log.debug(".obtenerInfoCertificado() - END"); }

        return listaFirmas;
    }



    
    //**************************************************************
    //   REGISTRO DE FIRMA
    //**************************************************************
    
        
    @Override
    public ArrayListFirmasVO registrarFirma(String firma, Date fechaValidacion) throws SleException{
        // A null document makes registrarFirma fall back to plain signature information.
        return registrarFirma(firma, null, fechaValidacion);
    }

    @Override
    public ArrayListFirmasVO registrarFirma( String firma, String certificado, byte[] texto ) throws SleException {
        // Registers against the given text with the current date; the certificate argument is not
        // forwarded.
        return registrarFirma( firma, texto, new Date() );
    }

    @Override
    public ArrayListFirmasVO registrarFirma(String firma, String txtDoc, byte[] tsaValidar, byte[] ocspValidar, OpcionesFirma opcionesRegistro) throws SleException {
        // Converts the text document to bytes and continues with the byte-array overload.
        return registrarFirma(firma, toByteArray(txtDoc), tsaValidar, ocspValidar, opcionesRegistro);
    }

    /**
     * Verifica los hashes del sobre y registra la firma sobre el resumen XML.
     * @param txtFirma La firma XAdES (Sobre) que va a ser registrada/sellada tiempo.
     * @param binDoc El documento original
     * @param tsaRegistro
     * @param ocspRegistro
     * @param xmlResumen El resumen XML que está en el contenido del xades sobre firmado.
     * @param adjunto Información de un adjunto referenciado en la firma XAdES.
     * @param opcionesRegistro Opciones de registro del sello de tiempo.
     * @return Retorno por defecto ArrayListFirmasVO.
     * @throws SleException Excepción SL-E.
     */
    @Override
    public ArrayListFirmasVO registrarFirma(String txtFirma, byte[] binDoc, byte[] tsaRegistro, byte[] ocspRegistro, String xmlResumen, AdjuntosVO adjunto, OpcionesFirma opcionesRegistro) throws SleException {

        // Summary-based registration: checks the documents first, then registers the signature
        // against the summary XML bytes with the current date.
        ArrayListFirmasVO listaFirmas;
        boolean docValido = true;

        try {

            // Runs before registration so a mismatch can lower the result's global validity
            // afterwards.
            docValido = verificarDocumentos(binDoc, xmlResumen, adjunto);

            // Se verifica la firma
            listaFirmas = registrarFirma(txtFirma, toByteArray(xmlResumen), new Date());

            // Mirrors the verification path: the signer details are kept and only the overall
            // validity is lowered.
            if (!docValido) {
                listaFirmas.setGlobalValidity(false);
            }

            return listaFirmas;

        }  catch (Exception e) {
            // Any exception is wrapped; the log and message text are the same as in verification.
            if(log.isInfoEnabled()){
                log.error(".verificarFirma() - Se ha producido un error en la verificación de firma: " + e);
            }
            throw new SleException("Error al realizar la verificación de la firma hash ", e, this);
        }

    }

    /**
     * Registra la firma sobre el documento con la fecha actual.
     * @param txtFirma
     * @param binDoc
     * @param tsaRegistro
     * @param ocspRegistro
     * @return
     * @throws SleException
     */
    @Override
    public ArrayListFirmasVO registrarFirma( String txtFirma, byte[] binDoc, byte[] tsaRegistro, byte[] ocspRegistro, OpcionesFirma opcionesRegistro ) throws SleException {
        // The time-stamp, OCSP and option arguments are not forwarded; the current date is used.
        return registrarFirma(txtFirma, binDoc, new Date());
    }

    @Override
    public ArrayListFirmasVO registrarFirma(String firma, byte[] texto, Date fechaValidacion) throws SleException {
        // Assigned on each branch below, or an exception is thrown.
        ArrayListFirmasVO listaFirmas;

        // Without document bytes there is nothing to verify against, so only signature information
        // is requested.
        if (texto == null) {
            listaFirmas = this.obtenerInformacionFirma(firma, fechaValidacion);
        } else {
            try {

                // When upgrading is enabled the signature is upgraded first so the following
                // verification checks the upgraded form.
                if ("S".equals(ELEVACION_FIRMA)) {
                    String firmaElevada = elevarFirma(firma, texto);
                    // An empty upgrade result keeps the original signature, so a failed upgrade
                    // still lets verification proceed.
                    if (!BasicValidations.isEmpty(firmaElevada)) {
                        firma = firmaElevada;
                    }
                }

                // Parameters are rebuilt from the possibly upgraded signature, so XAdES detection
                // and the document ID reflect that signature.
                Map<String, Object> params = this.obtenerParametrosVerificacion(firma, texto);

                // reintento false allows one retry with the document under the other format key.
                listaFirmas = this.verificarFirmaInterno(params, firma, false);

            } catch (Afirma5ServiceInvokerException e1) {
                if (log.isInfoEnabled()) {
                    log.error(".verificarFirma() - Se ha producido un error al llamar al servicio de verificación de firma: " + e1);
                }
                throw new SleException("No se ha podido completar la verificación de la firma ", e1, this);
            } catch (TransformersException e2) {
                if (log.isInfoEnabled()) {
                    log.error(".verificarFirma() - Se ha producido un error al generar el XML de la operación de verificación de firma: " + e2);
                }
                throw new SleException("No se ha podido completar la verificación de la firma ", e2, this);
            } catch (IOException e3) {
                if (log.isInfoEnabled()) {
                    log.error(".verificarFirma() - Se ha producido un error en la verificación de firma: " + e3);
                }
                throw new SleException("No se ha podido completar la verificación de la firma ", e3, this);
            }
        }

        return listaFirmas;
    }

    /**
     * Se genera un objeto de tipo Map con todos los parámetros necesarios para llamar al servicio de verificación de firma.
     * @param firma La firma, puede ser XAdES u otro formato.
     * @param binDoc El documento original.
     * @return Objeto de tipo Map con todos los parámetros necesarios para llamar al servicio de verificación de firma.
     * @throws SleException Excepción SL-E.
     */
    private Map<String, Object> obtenerParametrosVerificacion(String firma, byte[] binDoc) throws SleException {

        // A fresh map per call, since callers mutate it with backup identities and format swaps.
        Map<String, Object> params = new HashMap();

        try{
            // Default identity; the backup branches overwrite this same key.
            params.put("dss:OptionalInputs/dss:ClaimedIdentity/dss:Name", INVOKING_APP);
            params.put("dss:OptionalInputs/vr:ReturnVerificationReport/vr:ReportOptions/vr:IncludeCertificateValues", Boolean.TRUE.toString());
            params.put("dss:OptionalInputs/vr:ReturnVerificationReport/vr:ReportOptions/vr:IncludeRevocationValues", Boolean.TRUE.toString());
            params.put("dss:OptionalInputs/vr:ReturnVerificationReport/vr:ReportOptions/vr:ReportDetailLevel", "urn:oasis:names:tc:dss:1.0:reportdetail:allDetails");
            // Present with an empty value, as is ReturnReadableCertificateInfo below.
            params.put("dss:OptionalInputs/dss:ReturnProcessingDetails", "");
            params.put("dss:OptionalInputs/afxp:ReturnReadableCertificateInfo", "");


            // XAdES signatures are sent as an XML input document referenced by a pointer; other
            // formats go in Base64Signature.
            if (esFirmaXAdES(firma)) {
                // The same hashCode-derived ID is used for the pointer and for the document ID, so
                // the pointer resolves to the signature document; equal strings always give equal
                // IDs.
                params.put("dss:SignatureObject/dss:SignaturePtr@WhichDocument", Integer.toString(firma.hashCode()));
                params.put("dss:InputDocuments/dss:Document@ID", Integer.toString(firma.hashCode())); // Identificador de documento(Firma)
                params.put("dss:InputDocuments/dss:Document/dss:Base64XML", firma);

            } else {

                // Non-XAdES signatures travel as a plain Base64 signature object, leaving the
                // input document keys free for the data.
                params.put("dss:SignatureObject/dss:Base64Signature", firma);
            }
                // Stays empty when no document bytes are given, and is still written under one of
                // the document keys below.
                String documentoB64 = "";
                if (binDoc != null) {
                    // Bytes are turned into text so they can be tested for Base64 and decoded as
                    // text.
                    String documento = toStringFromBytes(binDoc);
                    // Text that already decodes as Base64 is used as is; anything else is
                    // Base64-encoded here, so the request always carries Base64.
                    if(isBase64(documento)){
                        documentoB64 = documento;
                    } else{
                        documentoB64 = Base64.encodeString(documento);
                    }
                }

                // For XAdES the Base64XML key already holds the signature, so the document goes
                // under Base64Data.
                boolean datosAfirmarCubiertos = params.get("dss:InputDocuments/dss:Document/dss:Base64XML") != null || params.get("dss:InputDocuments/dss:Document/dss:Base64Data") != null;

                // The XML key is chosen only when no document key is set and the decoded text
                // passes esXmlAceptado; everything else becomes binary data.
                if(!datosAfirmarCubiertos && esXmlAceptado(Base64.decodeToString(documentoB64))){
                    params.put("dss:InputDocuments/dss:Document/dss:Base64XML", documentoB64);
                } else{
                    params.put("dss:InputDocuments/dss:Document/dss:Base64Data", documentoB64);
                }

        } catch (IOException e) {
            // IOException comes from the Base64 helpers used for XAdES detection and decoding.
            if (log.isInfoEnabled()) {
                log.error(".verificarFirma() - Se ha producido un error en la verificación de firma: " + e);
            }
            throw new SleException("No se ha podido completar la verificación de la firma ", e, this);
        }

        return params;
    }


    /**
     * Accepts the text as XML when it starts with an XML declaration, or when its first tag name
     * closes the document.
     */
    private boolean esXmlAceptado(String documento){
        boolean esXml = false;

        // A leading XML declaration is enough; the rest of the document is not checked.
        if(documento.startsWith("<?xml")){
            esXml = true;
        } else {
            // Stays empty when the tag cannot be cut out, which makes the result false.
            String primerTag = "";
            try {
                // The name is everything between the first "<" and the first ">"; for
                // "<doc><a/></doc>" this gives "doc".
                primerTag = documento.substring(documento.indexOf("<")+1, documento.indexOf(">"));
            }catch (IndexOutOfBoundsException e){}

            // The text must end exactly with the closing tag; "<doc id=\"1\">x</doc>" yields the
            // name doc id="1" and fails, as does trailing whitespace after the closing tag.
            if(!primerTag.isEmpty() && documento.endsWith("</" +primerTag +">")){
                esXml = true;
            }
        }
        return esXml;
    }


    
    //********************************************
    //   FIRMA DE SERVIDOR
    //********************************************
    
    
    
    /**
     * Firma en servidor.
     */
    @Override
    public String firmaServidor(String xmlDeposito) throws SleException {
        // The text is converted to bytes before delegating to the byte-array overload.
        byte[] datafile = toByteArray(xmlDeposito);
        try{
            // Exceptions from the byte-array overload, which declares Exception, are wrapped in
            // SleException here.
            return firmaServidor(datafile);
        }
        catch(Exception e){
            if(log.isInfoEnabled()){ 
                log.error(".firmaServidor() - Se ha producido un error al llamar al servicio de firma de servidor: " + e);
            }
            throw new SleException("No se ha podido completar la operación de firmaServidor ", e, this);
        }        
    }
    
    /**
     * Firma en servidor.
     */
    @Override
    public String firmaServidor(byte[] documento) throws Exception {
        
        // Debug message only built when debug logging is on.
        if(log.isDebugEnabled()) { 
            log.debug(".firmaServidor(" + DebugOperations.toShortDebugString(documento) + ") BEGIN"); 
        }

		// Null options are passed on, since the signing path here does not read them.
		ArrayListFirmasVO signaturesVO = firmaServidor(documento, null);
		// Only the Base64 signature is returned; the validity flag in the list is dropped.
		String signatureB64 = signaturesVO.getFirma();
        if(log.isDebugEnabled()) { 
            log.debug(new StringBuilder(".firmaServidor() END returning ")
                .append(signaturesVO));
        }
		return signatureB64;   
    }

    @Override
    public ArrayListFirmasVO firmaServidor(byte[] binDoc, OpcionesFirma opcionesFirma) throws SleException {
        // Starts with no parameters and the format retry still allowed.
        return firmaServidor(binDoc, null, opcionesFirma, false);
    }

    /**
     * Builds and sends a XAdES signing request; params is null on the first call and is the
     * mutated map on the single format retry.
     */
    private ArrayListFirmasVO firmaServidor(byte[] binDoc, Map<String, Object> params, OpcionesFirma opcionesFirma, boolean reintento) throws SleException {
        ArrayListFirmasVO listaFirmas = null;

        try{

            // On the first call a new map is created; on the retry the swapped document key is
            // kept.
            if(params == null) {
                params = new HashMap<>();
            }

            // Reset to the primary identity on every call, including the retry after a backup
            // call.
            params.put("dss:OptionalInputs/dss:ClaimedIdentity/dss:Name", INVOKING_APP);
            // Requests a XAdES signature through the namespace URI used as the signature type.
            params.put("dss:OptionalInputs/dss:SignatureType", "http://uri.etsi.org/01903/v1.3.2#");



            // ES-T asks the service to add a time stamp; EPES instead binds the signature to the
            // policy identifier.
            if("S".equals(SELLAR_TIEMPO)){
                params.put("dss:OptionalInputs/ades:SignatureForm", "urn:oasis:names:tc:dss:1.0:profiles:AdES:forms:ES-T");
            }else{
                params.put("dss:OptionalInputs/ades:SignatureForm", "urn:oasis:names:tc:dss:1.0:profiles:AdES:forms:EPES");
                params.put("dss:OptionalInputs/sigpol:GenerateUnderSignaturePolicy/sigpol:SignaturePolicyIdentifier",POLITICA_FIRMA_AGE_19_IDENTIF);
            }

            // Present with an empty value; only the element's presence is used.
            params.put("dss:OptionalInputs/afxp:IgnoreGracePeriod", "");

            // The document bytes are read as text so the Base64 test and encoding below work on
            // strings.
            String documento = toStringFromBytes(binDoc);

            String documentoB64;
            // Text already decodable as Base64 is sent unchanged; other text is encoded first.
            if(isBase64(documento)){
                documentoB64 = documento;
            }else{
                documentoB64 = Base64.encodeString(documento);
            }

            // On the retry one document key is already set, so this is true and the value is
            // written under Base64Data.
            boolean datosAfirmarCubiertos = params.get("dss:InputDocuments/dss:Document/dss:Base64XML") != null || params.get("dss:InputDocuments/dss:Document/dss:Base64Data") != null;

            // On the first call XML-looking content goes under Base64XML and everything else under
            // Base64Data.
            if (!datosAfirmarCubiertos && esXmlAceptado(Base64.decodeToString(documentoB64))) {
                params.put("dss:InputDocuments/dss:Document/dss:Base64XML", documentoB64);
            } else {
                params.put("dss:InputDocuments/dss:Document/dss:Base64Data", documentoB64);
            }

            // Asks for SHA-512 as the hash algorithm of the signature.
            params.put("dss:OptionalInputs/afxp:HashAlgorithm", "http://www.w3.org/2001/04/xmlenc#sha512");

            // Selects the server key by ALIAS_SERVIDOR; a null alias is put into the map as null.
            params.put("dss:OptionalInputs/dss:KeySelector/ds:KeyInfo/ds:KeyName", ALIAS_SERVIDOR);

            // create the request xml
            String xmlValidacion = TransformersFacade.getInstance().generateXml(params,"DSSAfirmaSign","1_0");

            log.debug(".firmaServidor() - Tamaño petición: " + xmlValidacion.getBytes().length);

            String resultado = null;

            try{
                
                // Primary signing call; the sign operation pairs with the DSSAfirmaSign template
                // name.
                resultado = Afirma5ServiceInvokerFacade.getInstance().invokeService(xmlValidacion, "DSSAfirmaSign", "sign", INVOKING_APP);
                
            }catch (Afirma5ServiceInvokerException e){
                
                // Only "S" enables the single backup attempt; otherwise the failure is wrapped at
                // once.
                if("S".equals(REINTENTAR_SW_BACKUP)) {
                    if(log.isInfoEnabled()){ 
                        log.error(".firmaServidor() - Ha fallado la llamada al servicio " + URL_SW + ". Se reintenta llamando al servicio " + URL_SW_BACKUP);
                    }
                    // The backup identity replaces the claimed identity in the shared map before
                    // the XML is regenerated.
                    params.put("dss:OptionalInputs/dss:ClaimedIdentity/dss:Name", INVOKING_APP_BACKUP);
                    xmlValidacion = TransformersFacade.getInstance().generateXml(params,"DSSAfirmaSign","1_0");
                    log.debug(".firmaServidor() - Tamaño petición: " + xmlValidacion.getBytes().length);
                    resultado = Afirma5ServiceInvokerFacade.getInstance().invokeService(xmlValidacion, "DSSAfirmaSign", "sign", INVOKING_APP_BACKUP);
                    
                }     
                else {
                    if(log.isInfoEnabled()){ 
                        log.error(".firmaServidor() - Se ha producido un error al llamar al servicio de firma de servidor: " + e);
                    }
                    throw new SleException("No se ha podido completar la operación de firmaServidor ", e, this);
                }                
            }


            // Parsed with the signing template so ResultMessage, ResultMayor and
            // SignatureBase64XML keys resolve.
            Map<String, Object> mapResultado = TransformersFacade.getInstance().parseResponse(resultado, "DSSAfirmaSign","1_0");


            // Read before verificarResultadoPeticion so an XML-related message can trigger the
            // format retry instead of an error.
            String resultMessage = (String) mapResultado.get(TransformersFacade.getInstance().getParserParameterValue("ResultMessage"));
            String resultMayor = (String) mapResultado.get(TransformersFacade.getInstance().getParserParameterValue("ResultMayor"));

            // Si el mensaje de resultado se refiere al XML, se reintenta una vez con el otro formato de documento.
            if (!reintento && resultMessage != null && resultMessage.contains("XML")) {

                // Se intercambia Base64XML por Base64Data, y viceversa.
                if(params.get("dss:InputDocuments/dss:Document/dss:Base64XML") != null){
                    // Moves the document to the other format key before retrying with the same
                    // map.
                    params.put("dss:InputDocuments/dss:Document/dss:Base64Data", params.get("dss:InputDocuments/dss:Document/dss:Base64XML"));
                    params.remove("dss:InputDocuments/dss:Document/dss:Base64XML");
                }else{
                    params.put("dss:InputDocuments/dss:Document/dss:Base64XML", params.get("dss:InputDocuments/dss:Document/dss:Base64Data"));
                    params.remove("dss:InputDocuments/dss:Document/dss:Base64Data");
                }

                // reintento true stops further recursion; the retry's result replaces this call's.
                listaFirmas = this.firmaServidor(binDoc, params, opcionesFirma, true);

            } else {

                // Success is judged by the major code containing the Success URN.
                Boolean firmaValida = resultMayor.contains("urn:oasis:names:tc:dss:1.0:resultmajor:Success");

                // Throws on any major code containing "error", after validity has been computed
                // but before the signature is read.
                verificarResultadoPeticion(mapResultado);

                // The signature is read with toString, so the response must contain
                // SignatureBase64XML when no error was reported.
                String firmaB64 = mapResultado.get(TransformersFacade.getInstance().getParserParameterValue("SignatureBase64XML")).toString();

                FirmaVO objetoFirma = new FirmaVO();

                listaFirmas = new ArrayListFirmasVO();

                // A single entry represents the server signature, with the same validity set on
                // the entry and on the list.
                objetoFirma.setValido(firmaValida);
                objetoFirma.setFirma(firmaB64);
                listaFirmas.add(objetoFirma);
                listaFirmas.setFirma(firmaB64);
                listaFirmas.setGlobalValidity(firmaValida);

            }



        }
        catch (Afirma5ServiceInvokerException e1) {
            if(log.isInfoEnabled()){ 
                log.error(".firmaServidor() - Se ha producido un error al llamar al servicio de firma de servidor: " + e1);
            }
            throw new SleException("No se ha podido completar la operación de firmaServidor ", e1, this);            
        } catch (TransformersException e2) {
            if(log.isInfoEnabled()){ 
                log.error(".firmaServidor() - Se ha producido un error al generar el XML de la operación de firma de servidor: " + e2);
            }
            throw new SleException("No se ha podido completar la operación de firmaServidor ", e2, this);            
        } catch (IOException e3) {
            if(log.isInfoEnabled()){ 
                log.error(".firmaServidor() - Se ha producido un error en la operación de firma en servidor: " + e3);
            }
            throw new SleException("No se ha podido completar la operación de firmaServidor ", e3, this);
        }

        // Either the result of the format retry or the list built from this call's response.
        return listaFirmas;
    }


    /**
     * Comprueba si un documento esta en base64.
     * @param documento El documento firmado.
     * @return True si el documento esta en Base64, en otro caso False.
     */
    private boolean isBase64(String documento){

        // Si es BASE 64 no lanza excepción, si no sí.
        boolean retorno = true;

        // A string counts as Base64 exactly when decoding it raises no exception.
        try {

            // The library is initialised before its Base64 utility is used so the decode runs with
            // its static setup in place.
            Init.init();
            com.sun.org.apache.xml.internal.security.utils.Base64.decode(documento);

        } catch (Exception e2) {
            // Any exception from initialisation or decoding is read as not Base64.
            retorno = false;
        }

        return retorno;
    }

    /**
     * Obtiene la información de la firma.
     * @param firma La firma, puede ser XAdES u otro formato.
     * @param fechaValidacion Fecha de validación de la firma.
     * @return Retorno por defecto.
     * @throws SleException Excepción SL-E.
     */
    @Override
    public ArrayListFirmasVO obtenerInformacionFirma(String firma, Date fechaValidacion) throws SleException {
        // Only the validation date is carried in the new options.
        OpcionesFirma opcionesInfo = new OpcionesFirma();
        opcionesInfo.setFechaValidacion(fechaValidacion);
        // A typed null variable makes the call resolve to the overload taking byte arrays and
        // options.
        byte[] sinDatos = null;
        return obtenerInformacionFirma(firma, sinDatos, sinDatos, sinDatos, opcionesInfo);
    }

    @Override
    public ArrayListFirmasVO obtenerInformacionFirma(String firma, byte[] binDoc, byte[] tsaInfo, byte[] ocspInfo, OpcionesFirma opcionesInfo) throws SleException {
        // Information is obtained by running the byte-array verification overload with the same
        // arguments.
        return verificarFirma(firma, binDoc, tsaInfo, ocspInfo, opcionesInfo);
    }


    
    
    
    //**************************************************************
    //   METODOS AUXILIARES
    //**************************************************************
        
    
    
    //Si la URL de SW es HTTPS entonces inicializamos las propiedades
    //de truststore
    private void ensureHTTPSSystemProperties(){
        // Truststore properties follow the primary URL; for example a primary http URL with an
        // https backup sets nothing.
        if(URL_SW != null && URL_SW.contains("https")){
            if(RUTA_TRUSTSTORE != null){
                System.setProperty("javax.net.ssl.trustStore", RUTA_TRUSTSTORE);
            }
            if(PASS_TRUSTSTORE != null){
                System.setProperty("javax.net.ssl.trustStorePassword",PASS_TRUSTSTORE);
            }
        }
        else if (URL_SW == null && URL_SW_BACKUP != null && URL_SW_BACKUP.contains("https")){
            // The backup URL decides only when no primary URL is configured.
            if(RUTA_TRUSTSTORE != null){
                System.setProperty("javax.net.ssl.trustStore", RUTA_TRUSTSTORE);
            }
            if(PASS_TRUSTSTORE != null){
                System.setProperty("javax.net.ssl.trustStorePassword",PASS_TRUSTSTORE);
            }
        }
        
        
    }

    
    /**
     * Turns a service-level error into an SleException; callers call it after parsing the
     * response.
     */
    private void verificarResultadoPeticion(Map<String, Object> mapResultado) throws SleException{
        String resultMayor = (String) mapResultado.get(TransformersFacade.getInstance().getParserParameterValue("ResultMayor")); 
        // Matching is case-insensitive on the text "error"; a null major code passes without
        // throwing.
        if(resultMayor != null && resultMayor.toLowerCase().contains("error") ){
            String resultMessage = (String) mapResultado.get(TransformersFacade.getInstance().getParserParameterValue("ResultMessage"));
            if(log.isInfoEnabled()){ 
                log.error(".verificarFirma() - Se ha producido un error al llamar al servicio de verificación de firma: " + resultMessage);
            }
            // The service's own message becomes the exception detail so callers see the reason for
            // the rejection.
            throw new SleException("No se ha podido completar la verificación de la firma ", resultMessage);  
        }
    }

    @Override
    public FirmaVO obtenerSelladoTiempo(String firma) throws SleException {
        // Returns null without calling the service, so callers must handle a null result.
        return null;
    }
    @Override
    public String obtenerCertificadoServidor() throws Exception {
        if(log.isDebugEnabled()){   log.debug(new StringBuffer(".obtenerCertificadoServidor() : ''")); }
        // Returns an empty string; no certificate is fetched from the service.
        return "";
    }

    /**
     * XAdES is detected by the literal text "xades:SignedProperties" in the Base64-decoded
     * signature, so a signature using another namespace prefix is treated as another format.
     */
    private boolean esFirmaXAdES(String firma) throws IOException {
        return Base64.decodeToString(firma).contains("xades:SignedProperties");
    }
}
