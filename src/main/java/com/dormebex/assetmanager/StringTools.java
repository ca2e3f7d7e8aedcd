package com.dormebex.assetmanager;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.PatternSyntaxException;

public class StringTools
{

    // Do Not change these values as they are used with SimpleDateFormat
    private static final String SIMPLEDATEFMT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    // String of string (zero or more occurrance of any character surrounded by quotation marks)
    private static final String STRING        = "\"(.*)\"";

    // Optionally signed number with an optional fraction
    private static final String NUMBER        = "(-?[0-9]+(?:.[0-9]+)?)";

    private static final String NULL          = "NULL";

    private static final String TRUE          = "TRUE|True|true";

    private static final String FALSE         = "FALSE|False|false";

    private static final String BOOLEAN       = TRUE + "|" + FALSE;

    /**
     * Appends the delimiter after every element and cuts the last one, so [a, b] with "," gives
     * "a,b". An empty list gives "".
     */
    public static String join(List<String> strings, String delim)
    {
        StringBuffer sb = new StringBuffer();
        for (String s : strings)
        {
            sb.append(s + delim);
        }
        if (sb.length() > 0)
        {
            sb.setLength(sb.length() - delim.length());
        }
        return sb.toString();
    }

    /**
     * The delimiter is a regex, and the result is a fixed-size list. Null input gives null, not an
     * empty list.
     */
    public static List<String> toList(String s, String delim)
    {
        if (s == null)
        {
            return null;
        }
        return Arrays.asList(s.split(delim));
    }

    /**
     * Dispatches on the runtime type to the typed overloads; null gives the text "null".
     */
    public static String stringOf(Object o)
    {
        if (o == null)
        {
            return "null";
        }
        else if (o instanceof String)
        {
            return stringOf((String) o);
        }
        else if (o instanceof Boolean)
        {
            return stringOf((Boolean) o);
        }
        else if (o instanceof Double)
        {
            return stringOf((Double) o);
        }
        else if (o instanceof Date)
        {
            return stringOf((Date) o);
        }
        else if (o instanceof Calendar)
        {
            return stringOf((Calendar) o);
        }
        else if (o instanceof List)
        {
            return stringOf((List<Object>) o);
        }
        else
        {
            return o.toString();
        }
    }

    /**
     * One element per line using the platform separator. A null list returns null, unlike the
     * other overloads, which return "null".
     */
    public static String stringOf(List l)
    {
        String result = null;
        if (l != null)
        {
            StringBuffer sb = new StringBuffer();
            String LINESEP = System.getProperty("line.separator");
            for (Object o : l)
            {
                sb.append(LINESEP).append(stringOf(o));
            }
            result = sb.length() > 0 ? sb.substring(LINESEP.length()) : "";
        }
        return result;
    }

    public static String stringOf(String s)
    {
        String result = "null";
        if (s != null)
        {
            result = s;
        }
        return result;
    }

    public static String stringOf(Boolean bool)
    {
        String result = "null";
        if (bool != null)
        {
            result = bool.toString();
        }
        return result;
    }

    public static String stringOf(Double number)
    {
        return stringOf(number, null);
    }

    /**
     * A pattern selects DecimalFormat. Otherwise whole values use the locale's integer format with
     * grouping, so 1234567.0 gives "1,234,567" in an English locale.
     */
    public static String stringOf(Double number, String pattern)
    {
        String result = "null";
        if (number != null)
        {
            if (pattern != null)
            {
                result = new DecimalFormat(pattern).format(number);
            }
            else if (number.doubleValue() == number.intValue())
            {
                result = NumberFormat.getIntegerInstance().format(number);
            }
            else
            {
                result = NumberFormat.getInstance().format(number);
            }
        }
        return result;
    }

    public static String stringOf(Calendar c)
    {
        return (c == null) ? "null" : stringOf(c.getTime());
    }

    public static String stringOf(Calendar c, String pattern)
    {
        return (c == null) ? "null" : stringOf(c.getTime(), pattern);
    }

    public static String stringOf(Date d)
    {
        return stringOf(d, SIMPLEDATEFMT);
    }

    /**
     * A null pattern leaves SimpleDateFormat's locale default pattern in place.
     */
    public static String stringOf(Date d, String pattern)
    {
        String result = "null";
        if (d != null)
        {
            SimpleDateFormat sdf = new SimpleDateFormat();
            if (pattern != null)
            {
                sdf.applyPattern(pattern);
            }
            result = sdf.format(d);
        }
        return result;
    }

    /**
     *
     *@param operand - sample : "text" | 1234567890 | Date | true
     *
     */
    public static Object valueOf(String operand)
    {

        // quits on the first non-null

        Object result = null;

        // Tries boolean, quoted string, number, then date. "true" yields a Boolean, "\"12\"" the
        // String 12, "12" the Double 12.0, and anything unmatched yields null.
        if (((operand != null)) &&

        (((result = boolVal(operand.trim())) == null) &&
         ((result = strVal(operand.trim())) == null) &&
         ((result = numVal(operand.trim())) == null) && ((result = dateVal(operand.trim())) == null)))
        {
            result = null;
        }
        return result;
    }

