/*
 * Shows a fixed list of thirteen languages, marks the current pick with an orange-tinted check
 * image, and saves the pick only when Continue is pressed. loadLanguages fills two parallel lists
 * of display names and language codes, and both the adapter and the click handler index them by
 * the same row position. The starting selection comes from pref_selected_language and
 * pref_selected_language_code, defaulting to English and "en". Continue stores both values, starts
 * NavigationActivity and finishes every activity in this task below and including this one.
 */
package com.ixlevik.torchplus.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixlevik.torchplus.R;
import com.ixlevik.torchplus.utils.AppUtils;

import java.util.ArrayList;

public class LanguageActivity extends BaseActivity implements View.OnClickListener {

    int appThemeNumber;
    /**
     * Parallel to languageCodes: entry i of each list describes the same language, for example
     * index 2 is Spanish and "es". Adding to one list without the other breaks both the check mark
     * and the saved code.
     */
    private ArrayList<String> languageNames = new ArrayList<>();
    private ArrayList<String> languageCodes = new ArrayList<>();
    private ListView languageListView;
    private String selectedLanguageName;
    /**
     * Compared against each row's code to decide where the check mark goes. It must be set before
     * the adapter first draws rows, which onCreate ensures.
     */
    private String selectedLanguageCode;

    /**
     * The row count comes from languageNames. getItem returns null and getItemId returns 0, so
     * callers must work from the position. The adapter reads the outer fields on every call and
     * therefore sees the lists that loadLanguages replaced.
     */
    BaseAdapter languageAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return languageNames.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @SuppressLint("ViewHolder")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is never reused, as the
            // ViewHolder lint suppression allows.
            View rowView = LayoutInflater.from(LanguageActivity.this).inflate(R.layout.activity_language_list_items, parent, false);

            TextView textViewLanguage = rowView.findViewById(R.id.textViewLanguage);
            ImageView imageView = rowView.findViewById(R.id.imageViewSelected);
            imageView.setColorFilter(ContextCompat.getColor(LanguageActivity.this, R.color.textColorOrange));
            textViewLanguage.setText(languageNames.get(position));

            // Only the row whose code equals the selected code shows the check; with "de"
            // selected, only row 7 (German) is marked.
            if (selectedLanguageCode.equals(languageCodes.get(position))) {
                imageView.setVisibility(View.VISIBLE);
            } else {
                imageView.setVisibility(View.GONE);
            }

