/*
 * Searches businesses from the Following tab's menu and opens a result's profile. Two businesses
 * are seeded and a third user signs in, following neither. The search screen's toolbar search is
 * opened once it has been laid out, the query is typed, and the result list is awaited. The first
 * result row is then checked for its layout and opened. On the profile, the test waits for loading
 * to finish, checks the name, and confirms that the profile's fetch stored the business locally as
 * not followed.
 */
package net.meltetro.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import net.meltetro.AppDriver;
import net.meltetro.AppTestRunner;
import net.meltetro.R;
import net.meltetro.activity.BusinessDetailActivity;
import net.meltetro.activity.MainActivity;
import net.meltetro.activity.Navigation2Activity;
import net.meltetro.helper.BusinessDBHelper;
import net.meltetro.stubs.BackendBusiness;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The Following tab's menu: search businesses by name and open one's profile. */
@RunWith(AppTestRunner.class)
public class SearchBusinessTest {

    @Test
    public void aBusinessFoundByNameOpensItsProfile() throws Exception {
        AppDriver.startHosts();
        String id = BackendBusiness.business("60125500001", "Teh Tarik Place", "hello@tehtarik.example");
        // A second business whose name does not contain the query, so the search has something to
        // leave out.
        BackendBusiness.business("60125500002", "Roti Bakar", "hello@roti.example");
        // The signed-in user owns neither business and follows neither.
        Navigation2Activity home = (Navigation2Activity) AppDriver.signedIn("60125500003", "Nora");

        StaffHome.tapTab(home, R.id.navigation2TabLayout, 3);
        AppDriver.tapMenuItem(home, R.id.navigation2MenuSearchBusiness);
        MainActivity main = AppDriver.follow(MainActivity.class, 5000);
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        // The search action view exists only once the toolbar menu has been built, and it has no
        // width until laid out, so both are waited for before tapping.
        assertTrue(AppDriver.waitUntil(5000, () -> main.findViewById(R.id.search) != null && main.findViewById(R.id.search).getWidth() > 0));
        AppDriver.tap(main.findViewById(R.id.search));
        AppDriver.type(toolbar.findViewById(R.id.search_src_text), "tarik\n");
        ListView results = (ListView) main.findViewById(R.id.businessList);
        // On a ListView with header views, the adapter count also counts the headers.
        assertTrue(AppDriver.waitUntil(10000, () -> results.getAdapter().getCount() == 2));
        assertTrue(AppDriver.texts(main).contains("Teh Tarik Place"));
        // Results start after the header views, so the first result row is at index
        // getHeaderViewsCount(), not 0.
        View row = results.getChildAt(results.getHeaderViewsCount());
        StaffHome.sideBySide(row.findViewById(R.id.businessPhoto), row.findViewById(R.id.businessName));

        AppDriver.tap(results.getChildAt(results.getHeaderViewsCount()));
        BusinessDetailActivity profile = AppDriver.follow(BusinessDetailActivity.class, 5000);
        // The profile clears isProcessing once its fetch has finished, so the name is read only
        // after that.
        assertTrue(AppDriver.waitUntil(10000, () -> !profile.isProcessing));
        assertEquals("Teh Tarik Place", ((TextView) profile.findViewById(R.id.businessName)).getText().toString());
        // The profile's own fetch keeps the business on the phone, not followed.
        BusinessDBHelper businesses = new BusinessDBHelper(profile);
        // Exactly one local row for this business, with business_followed = 0, is expected,
        // because the user never followed it.
        assertTrue(AppDriver.waitUntil(10000, () ->
                businesses.countExistingBusiness("business_uuid = ? AND business_followed = 0", new String[]{id}) == 1));
    }
}
