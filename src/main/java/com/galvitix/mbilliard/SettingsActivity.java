/*
 * Shows the settings screen: a language spinner, a sound toggle, the app version, and buttons back
 * to the main menu and to the tutorial. On open, the spinner is preselected from the saved
 * language, or otherwise from the device locale. Picking another language stores it, applies it
 * and restarts the screen so its texts are reloaded.
 */
package com.galvitix.mbilliard;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.galvitix.billiards.pool.R;
import com.galvitix.mbilliard.online.LanguageListAdapter;

import java.util.Locale;

public class SettingsActivity extends MBilliardBasicActivity {

    /**
     * Lets the listener ignore its first callback, which the spinner delivers for the initial
     * selection made below.
     */
    private boolean languagesInitialized = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settingsscreen);
        final LanguageListAdapter adapter = new LanguageListAdapter(this);
        Spinner langSpinner = (Spinner) findViewById(R.id.languages);
        langSpinner.setAdapter(adapter);
        // The order fixes the spinner positions: 0 is US English, 1 traditional Chinese, 2
        // simplified Chinese and 3 Korean.
        adapter.addItem(Locale.US);
        adapter.addItem(Locale.TRADITIONAL_CHINESE);
        adapter.addItem(Locale.SIMPLIFIED_CHINESE);
        adapter.addItem(Locale.KOREAN);

        MBilliardSettings settings = MBilliardSettings.getSettings();
        if (settings.getCurrentLanguage() != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                Locale locale = (Locale) adapter.getItem(i);
                // Builds ids such as "en_US" or "zh_TW" to compare with the saved string; Korean
                // has no country, so its id is "ko_". If nothing matches, the spinner keeps
                // position 0.
                String localeId = locale.getLanguage() + "_" + locale.getCountry().toUpperCase();
                if (localeId.equals(settings.getCurrentLanguage())) {
                    langSpinner.setSelection(i);
                    break;
                }
            }
        } else {
            Locale defaultLocale = Locale.getDefault();

            // An exact language-and-country match wins at once; otherwise the last item sharing
            // only the language is used. For a device locale of zh_HK neither Chinese entry
            // matches exactly, so onlyLangEquals ends at 2 and simplified Chinese is selected.
            int onlyLangEquals = -1;
            boolean foundPerfectFit = false;
            for (int i = 0; i < adapter.getCount(); i++) {
                Locale locale = (Locale) adapter.getItem(i);
                if (locale.getLanguage().equals(defaultLocale.getLanguage()) && locale.getCountry().equals(defaultLocale.getCountry())) {
                    langSpinner.setSelection(i);
                    foundPerfectFit = true;
                    break;
                } else {
                    if (locale.getLanguage().equals(defaultLocale.getLanguage())) {
                        if(locale.getCountry().equals(defaultLocale.getCountry())) {
                            langSpinner.setSelection(i);
                            foundPerfectFit = true;
                            break;
                        } else {
                            onlyLangEquals = i;
                        }
                    }
                }
            }
            if (!foundPerfectFit && onlyLangEquals > -1) {
                langSpinner.setSelection(onlyLangEquals);
            }
        }
        langSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // Saves the choice and applies it via updateLanguage. It then relaunches this
                // activity with its own intent, so the layout is rebuilt in the new language.
                if (languagesInitialized) {
                    Locale locale = (Locale)adapter.getItem(position);
                    MBilliardSettings.getSettings().setCurrentLanguage(locale);
                    updateLanguage(SettingsActivity.this);
                    Intent intent = getIntent();
                    finish();
                    startActivity(intent);
                } else {
                    languagesInitialized = true;
                }
            }
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        View toMainMenuView = findViewById(R.id.settingsbacktomm);
        toMainMenuView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent mainMenuActivity = new Intent(SettingsActivity.this, MainMenuActivity.class);
                startActivity(mainMenuActivity);
                finish();
            }
        });
        View tutorialBtn = findViewById(R.id.tutorialBtn);
        tutorialBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent tutorialIntent = new Intent(SettingsActivity.this, InteractiveTutorialActivity.class);
                startActivity(tutorialIntent);
            }
        });
        CheckBox soundsCb = (CheckBox)findViewById(R.id.soundtCb);
        // Reads the static soundsOn field for the initial state; changes go through setSoundsOn.
        soundsCb.setChecked(MBilliardSettings.soundsOn);
        soundsCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                MBilliardSettings.getSettings().setSoundsOn(b);
            }
        });
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            final TextView version = (TextView)findViewById(R.id.appVersion);
            // Shown as "GP " followed by the versionName; a failed lookup leaves the version view
            // unchanged.
            version.setText("GP " + pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        Intent mainMenu = new Intent(this, MainMenuActivity.class);
        startActivity(mainMenu);
    }
}
