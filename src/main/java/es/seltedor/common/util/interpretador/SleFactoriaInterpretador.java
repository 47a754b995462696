package es.seltedor.common.util.interpretador;

import es.seltedor.common.util.interpretador.logger.AdaptadorLog4j;

/**
 * Factoría de los intérpretes de certificados de la aplicación. Sólo hay un intérprete, que se
 * devuelve para cualquier tipo.
 */
public class SleFactoriaInterpretador implements FactoriaInterpretador {

    private final AdaptadorLog4j log;

    public SleFactoriaInterpretador(AdaptadorLog4j log) {
        this.log = log;
    }

    @Override
    public InterpretadorCertificados getInterpretadorCertificados(String tipo) {
        return new InterpretadorCertificados(log);
    }
}
