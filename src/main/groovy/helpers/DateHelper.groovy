/*
 * Tests a ticket or transaction Date against date ranges, before/after bounds, time-of-day windows
 * and recurring day, week and month patterns, and formats dates as compact numbers. Date strings
 * go through string2Date, which picks its pattern by whether a colon is present. Time-only checks
 * instead join the ticket's own day to the given HH:mm. The frequency checks rely on
 * differenceOfDays, which truncates both dates to midnight before counting whole days. No state is
 * shared: every method is static and builds its own formatter or Calendar.
 */
package helpers

import groovy.util.logging.Log

import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters
import java.util.logging.Level

@Log
public class DateHelper {
    /**
     * Pattern string2Date picks when the input contains a colon; the time checks also use it to
     * rebuild the ticket's day plus a given HH:mm.
     */
    static final String DATE_HOUR_FORMAT = 'dd/MM/yyyy HH:mm'
    static final String DATE_ONLY_FORMAT = 'dd/MM/yyyy'
    /**
     * Used by getStringDateTime: four-digit year, then two digits each for month, day, hour,
     * minute and second, so 14:07:09 ends the string with 140709.
     */
    public static final String FORMAT_DATE_TIME_INT_PATTERN = 'yyyyMMddHHmmss'

    /**
     * Convierte un String a Date, el formato de String tiene que ser:
     * Si solo tiene fecha: dd/MM/yyyy
     * Si tiene fecha y hora: dd/MM/yyyy HH:mm
     * @param strDate date en formato String
     * @return fecha en formato Date
     */
    protected static Date string2Date(String strDate) {
        // The colon test is the only switch. Text with a colon parses to that minute; text without
        // one parses to local midnight of the day. Text that doesn't fit the chosen pattern makes
        // Date.parse throw, and a null strDate fails on contains.
        return Date.parse((strDate.contains(':')) ? DATE_HOUR_FORMAT : DATE_ONLY_FORMAT, strDate) //return Date
    }

    /**
     * datetimeInRange comprueba si la fecha del ticket se encuentra entre 2 fechas dadas
     * @param ticketDate fecha del ticket
     * @param startDate fecha de inicio
     * @param endDate fecha de finalizaci&oacute;n
     * @return si la fecha que nos hemos pasado se encuentra en el rango de fechas
     */
    public static boolean datetimeInRange(Date ticketDate, String startDate, String endDate){
        try {
            Date from = string2Date(startDate) //Paso fecha de des  de a Date
            Date to  = string2Date(endDate)  //Paso fecha de hasta a Date
            // Both bounds are exclusive, so a ticket exactly at the start or end instant returns
            // false.
            boolean result = ticketDate.after(from) && ticketDate.before(to) //comprobaci&oacute;n si la fecha est&aacute; dentro del rango

            // Logs only a false result, and only when FINE is enabled, so the message string is
            // not built otherwise.
            if(log.isLoggable(Level.FINE) && !result) log.fine('<-datetimeInRange: ' + result)

            return result
        }
        catch (Exception ex) {
            log.severe('<-datetimeInRange:' + startDate + '->' + endDate + '->' + ex.message )
            // Rethrows after logging so the caller still sees the parse or null failure; the other
            // predicates follow the same pattern.
            throw ex
        }
    }

    /**
     * dateInRange comprueba si la fecha del ticket se encuentra entre 2 fechas dadas
     * @param ticketDate fecha del ticket
     * @param startDate fecha de inicio
     * @param endDate fecha de finalizaci&oacute;n
     * @return si la fecha que nos hemos pasado se encuentra en el rango de fechas
     */
    public static boolean dateInRange(Date ticketDate, String startDate, String endDate){
        try {
            Date from = string2Date(startDate) //Paso fecha de des  de a Date
            Date to  = string2Date(endDate)  //Paso fecha de hasta a Date
            // In Groovy, to + 1 adds one day. With a date-only end the whole end day is therefore
            // included: for an end of day 10, any ticket before day 11 at 00:00 passes. The start
            // stays exclusive, so a ticket at exactly midnight of a date-only start fails. An end
            // with a time is pushed a full day past that time.
            boolean result = ticketDate.after(from) && ticketDate.before(to + 1) //comprobaci&oacute;n si la fecha est&aacute; dentro del rango

            if(log.isLoggable(Level.FINE) && !result) log.fine('<-dateInRange: ' + result)

            return result
        }
        catch (Exception ex) {
            log.severe('<-dateInRange:' + startDate + '->' + endDate + '->' + ex.message )
            throw ex
        }
    }

