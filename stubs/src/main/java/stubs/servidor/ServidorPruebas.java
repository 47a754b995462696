/* Sustituto (stand-in) de los servidores externos (@firma, Integr@, ASF, TSA, OCSP): servidor HTTP de
   pruebas en 127.0.0.1 que genera la PKI de pruebas al arrancar y atiende /tsa, /ocsp y los servicios
   que se registren. */
package stubs.servidor;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

/**
 * Binds only the loopback address (port 0 takes a free one), builds the test PKI from that port's
 * base URL, then registers handlers and serves on eight daemon threads; if building the PKI fails,
 * the server and pool are stopped and the error rethrown.
 */
public final class ServidorPruebas {

    private static final Logger LOG = Logger.getLogger(ServidorPruebas.class);

    private final HttpServer servidor;
    private final ExecutorService hilos;
    private final File carpeta;
    private final String urlBase;
    private PkiPruebas pki;

    private ServidorPruebas(HttpServer servidor, File carpeta) {
        this.servidor = servidor;
        this.carpeta = carpeta;
        this.urlBase = "http://127.0.0.1:" + servidor.getAddress().getPort();
        this.hilos = Executors.newFixedThreadPool(8, tarea -> {
            Thread hilo = new Thread(tarea, "servidor-pruebas");
            hilo.setDaemon(true);
            return hilo;
        });
    }

    public static ServidorPruebas arrancar(int puerto, File carpeta) throws Exception {
        // Primero se enlaza el puerto: la URL OCSP de los certificados depende de él.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", puerto), 0);
        ServidorPruebas s = new ServidorPruebas(http, carpeta);
        try {
            s.pki = new PkiPruebas(s.urlBase, carpeta);
        } catch (Exception e) {
            http.stop(0);
            s.hilos.shutdownNow();
            throw e;
        }
        s.registrar("/tsa", new ManejadorTsa(s.pki));
        s.registrar("/ocsp", new ManejadorOcsp(s.pki));
        s.registrar("/afirmaws/services/", new ServicioAfirma(s.pki, carpeta));
        s.registrar("/asf/", new ServicioAsf(s.pki));
        s.registrar("/integra/", new ServicioIntegra(s.pki));
        http.setExecutor(s.hilos);
        http.start();
        LOG.info("Servidor de pruebas arrancado en " + s.urlBase + ", PKI en " + carpeta.getAbsolutePath());
        return s;
    }

    public void registrar(String ruta, HttpHandler manejador) {
        servidor.createContext(ruta, manejador);
    }

    public String getUrlBase() {
        return urlBase;
    }

    public PkiPruebas getPki() {
        return pki;
    }

    public File getCarpeta() {
        return carpeta;
    }

    public void parar() {
        servidor.stop(0);
        hilos.shutdownNow();
        LOG.info("Servidor de pruebas parado (" + urlBase + ")");
    }

    public static void main(String[] args) throws Exception {
        int puerto = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        File carpeta = new File(args.length > 1 ? args[1] : "target/pki-pruebas");
        ServidorPruebas s = arrancar(puerto, carpeta);
        System.out.println(s.getUrlBase());
        Thread.currentThread().join();
    }
}
