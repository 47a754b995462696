/*
 * Provides a base for signature and PKI platform adapters: public entry points that accept text,
 * servlet requests, certificate bytes or option objects normalize their inputs and funnel into a
 * small set of protected abstract operations (verificarFirma, obtenerInformacionFirma,
 * registrarFirma, firmaServidor) that subclasses implement against the target platform. Text
 * becomes bytes and back with one working encoding, ISO-8859-1 unless a subclass overrides
 * getWorkingEncoding, so String and byte[] overloads see the same content. The byte-based entry
 * points replace a null OpcionesFirma with a default, pick which abstract variant to call, copy
 * the signature text onto the first returned FirmaVO when the list carries none, and wrap
 * non-SleException failures in an SleException. Helpers also fill a FirmaVO from parsed
 * certificate data and pack or unpack OCSP responses as a zip with one entry per response.
 */
package es.seltedor.sle.commons.pki.utils;

import es.seltedor.common.util.commons.BasicValidations;
import es.seltedor.common.util.debug.DebugOperations;
import es.seltedor.common.util.security.CertificateOperations;
import es.seltedor.merlin.licitacion.commons.utils.integraciones.interfaces.OpcionesFirma;
import es.seltedor.merlin.licitacion.commons.utils.integraciones.interfaces.PlataformaPKI;
import es.seltedor.merlin.licitacion.commons.utils.integraciones.vo.ArrayListFirmasVO;
import es.seltedor.merlin.licitacion.commons.utils.integraciones.vo.FirmaVO;
import es.seltedor.merlin.licitacion.commons.vo.aperturaPlicas.AdjuntosVO;
import es.seltedor.merlin.licitacion.exceptions.SleException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import net.sf.ehcache.CacheManager;

import org.apache.log4j.Logger;

public abstract class DefaultBasePlataformaPKI implements PlataformaPKI 
{
    private static final Logger _log=Logger.getLogger(DefaultBasePlataformaPKI.class);
    protected String clientId = null;
    protected CacheManager cacheManager=null;
    protected static String  NOMBRE_CLASE_INTERPRETE="SleFactoriaIntepretador";
    /**
     * Chunk size, in bytes, for copying each zip entry in decodeOcspZip; it limits one read call,
     * not the size of an entry.
     */
    private static final int BUFFER = 8192;    
   
    @Override
    public String getClientId() {
        return clientId;
    }

    public void setCacheManager(CacheManager cacheManager) {
        this.cacheManager = cacheManager;
    }

    @Override
    public void setClientId(String clientId) {
        // The field is not assigned here; the value goes to init, so clientId reflects the new id
        // only if init stores it.
        init(clientId);
    }
       
    /**
     * Single charset for every String/byte[] conversion in this class; ISO-8859-1 maps each char
     * from U+0000 to U+00FF to exactly one byte and back, so text produced by toStringFromBytes
     * round-trips byte for byte through toByteArray. Overriding it changes both directions at
     * once.
     */
    protected String getWorkingEncoding(){
        return "ISO-8859-1";
    }
    
    /**
     * Convierte el texto suministrado a bytes usando la codificación de trabajo
     *
     * @param txt
     * @return
     */
    @Override
    public byte[] toByteArray(String txt) {
        // Null in, null out, so the String overloads pass a null document straight through to the
        // byte[] overloads.
        if (txt == null) {
            return null;
        }
        String encoding = getWorkingEncoding();
        try {
            // Characters the charset cannot represent are replaced by String.getBytes, e.g. '€'
            // becomes '?' under ISO-8859-1.
            return txt.getBytes(encoding);
        } catch (UnsupportedEncodingException e) {
            _log.warn(".toStringFromBytes() " + encoding + " not supported ", e);
            // The fallback uses the platform default charset, so the bytes then depend on the
            // JVM's configuration.
            return txt.getBytes();
        }
    }    
    
