package es.seltedor.sle.commons.pki.utils;

import es.seltedor.merlin.licitacion.exceptions.SleException;

import java.util.StringTokenizer;

/**
 * Clase para interpretar los datos de un certificado y la información del firmante
 */
public class InterpreteDN {

    private static final String CA_AFIRMA = "firma_v5";
    private static final String CA_CASLE = "CERTIFICADORA PRUEBAS SLE";
    private static final String CA_FNMT = "FNMT";
    private String cadenaDN;
    private String cadenaEmisor;
    private String cadenaSujeto = null;
    private String cadenaValidez = "";
    private String nombre = "";
    private String nif = "";
    private String email = "";

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getNif() {
        return nif;
    }

    public void setNif(String nif) {
        this.nif = nif;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getSujeto() {
        return cadenaSujeto;
    }

    public String getEmisor() {
        return cadenaEmisor;
    }

    public String getValidez() {
        return cadenaValidez;
    }

    /**
     * The text must contain an Issuer: line, because the CA check tokenizes cadenaEmisor. Fields
     * are not reset between calls, so a reused instance can keep values from an earlier DN.
     */
    public void setDN(String cadena) throws SleException {
        cadenaDN = cadena;

        //Dividir la cadena en lineas
        StringTokenizer tokens = new StringTokenizer(cadenaDN, "\n");

        while (tokens.hasMoreTokens()) {
            String token = tokens.nextToken();
            if (token.startsWith("Issuer:")) {
                // 7 and 8 are the lengths of "Issuer:" and "Subject:".
                cadenaEmisor = token.substring(7).trim();
            }
            if (token.startsWith("Subject:")) {
                cadenaSujeto = token.substring(8).trim();
            }
            if (token.startsWith("Valid")) {
                cadenaValidez = token;
            }
            // Validity can span two lines, so the "not after" part is appended to the text of the
            // "Valid" line.
            if (token.indexOf("not after") != -1) {
                int x = token.indexOf("not after");
                cadenaValidez += " " + token.substring(x);
            }
        }

        boolean hayCA = false;
        //Comprobaciones de CA
        if (obtenerCA().indexOf(CA_AFIRMA) != -1) {
            hayCA = true;
            procesarSujetoAfirma();
        }

        //Comprobaciones de CA
        if (obtenerCA().indexOf(CA_CASLE) != -1) {
            hayCA = true;
            procesarSujetoAfirma();
        }

        //Comprobaciones de CA
        if (obtenerCA().indexOf(CA_FNMT) != -1) {
            hayCA = true;
            procesarSujetoAfirma();
        }

        //Error
        if (!hayCA && cadenaSujeto == null) {
            throw new SleException("Verificar DN", "No esta registrada la CA del documento " + obtenerCA());
        }
    }

    /**
     * Only the first comma-separated element of the issuer is examined, and only if it starts with
     * CN= or O=. Anything else yields "", which matches no CA.
     */
    private String obtenerCA() {
        //Recorrer la cadena del emisor
        StringTokenizer tokens = new StringTokenizer(cadenaEmisor, ",");
        if (tokens.hasMoreTokens()) {
            String elemento = tokens.nextToken();
            if (elemento.startsWith("CN=")) {
                return elemento.substring(4).trim();
            }

            if (elemento.startsWith("O=")) {
                return elemento.substring(3).trim();
            }
        }

        //No se ha encontrado el elemento
        return "";
    }

    /**
     * Called only after a CA matched, and it needs cadenaSujeto to be set. A later matching token
     * overwrites an earlier one.
     */
    private void procesarSujetoAfirma() {
        //Recorrer la cadena del sujeto
        StringTokenizer tokens = new StringTokenizer(cadenaSujeto, ",");
        while (tokens.hasMoreTokens()) {
            String token = tokens.nextToken();
            // Example: "CN=NOMBRE GARCIA PEREZ JUAN - NIF 12345678Z" gives nombre "GARCIA PEREZ
            // JUAN" and nif "12345678Z". The name ends at the first '-', or at "NIF" if there is
            // no '-'.
            if (token.indexOf("CN") != -1) {
                if (token.indexOf("NOMBRE") != -1) {
                    int x = token.indexOf("NOMBRE");
                    // Skips the six letters of "NOMBRE".
                    x = x + 6;
                    int y = token.indexOf("-");
                    if (y == -1) {
                        y = token.indexOf("NIF");
                    }

                    if (y != -1) {
                        String nombre = token.substring(x, y).trim();
                        this.nombre = nombre;
                    } else {
                        String nombre = token.substring(x).trim();
                        this.nombre = nombre;
                    }
                }

                if (token.indexOf("NIF") != -1) {
                    int x = token.indexOf("NIF");
                    String nif = token.substring(x + 3).trim();
                    this.nif = nif;
                }
            }

            if (token.indexOf("EMAIL") != -1) {
                int x = token.indexOf("EMAIL");
                // Keeps the text from "EMAIL" onward, so the key is part of the stored value, e.g.
                // "EMAILADDRESS=...".
                String email = token.substring(x);
                this.email = email;
            }
        }
    }
}
