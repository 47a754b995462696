package es.seltedor.sle.commons.pki.utils;

import es.seltedor.common.util.configuration.ConfigurationManager;
import es.seltedor.merlin.licitacion.commons.utils.ApplicationContextProvider;
import es.seltedor.merlin.licitacion.exceptions.SleException;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Reads platform settings through ConfigurationManager. The public constants are key names without
 * the prefix, which recuperarPropiedad adds.
 */
public class Propiedades {

	public final static String FICHERO					    = "/plataformapki.properties";
	public final static String RUTA_TRUSTSTORE	            = "RUTA_TRUSTSTORE";
	public final static String RUTA_KEYSTORE	            = "RUTA_KEYSTORE";
	public final static String PASS_KEYSTORE		        = "PASS_KEYSTORE";
	public final static String PASS_TRUSTSTORE	            = "PASS_TRUSTSTORE";
    public final static String NIVEL_LOG                    = "NIVEL_LOG";
	public final static String URL_SW_CRYPTO                = "URL_WEBSERVICES_DLLCRYPTO";
    public final static String URL_SW_ASF                   = "URL_WEBSERVICE_ASF";
	public final static String INVOKING_APP		            = "INVOKING_APP";
    public final static String URL_SW_AFIRMA                = "URL_WEBSERVICE_AFIRMA";
    public final static String AFIRMA_IDAPLIC               = "ID_APLIC";
    public final static String AFIRMA_MODO_VALIDACION       = "MODO_VAL_CERT";
    public final static String AFIRMA_OBTENER_CERT          = "OBTENER_INFO_CERT";
    public final static String AFIRMA_VERSION               = "VERSI0N_SW";
	public final static String TIPO_ALMACEN			        = "STORETYPE";
	public final static String ALIAS                		= "ALIAS_CERTIFICADO";
    public final static String ALIAS_ASF                	= "ALIAS_SERVIDOR";
	public final static String TIMEOUT				        = "TIMEOUT";
    public final static String CLASE_RESPUESTA_SW			= "CLASE_RESPUESTA_SW";
    public final static String OPERACION_VERIFICACION_FIRMA	= "OPERACION_VERIFICACION_FIRMA";
    public final static String OPERACION_FIRMA				= "OPERACION_FIRMA";
    public final static String URL_VIAFIRMA					= "URL_VIAFIRMA";
    public final static String URL_VIAFIRMA_WS				= "URL_VIAFIRMA_WS";
        public final static String API_KEY				= "API_KEY";
        public final static String API_PASS				= "API_PASS";
        public final static String CERTALIAS                                    ="CERTALIAS";
        public final static String CERTPASS                                     ="CERTPASS";

        /**
         * Prepended to every key, e.g. TIMEOUT is read as "PLATPKI_TIMEOUT".
         */
        private static final String PROPERTIES_PREFIX            = "PLATPKI_";
        private static final Logger _log = Logger.getLogger ( Propiedades.class );

        private String clientId = null;



        /**
         * Default constructor. The client id is guessed when a property is read
         */
        public Propiedades() {}


        /**
         * Fixes the client for every lookup. Passing null behaves like the default constructor.
         */
        public Propiedades(String clientId) {
            this.clientId = clientId;
        }

	/**
 	* Recuperar el valor de una propiedad de configuracion
 	*
 	* 		@param propiedad, cadena con el nombre de la propiedad a leer
 	* 		@return cadena con el valor de la propiedad
 	*/
        public String recuperarPropiedad(String propiedad) throws IOException, SleException {
            // Without a client id, the client is resolved on every call rather than once, so one
            // instance reads whatever client guessCurrentClientId returns at that moment.
            return ConfigurationManager.getInstance(
                    clientId != null ? clientId : ApplicationContextProvider.guessCurrentClientId()
                    ).getStringParameter(PROPERTIES_PREFIX + propiedad);
	}//recuperarPropiedad


}//class
