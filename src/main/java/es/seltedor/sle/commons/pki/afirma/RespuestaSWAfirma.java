/*
 * Parses the XML reply of a signature web service into a JDOM document and answers queries about
 * it. setRespuesta must be called first: it builds the document with external entities and DTD
 * loading turned off, then procesarRespuesta finds the root's respuesta child and records whether
 * it holds an Excepcion, along with that exception's code and description. Each getter then walks
 * down from the root by exact child names through localizarNodo, which passes a null parent
 * straight through, so one null check after a chain covers any missing step. Results come back as
 * Hashtables keyed by the tag constants (which the getTag methods expose), a FirmaVO built from
 * certificate fields, or an ArrayListFirmasVO with one FirmaVO per firmante.
 */
package es.seltedor.sle.commons.pki.afirma;

import es.seltedor.merlin.licitacion.commons.utils.integraciones.vo.ArrayListFirmasVO;
import es.seltedor.merlin.licitacion.commons.utils.integraciones.vo.FirmaVO;
import es.seltedor.merlin.licitacion.exceptions.SleException;
import es.seltedor.sle.commons.pki.utils.InterpreteDN;

import java.io.IOException;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Holds one parsed reply. Calling setRespuesta again replaces the document, but codError and
 * desError are only written when an Excepcion is found, so they keep their earlier values after a
 * later reply that succeeds.
 */
public class RespuestaSWAfirma implements RespuestaSW {
    
    // Tags
    
    public static final String TAG_RESPUESTA = "respuesta";
    /**
     * Differs from TAG_RESPUESTA only in case; getValidacionFirma and getDatosRegistroFirma walk
     * root, then respuesta, then Respuesta.
     */
    public static final String TAG_RESPUESTA_2 = "Respuesta";
    
    // Tag de error el ID del servicio

    public static final String TAG_EXCEPCION = "Excepcion";
    /**
     * Looked for only among the direct children of the Excepcion node.
     */
    public static final String TAG_COD_ERROR = "codigoError";
    /**
     * Same text as TAG_DESCRIPCION; the two are kept apart because one is read inside Excepcion
     * and the other under Respuesta.
     */
    public static final String TAG_DES_ERROR = "descripcion";
    
    // Datos del certificado
    
    public static final String TAG_RESULTADO_PROCESAMIENTO = "ResultadoProcesamiento";
    /**
     * getValidacionSimple follows respuesta, ResultadoProcesamiento, ResultadoValidacion,
     * ValidacionSimple, in that order.
     */
    public static final String TAG_RESULTADO_VALIDACION = "ResultadoValidacion";
    public static final String TAG_VALIDACION_SIMPLE = "ValidacionSimple";
    public static final String TAG_DESCRIPCION = "descripcion";
    public static final String TAG_COD_VALIDACION = "codigoResultado";
    public static final String TAG_DES_VALIDACION = "descResultado";
    /**
     * Each child of this node is one field entry, holding an idCampo child and a valorCampo child.
     */
    public static final String TAG_CERTIFICADO = "InfoCertificado";
    public static final String TAG_ID_CAMPO = "idCampo";
    public static final String TAG_DES_CAMPO = "valorCampo";
    /**
     * These ids are compared against idCampo after it has been upper-cased, so they must stay
     * upper case to match.
     */
    public static final String CAMPO_CERT_TIPO = "TIPOAFIRMA";
    public static final String CAMPO_CERT_NOMBRE = "NOMBRE";
    public static final String CAMPO_CERT_PRIMER_APEL = "APELLIDO1";
    public static final String CAMPO_CERT_SEGUNDO_APEL = "APELLIDO2";
    public static final String CAMPO_CERT_NIF = "NIF";
    public static final String CAMPO_CERT_CIF = "NIF-CIF";
    public static final String CAMPO_CERT_EMAIL = "EMAIL";
    
    // Validacion firma
    
    public static final String TAG_ESTADO = "estado";      
    /**
     * Every child of informacionAdicional with this name becomes one FirmaVO in
     * getValidacionFirma.
     */
    public static final String TAG_FIRMANTE = "firmante";
    public static final String CAMPO_TIMESTAMP = "selloTiempo";    
    public static final String CAMPO_CERTIFICADO = "certificado";
    public static final String TAG_ID_TRANSACCION = "idTransaccion";
    /**
     * Also the Hashtable key under which getDatosRegistroFirma stores the receipt text.
     */
    public static final String TAG_JUSTIFICANTE = "justificanteFirmaElectronica";
    public static final String TAG_VALIDACIONFIRMA = "validacionFirmaElectronica";
    public static final String TAG_CONCLUSION = "conclusion";
    public static final String TAG_INFORMACION_ADICIONAL = "informacionAdicional";
    public static final String TAG_IDDOCUMENTO = "idDocuemnto";
    
