/* Sustituto (stand-in) de es.gob.afirma.callbacks.CachePasswordCallback (cliente antiguo de @firma):
   PasswordCallback que ya contiene la contraseña indicada. */
package es.gob.afirma.callbacks;

import javax.security.auth.callback.PasswordCallback;

public class CachePasswordCallback extends PasswordCallback {

    private static final long serialVersionUID = 1L;

    public CachePasswordCallback(char[] contrasena) {
        super("Contraseña del almacén", false);
        setPassword(contrasena);
    }
}
