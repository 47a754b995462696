package es.seltedor.sle.commons.pki.utils;

import es.seltedor.merlin.licitacion.commons.utils.SleConfigurationManager;
import es.seltedor.merlin.licitacion.exceptions.SleException;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Clase auxiliar para la recuperación de las propiedades.
 */
public class Propiedades
{
    /** Propiedad PLATPKI_RUTA_TRUSTSTORE. Truststore del usuario. */
    public static final String RUTA_TRUSTSTORE   = "RUTA_TRUSTSTORE";
    
    /** Propiedad PLATPKI_RUTA_KEYSTORE. Ruta de acceso al keystore. */
    public static final String RUTA_KEYSTORE   = "RUTA_KEYSTORE";
    
    /** Propiedad PLATPKI_PASS_KEYSTORE. Contraseña del keystore. */
    public static final String PASS_KEYSTORE   = "PASS_KEYSTORE";

    /** Propiedad PLATPKI_PASS_TRUSTSTORE. Contraseña del truststore del usuario. */
    public static final String PASS_TRUSTSTORE   = "PASS_TRUSTSTORE";
    
    /** Propiedad PLATPKI_TSA_URL. Dirección de acceso al servicio de sellado de tiempo. */
    public static final String TSA_URL   = "TSA_URL";
    
    /** Propiedad PLATPKI_TSA_USERNAME. Usuario para el acceso al servicio de sellado de tiempo. */
    public static final String TSA_USERNAME = "TSA_USERNAME";
    
    /** Propiedad PLATPKI_TSA_PASSWD. Password asociado al acceso al servicio de sellado de tiempo.*/
    public static final String TSA_PASSWD = "TSA_PASSWD" ;
    

    
    
    /** Propiedad PLATPKI_RUTA_TRUSTSTORE. Path hasta el truststore del usuario que se utilizará para la validación del certificado del usuario. */
    public static final String TRUSTSTORE_PATH = "RUTA_TRUSTSTORE";

    /** Propiedad PLATPKI_TRUSTSTORE_TYPE. Tipo de truststore. */
    public static final String TRUSTSTORE_TYPE = "TRUSTSTORE_TYPE";
    
    /**
     * recuperarPropiedad does not apply this or any other default; callers must fall back to it
     * when the property is unset.
     */
    public static final String TRUSTSTORE_TYPE_DEFAULT = "JKS";

    /** Propiedad PLATPKI_PASS_TRUSTSTORE. Contraseña del truststore del usuario. */
    public static final String TRUSTSTORE_PASS = "PASS_TRUSTSTORE";

    /** Propiedad PLATPKI_TSA_REQUIRECERT. Requerir el certificado TSA cuando se contactan los TSP para sellados de tiempos. Valores: true, false. */
    public static final String TSA_REQUIRECERT = "TSA_REQUIRECERT";
    
    /** Por defecto, no requerir el certificado. */
    public static final boolean TSA_REQUIRECERT_DEFAULT = false;

    /** Propiedad PLATPKI_TSA_POLICY. Identificador de la política del TSA que se utilizará para obtener los sellados de tiempo. */
    public static final String TSA_POLICY = "TSA_POLICY";
    /**
     * Default TSA policy identifier in dotted OID form, used when TSA_POLICY is not configured.
     */
    public static final String TSA_POLICY_DEFAULT = "0.4.0.2023.1.1";

    /** Propiedad PLATPKI_TSA_TIMEOUT. Tiempo (en milisegundos) durante el cual Platpki esperará hasta que deje de intentar contactar con el TSP. */
    public static final String TSA_TIMEOUT = "TSA_TIMEOUT";
    
    /** 3 segundos. */
    public static final Integer TSA_TIMEOUT_DEFAULT = 3000;

    /** Propiedad PLATPKI_URL_WEBSERVICES_DLLCRYPTO. Especifica la URL de acceso al servicio web del Software Criptográfico (DLLCrypto). */
    public static final String URL_SW_CRYPTO = "URL_WEBSERVICES_DLLCRYPTO";
    
    /** Propiedad PLATPKI_URL_WEBSERVICE_ASF. Especifica la URL de acceso al servicio web del ASF. */
    public static final String URL_SW_ASF = "URL_WEBSERVICE_ASF";
    