    @Override
    public String toStringFromBytes(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        String encoding = getWorkingEncoding();
        try {
            // Every byte value is a valid ISO-8859-1 character, so with the default encoding no
            // input is rejected or altered.
            return new String(bytes, encoding);
        } catch (UnsupportedEncodingException e) {
            _log.warn(".toStringFromBytes() " + encoding + " not supported ", e);
            // Same platform-default fallback as in toByteArray, keeping both directions on the
            // same charset.
            return new String(bytes);
        }
    }    
    
    
    /**
     * Rellena la instancia de {@link FirmaVO} con los datos del certificado suministrado
     * @param firma
     * @param datosCertificado
     */ 
    protected void rellenarDatosFromCert(FirmaVO firma, es.seltedor.common.util.interpretador.vo.CertificadoVO datosCertificado){
        // The certificate data is turned into text only at debug level; the guard avoids building
        // the string otherwise.
        if(_log.isDebugEnabled()) _log.debug(new StringBuilder("rellenarDatosFormCert ").append(datosCertificado));
        // A null firma or null certificate data leaves the target untouched and only logs a
        // warning; callers get no exception and no signal.
        if(firma!=null && datosCertificado!=null){
            firma.setCif(datosCertificado.getDocumentoIdentificativoEntidad());
            firma.setEmail(datosCertificado.getEmail());            
            firma.setNif(datosCertificado.getDocumentoIdentificativoTitular());                        
            firma.setNombreEmpresa(datosCertificado.getRazonSocialEntidad());
            // The full name is given name, first surname and second surname joined by single
            // spaces, e.g. Ana, Ruiz, Gil gives "Ana Ruiz Gil"; the three parts are also stored
            // separately below.
            firma.setNombrePersona(datosCertificado.getNombreTitular()
                                + " "
                                + datosCertificado.getPrimerApellidoTitular()
                                + " "
                                + datosCertificado.getSegundoApellidoTitular());
            firma.setNombre(datosCertificado.getNombreTitular());
            firma.setApellido1(datosCertificado.getPrimerApellidoTitular());
            firma.setApellido2(datosCertificado.getSegundoApellidoTitular());
            firma.setClaseCertificado(datosCertificado.getClase());
            firma.setNombreImagen(datosCertificado.getNombreImagen());
            firma.setEmisorCertificado(datosCertificado.getEmisor());
            // Tipo 1 marks a legal-entity certificate and 0 a natural-person one; the two checks
            // are independent, so if both flags are true the later assignment leaves 0, and if
            // neither is true tipoCertificado keeps whatever the FirmaVO already held.
            if(datosCertificado.isPersonaJuridica()) firma.setTipoCertificado(1);
            if(datosCertificado.isPersonaFisica()) firma.setTipoCertificado(0);                            
        }else{
            _log.warn(new StringBuilder("Problema rellenando datos del certificado. El objeto certificado es nulo"));
        }
    }         
    
    
    /**
     * Valida el certificado cliente presente en la petición
     *
     * @param request
     * @return
     * @throws SleException
     */
    @Override
    public FirmaVO verificarCertificado(HttpServletRequest request,OpcionesFirma opcionesVerificacion) throws SleException 
    {
        if (_log.isDebugEnabled())
            _log.debug(".verificarCertificado(request) BEGIN");
        // The servlet container exposes the client TLS certificate chain under this standard
        // request attribute, with the client's own certificate first.
        X509Certificate[] certificados = (X509Certificate[]) request
                .getAttribute("javax.servlet.request.X509Certificate");

        // A null chain, an empty chain or a null first element are all rejected here with
        // NO_HAY_CERTIFICADOS; the session id is looked up only so the log line can be traced.
        if (certificados == null || certificados.length ==0 || (certificados.length>0 && certificados[0]==null)) 
        {
            HttpSession session=request.getSession();
            _log.error(".verificarCertificado(sessionId="+(session!=null?session.getId():null)+") No se han encontrado certificados en el atributo 'javax.servlet.request.X509Certificate' ");
            throw new SleException(
                    "No se ha suministrado un certificado válido en la petición",
                    "NO SE PUDO OBTENER EL CERTIFICADO",
                    SleException.NO_HAY_CERTIFICADOS);
        } else {
            if (certificados[0] != null) 
            {
                X509Certificate certificado = certificados[0];
                // Only the leaf certificate is passed on; the rest of the chain is not examined
                // here, and the checks themselves are done by the X509Certificate overload.
                return verificarCertificado(certificado, opcionesVerificacion);
            }else{
                HttpSession session=request.getSession();
                _log.error(".verificarCertificado(sessionId="+(session!=null?session.getId():null)+") Certificado nulo en el atributo 'javax.servlet.request.X509Certificate' ");
                throw new SleException(
                        "Se ha suministrado un certificado vacío en la petición",
                        "NO SE PUDO OBTENER EL CERTIFICADO",
                        SleException.NO_HAY_CERTIFICADOS);                
            }
        }
    }
    
