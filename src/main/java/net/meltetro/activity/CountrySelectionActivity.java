/*
 * Shows a searchable list of countries read from a bundled XML asset, sorted by name, and returns
 * the tapped country to the caller as a result. onCreate reads the launch intent before building
 * the list, because the intent flag decides whether phone codes are kept. The `countries` list is
 * filled once and shared by the list adapter and the item-click handler. Opening the search view
 * sets `isSearching`, which makes back collapse the search before it leaves the screen.
 */
package net.meltetro.activity;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import de.quist.app.errorreporter.ExceptionReporter;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.model.Country;
import net.meltetro.util.CountryListAdapter;
import net.meltetro.util.XMLParser;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CountrySelectionActivity extends AppCompatActivity {

    /**
     * Log tag taken from the runtime class's simple name.
     */
    private String tag = this.getClass().getSimpleName();
    private Toolbar toolbar;
    private CountryListAdapter adapter;
    private ArrayList<Country> countries = new ArrayList<>();
    private SearchView searchView;
    /**
     * Set true when the search view is opened and false when it closes; onBackPressed reads it to
     * decide whether back only closes the search.
     */
    private boolean isSearching = false;
    /**
     * Read from the launch intent; when true, every built Country gets an empty phone code.
     */
    private boolean isFromKYC = false;
    private XunApplication application;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(tag, "onCreate()");

        application = (XunApplication)getApplication();
        // Registers the crash reporter before super.onCreate and passes the application's
        // crash-report on/off setting.
        ExceptionReporter.register(this,"",application.isSendCrashReportOnOff());

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country_selection);
        // Must run before buildCountryList, since the list is built using `isFromKYC`.
        readIntent();

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        registerForContextMenu(toolbar);
        getSupportActionBar().setTitle(R.string.country_selection_action_bar_title);

        // The list is filled before the adapter is created, so the adapter starts with the full
        // sorted list.
        buildCountryList();

        ListView countrySelectionListView = findViewById(R.id.countrySelectionList);
        adapter = new CountryListAdapter(countries);
        countrySelectionListView.setAdapter(adapter);
        countrySelectionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The result carries code, name, image and phone code with RESULT_OK; leaving with
                // back sets no result here.
                Intent intent = new Intent();
                intent.putExtra("countryCode", countries.get(position).getCountryCode());
                intent.putExtra("countryName", countries.get(position).getCountryName());
                intent.putExtra("countryImage", countries.get(position).getCountryImage());
                intent.putExtra("phoneCode", countries.get(position).getCountryPhoneCode());
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.i(tag, "onCreateOptionsMenu()");

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.activity_country_selection, menu);
        MenuItem searchItem = menu.findItem(R.id.search);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        // The search view is assigned only here; `isSearching` can only become true through a
        // click on this view, so onBackPressed touches `searchView` only after the menu exists.
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setQueryHint("Country");
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit handling to the search view's default behaviour.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filters on every keystroke, not only on submit; returning true marks the change
                // as handled.
                adapter.filter(newText);
                return true;
            }

        });

        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isSearching = true;
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                isSearching = false;
                // Returning false lets the search view carry out its default close.
                return false;
            }
        });
        searchView.clearFocus();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i(tag, "onOptionsItemSelected()");
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp() {
        Log.i(tag, "onSupportNavigateUp()");
        // Up goes through onBackPressed so an open search is closed first instead of the screen
        // finishing.
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        Log.i(tag, "onBackPressed()");
        // With the search open, the first back collapses the search view and a second back leaves
        // the screen.
        if (isSearching) {
            isSearching = false;
            searchView.onActionViewCollapsed();
        } else {
            super.onBackPressed();
        }
    }

    private void readIntent() {
        Intent intent = getIntent();

        if (intent.hasExtra("isFromKYC")) {
            isFromKYC = intent.getBooleanExtra("isFromKYC", false);
        }
    }

    private void buildCountryList() {
        Log.i(tag, "buildCountryList()");

        try {

            InputStream inputStream = getAssets().open("language/lang_world_country.xml");
            // Takes available() as the whole asset length and reads it in one call; the bytes are
            // decoded with the platform default charset.
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            inputStream.close();
            String text = new String(buffer);

            XMLParser xmlParser = new XMLParser();
            // Uses the children of the first "language" element; text and comment children are
            // skipped by the ELEMENT_NODE check below.
            NodeList rootNodeList = xmlParser.getDomElement(text).getElementsByTagName("language").item(0).getChildNodes();
            // Cleared after the asset is read, so a failed read never empties an already-built
            // list.
            countries.clear();

            for (int i = 0; i < rootNodeList.getLength(); i ++) {
                if (rootNodeList.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    Element country = (Element) rootNodeList.item(i);

                    String id = country.getAttribute("id");
                    String countryName = xmlParser.getNodeValue(country);
                    String countryImage = country.getAttribute("image_name");
                    String countryPhoneCode = country.getAttribute("phone_code");
                    String countryCode = country.getAttribute("country_code");
                    // Drops the file extension, for example "flag.png" becomes "flag"; a name with
                    // no dot is kept whole.
                    int index = countryImage.lastIndexOf(".");
                    if (index != -1) {
                        countryImage = countryImage.substring(0, index);
                    }

                    Country country1 = new Country();
                    country1.setId(id);
                    country1.setCountryName(countryName);
                    country1.setCountryImage(countryImage);
                    country1.setCountryPhoneCode(countryPhoneCode);
                    // Replaces the phone code set just above with an empty one when the screen was
                    // opened from KYC.
                    if (!isFromKYC) {
                        country1.setCountryPhoneCode(countryPhoneCode);
                    } else{
                        country1.setCountryPhoneCode("");
                    }
                    country1.setCountryCode(countryCode);
                    // Checks the XML attribute, not the stored code, so KYC mode keeps the same
                    // set of countries; getAttribute gives "" for a missing attribute, so those
                    // entries are dropped.
                    if (!countryPhoneCode.equals("")) {
                        countries.add(country1);
                    }
                }
            }

            // String.compareTo is case-sensitive, so uppercase names sort before lowercase ones.
            Collections.sort(countries, new Comparator<Country>() {
                @Override
                public int compare(Country o1, Country o2) {
                    return (o1.getCountryName()).compareTo(o2.getCountryName());
                }
            });
        } catch (IOException e) {
            // On a read failure the list keeps its previous contents, empty on first build, so the
            // screen shows no countries.
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {

        Log.i(tag, "onDestroy()");
        super.onDestroy();
    }
}