    /** Propiedad PLATPKI_INVOKING_APP_ASF. Especifica el invocador del servicio ASF. */
    public static final String INVOKING_APP_ASF = "INVOKING_APP_ASF";

    /** Propiedad PLATPKI_INVOKING_APP_AFIRMA. Especifica el invocador del servicio AFIRMA. */
    public static final String INVOKING_APP_AFIRMA = "INVOKING_APP_AFIRMA";

    /** Propiedad PLATPKI_INVOKING_APP_AFIRMA_BACKUP. Especifica el invocador del servicio AFIRMA BACKUP. */
    public static final String INVOKING_APP_AFIRMA_BACKUP = "INVOKING_APP_AFIRMA_BACKUP";

    /** Propiedad PLATPKI_URL_WEBSERVICE_AFIRMA. Especifica la URL del servicio de validación de Afirma.*/
    public static final String URL_SW_AFIRMA = "URL_WEBSERVICE_AFIRMA";

    /**
     * Read as PLATPKI_URL_WEBSERVICE_AFIRMA_BACKUP, alongside URL_SW_AFIRMA.
     */
    public static final String URL_SW_AFIRMA_BACKUP = "URL_WEBSERVICE_AFIRMA_BACKUP";

    public static final String AFIRMA_IDAPLIC = "ID_APLIC";

    public static final String AFIRMA_MODO_VALIDACION = "MODO_VAL_CERT";

    public static final String AFIRMA_OBTENER_CERT = "OBTENER_INFO_CERT";

    /**
     * The key is spelled with the digit zero, so the configuration entry must be
     * PLATPKI_VERSI0N_SW exactly.
     */
    public static final String AFIRMA_VERSION = "VERSI0N_SW";

    /** Propiedad PLATPKI_STORETYPE. Indica el tipo de almacén del certificado de firma. */
    public static final String TIPO_ALMACEN = "STORETYPE";

    /** Propiedad PLATPKI_ALIAS_CERTIFICADO. Alias del certificado dentro de los almacenes. */
    public static final String ALIAS = "ALIAS_CERTIFICADO";
    
    /** Propiedad PLATPKI_ALIAS_SERVIDOR. Certificado de firma para almacenes SW. */
    public static final String ALIAS_ASF = "ALIAS_SERVIDOR";
    
    /** Propiedad PLATPKI_TIMEOUT. Indica en milisegundos el tiempo que se esperará para ejecutar una operación criptográfica. */
    public static final String TIMEOUT = "TIMEOUT";

    /** Propiedad PLATPKI_ALIAS_SERVIDOR_AFIRMA. Alias servidor afirma. */
    public static final String ALIAS_SERVIDOR_AFIRMA = "ALIAS_SERVIDOR_AFIRMA";

    /** Propiedad PLATPKI_CLIENTE_DEFECTO. Indica si PlatPKI puede utilizar la firma servidor del cliente por
     * defecto, entendiendo éste como el cliente sin credenciales de acceso.
     * Esta propiedad puede tener dos valores discretos: true o false. */
    public static final String CLIENTE_DEFECTO = "CLIENTE_DEFECTO";
    
    /** Propiedad PLATPKI_FIRMA_SERVIDOR_ASF_HASTA. Indica hasta qué fecha PlatPKI considera firma servidor de ASF. Valor: AAAAMMDD.*/
    public static final String FIRMA_SERVIDOR_ASF_HASTA = "FIRMA_SERVIDOR_ASF_HASTA";
    
    /** Propiedad PLATPKI_VERIFICACION_ASF_HASTA. Indica hasta qué fecha PlatPKI intentará verificar firmas ASF.
     * Valor: AAAAMMDD. */
    public static final String VERIFICACION_ASF_HASTA = "VERIFICACION_ASF_HASTA";
    
    /** Propiedad PLATPKI_REGISTRO_ASF_HASTA. Indica hasta qué fecha se debe estar registrando todas las firmas ASF
     * generadas por PlatPKI. Valor: AAAAMMDD.*/
    public static final String REGISTRO_ASF_HASTA = "REGISTRO_ASF_HASTA";
    
