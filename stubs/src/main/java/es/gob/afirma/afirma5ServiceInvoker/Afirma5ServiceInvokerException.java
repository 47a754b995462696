/* Sustituto (stand-in) de es.gob.afirma.afirma5ServiceInvoker.Afirma5ServiceInvokerException (Integr@):
   fallo al invocar un servicio DSS de @firma (sin configuración, sin conexión o respuesta HTTP no 200). */
package es.gob.afirma.afirma5ServiceInvoker;

public class Afirma5ServiceInvokerException extends Exception {

    private static final long serialVersionUID = 1L;

    public Afirma5ServiceInvokerException(String mensaje) {
        super(mensaje);
    }

    public Afirma5ServiceInvokerException(String mensaje, Throwable causa) {
        super(mensaje, causa);
    }
}
