/*
 * Builds one ViewPager page per HistoryModel in the list. instantiateItem inflates the page
 * layout, fills four text views from the model at that position and adds the view to the
 * container. The view itself is the key object, so isViewFromObject compares by identity and
 * destroyItem removes that same view.
 */
package com.alvavel.utikiscanner.item;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvavel.utikiscanner.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class HistroyPagerAdapter extends PagerAdapter {

    private Context context;
    /**
     * Public and held by reference; if it is changed after construction, the pager has to be told
     * through notifyDataSetChanged.
     */
    public ArrayList<HistoryModel> arrayList;
    private LayoutInflater mLayoutInflater;

    public HistroyPagerAdapter(Context context, ArrayList<HistoryModel> arrayList) {
        this.context = context;
        this.arrayList = arrayList;
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cast requires the root of histroy_pager_item to be a ViewGroup.
        container.removeView((ViewGroup) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View itemView = mLayoutInflater.inflate(R.layout.histroy_pager_item, container, false);
        long millis = arrayList.get(position).getMillis();
        String msg = arrayList.get(position).getMsg();
        String scan_time = arrayList.get(position).getScan_time();
        String dynamic_data = arrayList.get(position).getDynamic_data();
        // millis is formatted in the device's default time zone with the pattern year/month/day
        // hour:minute:second and a 24-hour clock.
        String time = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(millis));
        TextView time_view = itemView.findViewById(R.id.time);
        TextView msg_view = itemView.findViewById(R.id.msg);
        TextView scan_time_view = itemView.findViewById(R.id.scan_time);
        TextView dynamic_data_view = itemView.findViewById(R.id.dynamic_data);
        time_view.setText(time);
        msg_view.setText(msg);
        scan_time_view.setText(context.getString(R.string.scan_time) + scan_time);
        // dynamic_data is rendered as HTML markup rather than plain text.
        dynamic_data_view.setText(Html.fromHtml(dynamic_data));
        container.addView(itemView);
        return itemView;
    }

    @Override
    public int getCount() {
        return arrayList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

}
