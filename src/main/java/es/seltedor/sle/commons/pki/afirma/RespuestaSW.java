package es.seltedor.sle.commons.pki.afirma;

import es.seltedor.merlin.licitacion.commons.utils.integraciones.vo.ArrayListFirmasVO;
import es.seltedor.merlin.licitacion.commons.utils.integraciones.vo.FirmaVO;
import es.seltedor.merlin.licitacion.exceptions.SleException;

import java.io.IOException;
import java.util.Hashtable;

import org.jdom.JDOMException;

/**
 * Handles an XML reply from the web service. setRespuesta must run before any getter, because the
 * getters read the parsed document. Implementations are built by FactoriaRespuestaSW from a
 * configured class name, so they need a public no-argument constructor. The getTag methods return
 * the element names that implementations also use as keys in the returned Hashtables, so callers
 * can read those keys without hard-coding them.
 */
public interface RespuestaSW {
    
    /**
     * 
     * @param respuesta Respuesta en XML del servicio
     * @throws java.io.IOException by the XML parser
     * @throws org.jdom.JDOMException by the XML parser
     */
    public void setRespuesta (String respuesta) throws IOException, JDOMException, SleException;
    
    /**
     * <p>Indica si la respuesta ha sido correcta y no se ha producido errores en el Servicio WEB.</p>
     * <p>En este caso se deberian de haber obtenido los datos correctamente.</p>
     * <p>Si existen errores habra que consultar codError y desError</p>
     * @return boolean - true si ha ido bien<br>
     * @see getCodError()
     * @see getDesError()
     */
    public boolean isCorrrecta();
    
    /**
     * <p>Obtiene los datos del certificado</p>
     * @return FirmaVO con los datos del certificado, o null si faltan campos
     * @exception es.seltedor.merlin.licitacion.exceptions.SleException con la descripcion de error.
     */
    public FirmaVO getCertificado() throws SleException;
    
    /**
     * <p>Obtiene los datos de la validacion (Acutalmente se corresponde con la validacion SIMPLE</p>
     * <p>descResultado: Descripcion del codigo posible.</p>
     * @return HashTable donde cada clave es codigoResultado o descResultado
     * @exception es.seltedor.merlin.licitacion.exceptions.SleException con la descripcion de error.
     */
    public Hashtable<String, String> getValidacionSimple() throws SleException;
    
    /**
     * Obtiene la respuesta de la validacion de la firma.
     * @return Información extendida de una firma 
     * @exception es.seltedor.merlin.licitacion.exceptions.SleException con la descripcion de error.
     */
    public ArrayListFirmasVO getValidacionFirma() throws SleException;
    
    /**
     * Obtiene el error.
     * @return Código de error
     */
    public String getCodError();    

    /**
     * Obtiene la descripción del error
     * @return Descripción del error
     */
    public String getDesError();
    
    /**
     * Obtiene los datos de la última operación sobre el gestor documental
     * @return datos de la operación
     */
    public Hashtable<String,String> getCustodia();

    /**
     * Obtiene los datos del registro de la firma.
     * @return los datos del registro de la firma.
     * @throws es.seltedor.merlin.licitacion.exceptions.SleException
     */
    public Hashtable<String, String> getDatosRegistroFirma () throws SleException;
    
    // Nombre de los tag XML     
    
    public String getTagValidacion();
    
    public String getTagDesValidacion();
    
    public String getTagJustificante();
    
    public String getTagEstado();

    public String getTagIdDocumento();
}
