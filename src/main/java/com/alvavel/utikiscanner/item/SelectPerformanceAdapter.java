/*
 * Shows performances as rows and records which ones are selected in a flag list parallel to data,
 * reporting each change through MyInterface.action. A row with sub items embeds a SelInnerAdapter:
 * checking a sub item sets the row's flag and forwards the sub position and its HTML string. A row
 * without sub items toggles when its layout is tapped. In TOGGLE_OFF mode rows are drawn white and
 * no tap handler is attached. isckeck is sized to data once, in the constructor.
 */
package com.alvavel.utikiscanner.item;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.alvavel.utikiscanner.R;
import com.alvavel.utikiscanner.utils.view.LinearLayoutForListView;
import com.library.common.PageUtils;
import com.library.decode.item.PerformanceParameter;

import java.util.ArrayList;
import java.util.List;

public class SelectPerformanceAdapter extends BaseAdapter{
	public static final int TOGGLE_ON=0;
	public static final int TOGGLE_OFF=1;
	private int mode=TOGGLE_ON;
	
	private Context context;	
	private List<PerformanceParameter> data;
	/**
	 * One flag per performance, indexed by list position.
	 */
	private List<Boolean> isckeck=new ArrayList<Boolean>();
	private MyInterface myInterface;
	private boolean canBeSeled;

	public SelectPerformanceAdapter(boolean canBeSeled,Context context, List<PerformanceParameter> data,int mode,MyInterface myInterface) {
		this.canBeSeled = canBeSeled;
		this.context = context;
		this.data = data;
		this.mode = mode;
		this.myInterface = myInterface;
		// a single performance without sub items starts selected
		for (int i = 0; i < data.size(); i++) {
			// A single performance with an empty sub list gives [true]; two performances give
			// [false, false] whatever their sub items.
			if(data.size()==1){
				if(data.get(i).getTicketSubItem().size()==0){
					isckeck.add(true);
				}else{
					isckeck.add(false);
				}
			}else{
				isckeck.add(false);
			}
		}
	}
	
	public List<PerformanceParameter> getList(){
		return this.data;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View mview, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A fresh row is inflated on every call; the passed-in view is not reused.
		mview=inflater.inflate(R.layout.select_peformance, parent, false);
		TextView select_name=mview.findViewById(R.id.select_name);
		TextView select_place=mview.findViewById(R.id.select_place);
		TextView select_stime=mview.findViewById(R.id.select_stime);
		TextView select_etime=mview.findViewById(R.id.select_etime);
		final ViewGroup item_layout=mview.findViewById(R.id.item_layout);
		ViewGroup sub_layout=mview.findViewById(R.id.sub_layout);
		final List<PerformanceParameter.TicketSubItemBean> subItemBeanList=data.get(position).getTicketSubItem();
		if(subItemBeanList!=null){
			// An empty sub list hides the sub section. A null list leaves the section as laid out
			// and skips the inner adapter.
			int visibility=(subItemBeanList.size()==0)?View.GONE:View.VISIBLE;
			sub_layout.setVisibility(visibility);
			LinearLayoutForListView innerListView = mview.findViewById(R.id.innerListView);
			innerListView.setFocusable(false);
			// A new inner adapter is built on every redraw but wraps the same sub list, so sub
			// item selections survive redraws.
			SelInnerAdapter adapter=new SelInnerAdapter(canBeSeled,context,subItemBeanList,new SelInnerAdapter.OnSelInnerAdapterListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,int subCheckedPos, boolean isChecked, boolean checked,String html_string){
					Log.e("item_layout_0",checked+" subCheckedPos:"+subCheckedPos);
					// The row flag follows the inner list. Unchecking the only checked sub item
					// clears it.
					isckeck.set(position, checked);
					if(myInterface!=null){
						myInterface.action(checked, position,subCheckedPos,data.get(position).getPerformance_no(),html_string);
					}
					// Redraws so the row background colour matches the new flag.
					notifyDataSetChanged(); 
				}
			});
			innerListView.setAdapter(adapter);
		}
		
		select_name.setText(data.get(position).getPerformance_name());
		select_place.setText(data.get(position).getPlace_name());
		select_stime.setText(data.get(position).getStart_time());
		select_etime.setText(data.get(position).getEnd_time());
		
		if(mode==TOGGLE_OFF){
			item_layout.setBackgroundColor(PageUtils.getColor(context, R.color.white));
		}else{
			int color= (isckeck.get(position))?R.color.toggle_select:R.color.white;
			item_layout.setBackgroundColor(PageUtils.getColor(context,color));
			item_layout.setOnClickListener(new View.OnClickListener() {		
				@Override
				public void onClick(View v) {
					// Rows with sub items can only be chosen through their check boxes, so a tap
					// just shows a toast.
					if(subItemBeanList!=null && subItemBeanList.size()>0){
						Toast.makeText(context,"請選擇驗證核銷項目",Toast.LENGTH_SHORT).show();
						return;
					}
					if(isckeck.get(position)){
						Log.e("item_layout_1", isckeck.get(position) + " <<");
						isckeck.set(position, false);
						if(myInterface!=null){
							// Deselecting sends sub position -1 and an empty HTML string.
							// Selecting sends the performance's own HTML string.
							myInterface.action(false, position,-1,data.get(position).getPerformance_no(),"");
						}
					}else{
						Log.e("item_layout_2", isckeck.get(position) + " <<");
						isckeck.set(position, true);
						if(myInterface!=null){
							myInterface.action(true, position,-1,data.get(position).getPerformance_no(),data.get(position).getHtml_string());
						}
					}
					notifyDataSetChanged();
				}
			});
			// With exactly one performance and no sub items, each redraw reports that row's
			// current flag at position 0. The performance is therefore announced as selected
			// without a tap, and after a tap the callback can fire again with the same state.
			if(isckeck.size()==1 && subItemBeanList!=null && subItemBeanList.size()==0){
				if(myInterface!=null){
					myInterface.action(isckeck.get(position), 0,-1,data.get(position).getPerformance_no(),data.get(0).getHtml_string());
				}
			}
		}
		return mview;
	}
}
