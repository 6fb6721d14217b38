package app.scores;

import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

/**
 * Provides a layer of indirection around the property lookups i.e. Property availability and
 * configuration can be handled by this object.  Essentially allow for substitution of another MIDlet
 * for reading properties
 *
 */
public final class AppProperties
{
    private static final boolean debug = true;

    /**
     * Eager singleton, so the defaults below exist before any lookup.
     */
    private static AppProperties instance = new AppProperties();

    private MIDlet midlet = null;

    private Hashtable properties = new Hashtable();

    //-----------------------------------------------------------------------------------------------------------------

    public static AppProperties getInstance()
    {
        return instance;
    }
    
    private AppProperties()
    {
        if (debug) { log ("Instantiating properties"); }
        
        // Add the standard default properties
        properties.put("Logger.m_logToStdout", "true");
        properties.put("Logger.DEFAULT_LEVEL", "[FINE]");        
    }

    //-----------------------------------------------------------------------------------------------------------------


    /**
     * @param aMidlet set the application we that should provide the properties.
     */
    public void setMidlet(MIDlet aMidlet)
    {
        midlet = aMidlet;
    }

    
    //-----------------------------------------------------------------------------------------------------------------


    /**
     * Add default properties.  Values found in the jad may override these.
     * 
     */
    public void addProperties(String[] someProperties)
    {
        // Takes flat key/value pairs, e.g. {"k1","v1","k2","v2"}. A later duplicate key overwrites
        // the earlier value. A null key or value throws from Hashtable.
        if ( someProperties == null || someProperties.length <= 0 || someProperties.length % 2 != 0 )
        {
            throw new IllegalArgumentException("sProperties must have an even length that is greater than 0");
        }

        for ( int i = 0; i < someProperties.length; i += 2 )
        {
            String key = someProperties[i];
            String value = someProperties[i+1];

            this.properties.put(key, value);

            if (debug) { log ("key:" + key + ", value:" + value); }
        }        
    }

    //-----------------------------------------------------------------------------------------------------------------


    /**
     * Return a string.  Optionally override values set in the jad
     * @param aKey key to lookup
     * @param aDefault default value tio return if key not found
     * @param aUseApp allow jad to override properties
     * @return a String
     */
    public static String getProperty(String aKey, String aDefault, boolean aUseApp)
    {
        // Precedence runs jad value, then added property, then aDefault. The jad is consulted only
        // when aUseApp is set and a MIDlet was given.
        String out = aDefault;

        String property = (String)instance.properties.get(aKey);
        if (property != null)
        {
            out = property;
        }

        if (instance.midlet != null && aUseApp == true)
        {
            String jadProperty = instance.midlet.getAppProperty(aKey);
            if (jadProperty != null)
            {
                out = jadProperty;
            }
        }
        return out;
    }

    //-----------------------------------------------------------------------------------------------------------------


    /**
     * Return an int.  Optionally override values set in the jad
     * @param aKey key to lookup
     * @param aDefault default value tio return if key not found
     * @param aUseApp allow jad to override properties
     * @return an int
     */
    public static int getIntProperty(String aKey, int aDefault, boolean aUseApp)
    {
        int out = aDefault;

        try
        {
            // The default is passed as text, so a missing key parses back to aDefault. Everything
            // before "0x" is dropped: "0x1F" gives 31, and "#0x10" gives 16. Unparsable text
            // returns aDefault.
            String stringVal = getProperty(aKey, aDefault + "", aUseApp);
            if (stringVal.indexOf("0x") != -1 || stringVal.indexOf("0X") != -1)
            {
                out = Integer.parseInt(stringVal.substring(stringVal.toLowerCase().indexOf("0x") + 2), 16);
            }
            else
            {
                out = Integer.parseInt(stringVal);
            }
        }
        catch (Exception e)
        {
        }

        return out;
    }


    /**
     * As for the int version
     */
    public static long getLongProperty(String aKey, long aDefault, boolean aUseApp)
    {
        long out = aDefault;

        try
        {
            // Same parsing rules as getIntProperty, with long range.
            String stringVal = getProperty(aKey, aDefault + "", aUseApp);
            if (stringVal.indexOf("0x") != -1 || stringVal.indexOf("0X") != -1)
            {
                out = Long.parseLong(stringVal.substring(stringVal.toLowerCase().indexOf("0x") + 2), 16);
            }
            else
            {
                out = Long.parseLong(stringVal);
            }
        }
        catch (Exception e)
        {
        }

        return out;
    }


    /**
     * As for the int version
     */
    public static boolean getBooleanProperty(String aKey, boolean aDefault, boolean aUseApp)
    {
        boolean out = aDefault;

        try
        {
            String stringVal = getProperty(aKey, String.valueOf(aDefault), aUseApp);
            if (stringVal != null)
            {
                // Matches "true" or "false" in any case. Any other text, such as "yes", keeps
                // aDefault.
                if (stringVal.toLowerCase().equals(String.valueOf(true)))
                {
                    out = true;
                }
                else if (stringVal.toLowerCase().equals(String.valueOf(false)))
                {
                    out = false;
                }
            }
        }
        catch (Exception e)
        {
        }

        return out;
    }

    //-----------------------------------------------------------------------------------------------------------------



    private void log(String aMsg)
    {
        System.out.println("[mlib.Properties]:" + aMsg);
    }

} // AppProperties