    @Override
    public FirmaVO verificarCertificado(byte[] certificado, OpcionesFirma opcionesVerificacion) throws SleException 
    {
        if (_log.isDebugEnabled())
            _log.debug(new StringBuffer(".verificarCertificado(byte[]) BEGIN"));
        // A parse failure is logged and falls through to the common throw at the end, so callers
        // see the same NO_HAY_CERTIFICADOS error for null input and for unparsable bytes.
        if(certificado!=null){
            X509Certificate cert;
            try {
                cert = CertificateOperations.loadX509Certificate(new ByteArrayInputStream(certificado));
                return verificarCertificado(cert, opcionesVerificacion);
            } catch (CertificateException ex) {
                _log.error(".verificarCertificado(byte[]) No se ha podido cargar el certificado. ",ex);                
            }
        }else{
            _log.warn(".verificarCertificado(byte[]) Certificado nulo");
        }        
        throw new SleException("VALIDACION CERTIFICADO","NO SE PUDO OBTENER EL CERTIFICADO",SleException.NO_HAY_CERTIFICADOS);
    }    
    

    /**
     *
     * @param txtDoc cadena de caracters con el documento al que se le quiere hacer el sellado
     * @return
     * @throws SleException
     */
    @Override
    public FirmaVO sellarTiempo(String txtDoc,OpcionesFirma opcionesSellado) throws SleException 
    {
        // This and the following String overloads convert text with toByteArray and delegate to
        // the byte[] overload, so the abstract layer only ever sees bytes in the working encoding.
        return sellarTiempo(toByteArray(txtDoc),opcionesSellado);
    }

    @Override
    public ArrayListFirmasVO firmaServidor(String txtDoc,OpcionesFirma opcionesFirma) throws SleException 
    {
        return firmaServidor(toByteArray(txtDoc),opcionesFirma);
    }  

    /**
     * xmlResumen and adjunto are accepted but dropped; only the signature, document and TSA/OCSP
     * data reach the verification.
     */
    @Override
    public ArrayListFirmasVO verificarFirma(String txtFirma,byte[] binDoc, byte[] tsaValidar,byte[] ocspValidar,String xmlResumen,AdjuntosVO adjunto,OpcionesFirma opcionesVerificacion) throws SleException 
    {
        //Realiza la operacion. No almacena información acerca del adjunto
        return verificarFirma(txtFirma, binDoc, tsaValidar,ocspValidar, opcionesVerificacion);
    }   
    
    @Override
    public ArrayListFirmasVO verificarFirma(String txtFirma,String txtDoc, byte[] tsaValidar,byte[] ocspValidar,OpcionesFirma opcionesVerificacion) throws SleException 
    {
        return verificarFirma(txtFirma, toByteArray(txtDoc), tsaValidar,ocspValidar,opcionesVerificacion);
    }  

    @Override
    public ArrayListFirmasVO obtenerInformacionFirma(String firma, String txtDoc, byte[] tsaInfo, byte[] ocspInfo,OpcionesFirma opcionesInfo) throws SleException 
    {
        return obtenerInformacionFirma(firma, toByteArray(txtDoc), tsaInfo, ocspInfo,opcionesInfo);
    }   

    @Override
    public ArrayListFirmasVO registrarFirma(String firma, String txtDoc, byte[] tsaValidar,byte[] ocspValidar,OpcionesFirma opcionesRegistro) throws SleException 
    {
        return registrarFirma(firma,toByteArray(txtDoc), tsaValidar,ocspValidar,opcionesRegistro);
    }        
    
