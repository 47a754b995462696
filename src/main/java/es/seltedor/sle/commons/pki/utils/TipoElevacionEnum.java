/*
 * Defines four constants whose codes equal their names, and maps a code string back to its
 * constant through a lookup table built once when the enum class loads.
 */
package es.seltedor.sle.commons.pki.utils;

import java.util.HashMap;
import java.util.Map;

public enum TipoElevacionEnum
{
    T  ("T"),
    C ("C"),
    XL     ("XL"),
    A  ("A");

    private static final Map<String, TipoElevacionEnum> CODES =
            new HashMap<String, TipoElevacionEnum>(4);

    static {
        for (TipoElevacionEnum type : values()) {
            CODES.put(type.getCode(), type);
        }
    }

    private String code = null;

    /**
     * Constructor privado del enumerado.
     * @param code
     */
    TipoElevacionEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * The lookup is exact and case-sensitive; an unknown code or null returns null.
     */
    public static TipoElevacionEnum getEnum(String code)
    {
        return CODES.get(code);
    }
}
