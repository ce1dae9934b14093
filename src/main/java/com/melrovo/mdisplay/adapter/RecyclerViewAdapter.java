/*
 * Binds a list of ListHistory entries to rows that show a title and a check icon. Two static flags
 * are shared by every adapter instance: isShow decides whether the icon is visible, and if it is,
 * each item's isSelect picks the checked or unchecked image; isDelete gates title clicks. A click
 * passes the row position to the registered OnItemClickListener and then rebinds that row, so a
 * change the listener makes to isSelect shows at once.
 */
package com.melrovo.mdisplay.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrovo.mdisplay.R;
import com.melrovo.mdisplay.bean.ListHistory;

import java.util.List;

public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder> {

    /**
     * Static, so setting it affects every adapter instance; rows only pick up a change when they
     * are next bound, for example after notifyDataSetChanged.
     */
    public static boolean isShow;
    public static boolean isDelete;
    private Context context;
    private List<ListHistory> list;
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView textView;
        /**
         * Adapter position of the bound row, rewritten in every onBindViewHolder so that a
         * recycled holder reports the row it currently shows.
         */
        private int position;
        private ImageView imageView;

        public ViewHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.textView_1);
            imageView = itemView.findViewById(R.id.imageView_1);
            // Only the title text view gets the listener; taps on the icon are not handled here.
            textView.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {
            // With no listener, or with isDelete false, the click is ignored and nothing is
            // rebound.
            if (onItemClickListener != null && isDelete) {
                onItemClickListener.onItemClick(v, position);
                // Rebinds the row after the listener has run, so the icon reflects the item's
                // isSelect as the listener left it.
                notifyItemChanged(position);
            }
        }
    }
    public RecyclerViewAdapter(Context context, List<ListHistory> list) {
        this.context = context;
        // The list is kept by reference, so later changes to it need a notify call before they
        // appear.
        this.list = list;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.recycler_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.position = position;
        holder.textView.setText(list.get(position).getTitle());
        if (isShow) {
            holder.imageView.setVisibility(View.VISIBLE);
            if (list.get(position).isSelect) {
                holder.imageView.setImageResource(R.mipmap.item_check);
            } else {
                holder.imageView.setImageResource(R.mipmap.item_uncheck);
            }
        } else {
            // INVISIBLE rather than GONE keeps the icon's space, so the title does not shift when
            // isShow toggles.
            holder.imageView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    // 定义点击事件接口
    public interface OnItemClickListener {
        /**
         * @param view     点击的控件
         * @param position 点击的位置
         */
        public void onItemClick(View view, int position);
    }

    // 点击监听的实例对象
    private OnItemClickListener onItemClickListener;

    // 设置点击监听
    public void setOnItemListener(OnItemClickListener onItemClickListener) {
        // Passing null turns clicks off, since onClick checks for null first.
        this.onItemClickListener = onItemClickListener;
    }

}