    /**
     * Simulamos el no almacenar los datos del adjunto
     * @param txtFirma
     * @param binDoc
     * @param tsaRegistro
     * @param ocspRegistro
     * @param xmlResumen
     * @param adjunto
     * @param opcionesRegistro
     * @return
     * @throws SleException 
     */
    @Override
    public ArrayListFirmasVO registrarFirma(String txtFirma,byte[] binDoc, byte[] tsaRegistro,byte[] ocspRegistro,String xmlResumen,AdjuntosVO adjunto,OpcionesFirma opcionesRegistro) throws SleException 
    {
        //Registramos la firma. No hacemos NADA con los datos del adjunto.
        return registrarFirma(txtFirma, binDoc, tsaRegistro,ocspRegistro, opcionesRegistro);
    }
    
    //------------ MÉTODOS A IMPLEMENTAR POR LAS IMPLEMENTACIONES DE COMUNYYWS
    /**
     * Devuelve una firma resumida de la colección de binarios suministrada.    
     * @param txtDoc
     * @return
     * @throws SleException
     */  
    @Override
    public abstract String firmaServidor(String txtDoc) throws SleException ;
    @Override
    public abstract FirmaVO obtenerSelladoTiempo(String txtDoc) throws SleException ;
    @Override
    public abstract String obtenerCertificadoServidor() throws Exception;
    /**
     * Unlike the protected Date-based registrarFirma variants further down, this interface method
     * takes TSA data but no options and is left entirely to subclasses.
     */
    @Override
    public abstract ArrayListFirmasVO registrarFirma(String txtFirma, String txtDoc, byte[] tsaRegistro)throws SleException ;
    //------------ FIN----------------------------------------------------------
    /**
     * Devuelve la firma de servidor del documento.     
     * El resultado en caso de ser satisfactorio incluirá información acerca de la firma 
     * @param binDoc
     * @param opcionesFirma
     * @return
     * @throws SleException 
     */
    @Override
    public ArrayListFirmasVO firmaServidor(byte[] binDoc,OpcionesFirma opcionesFirma) throws SleException 
    {
        // The prefix, with a random UUID that ties the BEGIN, END and warning lines of one call
        // together, is built only when debug is on; otherwise it stays null and the warnings below
        // print it as "null".
        String logMsgPreffix = null;        
        if (_log.isDebugEnabled()) {
            logMsgPreffix = new StringBuilder(".firmaServidor(")
                    .append(DebugOperations.toShortDebugString(binDoc))
                    .append(", ")
                    .append(opcionesFirma)
                    .append(", ")
                    .append(UUID.randomUUID().toString())
                    .append(") ")
                    .toString();
            _log.debug(new StringBuilder(logMsgPreffix).append("BEGIN"));
        }
        ArrayListFirmasVO result = null;
        // A null options object is replaced by a default one, so obtenerInformacionFirma always
        // receives a non-null instance.
        if (opcionesFirma==null) opcionesFirma=new OpcionesFirma();
        try {            
            // The platform produces the signature text, which is then decoded without TSA or OCSP
            // data to describe the signer; the document bytes are passed along but that method
            // only uses them for logging.
            String txtFirma = firmaServidor(binDoc);
            result = obtenerInformacionFirma(txtFirma, binDoc, null, null,opcionesFirma);
            if (_log.isDebugEnabled()) {
                _log.debug(new StringBuilder(logMsgPreffix)
                        .append("END returning ")
                        .append(result));
            }
            return result;
        } catch (SleException e) {
            _log.warn(logMsgPreffix+" No se ha podido completar la operación ", e);
            throw e;
        } catch (Exception e) {
            _log.warn(logMsgPreffix+" No se ha podido completar la operación ", e);
            throw new SleException("No se ha podido completar la firma de servidor", e,this);
        }
    }
    
