package com.garmetra.edilife.smartplug;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.garmetra.edilife.R;
import com.garmetra.edilife.smartplug.page.ScheduleSettingPage;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ExploreTest {
    static void pick(int h, int m) {
        TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
        d.updateTime(h, m);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PlugPages.run(300);
    }
    @Test
    public void explore() {
        PlugPages p = new PlugPages();
        PlugPages.run(1000);
        ScheduleSettingPage day = (ScheduleSettingPage) p.open(p.page().findViewById(R.id.sp_home_schedule_button));
        int n = day.dayIndex % 7;
        p.open(day.findViewById(R.id.sp_schedule_setting_add_schedule));
        System.out.println("detail " + p.page() + " title " + p.fragment.titleText.getText());
        p.page().findViewById(R.id.sp_schedule_setting_detail_start_time).performClick(); PlugPages.run(300); pick(8, 0);
        p.page().findViewById(R.id.sp_schedule_setting_detail_end_time).performClick(); PlugPages.run(300); pick(9, 30);
        p.back(p.fragment.rightButton);
        System.out.println("back on " + p.page().getClass().getSimpleName() + " rules=" + PlugPages.device("feature.schedule." + n + ".rules.list") + " sw=" + PlugPages.device("feature.schedule." + n + ".state.switch"));
        ListView list = day.findViewById(R.id.sp_schedule_setting_schedule_list_content);
        System.out.println("list children " + list.getChildCount() + " count=" + list.getAdapter().getCount());
        p.fragment.rightButton.performClick();  // refresh from the plug
        PlugPages.run(2000);
        System.out.println("after refresh count=" + list.getAdapter().getCount() + " children=" + list.getChildCount());
        if (list.getChildCount() > 0) System.out.println("row " + ((TextView) list.getChildAt(0).findViewById(R.id.sp_schedule_setting_list_content_schedule_end)).getText());
        p.fragment.editButton.performClick(); PlugPages.run(800);
        System.out.println("mode=" + ScheduleSettingPage.getListMode() + " children=" + list.getChildCount());
        View row = list.getChildAt(0).findViewById(R.id.sp_schedule_setting_list_content_schedule_settings);
        long t = SystemClock.uptimeMillis();
        View from = p.page();
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        PlugPages.until(() -> p.page() != from);
        p.fragment.onInAnimationStart(); p.fragment.onInAnimationEnd(); PlugPages.run(300);
        System.out.println("edit page " + p.page().getClass().getSimpleName() + " title " + p.fragment.titleText.getText());
        p.page().findViewById(R.id.sp_schedule_setting_detail_end_time).performClick(); PlugPages.run(300); pick(10, 0);
        p.back(p.fragment.rightButton);
        System.out.println("edited rules=" + PlugPages.device("feature.schedule." + n + ".rules.list") + " mode=" + ScheduleSettingPage.getListMode());
        day.findViewById(R.id.sp_schedule_setting_schedule_table_switch).performClick(); PlugPages.run(1500);
        System.out.println("switch sw=" + PlugPages.device("feature.schedule." + n + ".state.switch"));
        p.fragment.editButton.performClick(); PlugPages.run(800);
        list.getChildAt(0).findViewById(R.id.sp_schedule_setting_list_content_confirm_delete_schedule).performClick(); PlugPages.run(1500);
        System.out.println("deleted rules=" + PlugPages.device("feature.schedule." + n + ".rules.list") + " count=" + list.getAdapter().getCount() + " mode=" + ScheduleSettingPage.getListMode());
        p.close();
    }
}
