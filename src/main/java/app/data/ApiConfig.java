/*
 * Builds request URLs for the map service by adding two query parameters to a base address: a
 * resolution value chosen from the screen density and a language value read from a string
 * resource. Both values are fixed when the single shared instance is created. Each call to
 * newRequest then starts a new builder from the base address with both parameters added.
 */
package app.data;

import android.content.Context;
import android.net.Uri;
import android.util.DisplayMetrics;

import app.http.UrlBuilder;

import com.welrovel.tnmap.R;

public class ApiConfig {
   /**
    * The base address comes from the tnmap.baseUrl system property and falls back to the built-in
    * address when the property is unset.
    */
   public static final Uri BASE_URL = Uri.parse(System.getProperty("tnmap.baseUrl", "https://maps.example/"));
   private static ApiConfig instance = null;
   private final Context appContext;
   private String languageParam;
   private String resolutionParam;

   protected ApiConfig(Context context) {
      this.appContext = context.getApplicationContext();
      // Density is matched against the platform thresholds from lowest up. For example, a density
      // of 240 gives "15", 320 gives "2", 480 gives "3", and anything above 480 gives "4". Low and
      // medium density both give "1".
      int densityDpi = context.getResources().getDisplayMetrics().densityDpi;
      if(densityDpi <= DisplayMetrics.DENSITY_LOW) {
         this.resolutionParam = "1";
      } else if(densityDpi <= DisplayMetrics.DENSITY_MEDIUM) {
         this.resolutionParam = "1";
      } else if(densityDpi <= DisplayMetrics.DENSITY_HIGH) {
         this.resolutionParam = "15";
      } else if(densityDpi <= DisplayMetrics.DENSITY_XHIGH) {
         this.resolutionParam = "2";
      } else if(densityDpi <= DisplayMetrics.DENSITY_XXHIGH) {
         this.resolutionParam = "3";
      } else {
         this.resolutionParam = "4";
      }

      this.languageParam = context.getString(R.string.default_lang);
   }

   /**
    * The instance is created on the first call only. Later contexts are ignored, so the resolution
    * and language stay those of the first caller.
    */
   public static ApiConfig getInstance(Context context) {
      if(instance == null) {
         instance = new ApiConfig(context);
      }

      return instance;
   }

   public UrlBuilder newRequest() {
      return (new UrlBuilder(BASE_URL)).appendQuery("res", this.resolutionParam).appendQuery("hl", this.languageParam);
   }
}