    /**
     * Normaliza la llamada al servicio de verificación de firmas. Ajusta los parametros de entrada para invocar el servicio remoto con el conjunto mínimo posible.
     * En caso de ser nulo se cargara por defecto una firma con la configuración por defecto
     * @param txtFirma
     * @param binDoc
     * @param tsaValidar
     * @param ocspValidar
     * @param opcionesVerificacion
     * @return
     * @throws SleException 
     * TODO: OJO: las opciones de verificación no se pueden suministrar completas si se suministran los flags que informan del suministro de datos de validación de TSA/OCSP
     * Se debería incorporar en la interfaz de verificación de firma un interfaz más simple: 
     * verificarFirma(firmaTxt, binDoc, tsa, ocps, boolean anyadirTSAOCSP,OpcionesFirma opcionesVerificacion)
     */
    public ArrayListFirmasVO verificarFirma(String txtFirma,byte[] binDoc, byte[] tsaValidar,byte[] ocspValidar,OpcionesFirma opcionesVerificacion) throws SleException 
    {
        String logMsgPreffix = null;
        if (_log.isDebugEnabled()) {
            logMsgPreffix=new StringBuilder(".verificarFirma(")
                    .append(DebugOperations.toShortDebugString(txtFirma))
                    .append(", ")
                    .append(DebugOperations.toShortDebugString(binDoc))
                    .append(", ")
                    .append(DebugOperations.toShortDebugString(tsaValidar))
                    .append(", ")
                    .append(DebugOperations.toShortDebugString(ocspValidar))
                    .append(", ")
                    .append(opcionesVerificacion)
                    .append(", ")
                    .append(UUID.randomUUID().toString())
                    .append(") ")
                    .toString();
            _log.debug(new StringBuilder(logMsgPreffix)
                    .append("BEGIN"));
        }
        ArrayListFirmasVO result = null;
        // Defaults are needed because getFechaValidacion is read from the options on both branches
        // below.
        if (opcionesVerificacion==null)
            opcionesVerificacion=new OpcionesFirma();
        try {                          
            // Either TSA or OCSP data is enough to select the six-argument variant, which receives
            // both values (one may be null) and a null xmlResumen; with neither, the
            // three-argument variant is used.
            if(tsaValidar!=null || ocspValidar!=null){
                result = verificarFirma(txtFirma, binDoc, tsaValidar,ocspValidar,(String)null,opcionesVerificacion.getFechaValidacion());            
            }else{
                 result = verificarFirma(txtFirma, binDoc, opcionesVerificacion.getFechaValidacion());               
            }
            
            // When the list itself carries no signature text, the input signature is copied onto
            // the first FirmaVO only; the other entries and the list-level field stay as returned.
            // A null or empty result is returned unchanged.
            if(result!=null && !result.isEmpty() && result.getFirma()==null){
                FirmaVO firmaVO=result.get(0);         
                firmaVO.setFirma(txtFirma);   
            }
            if (_log.isDebugEnabled()) {
                _log.debug(new StringBuilder(logMsgPreffix).append("END returning ").append(result));
            }
            return result;
        } catch (SleException e) {
            _log.warn(logMsgPreffix + " No se ha podido completar la operación ", e);
            throw e;
        } catch (Exception e) {
            _log.warn(logMsgPreffix + " No se ha podido completar la operación ", e);
            throw new SleException("No se ha podido completar la verificación de la firma ", e, this);
        }
    }
    
    /**
     * Obtiene la información de la firma. En caso de suministrar el documento firmado no se realiza ninguna  verificación de la integridad de la firma.
     * En caso de no suministrar la firma los datos devueltos estarán relacionados con el certificado utilizado para firmar la información devuelta. En ese caso no se realizará ninguna validación del certificado
     * @param firma
     * @param binDoc
     * @param tsaInfo
     * @param ocspInfo
     * @param opcionesInfo
     * @return
     * @throws SleException 
     */    
    @Override
    public ArrayListFirmasVO obtenerInformacionFirma(String firma,byte[] binDoc, byte[] tsaInfo,byte[] ocspInfo, OpcionesFirma opcionesInfo) throws SleException 
    {
        String logMsgPreffix = null;
        if (_log.isDebugEnabled()) {
            logMsgPreffix = new StringBuilder(".obtenerInformacionFirma(")
                    .append(DebugOperations.toShortDebugString(firma))
                    .append(", ")
                    .append(DebugOperations.toShortDebugString(binDoc))
                    .append(", ")
                    .append(DebugOperations.toShortDebugString(tsaInfo))
                    .append(", ")
                    .append(DebugOperations.toShortDebugString(ocspInfo))
                    .append(", ")
                    .append(opcionesInfo)
                    .append(", ")
                    .append(UUID.randomUUID().toString())
                    .append(") ")
                    .toString();
            _log.debug(new StringBuilder(logMsgPreffix).append("BEGIN"));
        }
        ArrayListFirmasVO result = null;
        if (opcionesInfo==null)
            opcionesInfo=new OpcionesFirma();
        try {            
            // Only the signature and the validation date reach the platform; binDoc, tsaInfo and
            // ocspInfo appear in the debug prefix but are otherwise unused, so no integrity check
            // against the document happens here.
            result = obtenerInformacionFirma(firma,opcionesInfo.getFechaValidacion());                
            
            if(result!=null){
                // Three cases: a non-empty list without list-level signature gets it copied onto
                // its first FirmaVO; an empty list gets it stored at list level instead; a
                // non-empty list that already has one is left as returned.
                if(!result.isEmpty() && result.getFirma()==null){
                    FirmaVO firmaVO=result.get(0);         
                    firmaVO.setFirma(firma);   
                }else{
                    if(result.isEmpty()){
                        result.setFirma(firma);
                    }
                }
            }
            if (_log.isDebugEnabled()) {
                _log.debug(new StringBuilder(logMsgPreffix).append("END returning ").append(result));
            }
            return result;
        } catch (SleException e) {
            _log.warn(logMsgPreffix + " No se ha podido completar la operación ", e);
            throw e;
        } catch (Exception e) {
            _log.warn(logMsgPreffix + " No se ha podido completar la operación ", e);
            throw new SleException("No se ha podido completar la decodificación de la firma", e, this);
        }
    }
    