    /**
     * dateBefore comprueba si la fecha del ticket se encuentra antes de una fecha dada
     * @param ticketDate fecha del ticket
     * @param sDate fecha de comparaci&oacute;n
     * @return si la fecha que nos hemos pasado se encuentra antes de una fecha dada
     */
    public static boolean dateBefore(Date ticketDate, String sDate){
        try {
            // A date-only sDate means midnight, so a ticket on that day itself is never before it.
            boolean result = ticketDate.before(string2Date(sDate))

            if(log.isLoggable(Level.FINE) && !result) log.fine('<-dateBefore: ' + result)

            return result
        }
        catch (Exception ex) {
            log.severe('<-dateBefore:' + sDate + '->' + ex.message )
            throw ex
        }
    }

    /**
     * dateAfter comprueba si la fecha del ticket se encuentra despu&eacute;s de una fecha dada
     * @param ticketDate fecha del ticket
     * @param sDate fecha de comparaci&oacute;n
     * @return si la fecha que nos hemos pasado se encuentra despu&eacute;s de la fecha dada
     */
    public static boolean dateAfter(Date ticketDate, String sDate){
        try {
            // A date-only sDate means midnight, so any ticket later than 00:00 on that day already
            // counts as after it.
            boolean result = ticketDate.after(string2Date(sDate))

            if(log.isLoggable(Level.FINE) && !result) log.fine('<-dateAfter: ' + result)

            return result
        }
        catch (Exception ex) {
            log.severe('<-dateAfter:' + sDate + '->' + ex.message )
            throw ex
        }

    }

    /**
     * timeInRange comprueba si la fecha del ticket se encuentra entre 2 horas dadas
     * @param ticketDate fecha del ticket
     * @param startTime hora de inicio
     * @param endTime hora de finalizaci&oacute;n
     * @return si la fecha que nos hemos pasado se encuentra en el rango de horas
     */
    public static boolean timeInRange(Date ticketDate, String startTime, String endTime){
        try{
            // Both times must be HH:mm. They are attached to the ticket's own calendar day in the
            // default time zone, so the window is checked on the day the ticket falls on.
            Date from = Date.parse(DATE_HOUR_FORMAT,"${ticketDate.format(DATE_ONLY_FORMAT)} ${startTime}")
            Date to = Date.parse(DATE_HOUR_FORMAT,"${ticketDate.format(DATE_ONLY_FORMAT)} ${endTime}")
            boolean result = false

            // Same-day window, start inclusive and end exclusive: 09:00 to 17:00 accepts 09:00 and
            // 16:59 but not 17:00. Equal start and end take this branch and match nothing.
            if (from <= to){
                result = (ticketDate.after(from) || ticketDate.equals(from)) && ticketDate.before(to)
            } else{ //el endTime es despu&eacute;s de las 00:00 h
                // A window that crosses midnight, e.g. 22:00 to 02:00. The first part accepts from
                // 22:00 on the ticket's day up to 02:00 of the next day. The second accepts
                // tickets before 02:00 of the ticket's own day, which is the tail of a window
                // opened the previous evening. So 23:30 and 01:15 pass, while 12:00 fails both.
                result = ((ticketDate.after(from) || ticketDate.equals(from)) && ticketDate.before(to + 1)) || ticketDate.before(to)
            }

            if(log.isLoggable(Level.FINE) && !result) log.fine('<-timeInRange: ' + result)

            return result
        }
        catch (Exception ex) {
            log.severe('<-timeInRange:' + startTime + '->' + endTime + '->' + ex.message )
            throw ex
        }
    }