    private String ENTORNO_PRODUCCION;
    
    /**
     * Stays null until setRespuesta succeeds; every getter dereferences it, so a call made before
     * that throws NullPointerException.
     */
    private Document respuesta;
    /**
     * Only true after a parse that found respuesta and no Excepcion under it.
     */
    private boolean operacionCorrecta = false;
    /**
     * Remain null until a reply containing an Excepcion has been processed.
     */
    private String codError, desError;
    private static Logger log = Logger.getLogger(RespuestaSWAfirma.class);
           
    /**
     * @param respuesta Respuesta XML del Servicio Web
     * @throws java.io.IOException by the XML parser
     * @throws org.jdom.JDOMException by the XML parser
     * @throws es.seltedor.merlin.licitacion.exceptions.SleException with the error
     */
    public void setRespuesta (String respuesta) throws IOException, JDOMException, SleException {
        // The builder is non-validating by default; the features below also stop it from fetching
        // any external resource while parsing.
        SAXBuilder builder = new SAXBuilder();
        
        // No se resuelven entidades ni DTD externos
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        
        // Malformed XML raises JDOMException here, before procesarRespuesta runs, so the previous
        // document is kept and the state flags are left untouched.
        this.respuesta = builder.build(new StringReader(respuesta));

        // Must come after the build, because it reads the document that was just stored in the
        // field.
        procesarRespuesta ();
    }
    
    /**
     * <p>Indica si la respuesta ha sido correcta y no se ha producido errores en el Servicio WEB.</p>
     * <p>En este caso se deberian de haber obtenido los datos correctamente.</p>
     * <p>Si existen errores habra que consultar codError y desError</p>
     * @return boolean - true si ha ido bien<br>
     * @see getCodError()
     * @see getDesError()
     */
    public boolean isCorrrecta() {
        return operacionCorrecta;
    }
    
    /**
     * Procesa la respuesta
     * @exception es.seltedor.merlin.licitacion.exceptions.SleException Si no existe el nodo respuesta
     */
    private void procesarRespuesta () throws SleException {
        // Finds the first root child named respuesta, then the first Excepcion under it, and
        // copies that exception's code and description into the fields.
        Element raiz = respuesta.getRootElement();
        
        Iterator itr;
        List lista;
        
        lista = raiz.getChildren();
        
        itr = lista.iterator();
        
        Element hijo;       
        
        boolean hayRespuesta = false;
        
        // Localizamos el nodo
        
        Element nodoRespuesta = null;
        
        // The flag stops the loop at the first match, so nodoRespuesta is left pointing at that
        // node rather than at the last child.
        while (itr.hasNext() && !hayRespuesta) {
            nodoRespuesta = (Element) itr.next();
            
            if (nodoRespuesta.getName().compareTo(TAG_RESPUESTA) == 0)
                hayRespuesta = true;
        }
        
        // operacionCorrecta is not reset here, so it keeps its value from any earlier reply that
        // was processed.
        if (! hayRespuesta)
            throw new SleException ("ERROR", "No existe el nodo respuesta");
        
        lista = nodoRespuesta.getChildren();
        itr = lista.iterator();
        
        boolean hayExcepcion = false;
        
        Element nodoExcepcion = null;
        
        // Only direct children of respuesta are checked; an Excepcion nested deeper is not seen.
        while (itr.hasNext() && !hayExcepcion) {
            nodoExcepcion = (Element) itr.next();
            
            if (nodoExcepcion.getName().compareTo(TAG_EXCEPCION) == 0)
                hayExcepcion = true;
        }
        
        if (hayExcepcion) {
            operacionCorrecta = false;
            
            // Procesamos la Excepcion
            
            lista = nodoExcepcion.getChildren();
            itr = lista.iterator();
            
            // Defaults cover missing children: an empty Excepcion element yields codError "" and
            // desError "ERROR DESCONOCIDO".
            codError = "";
            desError = "ERROR DESCONOCIDO";
            
            while (itr.hasNext()) {
                hijo = (Element) itr.next();
                
                // If a tag repeats, the last occurrence wins; values are trimmed of surrounding
                // whitespace.
                if (hijo.getName().compareTo(TAG_COD_ERROR) == 0)
                    codError = hijo.getValue().trim();
                
                if (hijo.getName().compareTo(TAG_DES_ERROR) == 0)
                    desError = hijo.getValue().trim();
            }
            
            return;
        }
        
        // Success means only that no Excepcion was found; whether the data nodes exist is checked
        // later, by each getter.
        operacionCorrecta = true;
    }
    
