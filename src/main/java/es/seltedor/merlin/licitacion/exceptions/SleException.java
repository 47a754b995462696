package es.seltedor.merlin.licitacion.exceptions;

/**
 * Excepción de la aplicación de licitación: operación, mensaje y código de error.
 */
public class SleException extends Exception {

    private static final long serialVersionUID = 1L;

    /** No se ha suministrado ningún certificado. */
    public static final int NO_HAY_CERTIFICADOS = 1;

    /** Error en el acceso a la plataforma PKI. */
    public static final int ERROR_ACCESO_PKI = 2;

    private String operacion;
    private int codigo;

    public SleException(String mensaje) {
        super(mensaje);
    }

    public SleException(String operacion, String mensaje) {
        super(mensaje);
        this.operacion = operacion;
    }

    public SleException(String operacion, String mensaje, int codigo) {
        this(operacion, mensaje);
        this.codigo = codigo;
    }

    /**
     * @param origen objeto en el que se produjo el error; se indica en el mensaje.
     */
    public SleException(String mensaje, Throwable causa, Object origen) {
        super(mensaje + (origen != null ? " [" + origen.getClass().getSimpleName() + "]" : ""), causa);
    }

    public String getOperacion() {
        return operacion;
    }

    public int getCodigo() {
        return codigo;
    }
}
