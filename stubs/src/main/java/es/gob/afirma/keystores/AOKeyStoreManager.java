/* Sustituto (stand-in) de es.gob.afirma.keystores.AOKeyStoreManager (cliente antiguo de @firma):
   acceso a los alias, claves privadas y certificados de un java.security.KeyStore abierto. */
package es.gob.afirma.keystores;

import es.gob.afirma.exceptions.AOCancelledOperationException;
import es.gob.afirma.exceptions.AOException;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;

import javax.security.auth.callback.PasswordCallback;

/**
 * Alias names are copied once when the object is built, so entries added to the KeyStore later are
 * never listed, and getAliases returns a fresh copy on every call. getKeyEntry needs a non-null
 * password; without one it throws the unchecked AOCancelledOperationException.
 */
public class AOKeyStoreManager {

    private final KeyStore almacen;
    private final String[] alias;

    AOKeyStoreManager(KeyStore almacen) throws KeyStoreException {
        this.almacen = almacen;
        this.alias = Collections.list(almacen.aliases()).toArray(new String[0]);
    }

    public String[] getAliases() {
        return alias.clone();
    }

    /** Devuelve null si el alias no existe. */
    public KeyStore.PrivateKeyEntry getKeyEntry(String nombre, PasswordCallback contrasena) throws AOException {
        char[] clave = contrasena == null ? null : contrasena.getPassword();
        if (clave == null) {
            throw new AOCancelledOperationException("No se ha proporcionado la contraseña de la clave " + nombre);
        }
        KeyStore.Entry entrada;
        try {
            entrada = almacen.getEntry(nombre, new KeyStore.PasswordProtection(clave));
        } catch (Exception e) {
            throw new AOException("No se pudo obtener la clave privada " + nombre + ": " + e.getMessage(), e);
        }
        if (entrada != null && !(entrada instanceof KeyStore.PrivateKeyEntry)) {
            throw new AOException("El alias " + nombre + " no contiene una clave privada");
        }
        return (KeyStore.PrivateKeyEntry) entrada;
    }

    /** Devuelve null si el alias no existe o no tiene un certificado X.509. */
    public X509Certificate getCertificate(String nombre) {
        try {
            Certificate cert = almacen.getCertificate(nombre);
            return cert instanceof X509Certificate ? (X509Certificate) cert : null;
        } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
        }
    }
}
