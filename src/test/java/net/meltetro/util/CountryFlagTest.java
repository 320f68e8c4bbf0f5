package net.meltetro.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v4.content.ContextCompat;

import net.meltetro.AppTestRunner;
import net.meltetro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * The country picker shows each country's flag from the name the country list carries. Run as the
 * other tests are: Robolectric shares a sandbox between runners of like settings, so a plain
 * runner's sandbox would load its own copy of the stand-in hosts for the tests that follow.
 */
@RunWith(AppTestRunner.class)
public class CountryFlagTest {

    @Test
    public void countryNameWithExtensionAndSpacesFindsItsFlag() {
        int flag = CountryFlag.getCountryFlagIcon("Costa Rica.png");
        assertEquals(R.drawable.costa_rica, flag);
        assertNotNull(ContextCompat.getDrawable(RuntimeEnvironment.getApplication(), flag));
    }

    @Test
    public void unknownOrUnreducedNamesGiveNoFlag() {
        assertEquals(0, CountryFlag.getCountryFlagIcon("Atlantis"));
        assertEquals(0, CountryFlag.getCountryFlagIcon("..."));
        assertEquals(0, CountryFlag.getCountryFlagIcon("Guinea-Bissau"));
    }
}
