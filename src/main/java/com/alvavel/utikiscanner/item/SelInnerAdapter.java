/*
 * Shows the sub items of one performance as rows, each a check box with a name label, and keeps at
 * most one of them selected. Each getView call inflates a new row and binds its check box to the
 * item's selected flag. A check change rewrites the selected flag of every item in the list,
 * redraws the rows, and passes the position, state and HTML string to the listener. The list
 * reference is kept rather than copied, so the caller sees these flag changes through its own
 * list.
 */
package com.alvavel.utikiscanner.item;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.alvavel.utikiscanner.R;
import com.library.decode.item.PerformanceParameter;

import java.util.List;

public class SelInnerAdapter extends BaseAdapter{		
	private Context context;	
	private List<PerformanceParameter.TicketSubItemBean> subItemBeanList;
	private OnSelInnerAdapterListener onSelInnerAdapterListener;
	/**
	 * Overwritten on every getView call, so it only ever holds the views of the most recently
	 * built row.
	 */
	private Holder holder;
	/**
	 * When false, every check box is disabled but still shows the item's stored selected state.
	 */
	private boolean canBeSeled;

	public SelInnerAdapter(boolean canBeSeled,Context context, List<PerformanceParameter.TicketSubItemBean> subItemBeanList,OnSelInnerAdapterListener onSelInnerAdapterListener) {
		this.canBeSeled = canBeSeled;
		this.context = context;
		this.subItemBeanList = subItemBeanList;
		this.onSelInnerAdapterListener=onSelInnerAdapterListener;
	}

	@Override
	public int getCount() {
		return subItemBeanList.size();
	}

	@Override
	public Object getItem(int position) {
		return subItemBeanList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View mview, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The passed-in view is discarded and a fresh row is inflated on each call, so no listener
		// or state carries over from a recycled row.
		mview=inflater.inflate(R.layout.select_inner_adapter, parent, false);
		holder= new Holder();
		holder.sub_check=mview.findViewById(R.id.sub_check);
		holder.layout_sub_name=mview.findViewById(R.id.layout_sub_name);
		if(!canBeSeled){
			holder.sub_check.setEnabled(false);
		}
		// The state is set before the listener is attached, so drawing a row never fires
		// onCheckedChanged.
		holder.sub_check.setChecked(subItemBeanList.get(position).getSelected());
		holder.sub_check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Log.e("onCheckedChanged",subItemBeanList.size()+"  "+position+" "+isChecked);
				int subCheckedPos=-1;
				boolean checked=false;
				String html_string="";
				// only one sub item may stay selected
				for (int i = 0; i < subItemBeanList.size(); i++) {
					// With three items and row 1 checked, items 0 and 2 become false and item 1
					// becomes true. Unchecking row 1 leaves all three false, and the listener
					// still receives position 1 with checked false.
					if(i==position){
						subItemBeanList.get(position).setSelected(isChecked);
						subCheckedPos=position;
						checked=isChecked;
						html_string=subItemBeanList.get(position).getHtml_string();
					}else{
						subItemBeanList.get(i).setSelected(false);
					}
				}
				Log.e("onCheckedChanged",html_string);
				// Redraws the list so the other rows' check boxes show their cleared flags.
				notifyDataSetChanged(); 
				onSelInnerAdapterListener.onCheckedChanged(buttonView, subCheckedPos, isChecked,checked,html_string);
			}
		});
		 
		String sub_name=subItemBeanList.get(position).getSub_name();
		
		TextView name = new TextView(context);
		ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		name.setLayoutParams(param);
		name.setTextColor(Color.BLACK);
		name.setFocusable(false);
		name.setText(sub_name);
		
		// Empties the container first so it holds only this label.
		holder.layout_sub_name.removeAllViews();
		holder.layout_sub_name.addView(name);
		
		return mview;
	}
	
	public class Holder {
		public CheckBox sub_check;
		public TextView sub_name;
		public ViewGroup layout_sub_name;
	}
	
	/**
	 * From this adapter, isChecked and checked always carry the same value.
	 */
	public interface OnSelInnerAdapterListener{
		void onCheckedChanged(CompoundButton buttonView, int subCheckedPos, boolean isChecked,boolean checked,String html_string);		
	}
}
