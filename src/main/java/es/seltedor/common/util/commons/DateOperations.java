/*
 * Converts between Calendar and Date and formats a Calendar with a SimpleDateFormat pattern,
 * returning null whenever the input is null.
 */
package es.seltedor.common.util.commons;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Conversiones de fechas que toleran valores nulos.
 */
public class DateOperations {

    private DateOperations() {
    }

    public static Date toDate(Calendar calendario) {
        return calendario == null ? null : calendario.getTime();
    }

    public static Calendar toCalendar(Date fecha) {
        if (fecha == null) {
            return null;
        }
        Calendar calendario = Calendar.getInstance();
        calendario.setTime(fecha);
        return calendario;
    }

    public static String toString(Calendar calendario, String patron) {
        // A new formatter is built on each call, using the default time zone and locale.
        return calendario == null ? null : new SimpleDateFormat(patron).format(calendario.getTime());
    }
}
