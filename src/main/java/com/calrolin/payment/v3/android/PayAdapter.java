/*
 * Feeds a ListView with one row per Channel of the list it was given, showing each channel's name
 * in larger text above its description.
 */
package com.calrolin.payment.v3.android;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calrolin.payment.v3.model.Channel;

import java.util.List;

/**
 * 渠道列表: 每行显示渠道名称和描述
 */
public class PayAdapter extends BaseAdapter {
	private Context context;
	private List<Channel> data;

	public PayAdapter(Context context, List<Channel> data, ListView lv) {
		this.context = context;
		this.data = data;
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		return data.get(position);
	}

	/**
	 * Ids are list positions, so the first channel has id 0.
	 */
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Builds a vertical row with 20 px padding at the sides and 10 px at top and bottom; the name
	 * is set at 18 sp.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.VERTICAL);
		row.setPadding(20, 10, 20, 10);
		TextView name = new TextView(context);
		name.setText(data.get(position).getName());
		name.setTextSize(18f);
		row.addView(name);
		TextView des = new TextView(context);
		des.setText(data.get(position).getDescription());
		row.addView(des);
		return row;
	}
}
