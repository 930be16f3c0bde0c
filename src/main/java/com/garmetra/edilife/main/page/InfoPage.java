/*
 * Shows the info screen with language, news, FAQ and privacy rows, plus the app version. The
 * language row sends a local broadcast; the other three rows open a web page through the hosting
 * MainActivity's result launcher. refreshTexts sets every label again from the current string
 * resources.
 */
package com.garmetra.edilife.main.page;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garmetra.edilife.MainActivity;
import com.garmetra.edilife.R;

import util.AppPreferences;

public class InfoPage extends FrameLayout {

    private LinearLayout languageLayout = null;
    private LinearLayout newsLayout = null;
    private LinearLayout faqLayout = null;
    private LinearLayout privacyLayout = null;


    public InfoPage(Context context) {
        super(context);

        LayoutInflater.from(context).inflate(R.layout.m_info_page, this, true);
        languageLayout = (LinearLayout) findViewById(R.id.m_info_page_lay_language);
        newsLayout = (LinearLayout) findViewById(R.id.m_info_page_lay_news);
        faqLayout = (LinearLayout) findViewById(R.id.m_info_page_lay_faq);
        privacyLayout = (LinearLayout) findViewById(R.id.m_info_page_lay_privacy);


        languageLayout.setOnClickListener(v -> InfoPage.this.onLanguageClicked(v));
        newsLayout.setOnClickListener(v -> InfoPage.this.onNewsClicked(v));
        faqLayout.setOnClickListener(v -> InfoPage.this.onFaqClicked(v));
        privacyLayout.setOnClickListener(v -> InfoPage.this.onPrivacyClicked(v));


        // If the package lookup fails, info stays null and the version label is left empty instead
        // of throwing.
        TextView versionTxt = (TextView) findViewById(R.id.m_info_page_txt_app_version);
        PackageManager manager = context.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) { }
        if (info == null) versionTxt.setText("");
        else versionTxt.setText(info.versionName);
    }


    /**
     * Shows no screen itself; only a local receiver registered for this action reacts to it.
     */
    private void onLanguageClicked(View view) {
        Intent intent = new Intent();
        intent.setAction("com.garmetra.edilife.infofragment.action.show.language");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.removeFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    private void onNewsClicked(View view) {
        openNewsPage();
    }

    private void onFaqClicked(View view) {
        openFaqPage();
    }

    private void onPrivacyClicked(View view) {
        openPrivacyPage();
    }

    /**
     * getContext() must be a MainActivity, because its ignoredResultLauncher starts the view
     * intent; any other context throws ClassCastException.
     */
    private void openFaqPage() {
        Uri uri = Uri.parse("http://www.vendor.example/faq/");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        ((MainActivity) getContext()).ignoredResultLauncher.launch(intent);
    }


    private void openNewsPage() {
        Uri uri = Uri.parse("http://www.vendor.example/press_releases/");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        ((MainActivity) getContext()).ignoredResultLauncher.launch(intent);
    }


    /**
     * Uses the saved language, or the current locale string if none is saved. A value containing
     * "zh_TW" or "zh_CN" picks its own page, and anything else, such as "en_US", gets the global
     * page.
     */
    private void openPrivacyPage() {
        String language = AppPreferences.getLanguage(getContext());
        if (null == language) language = getResources().getConfiguration().locale.toString();

        Uri uri = null;
        String base = "http://www.vendor.example/post/";
        if (language.contains("zh_TW")) {
            uri = Uri.parse(base + "tw/privacy_policy");
        } else if (language.contains("zh_CN")) {
            uri = Uri.parse(base + "tw/privacy_policy_cn");
        } else {
            uri = Uri.parse(base + "global/privacy_policy");
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        ((MainActivity) this.getContext()).ignoredResultLauncher.launch(intent);
    }


    /**
     * Sets each label again from the current string resources, so the page shows the strings that
     * apply at the moment it is called.
     */
    public void refreshTexts() {
        TextView textView = (TextView) findViewById(R.id.m_info_page_txt_language);
        textView.setText(R.string.m_language);

        textView = (TextView) findViewById(R.id.m_info_page_txt_News);
        textView.setText(R.string.m_news);

        textView = (TextView) findViewById(R.id.m_info_page_txt_faq);
        textView.setText(R.string.m_faq);

        textView = (TextView) findViewById(R.id.m_info_page_txt_privacy);
        textView.setText(R.string.m_privacy_policy);

        textView = (TextView) findViewById(R.id.m_info_page_txt_version);
        textView.setText(R.string.app_version);
    }


}