            return rowView;
        }
    };

    /**
     * Replaces both lists with new instances in matching order, then sets the adapter.
     * languageListView must already be assigned, or setAdapter fails on null.
     */
    private void loadLanguages() {
        languageNames = new ArrayList<>();

        // English is added alone, while every other entry is a name followed by its second form in
        // parentheses, such as spanish + " (" + spanishSpanish + ")".
        languageNames.add(getString(R.string.english));
        languageNames.add(getString(R.string.portuguese) + " (" + getString(R.string.portuguesePortuguese) + ")");
        languageNames.add(getString(R.string.spanish) + " (" + getString(R.string.spanishSpanish) + ")");
        languageNames.add(getString(R.string.french) + " (" + getString(R.string.frenchFrench) + ")");
        languageNames.add(getString(R.string.russian) + " (" + getString(R.string.russianRussian) + ")");
        languageNames.add(getString(R.string.chinese) + " (" + getString(R.string.chineseChinese) + ")");
        languageNames.add(getString(R.string.hindi) + " (" + getString(R.string.hindiHindi) + ")");
        languageNames.add(getString(R.string.german) + " (" + getString(R.string.germanGerman) + ")");
        languageNames.add(getString(R.string.japanese) + " (" + getString(R.string.japaneseJapanese) + ")");
        languageNames.add(getString(R.string.italian) + " (" + getString(R.string.italianItalian) + ")");
        languageNames.add(getString(R.string.turkish) + " (" + getString(R.string.turkishTurkish) + ")");
        languageNames.add(getString(R.string.dutch) + " (" + getString(R.string.dutchDutch) + ")");
        languageNames.add(getString(R.string.polish) + " (" + getString(R.string.polishPolish) + ")");

        languageCodes = new ArrayList<>();

        // Codes are added in the same order as the names above.
        languageCodes.add("en");
        languageCodes.add("pt");
        languageCodes.add("es");
        languageCodes.add("fr");
        languageCodes.add("ru");
        languageCodes.add("zh");
        languageCodes.add("hi");
        languageCodes.add("de");
        languageCodes.add("ja");
        languageCodes.add("it");
        languageCodes.add("tr");
        languageCodes.add("nl");
        languageCodes.add("pl");

        languageListView.setAdapter(languageAdapter);
    }

    /**
     * Same mapping as in the other themed screens: 0 to 24 select AppThemeForAll through
     * AppThemeForAll24, and any other value sets nothing.
     */
    private void applyTheme() {
        if (appThemeNumber == 0) {
            setTheme(R.style.AppThemeForAll);
        }

        if (appThemeNumber == 1) {
            setTheme(R.style.AppThemeForAll1);
        }

        if (appThemeNumber == 2) {
            setTheme(R.style.AppThemeForAll2);
        }

        if (appThemeNumber == 3) {
            setTheme(R.style.AppThemeForAll3);
        }

        if (appThemeNumber == 4) {
            setTheme(R.style.AppThemeForAll4);
        }

        if (appThemeNumber == 5) {
            setTheme(R.style.AppThemeForAll5);
        }

        if (appThemeNumber == 6) {
            setTheme(R.style.AppThemeForAll6);
        }

        if (appThemeNumber == 7) {
            setTheme(R.style.AppThemeForAll7);
        }

        if (appThemeNumber == 8) {
            setTheme(R.style.AppThemeForAll8);
        }

        if (appThemeNumber == 9) {
            setTheme(R.style.AppThemeForAll9);
        }

        if (appThemeNumber == 10) {
            setTheme(R.style.AppThemeForAll10);
        }

        if (appThemeNumber == 11) {
            setTheme(R.style.AppThemeForAll11);
        }

        if (appThemeNumber == 12) {
            setTheme(R.style.AppThemeForAll12);
        }

        if (appThemeNumber == 13) {
            setTheme(R.style.AppThemeForAll13);
        }

        if (appThemeNumber == 14) {
            setTheme(R.style.AppThemeForAll14);
        }

        if (appThemeNumber == 15) {
            setTheme(R.style.AppThemeForAll15);
        }

        if (appThemeNumber == 16) {
            setTheme(R.style.AppThemeForAll16);
        }

        if (appThemeNumber == 17) {
            setTheme(R.style.AppThemeForAll17);
        }

        if (appThemeNumber == 18) {
            setTheme(R.style.AppThemeForAll18);
        }

        if (appThemeNumber == 19) {
            setTheme(R.style.AppThemeForAll19);
        }

        if (appThemeNumber == 20) {
            setTheme(R.style.AppThemeForAll20);
        }

        if (appThemeNumber == 21) {
            setTheme(R.style.AppThemeForAll21);
        }

        if (appThemeNumber == 22) {
            setTheme(R.style.AppThemeForAll22);
        }

        if (appThemeNumber == 23) {
            setTheme(R.style.AppThemeForAll23);
        }

        if (appThemeNumber == 24) {
            setTheme(R.style.AppThemeForAll24);
        }
    }

    /**
     * Saves the full display label as the language name, parenthetical included, together with its
     * code. It then restarts from NavigationActivity, and finishAffinity closes this activity and
     * the ones below it in the task.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnContinue) {
            AppUtils.putStringPref(this, "pref_selected_language", selectedLanguageName);
            AppUtils.putStringPref(this, "pref_selected_language_code", selectedLanguageCode);

            startActivity(new Intent(this, NavigationActivity.class));
            finishAffinity();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences preferences = getSharedPreferences("preferences", MODE_PRIVATE);
        appThemeNumber = preferences.getInt("pref_selected_app_number", 0);

        // Theme and locale must be applied before setContentView for the layout to use them.
        applyTheme();
        AppUtils.applyAppLocale(this);

        setContentView(R.layout.activity_language);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        setTitle(getString(R.string.strSelectLanguage));

        // Has to run before loadLanguages, which sets the adapter on this view.
        languageListView = findViewById(R.id.listViewLanguage);

        selectedLanguageName = AppUtils.getStringPref(this, "pref_selected_language", getString(R.string.english));
        selectedLanguageCode = AppUtils.getStringPref(this, "pref_selected_language_code", "en");

        loadLanguages();

        // A tap only updates the in-memory selection. notifyDataSetChanged redraws the rows so the
        // check mark moves, and nothing is saved until Continue is pressed.
        languageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedLanguageName = languageNames.get(position);
                selectedLanguageCode = languageCodes.get(position);
                languageAdapter.notifyDataSetChanged();
            }
        });

        Button btnContinue = findViewById(R.id.btnContinue);

        // The button takes the user's saved colour, with the same colorPrimary fallback used
        // elsewhere.
        btnContinue.setBackgroundColor(preferences.getInt("pref_selected_app_color", ContextCompat.getColor(this, R.color.colorPrimary)));

        btnContinue.setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