    /**
     * Like every constant here, these hold the key without the PLATPKI_ prefix; recuperarPropiedad
     * adds it.
     */
    public static final String CLASE_RESPUESTA_SW = "CLASE_RESPUESTA_SW";
    
    public static final String OPERACION_VERIFICACION_FIRMA = "OPERACION_VERIFICACION_FIRMA";
    
    public static final String OPERACION_FIRMA = "OPERACION_FIRMA";

    public static final String ELEVACION_FIRMA = "ELEVACION_FIRMA";

    public static final String TIPO_ELEVACION = "TIPO_ELEVACION";

    public static final String SELLAR_TIEMPO = "SELLAR_TIEMPO";
    
    public static final String REINTENTAR_SW_BACKUP = "REINTENTAR_SW_BACKUP";

    /**
     * Read as a single key, PLATPKI_OCSP_PROVIDERS.
     */
    public static final String OCSP_PROVIDERS = "OCSP_PROVIDERS";

    public static final String OCSP_PROVIDER_DEFAULTURL = "OCSP_DEFAULTURL";

    /**
     * Keys ending in a dot are prefixes: the caller appends a suffix, so OCSP_URL. plus "x" is
     * read as PLATPKI_OCSP_URL.x. The same applies down to OCSP_STORE_PASS.
     */
    public static final String OCSP_PROVIDER_URL_PREFIX = "OCSP_URL.";

    public static final String OCSP_PROVIDER_TIMEOUT_PREFIX = "OCSP_TIMEOUT.";

    public static final String OCSP_PROVIDER_USERNAME_PREFIX = "OCSP_USERNAME.";

    public static final String OCSP_PROVIDER_PASSWORD_PREFIX = "OCSP_PASSWORD.";

    public static final String OCSP_PROVIDER_ALIASES_PREFIX = "OCSP_ALIASES.";

    public static final String OCSP_PATH_STORE = "OCSP_PATH_STORE.";

    public static final String OCSP_SIGNER_ALIAS_PREFIX = "OCSP_SIGNER_ALIAS.";

    public static final String OCSP_SIGNER_PASS_PREFIX = "OCSP_SIGNER_PASS.";

    public static final String OCSP_STORE_TYPE_PREFIX = "OCSP_STORE_TYPE.";

    public static final String OCSP_STORE_PASS_PREFIX = "OCSP_STORE_PASS.";

    /** Fichero de configuración del cliente por defecto (sin identificador de cliente). */
    public static final String FICHERO = "/plataformapki.properties";

    public static final String NIVEL_LOG = "NIVEL_LOG";

    public static final String INVOKING_APP = "INVOKING_APP";

    public static final String URL_VIAFIRMA = "URL_VIAFIRMA";

    public static final String URL_VIAFIRMA_WS = "URL_VIAFIRMA_WS";

    public static final String API_KEY = "API_KEY";

    public static final String API_PASS = "API_PASS";

    public static final String CERTALIAS = "CERTALIAS";

    public static final String CERTPASS = "CERTPASS";

    /**
     * Prepended to every key, which is why the documented names read PLATPKI_X while the constants
     * hold only X.
     */
    public static final String PROPERTIES_PREFIX = "PLATPKI_";


    private static final Logger _log = Logger.getLogger(Propiedades.class);

    /** Contiene el CLIENTE_ID que se usará para la recuperación de las propiedades. */
    private String clientId = null;

    /**
     * clientId stays null and is passed as is to SleConfigurationManager.forClientId.
     */
    public Propiedades()
    {
    }

    public Propiedades(String clientId)
    {
        this.clientId = clientId;
    }

    /**
     * Recupera de la configuración del cliente la propiedad indicada, con el prefijo PLATPKI_.
     */
    public String recuperarPropiedad(String propiedad) throws IOException, SleException
    {
        // The configuration is looked up again on every call; nothing is cached in this class.
        SleConfigurationManager cfg = SleConfigurationManager.forClientId(clientId);
        // Example: recuperarPropiedad(TSA_URL) reads "PLATPKI_TSA_URL".
        return cfg.getStringParameter(PROPERTIES_PREFIX + propiedad);
    }
}
