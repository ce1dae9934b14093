/*
 * Displays 30 generated placeholder entries in a RecyclerView and offers an edit mode for deleting
 * some of them. Tapping an item toggles its isSelect flag and its membership in list_delete.
 * tv_delete turns on the adapter's isShow and isDelete flags, and tv_save turns them off. When
 * tv_save is pressed with entries selected, a confirmation dialog runs changeState on OK, which
 * removes those entries from list. Both lists hold the same ListHistory objects, so removal goes
 * by object equality.
 */
package com.melrovo.mdisplay.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.melrovo.mdisplay.R;
import com.melrovo.mdisplay.adapter.RecyclerViewAdapter;
import com.melrovo.mdisplay.bean.ListHistory;

import java.util.ArrayList;
import java.util.List;

public class Activity_History_Old extends AppCompatActivity {
    @BindView(R.id.iv_setting_back)
    ImageView ivSettingBack;
    @BindView(R.id.recyclerView)
    RecyclerView recyclerView;
    @BindView(R.id.tv_delete)
    TextView tvDelete;
    @BindView(R.id.tv_save)
    TextView tvSave;
    @BindView(R.id.tv_nodata)
    TextView tvNodata;
    /**
     * Filled by getData before the adapter is constructed with it; changes appear on screen only
     * after notifyDataSetChanged.
     */
    private List<ListHistory> list = new ArrayList<>();
    /**
     * The currently selected entries, which are the same objects that are in list.
     */
    List<ListHistory> list_delete = new ArrayList<>();//选中的
    private RecyclerViewAdapter adapter;
    private List<Integer> positions = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        ButterKnife.bind(this);
        getData();
        adapter = new RecyclerViewAdapter(this, list);

        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemListener(new RecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                // Toggles selection. A first tap on position 2 adds the "test-2" entry and sets
                // isSelect true, and a second tap removes it and clears the flag.
                ListHistory listHistory = list.get(position);
                if (!listHistory.isSelect) {
                    list_delete.add(list.get(position));
                    listHistory.setSelect(true);
                } else {
                    list_delete.remove(list.get(position));
                    listHistory.setSelect(false);
                }


            }
        });
    }

    /**
     * 源数据赋值
     */
    private void getData() {
        // Builds 30 entries titled test-0 through test-29. With entries, the no-data text hides
        // and only the delete button shows; with none, both buttons are hidden and the no-data
        // text shows.
        for (int i = 0; i < 30; i++) {
            ListHistory listHistory = new ListHistory();
            listHistory.setTitle("test-" + i);

            list.add(listHistory);
        }
        if (list.size() == 0) {
            tvNodata.setVisibility(View.VISIBLE);
            tvDelete.setVisibility(View.INVISIBLE);
            tvSave.setVisibility(View.INVISIBLE);
        } else {
            tvNodata.setVisibility(View.GONE);
            tvDelete.setVisibility(View.VISIBLE);
            tvSave.setVisibility(View.INVISIBLE);


        }


    }

    @OnClick({R.id.iv_setting_back, R.id.tv_delete, R.id.tv_save})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.iv_setting_back:
                finish();
                break;
            // Enters edit mode: tv_save replaces tv_delete, and the adapter redraws with its
            // show/delete flags on.
            case R.id.tv_delete:
                tvDelete.setVisibility(View.INVISIBLE);
                tvSave.setVisibility(View.VISIBLE);
                adapter.isShow = true;
                adapter.isDelete = true;
                adapter.notifyDataSetChanged();

                break;
            case R.id.tv_save:
                tvDelete.setVisibility(View.VISIBLE);
                tvSave.setVisibility(View.INVISIBLE);
                // With nothing selected, edit mode ends at once. Otherwise the adapter flags stay
                // on until the dialog's OK runs changeState.
                if (list_delete == null || list_delete.size() == 0) {
                    adapter.isShow = false;
                    adapter.isDelete = false;
                    adapter.notifyDataSetChanged();
                } else {
                    showAlert();
                }

                break;
        }
    }

    /**
     * 改变状态
     */
    private void changeState() {
        tvSave.setVisibility(View.INVISIBLE);
        tvDelete.setVisibility(View.VISIBLE);
        adapter.isDelete = false;
        adapter.isShow = false;
        // removeAll drops every element of list equal to one in list_delete. Clearing list_delete
        // afterwards keeps the next edit session from starting with old selections, and
        // notifyDataSetChanged then redraws the shortened list.
        list.removeAll(list_delete);
        list_delete.clear();
        adapter.notifyDataSetChanged();
    }

    private void showAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(Activity_History_Old.this);
        builder.setTitle(R.string.delete_alert);
        builder.setMessage(R.string.delete_confirm);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //确定
                changeState();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel only closes the dialog; selections and the adapter's flags stay as they
                // were.
                dialog.dismiss();
            }
        });
        builder.show();
    }
}
