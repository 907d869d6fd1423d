/*
 * Checks the PluginUtils helpers one rule at a time: what counts as empty, how an ISO 8601
 * purchase period becomes days, decoding picture bytes, and when a package counts as installed.
 */
package com.torsatix.game.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/** The rules the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class PluginUtilsTest {

    @Test
    public void isEmptyCountsNullAndEmptyListStringAndMapOnly() {
        assertTrue(PluginUtils.isEmpty(null));
        assertTrue(PluginUtils.isEmpty(new ArrayList<String>()));
        assertTrue(PluginUtils.isEmpty(""));
        assertTrue(PluginUtils.isEmpty(new HashMap<String, String>()));
        // Only null and empty lists, strings and maps count as empty. A blank string or an empty
        // byte array does not.
        assertFalse(PluginUtils.isEmpty(" "));
        assertFalse(PluginUtils.isEmpty(new byte[0]));
        assertFalse(PluginUtils.isEmpty(Collections.singletonList("a")));
    }

    @Test
    public void purchasePeriodBecomesDays() {
        // A day, week, month and year count as 1, 7, 30 and 365 days, so P2W gives 14.
        assertEquals(3, (int) PluginUtils.getPurchasePeriodDay("P3D"));
        assertEquals(14, (int) PluginUtils.getPurchasePeriodDay("P2W"));
        assertEquals(30, (int) PluginUtils.getPurchasePeriodDay("P1M"));
        assertEquals(365, (int) PluginUtils.getPurchasePeriodDay("P1Y"));
        assertEquals(0, (int) PluginUtils.getPurchasePeriodDay(""));
        assertEquals(0, (int) PluginUtils.getPurchasePeriodDay(null));
        // An empty string, null and a two-digit count such as P12W all give 0.
        assertEquals(0, (int) PluginUtils.getPurchasePeriodDay("P12W"));
    }

    @Test
    public void byte2BitMapGivesNoBitmapForNoBytes() {
        // No bytes give null; the 4 by 3 PNG decodes to width 4.
        assertNull(PluginUtils.byte2BitMap(new byte[0]));
        assertEquals(4, PluginUtils.byte2BitMap(AndroidUnitySAPluginActivityTest.png()).getWidth());
    }

    @Test
    public void checkAppInstalledNeedsANameAndAnInstalledPackage() {
        // A null name gives false. A name counts as installed only once the package manager knows
        // the package.
        assertFalse(PluginUtils.checkAppInstalled(RuntimeEnvironment.getApplication(), null));
        assertFalse(PluginUtils.checkAppInstalled(RuntimeEnvironment.getApplication(), "com.instagram.android"));
        UnityHost.markInstalled("com.instagram.android");
        assertTrue(PluginUtils.checkAppInstalled(RuntimeEnvironment.getApplication(), "com.instagram.android"));
    }
}
