package com.milerio.android.util;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * This class provides some useful methods for parsing simple values from {@link String}s.
 * 
 * The class provides also some methods for handling {@link Set}s and some {@link Enum} values.
 */
public class ParseUtils 
{
    /**
     * Parse a {@link Boolean} value from a string. If the string is {@code null}, the given default
     * value is returned.
     * 
     * @param sValue            the string to be parsed.
     * @param bDefaultValue     the default value, which will be returned, if the given string is {@code null}.
     * 
     * @return the parsed Boolean value.
     */
    public static Boolean parseBoolean(String sValue, Boolean bDefaultValue)
    {
        Boolean bValue;
        
        if (sValue != null)
        {
            // Boolean.valueOf() gives true only for "true" ignoring case. "yes" or "1" give false,
            // and the default applies only to null.
            bValue = Boolean.valueOf(sValue); 
        }
        else
        {
            bValue = bDefaultValue;
        }    
        
        return bValue;
    }

    /**
     * Parses a {@link Boolean} from an object. If the object is {@code null}, the given default
     * value is returned.
     * 
     * @param oValue        the object to be parsed.
     * @param bDefaultValue the default value, which will be returned, if the given object is {@code null}.
     * 
     * @return the parsed Boolean value.
     */
    public static Boolean parseBooleanFromObject(Object oValue, Boolean bDefaultValue)
    {
        String sValue = null;
        if (oValue != null)
        {
            // Non-null objects are converted with toString(), so Boolean.TRUE and the string
            // "TRUE" both give true.
            sValue = oValue.toString();
        }
        return parseBoolean(sValue, bDefaultValue);
    }


    /**
     * Parse an {@link Integer} value from a String. If an exception occurs,<br>
     * the default value is returned.
     * 
     * 
     * @param sValue            This string contains the integer value.
     * @param nDefaultValue     This value is returned, if the parsing process fails.
     * 
     * @return the parsed Integer value.
     */
    public static Integer parseInteger(String sValue, Integer nDefaultValue)
    {
        Integer nValue;
        
        if (sValue != null)
        {
            try
            {
                // Integer.valueOf() accepts an optional sign and decimal digits only. " 5" with a
                // space or an out-of-range "2147483648" yields the default.
                nValue = Integer.valueOf(sValue);
            }
            catch (NumberFormatException e)
            {
                nValue = nDefaultValue;
            } 
        }
        else
        {
            nValue = nDefaultValue;
        }    
        
        return nValue;
    }


    
    /**
     * Parses a long value from a String. If the string is {@code null} or an exception occurs,<br>
     * the default value is returned.
     * 
     * @param sValue        This string contains a long value.
     * @param lDefaultValue This value is returned, if the parsing process fails.
     * 
     * @return the parsed long value.
     */
    public static Long parseLong(String sValue, Long lDefaultValue)
    {
        Long lValue;
        
        if (sValue != null)
        {
            try
            {
                // As with parseInteger, whitespace or a value outside the long range yields the
                // default.
                lValue = Long.valueOf(sValue);
            }
            catch (NumberFormatException e)
            {
                lValue = lDefaultValue;
            } 
        }
        else
        {
            lValue = lDefaultValue;
        }    
        
        return lValue;
    }

    
    /**
     * Parses a string for all substrings divided by the given parameter sRegEx 
     * (e.g. ";" or "newline") and returns a set, which contains all these substrings.
     * 
     * @param sValue    the string, which has to be parsed.
     * @param sRegEx    This string is used for dividing the substrings of sValue.
     * @param set       the set returned if sValue is {@code null}.
     * 
     * @return a new set with the substrings, or the given set if sValue is {@code null}.
     */
    public static Set<String> splitToSet(String sValue, String sRegEx, Set<String> set)
    {

        // The passed set is returned only for a null input. Otherwise a new set is built and the
        // passed set is left unfilled.
        if(sValue != null)
        {
            //Create new set
            set = new HashSet<String>();
            // sRegEx is a regular expression, so "." would match every character. Trailing empty
            // parts are dropped and duplicates collapse: "a;;b;" gives {"a", "", "b"}.
            Collections.addAll(set, sValue.split(sRegEx));
        }
        
        return set;
    }

    
    /**
     * Joins Strings from a {@link Set} to a single string, 
     * and separates the values by the given separator.
     * 
     * @param set           This string set may contain all values, which have to be joined.
     * @param sSeparator    This string is used for separation, if more than one value has to be joined.
     * 
     * @return the joined string, or {@code null} if the set is {@code null}.
     */
    public static String joinSet(Set<String> set, String sSeparator)
    {
        String sValue;
        
        if(set != null)
        {
            StringBuilder sb = new StringBuilder();
            boolean bFirst = true;
            // The order follows the set's iteration order, which a HashSet does not define. An
            // empty set gives "".
            for(String sEntry : set)
            {
                if(bFirst == true)
                {
                    bFirst = false;
                }
                else
                {
                    sb.append(sSeparator);
                }
                sb.append(sEntry);
            }
            sValue = sb.toString();
        }
        else
        {
            sValue = null;
        }
        return sValue;
    }
    
   
    /** 
     * Returns the enum value with the given name.
     * 
     * @param eClass        The enum class.
     * @param sValue        The name of the enum value.
     * @param eDefaultValue Default value if no enum value identified by the given name was found
     *                      in the enum class or if the name was {@code null}.
     * 
     * @return The enum value, or the default value.
     */
    public static <T extends Enum<T>> T parseEnum(Class<T> eClass, String sValue, T eDefaultValue)
    {
        T eReturnValue = eDefaultValue; 
        if(sValue != null)
        {
            try
            {
                // The match is exact and case-sensitive. An unknown name keeps the default.
                eReturnValue = Enum.valueOf(eClass, sValue);
            }
            catch(IllegalArgumentException e)
            {
               //Return default value
            }
        }
        
        return eReturnValue;
    }
    
    /** 
     * Returns the name of an enum value.
     * 
     * @param eValue    The enum value.
     * 
     * @return The name of the enum value.
     */
    public static String enumName(Enum<?> eValue)
    {
        // name() is used rather than toString(), so an overridden toString() does not change the
        // result.
        return eValue.name();
    }
}
