/* Sustituto (stand-in) de es.gob.afirma.exceptions.AOCancelledOperationException (cliente antiguo de
   @firma): la operación se canceló porque no se proporcionó la contraseña. */
package es.gob.afirma.exceptions;

public class AOCancelledOperationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public AOCancelledOperationException(String mensaje) {
        super(mensaje);
    }
}
