/* Sustituto (stand-in) de es.gob.afirma.keystores.AOKeyStoreManagerFactory (cliente antiguo de
   @firma): abre un almacén JKS, JCEKS o PKCS12 de fichero con la contraseña del callback. */
package es.gob.afirma.keystores;

import es.gob.afirma.exceptions.AOCancelledOperationException;
import es.gob.afirma.exceptions.AOException;
import es.gob.afirma.misc.AOConstants;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import javax.security.auth.callback.PasswordCallback;

public final class AOKeyStoreManagerFactory {

    private AOKeyStoreManagerFactory() {
    }

    /**
     * @param biblioteca biblioteca PKCS#11; los almacenes de fichero no la usan (el proyecto pasa null).
     * @param padre ventana padre de los diálogos; no se usa (el proyecto pasa null).
     */
    public static AOKeyStoreManager getAOKeyStoreManager(AOConstants.AOKeyStore tipo, String ruta, String biblioteca,
            PasswordCallback contrasena, Object padre) throws AOException {
        if (tipo == null) {
            throw new AOException("Tipo de almacén no soportado");
        }
        if (ruta == null) {
            throw new AOException("No se ha indicado la ruta del almacén");
        }
        char[] clave = contrasena == null ? null : contrasena.getPassword();
        if (clave == null) {
            throw new AOCancelledOperationException("No se ha proporcionado la contraseña del almacén");
        }
        try (InputStream entrada = new FileInputStream(ruta)) {
            KeyStore almacen = KeyStore.getInstance(tipo.getTipo());
            almacen.load(entrada, clave);
            return new AOKeyStoreManager(almacen);
        } catch (Exception e) {
            throw new AOException("No se pudo abrir el almacén " + tipo.getTipo() + " " + ruta + ": " + e.getMessage(), e);
        }
    }
}