    /**
     * timeBefore comprueba si la fecha del ticket se encuentra antes de una hora dada
     * @param ticketDate fecha del ticket
     * @param sTime hora de comparaci&oacute;n
     * @return si la fecha que nos hemos pasado se encuentra antes de una hora dada
     */
    public static boolean timeBefore(Date ticketDate, String sTime){
        try {
            // Strict comparison: a ticket at exactly the given minute is not before it.
            java.util.Date date = Date.parse(DATE_HOUR_FORMAT,"${ticketDate.format(DATE_ONLY_FORMAT)} ${sTime}")

            boolean result = ticketDate.before(date)

            if(log.isLoggable(Level.FINE) && !result) log.fine('<-timeBefore: ' + result)

            return result
        }
        catch (Exception ex) {
            log.severe('<-timeBefore:' + sTime + '->' + ex.message )
            throw ex
        }
    }

    /**
     * timeAfter comprueba si la fecha del ticket se encuentra despu&eacute;s de una hora dada
     * @param ticketDate fecha del ticket
     * @param sTime hora de comparaci&oacute;n
     * @return si la fecha que nos hemos pasado se encuentra despu&eacute;s de la hora dada
     */
    public static boolean timeAfter(Date ticketDate, String sTime){
        try {
            // Strict comparison, but the ticket keeps its seconds, so 10:00:30 counts as after
            // 10:00.
            java.util.Date date = Date.parse(DATE_HOUR_FORMAT,"${ticketDate.format(DATE_ONLY_FORMAT)} ${sTime}")

            boolean result = ticketDate.after(date)

            if(log.isLoggable(Level.FINE) && !result) log.fine('<-timeAfter: ' + result)

            return result
        }
        catch (Exception ex) {
            log.severe('<-timeAfter:' + sTime + '->' + ex.message )
            throw ex
        }
    }

    /**
     * dayFrecuencyInRange comprueba si la fecha del ticket pertenece al periodo diario
     * @param date fecha de la transacci&oacute;n
     * @param sStartDate fecha de inicio del periodo
     * @param frequency frecuencia diaria
     * @return si la fecha que nos hemos pasado se encuentra en el rango de diario dado.
     */
    public static boolean dayFrecuencyInRange(Date date, String sStartDate, Integer frequency){
        try{
            Date startDate = string2Date(sStartDate)
            // Whole calendar days from the start day to the ticket's day; negative when the
            // ticket's day is earlier.
            int dif = differenceOfDays(date,startDate)
            // With frequency 3, offsets 0, 3, 6 and so on match, while offset 4 does not. A
            // frequency of 0 throws on the modulo, which is logged and rethrown.
            boolean result = ((dif >= 0) && ((dif % frequency) == 0))

            if(log.isLoggable(Level.FINE) && !result) log.fine('<-dayFrecuencyInRange: ' + result)

            return result
        }
        catch (Exception ex) {
            log.severe('<-dayFrecuencyInRange:' + sStartDate + '->' + frequency + '->' + ex.message)
            throw ex
        }
    }

    /**
     * weekFrecuencyInRange comprueba si la fecha del ticket pertenece al periodo semanal
     * @param date fecha de la transacci&oacute;n
     * @param sStartDate fecha de inicio del periodo
     * @param frequency frecuencia semanal
     * @return si la fecha que nos hemos pasado se encuentra en el rango semanal dado.
     */
    public static boolean weekFrecuencyInRange(Date date, String sStartDate, int frequency){
        try{
            Date startDate = string2Date(sStartDate)

            // Compares full instants, so with a start that has a time, a ticket earlier that same
            // day is rejected here.
            if(date < startDate) return false

            int dif = differenceOfDays(date,startDate)
            // Groovy divides two ints into a BigDecimal, so dif 9 gives about 1.29, and Math.floor
            // turns that into 1. The week index is 0 for offsets 0 to 6, 1 for offsets 7 to 13, 2
            // for offsets 14 to 20, and so on. With frequency 2, offsets 0 to 6 and 14 to 20 match
            // but 7 to 13 do not.
            boolean result = ((dif >= 0) && ((Math.floor(dif / 7) % frequency) == 0))

            if(log.isLoggable(Level.FINE) && !result) log.fine('<-weekFrecuencyInRange: ' + result)

            return result
        }
        catch (Exception ex) {
            log.severe('<-weekFrecuencyInRange:' + sStartDate + '->' + frequency + '->' + ex.message)
            throw ex
        }
    }