    /**
     * 
     * @return HashTable donde por cada clave se puede ver codigoResultado, descResultado
     * @throws es.seltedor.merlin.licitacion.exceptions.SleException
     */
    public Hashtable<String, String> getValidacionSimple () throws SleException {
        Element nodo;
        
        // If any step is missing, the null carries down the chain and is caught by the single
        // check below.
        nodo = localizarNodo(respuesta.getRootElement(), TAG_RESPUESTA);        
        nodo = localizarNodo (nodo, TAG_RESULTADO_PROCESAMIENTO);
        nodo = localizarNodo (nodo, TAG_RESULTADO_VALIDACION);
        nodo = localizarNodo (nodo, TAG_VALIDACION_SIMPLE);
        
        if (nodo == null)
            throw new SleException ("ERROR", "No existe el nodo de validacion simple");
            
        Hashtable<String, String> datos = new Hashtable<String, String>();
        
        List lista;
        
        lista = nodo.getChildren();
        
        Iterator itr;
        
        itr = lista.iterator();
        
        Element hijo;
        
        boolean hayCodigo = false;
        
        // Values are stored untrimmed, and a repeated tag overwrites the earlier one.
        while (itr.hasNext()) {
            hijo = (Element) itr.next();
            
            if (hijo.getName().compareTo(TAG_COD_VALIDACION) == 0) {
                datos.put (TAG_COD_VALIDACION, hijo.getValue());
                hayCodigo = true;
            } 
            
            if (hijo.getName().compareTo(TAG_DES_VALIDACION) == 0) {
                datos.put(TAG_DES_VALIDACION, hijo.getValue());
            }            
        }
        
        // A present ValidacionSimple node without codigoResultado gives null, whereas a missing
        // node throws, so callers must handle both outcomes.
        if (! hayCodigo)
            return null;
        
        return datos;
    }

