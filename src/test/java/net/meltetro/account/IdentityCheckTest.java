package net.meltetro.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import net.meltetro.AppDriver;
import net.meltetro.AppTestRunner;
import net.meltetro.R;
import net.meltetro.activity.CountrySelectionActivity;
import net.meltetro.activity.IdDeclarationActivity;
import net.meltetro.activity.KnowYourIdentityActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Settings' identity row: with no check on the server, the form opens and keeps the country picked. */
@RunWith(AppTestRunner.class)
public class IdentityCheckTest {

    @Test
    public void aUserWithNoIdentityCheckFillsTheFormWithTheCountryTheyPick() throws Exception {
        Activity home = AppDriver.signedIn("+12015550781", "Vera");
        Steps.clickSettingsRow(home, R.id.verifyIdentification_layout);
        KnowYourIdentityActivity form = AppDriver.follow(KnowYourIdentityActivity.class, 10000);

        AppDriver.tap(form.findViewById(R.id.rlCountry));
        Intent pick = AppDriver.started(CountrySelectionActivity.class, 5000);
        Activity countries = AppDriver.open(pick);
        AppDriver.tap(((ListView) countries.findViewById(R.id.countrySelectionList)).getChildAt(1));
        shadowOf(form).receiveResult(pick, shadowOf(countries).getResultCode(), shadowOf(countries).getResultIntent());
        String country = ((TextView) form.findViewById(R.id.tvSelectedCountryName)).getText().toString();
        assertNotEquals("Malaysia", country);

        ((EditText) form.findViewById(R.id.etGivenName)).setText("Vera");
        ((EditText) form.findViewById(R.id.etSurname)).setText("Lim");
        ((EditText) form.findViewById(R.id.etPassportID)).setText("A1234567");
        AppDriver.tap(form.findViewById(R.id.btnCreateKYC));
        assertEquals(country, AppDriver.started(IdDeclarationActivity.class, 5000).getStringExtra("country"));
    }
}
