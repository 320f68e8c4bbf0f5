/*
 * Builds the language list from three resource string arrays and shows it in a RecyclerView whose
 * adapter marks the stored default language code. Taps come back through the adapter's click
 * callback into changeLanguage. That method closes the screen if the language did not change;
 * otherwise it saves the new code, reapplies the locale and relaunches the app with a cleared
 * task.
 */
package net.meltetro.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import java.util.ArrayList;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.adapters.LanguageAdapter;
import net.meltetro.model.Language;
import net.meltetro.util.LocaleManager;

/**
 * Picks the app language. The choice is stored as the default language code, applied through
 * LocaleManager, and the app is restarted from the splash screen so every screen takes it.
 */
public class ChooseLanguageActivity extends AppCompatActivity implements LanguageAdapter.LanguageItemClick {

    private String tag = getClass().getSimpleName();

    private XunApplication application;

    private Toolbar toolbar;
    private RecyclerView languageList;
    private LanguageAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_language);

        application = (XunApplication) getApplication();
        initUiVariables();
        setupToolbar();
    }

    private void initUiVariables() {
        toolbar = findViewById(R.id.chooseLanguageToolbar);
        languageList = findViewById(R.id.chooseLanguageList);

        // The three arrays are read with the same index, so names and examples must each have at
        // least as many entries as codes, or the loop throws ArrayIndexOutOfBoundsException.
        String[] codes = getResources().getStringArray(R.array.choose_language_codes);
        String[] names = getResources().getStringArray(R.array.choose_language_names);
        String[] examples = getResources().getStringArray(R.array.choose_language_examples);
        ArrayList<Language> languages = new ArrayList<>();
        for (int i = 0; i < codes.length; i++) {
            languages.add(new Language(codes[i], names[i], examples[i]));
        }

        // This activity is passed both as the context and as the click listener, and the current
        // default code tells the adapter which row to mark.
        adapter = new LanguageAdapter(this, languages, this, application.getDefaultLanguageCode());
        languageList.setLayoutManager(new LinearLayoutManager(this));
        languageList.setAdapter(adapter);
    }

    private void setupToolbar() {
        toolbar.setTitle(R.string.choose_language_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);
    }

    @Override
    public void changeLanguage(Language language) {
        // The match ignores case, so "en" and "EN" count as the same language, and tapping the
        // marked row only closes the screen with no restart.
        if (language.getLanguageCode().equalsIgnoreCase(adapter.getSelectedLanguageCode())) {
            finish();
            return;
        }
        adapter.setSelectedLanguageCode(language.getLanguageCode());
        adapter.notifyDataSetChanged();
        // The code is stored on the application before setLocale runs, because the application is
        // the only thing passed to it.
        application.setDefaultLanguageCode(language.getLanguageCode());
        LocaleManager.setLocale(application);

        Intent restart = new Intent(this, SplashActivity.class);
        // NEW_TASK with CLEAR_TASK drops every activity already in the task, so no screen built
        // with the old locale stays on the back stack and the splash screen becomes the new root.
        restart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(restart);
        finish();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Leaving through the up arrow keeps the current language.
        finish();
        return true;
    }
}