    /**
     *
     * Parses the string with each known date pattern in turn, returning the first match or null
     *
     */
    public static Date dateVal(String s)
    {
        Date result = null;

        if ((s != null) && (s.length() > 0))
        {
            // Longer patterns must come first. parse need not consume the whole text, so
            // "yyyy-MM-dd" would accept a timestamp and silently drop its time.
            String[] patterns =
            {
                "yyyyMMdd HHmmssSSS",
                "yyMMdd HHmmssSSS",
                "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
                "yyyy-MM-dd'T'HH:mm:ssZ",
                "yyyy-MM-dd'T'HH:mmZ",
                "yyyy-MM-dd'T'HH:mm:ss.SSS",
                "yyyy-MM-dd'T'HH:mm:ss",
                "yyyy-MM-dd'T'HH:mm",
                "yyyy-MM-dd HH:mm:ss.SSS",
                "yyyy/MM/dd HH:mm:ss.SSS",
                "MM/dd/yyyy HH:mm:ss.SSS",
                "yyyy-MM-dd",
                "yyyy/MM/dd"
            };
            for (String p : patterns)
            {
                if ((result = date(s, p)) != null)
                {
                    return result;
                }
            }
        }
        return result;
    }

    public static Date date(String date, String pattern)
    {
        Date result = null;
        // With an empty pattern the locale default pattern is used. Input is trimmed, and a parse
        // failure gives null. Parsing is strict, so a field out of its range fails: 12/31/2026
        // read year first gives null, and dateVal goes on to the month-first pattern.
        SimpleDateFormat sdf = new SimpleDateFormat();
        sdf.setLenient(false);

        if ((date != null) && (date.length() > 0))
        { // Finally we really have to try.
            if ((pattern != null) && (pattern.length() > 0))
            {
                sdf.applyPattern(pattern);
                try
                {
                    result = sdf.parse(date.trim());
                }
                catch (ParseException e)
                {
                    ;
                }
            }
            else
            {
                try
                {
                    result = sdf.parse(date.trim());
                }
                catch (ParseException e)
                {
                    ;
                }
            }
        }
        return result;
    }

    public static Double numVal(String s)
    {
        return doubleVal(s);
    }

    public static Double doubleVal(String s)
    {
        Double result = null;
        if (s != null)
        {
            try
            {
                // Also accepts forms such as "1e3", "NaN", "Infinity" and a trailing type letter,
                // so "12d" gives 12.0.
                result = new Double(s.trim());
            }
            catch (NumberFormatException nfe)
            {
                result = null; // Yes, really...
            }
        }
        return result;
    }

    public static Integer intVal(String s)
    {
        Integer result = null;
        if (s != null)
        {
            try
            {
                result = new Integer(s.trim());
            }
            catch (NumberFormatException nfe)
            {
                result = null; // Yes, really...
            }
        }
        return result;
    }

    public static Long longVal(String s)
    {
        Long result = null;
        if (s != null)
        {
            try
            {
                result = new Long(s.trim());
            }
            catch (NumberFormatException nfe)
            {
                result = null; // Yes, really...
            }
        }
        return result;
    }

    /**
     *
     * The purpose of this method is to verify the input string to the boolTrue or boolFalse values
     *
     *
     *
     * Input: String value based upon
     * the values of : TRUE|True|true|FALSE|False|false
     *
     *
     *
     * Output: the matching Boolean value if the input matches one of the above values, otherwise null
     *
     */

    public static Boolean boolVal(String s)
    {
        Boolean result = null;

        if (

        s != null && (s.trim().toLowerCase().equals(Boolean.TRUE.toString().toLowerCase()) || s.trim().toLowerCase().equals(Boolean.FALSE.toString().toLowerCase())))
        {

            // The check ignores case, so "TRUE" and "tRuE" are both accepted. Any other text
            // returns null, not false.
            result = new Boolean(s.trim());
        }

        return result;

    }

    /**
     *
     * Returns the text between surrounding quotation marks, or null if the string is not quoted
     *
     */
    public static String strVal(String s)
    {
        String result = null;
        if (s != null)
        {
            try
            {
                // Only one quote is stripped from each end, so "\"a\"b\"" gives a"b.
                if (s.trim().matches(STRING))
                {
                    result = s.trim();
                    result = result.replaceFirst("^\"", "");
                    result = result.replaceFirst("\"$", "");
                }
            }
            catch (PatternSyntaxException pse)
            {
                pse.getMessage();
            }
        }
        return result;
    }

    /**
     *
     * The purpose of this method is to take a string and determine
     *
     * if the input matches the literal "NULL" and return a Comparable null
     *
     *
     *
     * Input: String value "NULL"
     *
     *
     *
     * Output: null
     *
     */

    public static Comparable nullVal(String s)
    {
        // "null" in any letter case becomes null; any other input is returned unchanged.
        Comparable result = s;
        if (s != null && s.toUpperCase().equals(NULL))
        {
            result = null;
        }
        return result;
    }

    public static String stackTrace(Exception e)
    {
        StringBuffer result = new StringBuffer();
        for (StackTraceElement ste : e.getStackTrace())
        {
            // Frames only, one tab-indented line each. The message and the cause chain are not
            // included.
            result.append(String.format("\t%s%n", ste.toString()));
        }
        return result.toString();
    }

    public static String exception(Exception e)
    {
        return e.getClass().getName() + ": " + e.getMessage();
    }

}