    /**
     * 
     * @return FirmaVO con tipo, nombre, nif, cif y email del certificado, o null si faltan campos
     * @throws es.seltedor.merlin.licitacion.exceptions.SleException
     */
    public FirmaVO getCertificado () throws SleException {
        Element nodo;
        
        // Path: respuesta, ResultadoProcesamiento, InfoCertificado.
        nodo = localizarNodo(respuesta.getRootElement(), TAG_RESPUESTA);        
        nodo = localizarNodo (nodo, TAG_RESULTADO_PROCESAMIENTO);
        nodo = localizarNodo (nodo, TAG_CERTIFICADO);
        
        if (nodo == null)
            throw new SleException ("ERROR", "No existe el nodo de certificados");
            
        Hashtable<String, String> datos = new Hashtable<String, String>();
        
        List lista = nodo.getChildren();
        
        Iterator itr = lista.iterator();
        
        Element hijo, campo;
        
        int numCampos = 0;
        
        // Each entry is read independently; idCampo and valor are reset for every entry, so values
        // from one entry never carry over to the next.
        while (itr.hasNext()) {
            hijo = (Element) itr.next();
            
            List listaHijos = hijo.getChildren();
            
            Iterator itrHijos = listaHijos.iterator();
            String idCampo = null;
            String valor = null;
            
            while (itrHijos.hasNext()) {
                campo = (Element) itrHijos.next();
                
                // Upper-casing makes id matching case-insensitive, so for example "nombre" matches
                // NOMBRE.
                if (campo.getName().compareTo(TAG_ID_CAMPO) == 0)
                    idCampo = campo.getValue().toUpperCase();
                
                if (campo.getName().compareTo(TAG_DES_CAMPO) == 0)
                    valor = campo.getValue();
                
            }
            
            // Entries without idCampo are ignored; an entry with idCampo but no valorCampo leaves
            // valor null, and Hashtable.put rejects a null value with NullPointerException.
            if (idCampo != null) {
            
                // Clasificamos
                if (idCampo.compareTo(CAMPO_CERT_NOMBRE) == 0) {
                    numCampos ++;
                    datos.put (CAMPO_CERT_NOMBRE, valor);
                }

                if (idCampo.compareTo(CAMPO_CERT_SEGUNDO_APEL) == 0) {
                    numCampos ++;
                    datos.put (CAMPO_CERT_SEGUNDO_APEL, valor);
                }                
                
                if (idCampo.compareTo(CAMPO_CERT_PRIMER_APEL) == 0) {
                    numCampos ++;
                    datos.put (CAMPO_CERT_PRIMER_APEL, valor);
                }            

                // NIF-CIF and EMAIL are optional, so they are stored but not counted toward the
                // five required fields.
                if (idCampo.compareTo(CAMPO_CERT_CIF) == 0) {                    
                    datos.put (CAMPO_CERT_CIF, valor);
                }              
                
                if (idCampo.compareTo(CAMPO_CERT_TIPO) == 0) {
                    numCampos ++;
                    datos.put (CAMPO_CERT_TIPO, valor);
                }   

                if (idCampo.compareTo(CAMPO_CERT_EMAIL) == 0) {
                    datos.put (CAMPO_CERT_EMAIL, valor);
                }               

                if (idCampo.compareTo(CAMPO_CERT_NIF) == 0) {
                    numCampos ++;
                    datos.put (CAMPO_CERT_NIF, valor);
                }                  
            }            
        }
        
        // The count is of occurrences, not of distinct ids: TIPOAFIRMA, NOMBRE, APELLIDO1,
        // APELLIDO2 and NIF once each gives 5, but NOMBRE twice with NIF missing also gives 5 and
        // leaves the NIF null.
        if (numCampos != 5)
            return null;

        FirmaVO firma = new FirmaVO();
        firma.setValido(true);
        
        if (datos.get (CAMPO_CERT_CIF) != null)
            firma.setCif(datos.get(CAMPO_CERT_CIF));
        
        if (datos.get(CAMPO_CERT_EMAIL) != null)
            firma.setEmail(datos.get(CAMPO_CERT_EMAIL));
        
        firma.setNif(datos.get(CAMPO_CERT_NIF));
        // Joins the three name parts with single spaces; for example nombre, ap1, ap2 gives
        // "nombre ap1 ap2", and a part that was never seen prints as "null".
        firma.setNombrePersona(datos.get(CAMPO_CERT_NOMBRE) + " " +
                datos.get(CAMPO_CERT_PRIMER_APEL) + " " +
                datos.get(CAMPO_CERT_SEGUNDO_APEL));
        
        // A TIPOAFIRMA value that is not an integer makes parseInt throw NumberFormatException out
        // of this method.
        if (datos.get(CAMPO_CERT_TIPO) != null)
            firma.setTipoCertificado(Integer.parseInt(datos.get(CAMPO_CERT_TIPO)));
        
        return firma;
    }
    