    @Override
    public ArrayListFirmasVO registrarFirma(String txtFirma,byte[] binDoc, byte[] tsaRegistro,byte[] ocspRegistro,OpcionesFirma opcionesRegistro) throws SleException 
    {
        String logMsgPreffix = null;
        if (_log.isDebugEnabled()) {
            logMsgPreffix=new StringBuilder(".registrarFirma(")
                    .append(DebugOperations.toShortDebugString(txtFirma))
                    .append(", ")
                    .append(DebugOperations.toShortDebugString(binDoc))
                    .append(", ")
                    .append(DebugOperations.toShortDebugString(tsaRegistro))
                    .append(", ")
                    .append(DebugOperations.toShortDebugString(ocspRegistro))
                    .append(", ")
                    .append(opcionesRegistro)
                    .append(", ")
                    .append(UUID.randomUUID().toString())
                    .append(") ")
                    .toString();
            _log.debug(new StringBuilder(logMsgPreffix)
                    .append("BEGIN"));
        }
        ArrayListFirmasVO result = null;
        if (opcionesRegistro==null)
            opcionesRegistro=new OpcionesFirma();
        try {                          
            // Handled locally when a document is present and either both TSA and OCSP data were
            // supplied or the options ask for neither a time stamp nor certificate validation;
            // e.g. a document plus TSA but no OCSP with solicitarSelloTiempo true fails both tests
            // and goes to the platform's registrarFirma in the else branch.
            if(binDoc!=null && ( (tsaRegistro!=null && ocspRegistro!=null) || 
                    (!opcionesRegistro.isSolicitarSelloTiempo() && !opcionesRegistro.isSolicitarValidacionCertificados()) ) ){       
                // On the local path the signature is verified only when the options ask for it;
                // otherwise it is just decoded, without checking it against the document.
                if(opcionesRegistro.isSolicitarValidacionFirma()){
                    if(tsaRegistro!=null || ocspRegistro!=null){
                        // Same selection as in the five-argument verificarFirma: any TSA or OCSP
                        // value picks the six-argument variant with a null xmlResumen.
                        result = verificarFirma(txtFirma, binDoc, tsaRegistro,ocspRegistro,(String)null,opcionesRegistro.getFechaValidacion());            
                    }else{
                         result = verificarFirma(txtFirma, binDoc, opcionesRegistro.getFechaValidacion());               
                    }
                }else{
                    result = obtenerInformacionFirma(txtFirma, binDoc, tsaRegistro, ocspRegistro, opcionesRegistro);
                }
            }else{
                // Platform registration receives only the signature, the document and the date; a
                // lone TSA or OCSP value supplied by the caller is not forwarded.
                result = registrarFirma(txtFirma, binDoc, opcionesRegistro.getFechaValidacion());
            }
            
            // Same fill-in rule as verificarFirma: the input signature goes onto the first FirmaVO
            // only when the list carries none.
            if(result!=null && !result.isEmpty() && result.getFirma()==null){
                FirmaVO firmaVO=result.get(0);         
                firmaVO.setFirma(txtFirma);   
            }
            
            if (_log.isDebugEnabled()) {
                _log.debug(new StringBuilder(logMsgPreffix).append("END returning ").append(result));
            }
            return result;
        } catch (SleException e) {
            _log.warn(logMsgPreffix + " No se ha podido completar la operación ", e);
            throw e;
        } catch (Exception e) {
            _log.warn(logMsgPreffix + " No se ha podido completar la operación ", e);
            throw new SleException("No se ha podido completar el registro de la firma ", e, this);
        }
    }  
    
