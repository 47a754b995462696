package es.seltedor.sle.commons.pki.utils;

import es.seltedor.merlin.licitacion.commons.utils.SleConfigurationManager;
import es.seltedor.merlin.licitacion.exceptions.SleException;

import java.io.IOException;

/**
 * Esta clase nos permite leer propiedades de la configuración
 * */
public class Propiedades {

	/**
	 * Each constant holds a key name without the PLATPKI_ prefix. The prefix is added only when
	 * the value is read through recuperarPropiedad.
	 */
	public static final String RUTA_TRUSTSTORE="RUTA_TRUSTSTORE";
	public static final String RUTA_KEYSTORE="RUTA_KEYSTORE";
	public static final String PASS_KEYSTORE="PASS_KEYSTORE";
	public static final String PASS_TRUSTSTORE="PASS_TRUSTSTORE";
	public static final String TSA_URL="TSA_URL";
	public static final String TSA_USERNAME="TSA_USERNAME";
	public static final String TSA_PASSWD="TSA_PASSWD";

    /**
     * This is the same key text as RUTA_TRUSTSTORE, so both names read one setting.
     * TRUSTSTORE_PASS and PASS_TRUSTSTORE work the same way.
     */
    public static final String TRUSTSTORE_PATH = RUTA_TRUSTSTORE;
    public static final String TRUSTSTORE_TYPE = "TRUSTSTORE_TYPE";
    
    /**
     * The *_DEFAULT values are not used by recuperarPropiedad. A caller has to substitute them
     * when the setting is absent.
     */
    public static final String TRUSTSTORE_TYPE_DEFAULT = "JKS";
    public static final String TRUSTSTORE_PASS = PASS_TRUSTSTORE;

    public static final String TSA_REQUIRECERT = "TSA_REQUIRECERT";

    public static final boolean TSA_REQUIRECERT_DEFAULT = false;
    public static final String TSA_POLICY = "TSA_POLICY";

    public static final String TSA_POLICY_DEFAULT = "0.4.0.2023.1.1";
    public static final String TSA_TIMEOUT = "TSA_TIMEOUT";

    public static final Integer TSA_TIMEOUT_DEFAULT = 3000;
	
	public static final String URL_SW_CRYPTO="URL_WEBSERVICES_DLLCRYPTO"; // URL del servicio de Crypto-Service de SeltedorDictum
	public static final String URL_SW_ASF="URL_WEBSERVICE_ASF"; // URL del WS de ASF de SeltedorDictum (servicio firma en servidor)  
	public static final String INVOKING_APP_ASF="INVOKING_APP_ASF"; // Alias de la APP de ASF
	public static final String INVOKING_APP_AFIRMA="INVOKING_APP_AFIRMA"; // Alias de la APP de AFIRMA
	public static final String INVOKING_APP_AFIRMA_BACKUP="INVOKING_APP_AFIRMA_BACKUP"; // Alias de la APP de AFIRMA de respaldo
	public static final String URL_SW_AFIRMA="URL_WEBSERVICE_AFIRMA"; // URL del WS de AfirmaFirma de SeltedorDictum (servicio firma en servidor)  
	public static final String URL_SW_AFIRMA_BACKUP="URL_WEBSERVICE_AFIRMA_BACKUP"; // URL del WS de AfirmaFirma de SeltedorDictum (servicio firma en servidor)  

	public static final String AFIRMA_IDAPLIC="ID_APLIC"; // Identificador de la aplicación en AfirmaFirma
	public static final String AFIRMA_MODO_VALIDACION="MODO_VAL_CERT";
	public static final String AFIRMA_OBTENER_CERT="OBTENER_INFO_CERT";
	public static final String AFIRMA_VERSION="VERSI0N_SW"; 
	
	public static final String TIPO_ALMACEN="STORETYPE"; // Tipo de Almacen para Crypto/ASF
	public static final String ALIAS="ALIAS_CERTIFICADO"; // alias para Crypto
	public static final String ALIAS_ASF="ALIAS_SERVIDOR"; // alias para ASF 
	public static final String TIMEOUT="TIMEOUT"; // timeout
	public static final String ALIAS_SERVIDOR_AFIRMA="ALIAS_SERVIDOR_AFIRMA"; // alias para AFIRMA 
	public static final String CLIENTE_DEFECTO="CLIENTE_DEFECTO"; // Cliente por defecto
	
