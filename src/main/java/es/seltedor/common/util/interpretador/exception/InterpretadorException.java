package es.seltedor.common.util.interpretador.exception;

/**
 * No se han podido interpretar los datos de un certificado.
 */
public class InterpretadorException extends Exception {

    private static final long serialVersionUID = 1L;

    public InterpretadorException(String mensaje) {
        super(mensaje);
    }

    public InterpretadorException(String mensaje, Throwable causa) {
        super(mensaje, causa);
    }
}