    /**
     * Registra una firma
     * @param firma
     * @param opcionesRegistro
     * @return
     * @throws SleException 
     */
    @Override
    public ArrayListFirmasVO registrarFirma(String firma,OpcionesFirma opcionesRegistro) throws SleException 
    {
        String logMsgPreffix = null;
        if (_log.isDebugEnabled()) {
            logMsgPreffix=new StringBuilder(".registrarFirma(")
                    .append(DebugOperations.toShortDebugString(firma))
                    .append(", ")
                    .append(opcionesRegistro)
                    .append(", ")
                    .append(UUID.randomUUID().toString())
                    .append(") ")
                    .toString();
            _log.debug(new StringBuilder(logMsgPreffix)
                    .append("BEGIN"));
        }
        ArrayListFirmasVO result = null;
        if (opcionesRegistro==null)
            opcionesRegistro=new OpcionesFirma();
        try {                          
            // No document is involved here: the platform's two-argument registrarFirma does the
            // work with the options' validation date.
            result = registrarFirma(firma,opcionesRegistro.getFechaValidacion());
            if(result!=null && !result.isEmpty() && result.getFirma()==null){
                FirmaVO firmaVO=result.get(0);         
                firmaVO.setFirma(firma);   
            }            
            if (_log.isDebugEnabled()) {
                _log.debug(new StringBuilder(logMsgPreffix).append("END returning ").append(result));
            }
            return result;
        } catch (SleException e) {
            _log.warn(logMsgPreffix + " No se ha podido completar la operación ", e);
            throw e;
        } catch (Exception e) {
            _log.warn(logMsgPreffix + " No se ha podido completar la operación ", e);
            throw new SleException("No se ha podido completar el registro de la firma ", e, this);
        }
    }      
    
    /**
     * Sellado de tiempo no soportado: devuelve una firma vacía
     * @param binDoc
     * @param opcionesSellado
     * @return
     * @throws SleException 
     */
    @Override
    public FirmaVO sellarTiempo(byte[] binDoc,OpcionesFirma opcionesSellado) throws SleException 
    {
        String logMsgPreffix = null;
        if (_log.isDebugEnabled()) {
            logMsgPreffix=new StringBuilder(".sellarTiempo(")
                    .append(DebugOperations.toShortDebugString(binDoc))
                    .append(", ")
                    .append(opcionesSellado)
                    .append(", ")
                    .append(UUID.randomUUID().toString())
                    .append(") ")
                    .toString();
            _log.debug(new StringBuilder(logMsgPreffix)
                    .append("BEGIN"));
        }
        // Time stamping is not performed: every call returns a new, empty FirmaVO and logs a
        // warning, whatever the input.
        FirmaVO result = new FirmaVO();
        // String.valueOf turns a null prefix into the text "null", because StringBuilder's String
        // constructor would throw NullPointerException on null when debug is off.
        _log.warn(new StringBuilder(String.valueOf(logMsgPreffix)).append("END (NOT SUPPORTED) returning ").append(result));
        return result;
    }
    
    /**
     * Método que se encarga de realizar el CORE de la operación correspondiente en la plataforma destino
     * @param firma
     * @param fechaValidacion
     * @return
     * @throws SleException 
     */
    protected abstract ArrayListFirmasVO registrarFirma(String firma, Date fechaValidacion) throws SleException;
    /**
     * Obtiene la información de la Firma electrónica
     * @param firma
     * @param fechaValidacion
     * @return
     * @throws SleException
     */
    protected abstract ArrayListFirmasVO obtenerInformacionFirma(String firma, Date fechaValidacion) throws SleException ;
    
