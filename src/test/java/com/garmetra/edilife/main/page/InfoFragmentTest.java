/*
 * Opens help from the home menu and checks the app version shown. It then picks two entries on the
 * language page and checks the stored language, the select-language broadcasts sent, and the
 * German texts that follow.
 */
package com.garmetra.edilife.main.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.garmetra.edilife.MainActivity;
import com.garmetra.edilife.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import util.AppPreferences;

/** Help, opened from the home menu. */
@RunWith(RobolectricTestRunner.class)
public class InfoFragmentTest {

    @Rule
    public final HomePages main = new HomePages();

    @Test
    public void helpShowsTheAppVersionAndStoresTheChosenLanguageAsTheLocalePref() throws Exception {
        // Registered before start so that every select-language broadcast in this test is counted,
        // one per pick.
        List<Intent> selected = HomePages.record(RuntimeEnvironment.getApplication(),
                "com.garmetra.edilife.mainactivity.callback.action.select.language");
        MainActivity activity = main.start();
        HomePages.menu(activity, R.id.m_main_menu_dlg_lay_help);
        InfoFragment info = HomePages.fragment(activity, InfoFragment.class);
        TextView version = info.getView().findViewById(R.id.m_info_page_txt_app_version);
        assertEquals("1.0", version.getText().toString());

        info.getView().findViewById(R.id.m_info_page_lay_language).performClick();
        HomePages.idle();
        ViewFlipper flipper = info.getView().findViewById(R.id.m_info_fregment_flipper);
        // The language row flips the help fragment's own ViewFlipper, not the home one, to the
        // LanguagePage.
        assertTrue(flipper.getCurrentView() instanceof LanguagePage);

        ListView list = flipper.getCurrentView().findViewById(R.id.m_language_page_lst_view);
        // One row per entry of the m_language string array.
        assertEquals(activity.getResources().getStringArray(R.array.m_language).length, list.getCount());
        // performItemClick is given a null view. Position and id 16 select zh_TW and 1 selects de,
        // as the assertions below show.
        list.performItemClick(null, 16, 16);
        HomePages.idle();
        assertEquals("zh_TW", AppPreferences.getLanguage(activity));
        list.performItemClick(null, 1, 1);
        HomePages.idle();
        assertEquals("de", AppPreferences.getLanguage(activity));
        // Two picks, two broadcasts.
        assertEquals(2, selected.size());
        // the chosen language shows on the home page's bar and on the help page
        assertEquals("Startseite", ((TextView) activity.findViewById(R.id.m_main_frame_top_txt_title)).getText().toString());
        HomePages.menu(activity, R.id.m_main_menu_dlg_lay_help);
        // Looked up again after the menu reopens help instead of reusing info, so the text read is
        // what the page shows after the change.
        info = HomePages.fragment(activity, InfoFragment.class);
        assertEquals("App-Version", ((TextView) info.getView().findViewById(R.id.m_info_page_txt_version)).getText().toString());
    }
}
