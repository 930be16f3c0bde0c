package com.garmetra.edilife.main.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;

import com.garmetra.edilife.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import util.AppPreferences;

/** Help, hosted the way MainActivity.onHelp adds it into m_lay_root. */
@RunWith(RobolectricTestRunner.class)
public class InfoFragmentTest {

    private final AppCompatActivity activity = HomePages.activity();

    private InfoFragment open() {
        FrameLayout root = new FrameLayout(activity);
        root.setId(R.id.m_lay_root);
        activity.setContentView(root);
        InfoFragment info = new InfoFragment();
        activity.getSupportFragmentManager().beginTransaction()
                .add(R.id.m_lay_root, info, InfoFragment.class.getName()).commitNow();
        HomePages.idle();
        return info;
    }

    @Test
    public void helpShowsTheAppVersion() {
        InfoFragment info = open();
        TextView version = info.getView().findViewById(R.id.m_info_page_txt_app_version);
        assertEquals("1.0", version.getText().toString());
    }

    @Test
    public void languageChosenInHelpIsStoredAsTheLocalePref() {
        List<Intent> selected = HomePages.record(activity,
                "com.garmetra.edilife.mainactivity.callback.action.select.language");
        InfoFragment info = open();
        info.getView().findViewById(R.id.m_info_page_lay_language).performClick();
        HomePages.idle();
        ViewFlipper flipper = info.getView().findViewById(R.id.m_info_fregment_flipper);
        assertTrue(flipper.getCurrentView() instanceof LanguagePage);

        ListView list = flipper.getCurrentView().findViewById(R.id.m_language_page_lst_view);
        assertEquals(activity.getResources().getStringArray(R.array.m_language).length, list.getCount());
        list.performItemClick(null, 16, 16);
        HomePages.idle();
        assertEquals("zh_TW", AppPreferences.getLanguage(activity));
        list.performItemClick(null, 1, 1);
        HomePages.idle();
        assertEquals("de", AppPreferences.getLanguage(activity));
        assertEquals(2, selected.size());
    }
}
