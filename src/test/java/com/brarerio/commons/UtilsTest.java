/*
 * Checks Utils.providerModel against Robolectric's SharedPreferences: it returns null before
 * anything is saved, then reads each field from the stored JSON. The header keeps its "Name:
 * value" text as one string; providerModel does not split it.
 */
package com.brarerio.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.brarerio.model.ProviderModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void providerModelIsReadFromItsSavedJson() {
        TinDB tinDB = new TinDB(RuntimeEnvironment.getApplication());
        assertNull(Utils.providerModel(tinDB, "sbplay"));

        tinDB.putString("sbplay", "{\"domain\":\"https://sbplay2.xyz\",\"referer\":\"https://sbplay2.xyz/\",\"header\":\"watchsb: streamsb\"}");
        ProviderModel model = Utils.providerModel(tinDB, "sbplay");

        assertEquals("https://sbplay2.xyz", model.getDomain());
        assertEquals("https://sbplay2.xyz/", model.getReferer());
        assertEquals("watchsb: streamsb", model.getHeader());
    }
}