    /**
     * dayOfTheMonthFrequencyInRange comprueba si la fecha del ticket pertenece al dia del mes del periodo mensual
     * @param ticketDate fecha de la transacci&oacute;n
     * @param frequency frecuencia mensual
     * @return si la fecha que nos hemos pasado se encuentra al dia del mes del periodo dia del mes.
     */
    public static boolean dayOfTheMonthFrequencyInRange(Date ticketDate, Integer frequency) {
        // Uses the system default zone, the same one Calendar uses in dayOfTheMonth, so both give
        // the same day number.
        LocalDate localDate = ticketDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate()
        LocalDate endMonth = localDate.with(TemporalAdjusters.lastDayOfMonth())
        // Clamps the target day to the month's length: frequency 31 matches day 30 in a 30-day
        // month and the last day of February. A null frequency fails on unboxing.
        Integer dayCompare = Math.min(frequency, endMonth.getDayOfMonth())

        boolean result = (dayOfTheMonth(ticketDate) == dayCompare)

        if (log.isLoggable(Level.FINE) && !result) log.fine('<-datetimeInRange: ' + result)

        return result
    }

    /**
     * dayMonthFrequencyInRange comprueba si la fecha es la n-&eacute;sima aparici&oacute;n (frequency)
     * de su d&iacute;a de la semana dentro del mes
     */
    public static boolean dayMonthFrequencyInRange(Date date, int frequency){
        LocalDate ticketDate = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate()
        // Finds the frequency-th occurrence of the ticket's weekday in its month; frequency 2 on a
        // Tuesday gives the month's second Tuesday. By java.time rules, an ordinal past the
        // month's last occurrence lands in the next month and never matches. Negative ordinals
        // count back from the month's end, so -1 is the last one.
        LocalDate frequencyDate  = YearMonth.of(ticketDate.getYear(), ticketDate.getMonth()).atDay(1).with(TemporalAdjusters.dayOfWeekInMonth(frequency, ticketDate.getDayOfWeek()))

        return frequencyDate.isEqual(ticketDate)
    }

    /**
     * isWeekDay comprueba si la fecha del ticket corresponde con el dia de la semana del periodo
     * @param date fecha que se utiliza para hacer el c&aacute;lculo
     * @param weekDay el d&iacute;a de la semana dado, 1=Domingo..7=S&aacute;bado
     * @return si la fecha y el d&iacute;a de la semana coinciden
     */
    public static boolean isWeekDay(Date date, Integer weekDay){
        try {
            // Uses Calendar numbering, 1 for Sunday to 7 for Saturday. Groovy == compares int and
            // Integer by value, so a null weekDay simply gives false.
            boolean result = (dayOfTheWeek(date) == weekDay)

            if(log.isLoggable(Level.FINE) && !result) log.fine('<-isWeekDay: ' + result)

            return result
        }
        catch (Exception ex) {
            log.severe('<-isWeekDay:' + weekDay + '->' + ex.message)
            throw ex
        }
    }

    /**
     * dayOfTheWeek calcula el d&iacute;a de la semana dada una fecha
     * @param date la que queremos calcular el d&iacute;a de la semana
     * @return 1=Domingo..7=S&aacute;bado
     */
    private static int dayOfTheWeek(Date date){
        try{
            // Default zone and locale; DAY_OF_WEEK numbering doesn't depend on the locale's first
            // day of week.
            Calendar c = Calendar.instance
            c.setTime(date)

            return c.get(Calendar.DAY_OF_WEEK)
        }
        catch (Exception ex) {
            log.severe('<-dayOfTheWeek:' + date + '->' + ex.message)
            throw ex
        }
    }