    /**
     * Obtiene la respuesta de la validacion de la firma.
     * @return Informacion extendida de una firma
     */
    public ArrayListFirmasVO getValidacionFirma() throws SleException {
        // Path: respuesta, then Respuesta; the estado child must read "true" before the
        // validacionFirmaElectronica subtree is read.
        ArrayListFirmasVO listaFirmas = new ArrayListFirmasVO();
        
        Element nodo;
        
        nodo = localizarNodo(respuesta.getRootElement(), TAG_RESPUESTA);        
        nodo = localizarNodo (nodo, TAG_RESPUESTA_2);
        
        if (nodo == null)
            throw new SleException ("ERROR", "No existe el nodo respuesta");
        
        List lista;
        Iterator itr;        
        Element hijo, dato;
        
        lista = nodo.getChildren();
        
        // Comprobemos que la operacion ha sido correcta.
        
        itr = lista.iterator();
        boolean valido = false;
        
        // Only the first estado counts, and only the exact text "true" passes; " true" with a
        // leading space fails.
        while (itr.hasNext()) {
            hijo = (Element) itr.next();
            
            if (hijo.getName().compareTo(TAG_ESTADO) == 0) {
                if (hijo.getValue().compareTo("true") == 0)
                    valido = true;
                else
                    valido = false;
                
                break;
            }
        }
        
        // A missing estado leaves valido false, so it fails the same way as estado "false".
        if (! valido)
            throw new SleException ("ERROR", "La operacion de validacion no fue correcta");
        
        // The lookup continues from the Respuesta node, through descripcion and then
        // validacionFirmaElectronica.
        nodo = localizarNodo(nodo, TAG_DESCRIPCION);        
        nodo = localizarNodo (nodo, TAG_VALIDACIONFIRMA);
        
        if (nodo == null) {
            throw new SleException ("ERROR", "No existe el nodo validacion firma");
        }
        
        lista = nodo.getChildren();
        itr = lista.iterator();
        // Stays "" when there is no conclusion child; in that case valido keeps the true it got
        // from estado.
        String conclusion = "";
        
        while (itr.hasNext()) {            
            hijo = (Element) itr.next();
            
            if (hijo.getName().compareTo(TAG_CONCLUSION) == 0) {
                conclusion = hijo.getValue();
                
                log.info ("Resultado validacion firma ->" + hijo.getValue());
                
                // \b requires a word boundary on both sides, so "Firma correcta" sets true while
                // "incorrecta" sets false, because "correcta" there sits inside a longer word.
                if (Pattern.compile("\\bcorrecta\\b").matcher(hijo.getValue()).find())
                    valido = true;
                else
                    valido = false;
                
                break;
            }
        }
        
        // Set now and set again at the end with the same values, so an exception thrown below does
        // not affect what the caller sees.
        listaFirmas.setGlobalValidity(valido);
        listaFirmas.setResultadoVerificacion(conclusion);
        
        // Procesamos los datos del firmante
        
        nodo = localizarNodo(nodo, TAG_INFORMACION_ADICIONAL);        
        
        // informacionAdicional is searched under validacionFirmaElectronica, which is what nodo
        // holds at this point.
        if (nodo == null) {
            throw new SleException ("ERROR", "No existe el nodo informacion adicional");
        }
        
        lista = nodo.getChildren();                
        itr = lista.iterator();
        
        // Non-firmante children are skipped; their order is kept in the list.
        while (itr.hasNext()) {
            hijo = (Element) itr.next();
            
            if (hijo.getName().compareTo(TAG_FIRMANTE) == 0) {
                
                FirmaVO firmaVO = new FirmaVO();
                
                List listaDatosFirmante = hijo.getChildren();
                
                Iterator itrDatos = listaDatosFirmante.iterator();
                
                while (itrDatos.hasNext()) {
                    dato = (Element) itrDatos.next();
                    
                    // getBytes without a charset encodes the text with the platform default
                    // charset, so the bytes are the text form of the stamp, not decoded binary
                    // data.
                    if (dato.getName().compareTo(CAMPO_TIMESTAMP) == 0)
                        firmaVO.setTimestamp(dato.getValue().getBytes());                                        
                    
                    if (dato.getName().compareTo(CAMPO_CERTIFICADO) == 0) {
                        log.debug ("Datos Certificado: " + dato.getValue());
                        
                        // A fresh interpreter is made for each certificate, so no parsed DN state
                        // leaks from one signer to the next.
                        InterpreteDN interprete = new InterpreteDN ();

                        interprete.setDN(dato.getValue());
                        
                        firmaVO.setEmail(interprete.getEmail());
                        firmaVO.setNif(interprete.getNif());
                        firmaVO.setNombrePersona(interprete.getNombre());
                        // Every signer gets the overall validity derived from the conclusion, not
                        // a per-signer result.
                        firmaVO.setValido(valido);
                        firmaVO.setDescription(interprete.getSujeto() + "\n" + interprete.getValidez());
                        firmaVO.setEmisorCertificado(interprete.getEmisor());
                        firmaVO.setAsuntoCertificado(interprete.getSujeto());
                        firmaVO.setValidez(interprete.getValidez());
                        
                        log.info("Datos Firmante :");
                        log.info("Nombre: " + firmaVO.getNombrePersona());
                        log.info("NIF: " + firmaVO.getNif());
                    }
                }
                
                // Added even if it had no certificado child, in which case only the timestamp, if
                // any, is filled.
                listaFirmas.add(firmaVO);
            }
        }
        
        // A list-level timestamp is set only for exactly one signer; with zero or several signers
        // it is null.
        if (listaFirmas.size() == 1) {
            FirmaVO firma = listaFirmas.get(0);
            
            listaFirmas.setTimestamp(firma.getTimestamp());
        } else {
            listaFirmas.setTimestamp(null);
        }
        
        listaFirmas.setGlobalValidity(valido);
        listaFirmas.setResultadoVerificacion(conclusion);
        
        return listaFirmas;
    }

