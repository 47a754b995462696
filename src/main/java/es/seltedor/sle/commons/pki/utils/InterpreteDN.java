/*
 * Splits a multi-line certificate description into its issuer, subject and validity text. Then,
 * when the first issuer component names one of three recognised issuers, it pulls the holder's
 * name, NIF and email out of the comma-separated subject parts. setDN drives everything: it fills
 * cadenaEmisor and cadenaSujeto, which the two private helpers then read, so the getters return
 * useful values only after it has run.
 */
package es.seltedor.sle.commons.pki.utils;

import es.seltedor.merlin.licitacion.exceptions.SleException;

import java.util.StringTokenizer;

/**
 * Clase auxiliar para la interpretación de un DN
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
     * Análisis de la cadena para obtener el nombre, nif y email del certificado.
     */
    public void setDN(String cadena) throws SleException
    {
        cadenaDN = cadena;
        StringTokenizer tokens = new StringTokenizer(cadenaDN, "\n");
        while (tokens.hasMoreTokens())
        {
            String token = tokens.nextToken();
            if (token.startsWith("Issuer:")) {
                cadenaEmisor = token.substring(7).trim();
            }
            if (token.startsWith("Subject:")) {
                cadenaSujeto = token.substring(8).trim();
            }
            // A later "Valid" line replaces the text gathered so far, and any other "not after" line
            // is appended from that phrase onward.
            if (token.startsWith("Valid")) {
                cadenaValidez = token;
            } else if (token.indexOf("not after") != -1) {
                int x = token.indexOf("not after");
                cadenaValidez = cadenaValidez + " " + token.substring(x);
            }
        }

        // The three issuer checks are not exclusive, so an issuer containing several of the names
        // runs the subject parsing more than once, rewriting the same fields with the same values.
        boolean hayCA = false;

        if (obtenerCA().indexOf(CA_AFIRMA) != -1) {
            hayCA = true;
            procesarSujetoAfirma();
        }

        if (obtenerCA().indexOf(CA_CASLE) != -1) {
            hayCA = true;
            procesarSujetoAfirma();
        }

        if (obtenerCA().indexOf(CA_FNMT) != -1) {
            hayCA = true;
            procesarSujetoAfirma();
        }

        // Only an unrecognised issuer combined with a missing Subject line is rejected; an
        // unrecognised issuer with a subject leaves nombre, nif and email at their previous
        // values, initially empty strings.
        if ((!hayCA) && (cadenaSujeto == null)) {
            throw new SleException("Verificar DN", "No esta registrada la CA del documento " + obtenerCA());
        }
    }

    /**
     * Looks only at the first comma-separated issuer component: for "CN=FNMT Clase 2 CA, O=FNMT"
     * it returns "FNMT Clase 2 CA". A first component starting with neither CN= nor O= yields an
     * empty string, which matches none of the issuer names.
     */
    private String obtenerCA()
    {
        StringTokenizer tokens = new StringTokenizer(cadenaEmisor, ",");
        if (tokens.hasMoreTokens()) {
            String elemento = tokens.nextToken();
            if (elemento.startsWith("CN=")) {
                return elemento.substring(3).trim();
            }
            if (elemento.startsWith("O=")) {
                return elemento.substring(2).trim();
            }
        }
        return "";
    }

    /**
     * Scans every subject part, but searches for NOMBRE and NIF only in parts containing CN. For
     * "CN=NOMBRE GARCIA JUAN - NIF 12345678Z" the name runs from just past NOMBRE up to the first
     * dash (or up to NIF when there is no dash), giving "GARCIA JUAN". The NIF is everything after
     * NIF, giving "12345678Z".
     */
    private void procesarSujetoAfirma()
    {
        StringTokenizer tokens = new StringTokenizer(cadenaSujeto, ",");
        while (tokens.hasMoreTokens()) {
            String token = tokens.nextToken();
            if (token.indexOf("CN") != -1)
            {
                if (token.indexOf("NOMBRE") != -1) {
                    int x = token.indexOf("NOMBRE");
                    x = x + 6;
                    int y = token.indexOf("-");
                    if (y == -1) {
                        y = token.indexOf("NIF");
                    }
                    if (y != -1) {
                        this.nombre = token.substring(x, y).trim();
                    } else {
                        this.nombre = token.substring(x).trim();
                    }
                }
                if (token.indexOf("NIF") != -1) {
                    int x = token.indexOf("NIF");
                    this.nif = token.substring(x + 3).trim();
                }
            }
            if (token.indexOf("EMAIL") != -1) {
                // If no "=" follows the keyword, indexOf gives -1, so the substring starts at 0
                // and the whole trimmed part becomes the email.
                int x = token.indexOf("EMAIL");
                // The stored email is the value after the "=" that follows the keyword.
                this.email = token.substring(token.indexOf("=", x) + 1).trim();
            }
        }
    }

}
