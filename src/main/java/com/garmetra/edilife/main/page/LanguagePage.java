/*
 * Lists selectable languages and stores the one the user taps. The rows come from the m_language
 * string array through a small ArrayAdapter; a tap maps the row position to a language code, saves
 * it with AppPreferences and sends a local broadcast with a back action. The switch in
 * applyLanguage relies on the array order matching its positions.
 */
package com.garmetra.edilife.main.page;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garmetra.edilife.R;

import java.util.Locale;

import util.AppPreferences;

/**
 * The type Language page.
 */
public class LanguagePage extends FrameLayout {

    private ListView languageList;

    /**
     * Instantiates a new Language page.
     *
     * @param context the context
     */
    public LanguagePage(Context context) {
        super(context);

        LayoutInflater.from(context).inflate(R.layout.m_language_page, this, true);

        languageList = findViewById(R.id.m_language_page_lst_view);
        languageList.setAdapter( new SpinnerAdapter2(context, R.layout.m_lay_spinner_item) );
        // The lambda forwards the clicked position; the clicked view and row id play no part in
        // the choice.
        languageList.setOnItemClickListener((adapterView, android_view, i, l) -> onLanguageSelected(adapterView, android_view, i, l));
    }

    private void onLanguageSelected(AdapterView adapterView, View view, int i, long l) {
        applyLanguage( i );
        Intent intent = new Intent();
        intent.setAction( "com.garmetra.edilife.infofragment.action.back" );
        // Intent.removeFlags exists only from API 26, hence the version check before clearing the
        // URI grant flags.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.removeFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        // The broadcast goes out after the preference is written, so a receiver reacting to it
        // already sees the new language.
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    private void applyLanguage( int pos ) {
        // English is the default, so a position outside 0 to 17 saves English. For example,
        // position 1 saves Locale.GERMAN.toString(), which is "de", and position 16 saves "zh_TW".
        String lang = Locale.ENGLISH.toString();
        switch( pos ) {
            case 0: lang = "cs"; break;
            case 1: lang = Locale.GERMAN.toString(); break;
            case 2: lang = Locale.ENGLISH.toString(); break;
            case 3: lang = "es"; break;
            case 4: lang = Locale.FRENCH.toString(); break;
            case 5: lang = "in"; break;
            case 6: lang = Locale.ITALIAN.toString(); break;
            case 7: lang = "ukr"; break;
            case 8: lang = "nl"; break;
            case 9: lang = "pl"; break;
            case 10: lang = "pt"; break;
            case 11: lang = "ro"; break;
            case 12: lang = "sk"; break;
            case 13: lang = "tr"; break;
            case 14: lang = "ru"; break;
            case 15: lang = "ar"; break;
            case 16: lang = Locale.TAIWAN.toString(); break;
            case 17: lang = Locale.CHINA.toString(); break;
        }
        AppPreferences.setLanguage( this.getContext(), lang );
    }

    /**
     * Caches the row's TextView in the row's tag, so recycled rows skip findViewById.
     */
    private class ItemHolder {
        public TextView nameText;
    }

    private class SpinnerAdapter2 extends ArrayAdapter<String> {
        public SpinnerAdapter2(Context context, int resource) {
            super(context, resource);

            // Items are added in array order, which is the position order applyLanguage expects.
            String[] arr = getResources().getStringArray(R.array.m_language);
            for (int i=0; i<arr.length; i++) {
                add( arr[i] );
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ItemHolder holder = null;

            // Only freshly inflated rows get the fade-in animation; recycled rows reuse the holder
            // stored in their tag.
            if (view == null) {
                final LayoutInflater inflater = LayoutInflater.from(getContext());
                view = inflater.inflate( R.layout.m_lay_spinner_item, null );

                holder = new ItemHolder();
                holder.nameText = (TextView) view.findViewById( R.id.text1 );
                view.setTag(holder);
                Animation animation = AnimationUtils.loadAnimation(view.getContext(), R.anim.m_fade_in);
                view.startAnimation(animation);
            }
            else {
                holder = (ItemHolder)view.getTag();
            }

            holder.nameText.setText( getItem(position) );

            return view;
        }
    }

}
