package es.seltedor.merlin.licitacion.commons.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Configuración de un cliente: el fichero {@code <clientId>.properties} (para un cliente nulo,
 * {@code plataformapki.properties}) de la carpeta indicada por la propiedad del sistema
 * {@code sle.config.dir}. El fichero se lee en cada llamada a {@link #forClientId(String)}.
 */
public class SleConfigurationManager {

    /** Propiedad del sistema con la carpeta de los ficheros de configuración. */
    public static final String CARPETA_CONFIGURACION = "sle.config.dir";

    private static final String FICHERO_DEFECTO = "plataformapki";

    private static final Logger _log = Logger.getLogger(SleConfigurationManager.class);

    private final Properties propiedades = new Properties();

    private SleConfigurationManager(File fichero) {
        if (fichero.isFile()) {
            try (InputStream is = new FileInputStream(fichero)) {
                propiedades.load(is);
            } catch (IOException e) {
                _log.error(".SleConfigurationManager() No se ha podido leer la configuración " + fichero, e);
            }
        } else {
            _log.warn(".SleConfigurationManager() No existe el fichero de configuración " + fichero);
        }
    }

    public static SleConfigurationManager forClientId(String clientId) {
        String carpeta = System.getProperty(CARPETA_CONFIGURACION, ".");
        String nombre = (clientId != null ? clientId : FICHERO_DEFECTO) + ".properties";
        return new SleConfigurationManager(new File(carpeta, nombre));
    }

    /** Valor de la clave sin espacios alrededor, o null si no está definida o está vacía. */
    public String getStringParameter(String clave) {
        String valor = propiedades.getProperty(clave);
        return valor != null && !valor.trim().isEmpty() ? valor.trim() : null;
    }

    public String getStringParameter(String clave, String valorDefecto) {
        String valor = getStringParameter(clave);
        return valor != null ? valor : valorDefecto;
    }

    public Integer getIntegerParameter(String clave, Integer valorDefecto) {
        String valor = getStringParameter(clave);
        if (valor == null) {
            return valorDefecto;
        }
        try {
            return Integer.valueOf(valor);
        } catch (NumberFormatException e) {
            _log.warn(".getIntegerParameter(" + clave + ") Valor no numérico: " + valor);
            return valorDefecto;
        }
    }

    /** Valores de la clave separados por comas, o null si no está definida. */
    public String[] getStringArrayParameter(String clave) {
        String valor = getStringParameter(clave);
        if (valor == null) {
            return null;
        }
        List<String> valores = new ArrayList<String>();
        for (String parte : valor.split(",")) {
            if (!parte.trim().isEmpty()) {
                valores.add(parte.trim());
            }
        }
        return valores.toArray(new String[valores.size()]);
    }
}
