/* Sustituto (stand-in) de es.gob.afirma.misc.AOConstants (cliente antiguo de @firma): tipos de
   almacén de claves, con el tipo de java.security.KeyStore que corresponde a cada uno. */
package es.gob.afirma.misc;

public final class AOConstants {

    private AOConstants() {
    }

    public enum AOKeyStore {
        JAVA("JKS"), PKCS12("PKCS12"), JCEKS("JCEKS");

        private final String tipo;

        AOKeyStore(String tipo) {
            this.tipo = tipo;
        }

        public String getTipo() {
            return tipo;
        }
    }
}