    /**
     * 
     * @return HashTable con los parametros
     */
    public Hashtable<String, String> getCustodia() {
        // Reads estado and the document id as direct children of the root, not under respuesta,
        // using JDOM's no-namespace getChild.
        Element nodo = respuesta.getRootElement().getChild(TAG_ESTADO);
        
        if (nodo == null)
            return null;
                    
        Hashtable<String, String> datos = new Hashtable<String, String>();
        
        datos.put(TAG_ESTADO, nodo.getValue());
        
        nodo = respuesta.getRootElement().getChild(TAG_IDDOCUMENTO);
        
        // Both tags are required; if estado is present but the id is not, the result is still
        // null.
        if (nodo == null)
            return null;

        datos.put(TAG_IDDOCUMENTO, nodo.getValue());
        
        return datos;
    }
    
    /**
     * Obtiene los datos del registro de la firma.
     * @return los datos del registro de la firma.
     * @throws es.seltedor.merlin.licitacion.exceptions.SleException
     */
    public Hashtable<String, String> getDatosRegistroFirma () throws SleException {
        
        Element nodo;
        
        // Path: respuesta, then Respuesta; every child of Respuesta is scanned once and the
        // recognised tags are collected.
        nodo = localizarNodo(respuesta.getRootElement(), TAG_RESPUESTA);        
        nodo = localizarNodo (nodo, TAG_RESPUESTA_2);
        
        if (nodo == null)
            throw new SleException ("ERROR", "No existe el nodo respuesta");

        List lista = nodo.getChildren();
        
        Iterator itr = lista.iterator();
        
        Element hijo;
        
        // A local flag, separate from the field of the same name, so this check does not change
        // isCorrrecta.
        boolean operacionCorrecta = true;
        
        String descripcionError = "";
        
        Hashtable<String, String> resultado = new Hashtable<String, String>();
        
        while (itr.hasNext()) {
            hijo = (Element) itr.next();
            
            // Any estado text other than exactly "true" marks failure; with no estado child at all
            // the operation counts as correct.
            if (hijo.getName().compareTo(TAG_ESTADO) == 0) {
                if (hijo.getValue().compareTo ("true") != 0)
                    operacionCorrecta = false;                
            }
            
            // Kept only as the exception message; the last descripcion wins.
            if (hijo.getName().compareTo(TAG_DESCRIPCION) == 0)
                descripcionError = hijo.getValue();
            
            if (hijo.getName().compareTo (TAG_ID_TRANSACCION) == 0)
                resultado.put (TAG_ID_TRANSACCION, hijo.getValue());
            
            if (hijo.getName().compareTo (TAG_JUSTIFICANTE) == 0) {
                String valor = hijo.getValue();
                
                // Eliminamos  <![CDATA[ y + ]]
                
                if (valor.indexOf("<![CDATA[") != -1) {
                    // Strips 9 leading and 3 trailing characters, the lengths of "<![CDATA[" and
                    // "]]>"; for example "<![CDATA[abc]]>" gives "abc". This only runs when the
                    // element's text itself contains the marker string.
                    valor = valor.substring(9, valor.length() - 3);
                }
                
                resultado.put (TAG_JUSTIFICANTE, valor);
            }
            
            if (hijo.getName().compareTo(TAG_IDDOCUMENTO) == 0) {
                resultado.put(TAG_IDDOCUMENTO, hijo.getValue());
            }
        }
        
        // Thrown only after the full scan, with descripcion as the message, or "" when there is
        // none; the collected data is discarded.
        if (! operacionCorrecta) {
            throw new SleException ("ERROR", descripcionError);
        }
        
        return resultado;
    }

    /**
     * Obtiene el error.
     * @return Código de error
     */
    public String getCodError () {
        // Returns the trimmed codigoError from the last reply with an Excepcion, "" if that
        // Excepcion had none.
        return codError;
    }

    /**
     * Obtiene la descripción del error
     * @return Descripción del error
     */
    public String getDesError () {
        // Returns the trimmed descripcion from the last Excepcion, or "ERROR DESCONOCIDO" when it
        // had none.
        return desError;
    }

