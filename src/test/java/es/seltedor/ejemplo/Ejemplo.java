/*
 * Starts the shared test server, then signs a small XML document on the server side and verifies
 * it for each platform, printing the signer and validity, and stops the server. The first four
 * platforms go through the PlataformaPKI calls that take OpcionesFirma. PKIAfirma follows
 * separately, with its shorter overloads.
 */
package es.seltedor.ejemplo;

import es.seltedor.common.util.commons.BasicValidations;
import es.seltedor.merlin.licitacion.commons.utils.integraciones.interfaces.OpcionesFirma;
import es.seltedor.merlin.licitacion.commons.utils.integraciones.interfaces.PlataformaPKI;
import es.seltedor.merlin.licitacion.commons.utils.integraciones.vo.ArrayListFirmasVO;
import es.seltedor.merlin.licitacion.commons.utils.integraciones.vo.FirmaVO;
import es.seltedor.pruebas.Entorno;
import es.seltedor.sle.commons.pki.afirma.PKIAfirma;
import es.seltedor.sle.commons.pki.afirmaIntegra.PKIafirmaIntegra;
import es.seltedor.sle.commons.pki.asf.PKIasf;
import es.seltedor.sle.commons.pki.red.PKIred;
import es.seltedor.sle.commons.pki.seltedor.PkiSeltedor;

import java.nio.charset.StandardCharsets;

/**
 * Ejemplo: arranca el servidor sustituto, configura un cliente de cada plataforma a partir de config/ y
 * en cada una firma un documento en servidor y verifica la firma.
 */
public class Ejemplo {

    public static void main(String[] args) throws Exception {
        byte[] documento = "<oferta><importe>1000</importe></oferta>".getBytes(StandardCharsets.UTF_8);
        System.out.println("Servidor sustituto en " + Entorno.servidor().getUrlBase());

        PlataformaPKI[] plataformas = { new PkiSeltedor(), new PKIafirmaIntegra(), new PKIasf(), new PKIred() };
        // Paired by index with plataformas, so both arrays must keep the same order and length.
        // Each name is both the config/ example file and the client id.
        String[] clientes = { "seltedor", "afirmaIntegra", "asf", "red" };
        for (int i = 0; i < plataformas.length; i++) {
            // Entorno.cliente writes the configuration and returns the client id, which init then
            // loads; null adds no key=value changes.
            plataformas[i].init(Entorno.cliente(clientes[i], null, clientes[i]));
            String firma = plataformas[i].firmaServidor(documento, new OpcionesFirma()).getFirma();
            mostrar(plataformas[i], plataformas[i].verificarFirma(firma, documento, null, null, new OpcionesFirma()));
        }

        PKIAfirma afirma = new PKIAfirma();
        afirma.init(Entorno.cliente("afirma", null, "afirma"));
        mostrar(afirma, afirma.verificarFirma(afirma.firmaServidor(documento), null));
        // Entorno keeps the stopped instance, so later Entorno calls in the same run would not
        // start a new server.
        Entorno.servidor().parar();
    }

    private static void mostrar(PlataformaPKI plataforma, ArrayListFirmasVO verificacion) {
        // An empty result falls back to a blank FirmaVO, so get(0) is never called on an empty
        // list.
        FirmaVO firmante = verificacion.isEmpty() ? new FirmaVO() : verificacion.get(0);
        String nombre = firmante.getNombreEmpresa() != null ? firmante.getNombreEmpresa() : firmante.getNombrePersona();
        // A company name takes precedence over a person name. When the chosen name is empty, the
        // certificate subject is printed instead.
        System.out.println(plataforma.getMetaInfo() + ": firmante '" + (BasicValidations.isNotEmpty(nombre) ? nombre : firmante.getAsuntoCertificado())
                + "', firma " + (verificacion.getGlobalValidity() ? "VALIDA" : "NO VALIDA (" + verificacion.getResultadoVerificacion() + ")"));
    }
}
