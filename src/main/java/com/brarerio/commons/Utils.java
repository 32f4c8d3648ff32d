/*
 * Static helpers over TinDB. One turns a saved JSON string into a ProviderModel. The other copies
 * the cookies the WebView holds for a site into TinDB.
 */
package com.brarerio.commons;

import android.text.TextUtils;
import android.webkit.CookieManager;

import com.brarerio.model.ProviderModel;
import com.google.gson.Gson;

public class Utils {

    /**
     * Returns the ProviderModel saved as JSON in tinDB under name, or null when none is.
     */
    public static ProviderModel providerModel(TinDB tinDB, String name) {
        String json = tinDB.getString(name);
        // TinDB returns an empty string for a missing key, and this check turns that case into
        // null before Gson is used.
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        return new Gson().fromJson(json, ProviderModel.class);
    }

    /**
     * Returns the cookies the WebView holds for site, or null when it holds none, and saves them
     * in tinDB under site.
     */
    public static String getCookieFromSite(TinDB tinDB, String site) {
        String cookies = CookieManager.getInstance().getCookie(site);
        // Only a non-empty cookie string is stored, so an earlier saved value is kept when the
        // WebView currently holds none.
        if (!TextUtils.isEmpty(cookies)) {
            tinDB.putString(site, cookies);
        }
        return cookies;
    }
}
