/*
 * Holds the server address and API version the app talks to, stored in Preferences so they can be
 * changed at runtime, with the production values from string resources as defaults, plus a fixed
 * Danish locale.
 */
package dk.daltario.dialognet.utils;

import android.text.TextUtils;

import dk.daltario.dialognet.DialogNetApplication;
import dk.daltario.dialognet.R;
import dk.daltario.dialognet.data.storage.Preferences;

import java.util.Locale;

public final class Settings
{
   /**
    * Read from the application's resources when the class loads, so the application instance must
    * exist before Settings is first used.
    */
   public static final String PRODUCTION_SERVER_URL = DialogNetApplication.getInstance().getString(R.string.production_server_url);
   public static final String DEVELOPMENT_SERVER_URL = DialogNetApplication.getInstance().getString(R.string.development_server_url);
   public static final String PRODUCTION_API_VERSION = DialogNetApplication.getInstance().getString(R.string.production_api_version);
   public static final String DEVELOPMENT_API_VERSION = DialogNetApplication.getInstance().getString(R.string.development_api_version);

   private static final String SERVER_URL_KEY = "server_url";
   private static final String API_VERSION_KEY = "api_version";

   private static final Locale APPLICATION_LOCALE = new Locale("da", "DK");

   public static String getServerUrl()
   {
      // Falls back to the production URL until changeServerUrl has stored a value.
      return Preferences.getInstance().getString(SERVER_URL_KEY, PRODUCTION_SERVER_URL);
   }

   public static String getApiVersion()
   {
      return Preferences.getInstance().getString(API_VERSION_KEY, PRODUCTION_API_VERSION);
   }

   public static void changeServerUrl(String newServerUrl)
   {
      // Null or empty input is ignored, so the stored value cannot be cleared through this method.
      if(!TextUtils.isEmpty(newServerUrl))
         Preferences.getInstance().set(SERVER_URL_KEY, newServerUrl);
   }

   public static void changeApiVersion(String newApiVersion)
   {
      if(!TextUtils.isEmpty(newApiVersion))
         Preferences.getInstance().set(API_VERSION_KEY, newApiVersion);
   }

   public static Locale getApplicationLocale()
   {
      return APPLICATION_LOCALE;
   }
}
