/*
 * Switches the app's resource locale from a numeric language id and keeps a static key-to-string
 * map for survey text. setLanguage turns -1 into the connector's default id, maps known ids to a
 * Locale and writes it into the context's Resources configuration. Unknown ids go to
 * setDefaultLanguage, which chooses Norwegian or English from the app_suffix string resource.
 */
package net.welnebex.android.model;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Log;

import java.util.HashMap;
import java.util.Locale;

import net.welnebex.android.WelneBexApplication;
import net.welnebex.android.Utils;
import net.welnebex.android.ui.out_smart_flu.R;
import net.welnebex.connector.BaseConnectore;

public class ManageLanguages {

    /**
     * Shared by all callers for the life of the process. getString returns null for any key that
     * is not in the map.
     */
    private static HashMap<String, String> surveyLangContainer = new HashMap<String, String>();

    public static String getString( String key ) {
        return surveyLangContainer.get( key );
    }


    /**
     * Locale changes go through Resources.updateConfiguration on a copy of the current
     * Configuration, so other settings such as orientation carry over. Any exception, including
     * one from the connector lookup, is caught and printed, and the locale stays as it was. For
     * example, langId 200 gives nb_NO, 4 gives hi_IN, and 3 falls through to the default.
     */
    public static void setLanguage( Context context, int langId ) {
        try {
            Utils.printLog( "Kestrel", "Selected language Id:" + langId, 'd' );
            if( langId == -1 ) // No language selected, use the connector's default
            {
                BaseConnectore connectore = WelneBexApplication.getConnectore();
                // The connector default passes through the same switch. A default of 247 keeps the
                // current locale, and an unlisted value falls back to setDefaultLanguage.
                langId = connectore.getDefaultLanguage();
            }

            Resources res = context.getResources();
            Configuration newConfig = new Configuration( res.getConfiguration() );
            // The ids are not consecutive: 3, 5 and every other unlisted value reach the default
            // branch.
            switch (langId){
                case 0:
                    newConfig.locale = Locale.ENGLISH;
                    res.updateConfiguration( newConfig, null );
                    break;
                case 1:
                    newConfig.locale = Locale.GERMANY;
                    res.updateConfiguration( newConfig, null );
                    break;
                case 2:
                    newConfig.locale = Locale.FRANCE;
                    res.updateConfiguration( newConfig, null );
                    break;
                case 6:
                    newConfig.locale = Locale.ITALY;
                    res.updateConfiguration( newConfig, null );
                    break;
                case 7:
                    newConfig.locale = new Locale("ru","RU");
                    res.updateConfiguration( newConfig, null );
                    break;
                case 90:
                    newConfig.locale = Locale.JAPANESE;
                    res.updateConfiguration( newConfig, null );
                    break;
                case 70:
                    newConfig.locale = Locale.SIMPLIFIED_CHINESE;
                    res.updateConfiguration( newConfig, null );
                    break;
                case 80:
                    newConfig.locale = Locale.TRADITIONAL_CHINESE;
                    res.updateConfiguration( newConfig, null );
                    break;
                case 200:
                    Locale localeNorwegian = new Locale("nb", "NO");
                    newConfig.locale = localeNorwegian;
                    res.updateConfiguration( newConfig, null );
                    break;
                case 4:
                    Locale localeHindi = new Locale("hi", "IN");
                    newConfig.locale = localeHindi;
                    res.updateConfiguration( newConfig, null );
                    break;
                case 247:
                    // Keeps the current locale
                    break;
                default:
                    setDefaultLanguage(context);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Only an exact app_suffix match selects nb_NO; any other suffix gives English.
     */
    private static void setDefaultLanguage( Context context ) {
        Log.d( "Kestrel", "Set defaule language" );
        if( context.getString( R.string.app_suffix ).equals( "fotballpanelet" ) ) {
            // Default is Norwegian
            Resources res = context.getResources();
            Configuration newConfig = new Configuration( res.getConfiguration() );
            Locale localeNorwegian = new Locale("nb", "NO");
            newConfig.locale = localeNorwegian;
            res.updateConfiguration( newConfig, null );
        }
        else
        {
            // Default is English
            Resources res = context.getResources();
            Configuration newConfig = new Configuration( res.getConfiguration() );
            newConfig.locale = Locale.ENGLISH;
            res.updateConfiguration( newConfig, null );

        }

    }

}
