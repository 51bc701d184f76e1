/*
 * Shows the saved scan history as swipeable pages. onCreate loads every stored record through
 * HistoryModel.getHistory and hands the list to a HistroyPagerAdapter on the layout's ViewPager,
 * starting at the first page. If there are no records, it shows a short notice and closes.
 */
package com.alvavel.utikiscanner;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.widget.Toast;

import com.alvavel.utikiscanner.item.HistoryModel;
import com.alvavel.utikiscanner.item.HistroyPagerAdapter;

import java.util.ArrayList;

public class HistoryActivity extends Activity {

    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_histroy);
        context = this;
        ArrayList<HistoryModel> arrayList = HistoryModel.getHistory(this);
        // finish() only schedules closing, so the rest of onCreate still runs and the pager is set
        // up with the empty list.
        if (arrayList.size() == 0) {
            Toast.makeText(context, R.string.no_histroy_scan, Toast.LENGTH_SHORT).show();
            finish();
        }
        ViewPager viewPager = findViewById(R.id.viewpager);
        viewPager.setAdapter(new HistroyPagerAdapter(context, arrayList));
        viewPager.setCurrentItem(0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        System.gc();
    }

}
