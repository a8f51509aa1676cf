package com.milerio.android.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.milerio.android.res.AppResources;

import java.security.InvalidParameterException;
import java.util.Objects;

/**
 * General {@link Uri}-related utility methods and helpers for qualified enum keys.
 */
public class UriUtils
{
    /**
     * The method tries to parse the given URL and opens a {@link Intent#ACTION_VIEW}
     * or a {@link Intent#ACTION_SENDTO} in case of a "mailto" scheme.
     * <p>
     * <b>Note: The given URL must have a scheme!</b>
     * 
     * @param context
     *            the context.
     * @param url
     *            the URL of the Uri to view.
     * 
     * @throws NullPointerException
     *             if the URL parameter is {@code null}.
     * @throws InvalidParameterException
     *             if the URL parameter does not contain a valid URL.
     */
    public static void openUrl(Context context, String url)
    {
        // Uri.parse() does not validate its input, so all checks happen in openUri.
        openUri(context, Uri.parse(url));
    }

    public static void openUri(Context context, Uri uri)
    {
        Objects.requireNonNull(uri, "URL may not be null.");
        // A relative string such as "example.com/page" parses without a scheme and is rejected
        // here.
        if (uri.getScheme() == null)
        {
            throw new InvalidParameterException(String.format("Invalid URL: %s.\nScheme is missing.", uri.toString()));
        }

        Intent intent;
        // The match is case-insensitive, so "MAILTO:" also goes to ACTION_SENDTO, which is handled
        // by mail clients.
        if (uri.getScheme().equalsIgnoreCase("mailto"))
        {
            intent = new Intent(Intent.ACTION_SENDTO, uri);
        }
        else
        {
            if (uri.getAuthority() == null)
            {
                throw new InvalidParameterException(String.format("Invalid URL: %s.\nAuthority part is missing.",
                        uri.toString()));
            }

            intent = new Intent(Intent.ACTION_VIEW, uri);
        }

        try
        {
            // A missing handler becomes a short toast instead of an exception.
            context.startActivity(intent);
        } 
        catch (ActivityNotFoundException e)
        {
            Toast.makeText(context, AppResources.StringIds.no_app_found, 
                    Toast.LENGTH_SHORT)
                    .show();
        }
    }
    
    /** 
     * Returns the qualified name of any class with the given suffix for easier reference and
     * readability.
     * 
     * @param classToPrefixWith The {@link Class} with which the qualified field name is to be built.
     * @param classFieldName A (static) field which is declared in the specified class with possible values.
     * 
     * @return The qualified name of a class.
     */
    public static String qualifiedName(final Class<?> classToPrefixWith, final String classFieldName)
    {
        // For example, class com.x.Color with field "RED" gives "com.x.Color.RED". Nested classes
        // are joined with '.' because the canonical name is used.
        return String.format("%s.%s", classToPrefixWith.getCanonicalName(), classFieldName);
    }

    /** 
     * Returns the qualified name of any enum class (suffix) for easier reference and readability.
     * 
     * @param enumValue The enum value for which to get the qualified name.
     * 
     * @return The qualified name of an enum class.
     */
    public static String enumKey(Enum<?> enumValue)
    {
        return qualifiedName(enumValue.getDeclaringClass(), enumValue.name());
    }

    /** 
     * Returns the enum value identified by the given key (denoted as "qualified name" of the enum value).
     * 
     * @param enumType Type (subclass of {@link Enum}) to get the enum value from
     * @param key     The qualified (fully qualified) name of the enum value.
     * 
     * @return The enum of given type referenced by the given key as unique id.
     * 
     * @see #enumKey(Enum)
     */
    public static <T extends Enum<T>> T parseEnumKey(Class<T> enumType, String key)
    {
        Objects.requireNonNull(enumType, "enumType == null");
        Objects.requireNonNull(key, "sParam == null");

        // Only the text after the last dot is used. The prefix is not checked against enumType, so
        // any key ending in a valid constant name is accepted.
        int iPos = key.lastIndexOf('.');

        // A key without a dot ("RED") or ending in a dot ("com.x.Color.") is rejected.
        if ((iPos < 0) || (iPos >= key.length() - 1))
        {
            throw new IllegalArgumentException(String.format("Invalid parameter: %s", key));
        }

        // Enum.valueOf() throws IllegalArgumentException when the name is not a constant of
        // enumType.
        return Enum.valueOf(enumType, key.substring(iPos + 1));
    }
}