    /**
     * dayOfTheMonth calcula el d&iacute;a del mes dada una fecha
     * @param date la que queremos calcular el d&iacute;a del mes
     * @return 1..31
     */
    private static int dayOfTheMonth(Date date){
        try{
            Calendar c = Calendar.instance
            c.setTime(date)

            // Day of the month, 1 to 31, in the default time zone.
            return c.get(Calendar.DAY_OF_MONTH)
        }
        catch (Exception ex) {
            log.severe('<-dayOfTheWeek:' + date + '->' + ex.message)
            throw ex
        }
    }

    /**
     * differenceOfDays calcula los dias de diferencia entre 2 fechas
     * @param date1 fecha1
     * @param date2 fecha2
     * @return la diferencia en d&iacute;as. Integer Positivo si fecha1 es mayor que fecha2 o negativo
     *  si es fecha1 es menor que fecha2. Integer 0 en caso contrario.
     */
    private static int differenceOfDays(Date date1, Date date2){
        try{
            // clearTime mutates in place, so copies keep the caller's dates from being truncated
            // to midnight.
            Date day1 = new Date(date1.getTime())
            Date day2 = new Date(date2.getTime())

            day1.clearTime()
            day2.clearTime()

            // 86400000 is milliseconds per day. Rounding keeps a 23- or 25-hour daylight-saving
            // day counted as one day between the two midnights.
            return Math.round((day1.getTime() - day2.getTime()) / 86400000)
        }
        catch (Exception ex) {
            log.severe('<-differenceOfDays:' + date1 + '->' + ex.message)
            throw ex
        }
    }

    /**
     * getStringDateTime calcula devuelve la hora en formato yyyyMMddHHmmss
     * @param date fecha con hora
     * @return la fecha en String.
     */
    public static String getStringDateTime(Date date){
        try{
            // Builds a new formatter each call, so no SimpleDateFormat instance is shared. A null
            // or unformattable date is logged and falls through to "0".
            return new SimpleDateFormat(FORMAT_DATE_TIME_INT_PATTERN).format(date).toString()
        }
        catch (Exception ex) {
            log.severe('<-getStringDateTime:' + date + '->' + ex.message)
        }
        return "0"
    }

    /**
     * getIntegerDate calcula devuelve la fecha en formato yyyyMMdd
     * @param date fecha con hora
     * @return la fecha en Integer.
     */
    public static int getIntegerDate(Date date){
        try{
            // Four-digit year, then month and day, gives an eight-digit number well within int
            // range. On failure it logs and returns 0.
            return new SimpleDateFormat('yyyyMMdd').format(date).toInteger()
        }
        catch (Exception ex) {
            log.severe('<-getIntegerDate:' + date + '->' + ex.message)
        }
        return 0
    }

    /**
     * asigna a destDate la hora, los minutos y los segundos indicados en strHMS
     * @param destDate fecha en la que se van a imputar las horas min&uacute;tos y segundos
     * @param strHMS hora en formato String "HH:mm:ss"
     * @return destDate con la hora, min&uacute;tos y segundos cambiados por los de strHMS.
     */
    public static Calendar getDateAtHMS(Calendar destDate, String strHMS){
        // Parses strHMS as HH:mm:ss and copies only hour, minute and second into destDate. Its day
        // and milliseconds are left as they were, and destDate itself is changed and returned.
        // Unparseable text throws ParseException, which is not caught here.
        Calendar tmpDate = Calendar.instance
        tmpDate.setTime(new SimpleDateFormat('HH:mm:ss').parse(strHMS))
        destDate.set(Calendar.HOUR_OF_DAY, tmpDate.get(Calendar.HOUR_OF_DAY))
        destDate.set(Calendar.MINUTE, tmpDate.get(Calendar.MINUTE))
        destDate.set(Calendar.SECOND, tmpDate.get(Calendar.SECOND))
        return destDate
    }

}