    /**
     * Obtiene una firma resumen del conjunto de binarios suministrado
     * @param textos
     * @return
     * @throws Exception
     */
    protected abstract String firmaServidor(byte[] textos) throws Exception ;    
    
    /**
     * Valida una firma electrónica y obtiene datos acerca de la misma
     * @param firma
     * @param fechaValidacion
     * @return
     * @throws SleException
     */
    protected abstract ArrayListFirmasVO verificarFirma(String firma, byte[] contenidoFirmado, Date fechaValidacion) throws SleException ;        
    
    /**
     * Valida una firma electrónica y obtiene datos acerca de la misma
     * @param firma
     * @param fechaValidacion
     * @return
     * @throws SleException
     */
    protected abstract ArrayListFirmasVO verificarFirma(String firma, byte[] contenidoFirmado,byte[] tsaValidar,byte[] ocspValidar,String xmlResumen,Date fechaValidacion) throws SleException ;  
    
     /**
     * Registra una firma electrónica y obtiene datos acerca de la misma
     * @param txtFirma
     * @param binDoc
     * @param fechaValidacion
     * @return
     * @throws SleException
     */
    protected abstract ArrayListFirmasVO registrarFirma(String txtFirma, byte[] binDoc, Date fechaValidacion) throws SleException ;        
    /**
     * Packs OCSP responses into an in-memory zip, one entry per response named by its index ("0",
     * "1", ...) in array order; decodeOcspZip reverses it. The array and each element must be
     * non-null, since a null element becomes a null byte array that write rejects.
     */
    protected byte[] createOcspZip(String[] ocspResponsesB64) throws IOException 
    {    
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ZipOutputStream zipfile = new ZipOutputStream(bos);
        ZipEntry zipentry = null;

        for (int i = 0; i < ocspResponsesB64.length; i++) 
        {
            String ocspResponseB64 = ocspResponsesB64[i];
            zipentry = new ZipEntry(String.valueOf(i));
            zipfile.putNextEntry(zipentry);
            // Entries hold the response strings as text converted with toByteArray; the strings
            // are not decoded into binary first.
            zipfile.write(toByteArray(ocspResponseB64));            
        }
        // close finishes the last entry and writes the zip's central directory; reading bos before
        // this would give an incomplete archive.
        zipfile.close();
        return bos.toByteArray();
    }

    protected String[] decodeOcspZip(byte[] zippedOcsps) throws IOException 
    {    
        // Null input yields null rather than an empty array.
        if(zippedOcsps == null)
            return null;
        
        ZipInputStream zipfile = new ZipInputStream(new ByteArrayInputStream(zippedOcsps));
        ZipEntry zipentry = null;
        List<String> result = new LinkedList<String>();
        // Entry names are ignored; responses come back in stored order, which for archives made by
        // createOcspZip is the original array order.
        while ((zipentry = zipfile.getNextEntry()) != null)
        {
          // Una vez tenemos la entrada, leemos y escribimos.
          byte[] data = new byte[BUFFER];
          int count;	
	  ByteArrayOutputStream bos = new ByteArrayOutputStream();
          // ZipInputStream.read returns -1 at the end of the current entry, not of the whole
          // archive, so each inner loop collects exactly one entry's bytes in chunks of up to
          // BUFFER.
          while ((count = zipfile.read(data, 0, BUFFER)) != -1) 
          {
             bos.write(data, 0, count);
          }
          bos.flush();
          byte[] binaryOcspResponse = bos.toByteArray();
          // Decoding with the working encoding mirrors the toByteArray call in createOcspZip, so
          // the original strings come back unchanged.
          String b64OcspResponse = toStringFromBytes(binaryOcspResponse);
          // Empty entries are dropped, so the returned array can be shorter than the number of
          // entries; getSize in the warning may be -1 when the stream does not know the entry size
          // in advance.
          if (BasicValidations.isNotEmpty(b64OcspResponse))
              result.add(b64OcspResponse);
          else
              _log.warn(".decodeOcspZip() Ignoring empty entry "+zipentry.getName() + " with size "+zipentry.getSize()+"...");
        }
        zipfile.close();
        
        // The linked list is copied into a right-sized array, so callers get exactly one element
        // per non-empty entry.
        return result.toArray(new String[result.size()]);      
    }
}
