/* Sustituto (stand-in) de es.gob.afirma.exceptions.AOException (cliente antiguo de @firma): error de
   una operación del cliente (acceso al almacén, firma). */
package es.gob.afirma.exceptions;

public class AOException extends Exception {

    private static final long serialVersionUID = 1L;

    public AOException(String mensaje) {
        super(mensaje);
    }

    public AOException(String mensaje, Throwable causa) {
        super(mensaje, causa);
    }
}
