/*
 * Lists the cities of one province, read from the local "data.db" through DBUtil by the province
 * id passed in the intent, and closes on a tap. The choice is applied in onDestroy rather than at
 * the tap: it is joined with the province name into Activity_User_Info.info's location, and a
 * MsgEvent "city" is posted on the EventBus.
 */
package com.melrovo.mdisplay.activity;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.melrovo.mdisplay.R;
import com.melrovo.mdisplay.adapter.ListPCAdapter;
import com.melrovo.mdisplay.bean.Province_City_Info;
import com.melrovo.mdisplay.db.CityCodeDB;
import com.melrovo.mdisplay.db.DBUtil;
import com.melrovo.mdisplay.eventbus.MsgEvent;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class Activity_Select_City extends AppCompatActivity {
    @BindView(R.id.listView_city)
    ListView listView;
    @BindView(R.id.iv_select_back)
    ImageView ivSelectBack;
    private CityCodeDB citycodedb = null;
    private SQLiteDatabase db = null;

    private List<Province_City_Info> infos;
    private ListPCAdapter adapter;
    private String id;
    private String city;
    private String province_name;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selectc);
        ButterKnife.bind(this);

        // The "id" and "name" extras are the ones Activity_Select_Province puts in when a province
        // is tapped.
        id = getIntent().getStringExtra("id");
        province_name = getIntent().getStringExtra("name");

        init_view_data();
    }


    private void init_view_data() {
        // Without an id nothing is loaded and no click listener is set, so the list stays empty.
        if (!TextUtils.isEmpty(id)) {
            citycodedb = new CityCodeDB(this);
            db = citycodedb.getDatabase("data.db");
            infos = DBUtil.getCitys(citycodedb, db, id);

            // The adapter is set only when at least one city was found.
            if (infos != null && infos.size() != 0) {
                adapter = new ListPCAdapter(this, infos, 0);
                listView.setAdapter(adapter);
            }

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    adapter.setSelection(position);
                    // Tapping only records the name. Finishing then leads to onDestroy, which
                    // applies it.
                    city = infos.get(position).getName();

                    finish();
                }
            });
        }
    }

    @OnClick(R.id.iv_select_back)
    public void onViewClicked() {
        finish();
    }

    @Override
    protected void onDestroy() {
        // city stays null when the user leaves with the back button, so the location is left
        // unchanged and no event is posted. A province "P" and city "C" become "P C", joined by a
        // single space.
        if (!TextUtils.isEmpty(city)) {
            Activity_User_Info.info.setLocation(province_name + " " + city);
            EventBus.getDefault().post(new MsgEvent("city"));
        }
        super.onDestroy();
    }
}
