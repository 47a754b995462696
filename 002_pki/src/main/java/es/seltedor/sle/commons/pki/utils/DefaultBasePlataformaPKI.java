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

/**
 * Base for PKI platforms. It turns text into bytes, applies default options, logs, wraps
 * exceptions and attaches the signature text. Subclasses supply the actual signing, verification
 * and registration.
 */
public abstract class DefaultBasePlataformaPKI 
        implements PlataformaPKI {

    private static final Logger _log = Logger.getLogger(DefaultBasePlataformaPKI.class);

    protected String clientId = null;

    protected CacheManager cacheManager = null;

    // Nombre de la clase intérprete
    protected static String NOMBRE_CLASE_INTERPRETE = "SleFactoriaIntepretador";

    /**
     * Chunk size used when reading each zip entry in decodeOcspZip.
     */
    private static final int BUFFER = 8 * 1024;// 8 KB


    public String getClientId() {
        return clientId;
    }

    /**
     * clientId is not assigned here; the value is passed to init.
     */
    public void setClientId(String clientId) {
        init(clientId);
    }

    public void setCacheManager(CacheManager cacheManager) {
        this.cacheManager = cacheManager;
    }

    /**
     * Shared by toByteArray and toStringFromBytes, so text and bytes convert back and forth with
     * the same charset. Subclasses may override it.
     */
    protected String getWorkingEncoding() {
        return "ISO-8859-1";
    }

    @Override
    public byte[] toByteArray(String txt) {
        // Null text gives null bytes. The String-based wrappers below therefore pass a null
        // document on as null.
        if (txt == null) {
            return null;
        }

        String encoding = getWorkingEncoding();
        try {
            // With ISO-8859-1, characters outside Latin-1 are replaced by '?' and cannot be
            // recovered.
            return txt.getBytes(encoding);
        } catch (UnsupportedEncodingException e) {
            _log.warn(".toStringFromBytes() " + encoding + " not supported ", e);
            // Falls back to the platform default charset, so the bytes then depend on the JVM.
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
            return new String(bytes, encoding);
        } catch (UnsupportedEncodingException e) {
            _log.warn(".toStringFromBytes() " + encoding + " not supported ", e);
            return new String(bytes);
        }
    }

    protected void rellenarDatosFromCert(FirmaVO firma,
            es.seltedor.common.util.interpretador.vo.CertificadoVO datosCertificado) {
        if (_log.isDebugEnabled()) {
            _log.debug("rellenarDatosFormCert " + datosCertificado);
        }
        // A null firma or a null datosCertificado changes nothing; it is only logged.
        if (firma != null && datosCertificado != null) {
            firma.setCif(datosCertificado.getDocumentoIdentificativoEntidad());
            firma.setEmail(datosCertificado.getEmail());
            firma.setNif(datosCertificado.getDocumentoIdentificativoTitular());
            firma.setNombreEmpresa(datosCertificado.getRazonSocialEntidad());
            // The three parts are joined with single spaces. A null part shows up as the text
            // "null".
            firma.setNombrePersona(datosCertificado.getNombreTitular() + " " + datosCertificado.getPrimerApellidoTitular() + " " + datosCertificado.getSegundoApellidoTitular());
            firma.setNombre(datosCertificado.getNombreTitular());
            firma.setApellido1(datosCertificado.getPrimerApellidoTitular());
            firma.setApellido2(datosCertificado.getSegundoApellidoTitular());
            firma.setClaseCertificado(datosCertificado.getClase());
            firma.setNombreImagen(datosCertificado.getNombreImagen());
            firma.setEmisorCertificado(datosCertificado.getEmisor());
            // If both flags are true, the physical-person value 0 wins. If neither is,
            // tipoCertificado is left as it was.
            if (datosCertificado.isPersonaJuridica()) {
                firma.setTipoCertificado(1);
            }
            if (datosCertificado.isPersonaFisica()) {
                firma.setTipoCertificado(0);
            }
        } else {
            _log.warn("Problema rellenando datos del certificado. El objeto certificado es nulo");
        }
    }

    public FirmaVO verificarCertificado(HttpServletRequest request, OpcionesFirma opcionesVerificacion)
            throws SleException {
        if (_log.isDebugEnabled()) {
            _log.debug(".verificarCertificado(request) BEGIN");
        }
        // The standard servlet attribute holding the client certificate chain. Only the first
        // certificate is verified.
        X509Certificate[] certificados = (X509Certificate[]) request.getAttribute("javax.servlet.request.X509Certificate");

        if (certificados == null || certificados.length == 0 ||
            (certificados.length > 0 && certificados[0] == null)) {
            HttpSession session = request.getSession();
            _log.error(".verificarCertificado(sessionId=" + ((session != null) ?  session.getId() : null ) + ") No se han encontrado certificados en el atributo 'javax.servlet.request.X509Certificate' ");
            throw new SleException("No se ha suministrado un certificado válido en la petición", "NO SE PUDO OBTENER EL CERTIFICADO", SleException.NO_HAY_CERTIFICADOS);
        } else if(certificados[0] != null){
            X509Certificate certificado = certificados[0];
            return verificarCertificado(certificado, opcionesVerificacion);
        } else {
            HttpSession session = request.getSession();
            _log.error(".verificarCertificado(sessionId=" + ((session != null) ?  session.getId() : null ) + ") Certificado nulo en el atributo 'javax.servlet.request.X509Certificate' ");
            throw new SleException("Se ha suministrado un certificado vacío en la petición", "NO SE PUDO OBTENER EL CERTIFICADO", SleException.NO_HAY_CERTIFICADOS);
        }
    }

    public FirmaVO verificarCertificado(byte[] certificado, OpcionesFirma opcionesVerificacion) throws SleException {
        if (_log.isDebugEnabled()) {
            _log.debug(new StringBuffer(".verificarCertificado(byte[]) BEGIN"));
        }
        if (certificado != null) {
            try {
                // A parse failure and a null input both end in the same NO_HAY_CERTIFICADOS
                // exception.
                X509Certificate cert = CertificateOperations.loadX509Certificate(new ByteArrayInputStream(certificado));
                return verificarCertificado(cert, opcionesVerificacion);
            } catch (CertificateException e) {
                _log.error(".verificarCertificado(byte[]) No se ha podido cargar el certificado. ", e);
                throw new SleException("VALIDACION CERTIFICADO", "NO SE PUDO OBTENER EL CERTIFICADO", SleException.NO_HAY_CERTIFICADOS);
            }
        }else{
            _log.warn(".verificarCertificado(byte[]) Certificado nulo");
            throw new SleException("VALIDACION CERTIFICADO", "NO SE PUDO OBTENER EL CERTIFICADO", SleException.NO_HAY_CERTIFICADOS);
        }
    }

    @Override
    public FirmaVO sellarTiempo(String txtDoc, OpcionesFirma opcionesSellado) throws SleException {
        // The document text is converted with getWorkingEncoding() before it is delegated.
        return sellarTiempo(toByteArray(txtDoc), opcionesSellado);
    }

    @Override
    public ArrayListFirmasVO firmaServidor(String txtDoc, OpcionesFirma opcionesFirma) throws SleException {
        return firmaServidor(toByteArray(txtDoc), opcionesFirma);
    }

    @Override
    public ArrayListFirmasVO verificarFirma(String txtFirma, byte[] binDoc, byte[] tsaValidar,
                                            byte[] ocspValidar, String xmlResumen, AdjuntosVO adjunto,
                                            OpcionesFirma opcionesVerificacion)
        throws SleException {
        // xmlResumen y adjunto no se procesan
        return verificarFirma(txtFirma, binDoc, tsaValidar, ocspValidar, opcionesVerificacion);
    }

    @Override
    public ArrayListFirmasVO verificarFirma(String txtFirma, String txtDoc, byte[] tsaValidar,
                                            byte[] ocspValidar, OpcionesFirma opcionesVerificacion)
        throws SleException {
        return verificarFirma(txtFirma, toByteArray(txtDoc), tsaValidar, ocspValidar,
            opcionesVerificacion);
    }

    @Override
    public ArrayListFirmasVO obtenerInformacionFirma(String firma, String txtDoc, byte[] tsaInfo,
                                                     byte[] ocspInfo, OpcionesFirma opcionesInfo)
        throws SleException {
        return obtenerInformacionFirma(firma, toByteArray(txtDoc), tsaInfo, ocspInfo, opcionesInfo);
    }

    @Override
    public ArrayListFirmasVO registrarFirma(String firma, String txtDoc, byte[] tsaValidar,
                                            byte[] ocspValidar, OpcionesFirma opcionesRegistro)
        throws SleException {
        return registrarFirma(firma, toByteArray(txtDoc), tsaValidar, ocspValidar,
                              opcionesRegistro);
    }

    public ArrayListFirmasVO registrarFirma(String txtFirma, byte[] binDoc, byte[] tsaRegistro,
                                            byte[] ocspRegistro, String xmlResumen,
                                            AdjuntosVO adjunto, OpcionesFirma opcionesRegistro)
        throws SleException {
        // xmlResumen y adjunto no se procesan
        return registrarFirma(txtFirma, binDoc, tsaRegistro, ocspRegistro, opcionesRegistro);
    }


    public abstract ArrayListFirmasVO verificarFirmaAttached(byte[] binDoc,
                                                             byte[] tsaValidar,
                                                             byte[] ocspValidar,
                                                             OpcionesFirma opciones)
        throws SleException;

    public abstract String firmaServidor(String txtDoc)
        throws SleException;

    public abstract FirmaVO obtenerSelladoTiempo(String txtDoc)
        throws SleException;

    public abstract String obtenerCertificadoServidor()
        throws Exception;

    public abstract ArrayListFirmasVO registrarFirma(String txtFirma, String txtDoc,
                                                     byte[] tsaValidar) throws SleException;

    @Override
    public ArrayListFirmasVO firmaServidor(byte[] binDoc, OpcionesFirma opcionesFirma)
        throws SleException {
        String logMsgPreffix = null;
        if(_log.isDebugEnabled()) {
            // The random UUID ties the BEGIN and END lines of one call together in the log. The
            // prefix is only built when debug is enabled.
            logMsgPreffix = new StringBuilder(".firmaServidor(").append(DebugOperations.toShortDebugString(binDoc)).
                    append(", ").append(opcionesFirma).append(", ").append(UUID.randomUUID().toString()).append(") ").toString();
            _log.debug(new StringBuilder(logMsgPreffix).append("BEGIN"));
        }
        ArrayListFirmasVO result = null;

        // Opciones por defecto si no están inicializadas
        if (opcionesFirma == null) {
            opcionesFirma = new OpcionesFirma();
        }

        try {
            // binDoc is a byte[], so this resolves to the protected firmaServidor(byte[]), not the
            // public String overload. The result is then read back without TSA or OCSP data.
            String txtFirma = firmaServidor(binDoc);
            result = obtenerInformacionFirma(txtFirma, binDoc, null, null, opcionesFirma);

            if(_log.isDebugEnabled()) {
                _log.debug(new StringBuilder(logMsgPreffix).append("END returning ").append(result));
            }
        } catch (SleException e) {
            // When debug is off, logMsgPreffix is null and String.valueOf prints it as "null".
            _log.warn(new StringBuilder(String.valueOf(logMsgPreffix)).append(" No se ha podido completar la operación ").toString(), e);
            throw e;
        } catch (Exception e) {
            _log.warn(new StringBuilder(String.valueOf(logMsgPreffix)).append(" No se ha podido completar la operación ").toString(), e);
            throw new SleException("No se ha podido completar la firma de servidor", e, this);
        }
        return result;
    }

    @Override
    public ArrayListFirmasVO verificarFirma(String txtFirma, byte[] binDoc, byte[] tsaValidar,
                                            byte[] ocspValidar, OpcionesFirma opcionesVerificacion)
        throws SleException {

        String logMsgPreffix = null;
        if(_log.isDebugEnabled()) {
            logMsgPreffix = new StringBuilder(".verificarFirma(").append(DebugOperations.toShortDebugString(txtFirma)).
                    append(", ").append(DebugOperations.toShortDebugString(binDoc)).
                    append(", ").append(DebugOperations.toShortDebugString(tsaValidar)).
                    append(", ").append(DebugOperations.toShortDebugString(ocspValidar)).
                    append(", ").append(opcionesVerificacion).
                    append(", ").append(UUID.randomUUID().toString()).
                    append(") ").toString();
            _log.debug(new StringBuilder(logMsgPreffix).append("BEGIN"));
        }

        ArrayListFirmasVO result = null;

        // Opciones de verificación por defecto si no están inicializadas
        if (opcionesVerificacion == null) {
            opcionesVerificacion = new OpcionesFirma();
        }




        try {
            // The short form runs only when both TSA and OCSP data are absent. If just one is
            // present, the full form runs with the other null and no xmlResumen.
            if (tsaValidar == null && ocspValidar == null) {
                result = verificarFirma(txtFirma, binDoc, opcionesVerificacion.getFechaValidacion());
            } else {
                result = verificarFirma(txtFirma, binDoc, tsaValidar, ocspValidar, null, opcionesVerificacion.getFechaValidacion());
            }

            // Only the first element gets the signature text, and only when the list carries none.
            // Any further elements are left unchanged.
            if (result != null && !result.isEmpty() && result.getFirma() == null) {
                FirmaVO firmaVO = (FirmaVO) result.get(0);
                firmaVO.setFirma(txtFirma);
            }

            if(_log.isDebugEnabled()) {
                _log.debug(new StringBuilder(logMsgPreffix).append("END returning ").append(result));
            }
        } catch (SleException e) {
            _log.warn(new StringBuilder(String.valueOf(logMsgPreffix)).append(" No se ha podido completar la operación ").toString(), e);
            throw e;
        } catch (Exception e) {
            _log.warn(new StringBuilder(String.valueOf(logMsgPreffix)).append(" No se ha podido completar la operación ").toString(), e);
            throw new SleException("No se ha podido completar la verificación de la firma ", e, this);
        }
        return result;
    }

    @Override
    public ArrayListFirmasVO obtenerInformacionFirma(String firma, byte[] binDoc, byte[] tsaInfo,
                                                     byte[] ocspInfo, OpcionesFirma opcionesInfo)
        throws SleException {

        String logMsgPreffix = null;
        if(_log.isDebugEnabled()) {
            logMsgPreffix = new StringBuilder(".obtenerInformacionFirma(").append(DebugOperations.toShortDebugString(firma)).
                    append(", ").append(DebugOperations.toShortDebugString(binDoc)).
                    append(", ").append(DebugOperations.toShortDebugString(tsaInfo)).
                    append(", ").append(DebugOperations.toShortDebugString(ocspInfo)).
                    append(", ").append(opcionesInfo).
                    append(", ").append(UUID.randomUUID().toString()).
                    append(") ").toString();
            _log.debug(new StringBuilder(logMsgPreffix).append("BEGIN"));
        }
        ArrayListFirmasVO result = null;

        // Opciones por defecto si no están inicializadas
        if (opcionesInfo == null) {
            opcionesInfo = new OpcionesFirma();
        }

        try {
            // Only the signature text and the validation date reach the subclass. binDoc, tsaInfo
            // and ocspInfo appear only in the debug prefix.
            result = obtenerInformacionFirma(firma, opcionesInfo.getFechaValidacion());

            // An empty result keeps the signature on the list itself. A non-empty one puts it on
            // the first element, but only when the list has none.
            if (result != null) {
                if (!result.isEmpty() && result.getFirma() == null) {
                    FirmaVO firmaVO = (FirmaVO) result.get(0);
                    firmaVO.setFirma(firma);
                } else if (result.isEmpty()) {
                    result.setFirma(firma);
                }
            }

            if(_log.isDebugEnabled()) {
                _log.debug(new StringBuilder(logMsgPreffix).append("END returning ").append(result));
            }
        } catch (SleException e) {
            _log.warn(new StringBuilder(String.valueOf(logMsgPreffix)).append(" No se ha podido completar la operación ").toString(), e);
            throw e;
        } catch (Exception e) {
            _log.warn(new StringBuilder(String.valueOf(logMsgPreffix)).append(" No se ha podido completar la operación ").toString(), e);
            throw new SleException("No se ha podido completar la decodificación de la firma", e, this);
        }
        return result;
    }

    @Override
    public ArrayListFirmasVO registrarFirma(String txtFirma, byte[] binDoc, byte[] tsaRegistro,
                                            byte[] ocspRegistro, OpcionesFirma opcionesRegistro)
        throws SleException {

        String logMsgPreffix = null;
        if(_log.isDebugEnabled()) {
            logMsgPreffix = new StringBuilder(".registrarFirma(").append(DebugOperations.toShortDebugString(txtFirma)).
                    append(", ").append(DebugOperations.toShortDebugString(binDoc)).
                    append(", ").append(DebugOperations.toShortDebugString(tsaRegistro)).
                    append(", ").append(DebugOperations.toShortDebugString(ocspRegistro)).
                    append(", ").append(opcionesRegistro).
                    append(", ").append(UUID.randomUUID().toString()).
                    append(") ").toString();
            _log.debug(new StringBuilder(logMsgPreffix).append("BEGIN"));
        }
        ArrayListFirmasVO result = null;

        // Opciones por defecto si no están inicializadas
        if (opcionesRegistro == null) {
            opcionesRegistro = new OpcionesFirma();
        }

        try {
            if (binDoc == null ||
                ((tsaRegistro == null || ocspRegistro == null) && (opcionesRegistro.isSolicitarSelloTiempo() || opcionesRegistro.isSolicitarValidacionCertificados()))) {
                // The signature is registered without the document when binDoc is null, or when
                // either the TSA or the OCSP data is missing while the options ask for a time
                // stamp or certificate validation. Otherwise the supplied data is used as it
                // stands.
                result = registrarFirma(txtFirma, binDoc, opcionesRegistro.getFechaValidacion());
            } else {
                // Without signature validation, tsaRegistro and ocspRegistro are only read for
                // information through obtenerInformacionFirma, which attaches txtFirma itself.
                if(opcionesRegistro.isSolicitarValidacionFirma()){
                    if (tsaRegistro == null && ocspRegistro == null) {
                        result = verificarFirma(txtFirma, binDoc, opcionesRegistro.getFechaValidacion());
                    }else{
                        result = verificarFirma(txtFirma, binDoc, tsaRegistro, ocspRegistro, null, opcionesRegistro.getFechaValidacion());
                    }
                }else{
                    result = obtenerInformacionFirma(txtFirma, binDoc, tsaRegistro, ocspRegistro, opcionesRegistro);
                }
            }

            if (result != null && !result.isEmpty() && result.getFirma() == null) {
                FirmaVO firmaVO = (FirmaVO) result.get(0);
                firmaVO.setFirma(txtFirma);
            }

            if(_log.isDebugEnabled()) {
                _log.debug(new StringBuilder(logMsgPreffix).append("END returning ").append(result));
            }
        } catch (SleException e) {
            _log.warn(new StringBuilder(String.valueOf(logMsgPreffix)).append(" No se ha podido completar la operación ").toString(), e);
            throw e;
        } catch (Exception e) {
            _log.warn(new StringBuilder(String.valueOf(logMsgPreffix)).append(" No se ha podido completar la operación ").toString(), e);
            throw new SleException("No se ha podido completar el registro de la firma ", e, this);
        }
        return result;
    }

    @Override
    public ArrayListFirmasVO registrarFirma(String firma, OpcionesFirma opcionesRegistro)
        throws SleException {

        String logMsgPreffix = null;
        if(_log.isDebugEnabled()) {
            logMsgPreffix = new StringBuilder(".registrarFirma(").append(DebugOperations.toShortDebugString(firma)).
                    append(", ").append(opcionesRegistro).
                    append(", ").append(UUID.randomUUID().toString()).
                    append(") ").toString();
            _log.debug(new StringBuilder(logMsgPreffix).append("BEGIN"));
        }
        ArrayListFirmasVO result = null;

        // Opciones por defecto si no están inicializadas
        if (opcionesRegistro == null) {
            opcionesRegistro = new OpcionesFirma();
        }

        try {
            result = registrarFirma(firma, opcionesRegistro.getFechaValidacion());

            if (result != null && !result.isEmpty() && result.getFirma() == null) {
                FirmaVO firmaVO = (FirmaVO) result.get(0);
                firmaVO.setFirma(firma);
            }

            if(_log.isDebugEnabled()) {
                _log.debug(new StringBuilder(logMsgPreffix).append("END returning ").append(result));
            }
        } catch (SleException e) {
            _log.warn(new StringBuilder(String.valueOf(logMsgPreffix)).append(" No se ha podido completar la operación ").toString(), e);
            throw e;
        } catch (Exception e) {
            _log.warn(new StringBuilder(String.valueOf(logMsgPreffix)).append(" No se ha podido completar la operación ").toString(), e);
            throw new SleException("No se ha podido completar el registro de la firma ", e, this);
        }
        return result;
    }

    // Sellado de tiempo no soportado: devuelve una firma vacía
    public FirmaVO sellarTiempo(byte[] binDoc, OpcionesFirma opcionesSellado)
            throws SleException {

        String logMsgPreffix = null;
        if(_log.isDebugEnabled()) {
            logMsgPreffix = new StringBuilder(".sellarTiempo(").append(DebugOperations.toShortDebugString(binDoc)).
                    append(", ").append(opcionesSellado).
                    append(", ").append(UUID.randomUUID().toString()).
                    append(") ").toString();
            _log.debug(new StringBuilder(logMsgPreffix).append("BEGIN"));
        }
        // Always returns a new FirmaVO, never null, whatever the input.
        FirmaVO result = new FirmaVO();
        // Logged at warn level even when debug is off, in which case the prefix reads "null".
        _log.warn(new StringBuilder(String.valueOf(logMsgPreffix)).append("END (NOT SUPPORTED) returning ").append(result));
        return result;
    }

    // Operaciones de la clase base
    protected abstract ArrayListFirmasVO registrarFirma(String txtFirma, byte[] binDoc, Date fechaValidacion)
        throws SleException;

    protected abstract ArrayListFirmasVO verificarFirma(String txtFirma, byte[] binDoc, Date fechaValidacion)
        throws SleException;

    protected abstract ArrayListFirmasVO verificarFirma(String txtFirma, byte[] binDoc, byte[] tsaValidar,
                                                        byte[] ocspValidar, String xmlResumen, Date fechaValidacion)
        throws SleException;

    protected abstract ArrayListFirmasVO registrarFirma(String txtFirma, Date fechaValidacion)
        throws SleException;

    protected abstract String firmaServidor(byte[] binDoc)
        throws Exception;

    protected abstract ArrayListFirmasVO obtenerInformacionFirma(String firma, Date fechaValidacion)
        throws SleException;

    protected byte[] createOcspZip(String[] ocspResponsesB64) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ZipOutputStream zipfile = new ZipOutputStream(bos);

        ZipEntry zipentry = null;
        // The index doubles as the entry name, so duplicate responses still get distinct entries.
        for(int i = 0; i < ocspResponsesB64.length; i++){
            String ocspResponseB64 = ocspResponsesB64[i];
            // Entries are named by position: "0", "1", "2"… An empty array yields a zip with no
            // entries, and a null array throws NullPointerException.
            zipentry = new ZipEntry(String.valueOf(i));
            zipfile.putNextEntry(zipentry);
            // Each response is stored as its text encoded with getWorkingEncoding(). Base64 text
            // is ASCII, so with ISO-8859-1 each character becomes exactly one byte.
            zipfile.write(toByteArray(ocspResponseB64));
        }
        zipfile.close();

        return bos.toByteArray();
    }

    protected String[] decodeOcspZip(byte[] zippedOcsps) throws IOException {
        if(zippedOcsps == null){
            // A null input gives null, not an empty array.
            return null;
        }
        ZipInputStream zipfile = new ZipInputStream(new ByteArrayInputStream(zippedOcsps));

        ZipEntry zipentry = null;
        List<String> result = new LinkedList<String>();
        while ((zipentry = zipfile.getNextEntry()) != null) {
            byte[] data = new byte[BUFFER];
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int count;
            // An entry of any size is read in BUFFER-sized chunks and joined. For example, a 20 KB
            // entry takes reads of 8, 8 and 4 KB.
            while ((count = zipfile.read(data, 0, BUFFER)) != -1) {
                bos.write(data, 0, count);
            }
            bos.flush();

            byte[] binaryOcspResponse = bos.toByteArray();
            // This must use the same encoding as createOcspZip, or the Base64 text will not
            // round-trip.
            String b64OcspResponse = toStringFromBytes(binaryOcspResponse);
            // Entries that fail BasicValidations.isNotEmpty are dropped, so the array may be
            // shorter than the number of zip entries.
            if (BasicValidations.isNotEmpty(b64OcspResponse)) {
                result.add(b64OcspResponse);
            } else {
                _log.warn(".decodeOcspZip() Ignoring empty entry " + zipentry.getName() + " with size " + zipentry.getSize() + "...");
            }
        }
        zipfile.close();

        // The order follows the zip entries, which is the order createOcspZip wrote them.
        return result.toArray(new String[result.size()]);
    }
}
