package com.milerio.android.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Reads configuration values from resources. A value may be given either in
 * its own type or as a string, which is then parsed.
 */

public class ResourceConfig
{
    private Resources resources;
    /**
     * One TypedValue is reused by every call, so a single instance must not be used from several
     * threads at once.
     */
    private TypedValue typedValue;
    
    public ResourceConfig(Context context)
    {
        this(context.getResources());
    }
    
    public ResourceConfig(Resources res) 
    {
        resources = res;
        typedValue = new TypedValue();
    }
    
    public boolean getBoolean(int id)
    {
        // resolveRefs is true, so a reference to another resource is followed before the type is
        // checked.
        resources.getValue(id, typedValue, true);
        boolean b;
        if(typedValue.type == TypedValue.TYPE_STRING)//value is given as a string
        {
            // A string is read through Boolean.valueOf(). Only "true" in any case gives true, and
            // any other text gives false.
            b = ParseUtils.parseBoolean(resources.getString(id), false); 
        }
        else //value has its own type
        {
            b = resources.getBoolean(id);
        }
        return b;
    }
    
    public long getLong(int id)
    {
        resources.getValue(id, typedValue, true);
        long lValue;
        if(typedValue.type == TypedValue.TYPE_STRING)//value is given as a string
        {
            // A string that does not parse as a long gives 0.
            lValue = ParseUtils.parseLong(resources.getString(id), 0L);
        }
        else //value has its own type
        {
            lValue = resources.getInteger(id);
        }
        return lValue;
    }
    
    public String getString(int id)
    {
        return resources.getString(id);
    }
    
    public Set<String> getStringSet(int id)
    {
        boolean bStringSet = false;
        Set<String> stringSet = null;
        try
        {   
            resources.getValue(id, typedValue, true);
            if(typedValue.type == TypedValue.TYPE_STRING)//value is given as a ';'-separated string
            {
                // The string is split on ';' without trimming, so "a; b" gives "a" and " b".
                stringSet = ParseUtils.splitToSet(resources.getString(id), ";", new HashSet<String>());
                bStringSet = true;
            }
        }
        catch (Resources.NotFoundException e) 
        {
            //OK
        }
        
        // If the value is missing or is not a string, a string array is tried. If that is missing
        // too, an empty set is returned, never null.
        if(bStringSet == false)
        {
            try
            {
                stringSet = new HashSet<String>(Arrays.asList(resources.getStringArray(id)));
            }
            catch(Resources.NotFoundException notFound)
            {
                stringSet = new HashSet<String>();
            }
        }
        
        return stringSet;
    }
}