    private Element getRespuesta () {

        List lista = respuesta.getRootElement().getChildren();

        Iterator itr = lista.iterator();

        boolean hayRespuesta = false;

        Element respuesta = null;

        while (itr.hasNext() && !hayRespuesta) {
            respuesta = (Element) itr.next();

            if (respuesta.getName().compareTo (TAG_RESPUESTA) == 0)
                hayRespuesta = true;
        }

        if (! hayRespuesta)
            return null;

        return respuesta;
    }

    /**
     * Localiza el nodo en el arbol
     * @param raiz Nodo raiz
     * @param nombreNodo Nombre del nodo
     * @return el primer hijo con ese nombre, o null si no existe
     */
    private Element localizarNodo (Element raiz, String nombreNodo) {
        // Accepting a null parent lets callers chain lookups and test for null only once, at the
        // end.
        if (raiz == null) {
            log.error ("El nodo " + nombreNodo + "viene vacio");
            return null;
        }
        
        // Buscamos el nodo
        List lista = raiz.getChildren();

        Iterator itr = lista.iterator();

        boolean hayDato = false;

        Element nodo = null;

        // Stops at the first child with that exact, case-sensitive name; later siblings with the
        // same name are never returned.
        while (itr.hasNext() && !hayDato) {
            nodo = (Element) itr.next();

            if (nodo.getName().compareTo(nombreNodo) == 0)
                hayDato = true;
        }

        // Without this, nodo would hold the last child examined, and a non-matching node would be
        // returned.
        if (! hayDato)
            return null;

        return nodo;
    }

    /**
     * Obtiene los datos del texto pasado
     * @return HashTable donde cada clave sera nombre, nif, email
     * @param cadena
     */
    private Hashtable<String, String> obtenerDatosCert (String cadena) {

        Hashtable<String, String> datos = new Hashtable<String, String>();

        StringTokenizer token = new StringTokenizer (cadena, "\n");

        while (token.hasMoreTokens()) {
            String cadenaToken = token.nextToken();

            if (cadenaToken.indexOf("Subject") != -1) {
                if (cadenaToken.indexOf("CN") != -1) {
                    int x = cadenaToken.indexOf("CN");
                    int y = cadenaToken.indexOf(',', x);

                    String texto = cadenaToken.substring (x, y);

                    // Buscamos el usuario

                    if (texto.indexOf("NOMBRE") != -1) {
                        x = texto.indexOf("NOMBRE");
                        x += 6;

                        y = texto.indexOf("-");

                        if (y == -1) {
                            y = texto.indexOf("NIF");
                        }

                        String nombre;

                        if (y != -1) {
                            nombre = texto.substring(x, y).trim();

                            datos.put("nombre", nombre);
                        } else {
                            nombre = texto.substring(x).trim();

                            datos.put("nombre", nombre);
                        }
                    }

                    // Lo llamaremos NIF a partir de ahora aunque se llame NIF-CIF

                    if (texto.indexOf("NIF") != -1) {
                        x = texto.indexOf("NIF");

                        String nif = texto.substring (x + 3).trim();

                        datos.put("nif", nif);
                    }
                }

                if (cadenaToken.indexOf("EMAIL") != -1) {
                    int x = cadenaToken.indexOf("EMAIL");
                    int y = cadenaToken.indexOf(',', x);

                    String email = cadenaToken.substring (x, y);

                    datos.put("email", email);
                }
            }
        }

        return datos;
    }
    
    /**
     * Returns the Hashtable key that getValidacionSimple uses for the result code.
     */
    public String getTagValidacion() {
        return TAG_COD_VALIDACION;
    }
    
    /**
     * Returns the key that getValidacionSimple uses for the result description.
     */
    public String getTagDesValidacion () {
        return TAG_DES_VALIDACION;
    }
    
    /**
     * Returns the key under which getDatosRegistroFirma stores the receipt, after any CDATA
     * markers have been stripped.
     */
    public String getTagJustificante () {
        return TAG_JUSTIFICANTE;
    }
    
    /**
     * Returns the key that getCustodia uses for the estado value.
     */
    public String getTagEstado() {
        return TAG_ESTADO;
    }

    /**
     * Returns the key that getCustodia and getDatosRegistroFirma use for the document id.
     */
    public String getTagIdDocumento() {
        return TAG_IDDOCUMENTO;
    }

}
