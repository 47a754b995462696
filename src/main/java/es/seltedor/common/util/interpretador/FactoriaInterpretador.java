package es.seltedor.common.util.interpretador;

/**
 * Factoría de intérpretes de certificados.
 */
public interface FactoriaInterpretador {

    /**
     * @param tipo tipo de intérprete; null es el intérprete por defecto.
     */
    InterpretadorCertificados getInterpretadorCertificados(String tipo);
}
