package es.seltedor.sle.commons.pki.utils;

import java.util.HashMap;
import java.util.Map;

public enum TipoElevacionEnum {

  T("T"),
  C("C"),
  XL("XL"),
  /** <p>Campo del tipo de elevación para el archivado de firmas.</p> */
  A("A");

  /**
   * The lookup table is filled once from values(), so a new constant is picked up without changing
   * this code.
   */
  private static final Map<String, TipoElevacionEnum> CODES = new HashMap<String, TipoElevacionEnum>(4);

  static {
    for (TipoElevacionEnum enumValue : values()) {
      // If two constants shared a code, the later one would replace the earlier one in the table.
      CODES.put(enumValue.getCode(), enumValue);
    }
  }

  /** <p>Código homologado para Ad@g. Se indica al componente de elevación  de firmas en el
   * formato del código Ad@g.</p> */
  private String code = null;

  /**
   * <p>Crea una nueva instancia que representa un tipo de elevación.</p>
   * @param codeValue Código homologado para Ad@g. Se indica al componente de elevación  de firmas en el
   * formato del código Ad@g.
   */
  TipoElevacionEnum(String codeValue) {
    this.code = codeValue;
  }

  /**
   * <p>Obtiene el código propio que se emplea en caso de ser necesario para realizar la petición a un servicio web o
   * a una aplicación. El código está homologado para el componente Ad@g. Se indica al componente de elevación  de firmas en el
   * formato del código Ad@g.</p>
   * @return Devuelve el código.
   */
  public String getCode() {
    return this.code;
  }

  /**
   * <p>Obtiene la instancia del tipo de enumerado correspondiente a un código.</p>
   * @param code Código homologado para Ad@g. Se indica al componente de elevación  de firmas en el
   * formato del código Ad@g.
   * @return Devuelve la instancia del tipo enumerado indicado.
   */
  public static TipoElevacionEnum getEnum(String code) {
    // Matching is exact and case-sensitive: "xl" or an unknown code returns null, not an
    // exception.
    return CODES.get(code);
  }
}