	public static final String FIRMA_SERVIDOR_ASF_HASTA="FIRMA_SERVIDOR_ASF_HASTA"; // En caso de cambio de cliente firma en servidor
	public static final String VERIFICACION_ASF_HASTA="VERIFICACION_ASF_HASTA"; //  En caso de cambio de cliente verificacion en servidor
	public static final String REGISTRO_ASF_HASTA="REGISTRO_ASF_HASTA"; //  En caso de cambio de cliente registro en servidor
	
	public static final String CLASE_RESPUESTA_SW="CLASE_RESPUESTA_SW";
	
	public static final String OPERACION_VERIFICACION_FIRMA="OPERACION_VERIFICACION_FIRMA"; // Indicar la def de operacio en la clase de respuesta de verificacio
    public static final String OPERACION_FIRMA="OPERACION_FIRMA";

    public static final String ELEVACION_FIRMA="ELEVACION_FIRMA";
    public static final String TIPO_ELEVACION="TIPO_ELEVACION";

    public static final String SELLAR_TIEMPO="SELLAR_TIEMPO";
    
    public static final String REINTENTAR_SW_BACKUP="REINTENTAR_SW_BACKUP";
    
    public static final String OCSP_PROVIDERS = "OCSP_PROVIDERS";
    public static final String OCSP_PROVIDER_DEFAULTURL = "OCSP_DEFAULTURL";
    /**
     * These keys end in '.', so on their own they are incomplete. Whatever text is appended, the
     * PLATPKI_ prefix still goes in front, e.g. "OCSP_URL.x" is read as "PLATPKI_OCSP_URL.x".
     */
    public static final String OCSP_PROVIDER_URL_PREFIX = "OCSP_URL.";
    public static final String OCSP_PROVIDER_TIMEOUT_PREFIX = "OCSP_TIMEOUT.";
    public static final String OCSP_PROVIDER_USERNAME_PREFIX = "OCSP_USERNAME.";
    public static final String OCSP_PROVIDER_PASSWORD_PREFIX = "OCSP_PASSWORD.";
    public static final String OCSP_PROVIDER_ALIASES_PREFIX = "OCSP_ALIASES.";
    
    /**
     * This key ends in '.' like the *_PREFIX keys above, even though its name lacks that suffix.
     */
    public static final String OCSP_PATH_STORE = "OCSP_PATH_STORE.";
    public static final String OCSP_SIGNER_ALIAS_PREFIX = "OCSP_SIGNER_ALIAS.";
    public static final String OCSP_SIGNER_PASS_PREFIX = "OCSP_SIGNER_PASS.";
    public static final String OCSP_STORE_TYPE_PREFIX = "OCSP_STORE_TYPE.";
    public static final String OCSP_STORE_PASS_PREFIX = "OCSP_STORE_PASS.";
	
	/* Los parametros se han de leer de la configuración common con un PREFIJO PLATPKI_ para no sobreescribir parametros de la aplicación */
	public static final String PROPERTIES_PREFIX="PLATPKI_";
	// Guarda el nombre de una clave asociada al customer donde están las propiedades de configuración
	private String clientId=null;
	
	/** Constructor */
	public Propiedades(){
		
	}
	
	/** Constructor 
	 * @param clientId Nombre de la clave en donde se obtienen las propiedades de la configuración
	 * */
	public Propiedades(String clientId){
		// The value is passed to SleConfigurationManager.forClientId on every lookup.
		this.clientId=clientId;
	}
	
	/** Método para obtener el valor de una propiedad
	 * @throws SleException 
	 * @throws IOException 
	 * */
	public String recuperarPropiedad(String propiedad) throws IOException, SleException{
		// Builds the full key by putting PLATPKI_ in front of the given name, so "TSA_URL" is read
		// as "PLATPKI_TSA_URL". The configuration for clientId is fetched again on every call.
		// When the no-argument constructor was used, clientId is still null at this point. No
		// default is applied here: the value is returned exactly as getStringParameter gives it.
		SleConfigurationManager cfg = SleConfigurationManager.forClientId(clientId);
		StringBuilder propDef = new StringBuilder(PROPERTIES_PREFIX);
		propDef.append(propiedad);
		final String value = cfg.getStringParameter(propDef.toString());
		return value;
	}
}
