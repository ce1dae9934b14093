/*
 * Adapts a list of region rows to a ListView: each row shows its name, gets the highlight
 * background when its position equals the stored selection, and shows the arrow only when the
 * adapter was built with type 1.
 */
package com.melrovo.mdisplay.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melrovo.mdisplay.R;
import com.melrovo.mdisplay.bean.Province_City_Info;

import java.util.List;

/**
 * Rows of the province or city list. type 1 marks rows that lead on to a further list (an arrow is
 * shown); setSelection highlights the chosen row.
 */
public class ListPCAdapter extends BaseAdapter {

    private Context context;
    private List<Province_City_Info> list;
    private int type;
    /**
     * -1 matches no position, so no row is highlighted until setSelection is called.
     */
    private int selection = -1;

    public ListPCAdapter(Context context, List<Province_City_Info> list, int type) {
        this.context = context;
        // The caller's list is kept by reference, so later changes to it are what getCount and
        // getView read.
        this.list = list;
        this.type = type;
    }

    public void setSelection(int position) {
        selection = position;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_list_pc, parent, false);
        }
        TextView tvName = convertView.findViewById(R.id.tv_pc_name);
        tvName.setText(list.get(position).getName());
        // Both branches set the background, so a recycled row that was highlighted loses it; 0
        // clears the background.
        convertView.setBackgroundResource(position == selection ? R.color.profile_row_selected : 0);
        convertView.findViewById(R.id.tv_pc_arrow).setVisibility(type == 1 ? View.VISIBLE : View.GONE);
        return convertView;
    }
}
