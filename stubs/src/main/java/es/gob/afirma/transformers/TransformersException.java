/* Sustituto (stand-in) de es.gob.afirma.transformers.TransformersException (Integr@): error al generar
   la petición XML de un servicio DSS de @firma o al interpretar su respuesta. */
package es.gob.afirma.transformers;

public class TransformersException extends Exception {

    private static final long serialVersionUID = 1L;

    public TransformersException(String mensaje) {
        super(mensaje);
    }

    public TransformersException(String mensaje, Throwable causa) {
        super(mensaje, causa);
    }
}
