/* Sustituto (stand-in) de es.gob.afirma.misc.AOCryptoUtil (cliente antiguo de @firma): codificador
   Base64 sin saltos de línea. */
package es.gob.afirma.misc;

import java.util.Base64;

public final class AOCryptoUtil {

    private AOCryptoUtil() {
    }

    public static final class RawBASE64Encoder {

        public String encode(byte[] datos) {
            return Base64.getEncoder().encodeToString(datos);
        }
    }
}
