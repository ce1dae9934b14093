/*
 * Lets the user pick a location either from a province list read from "data.db" or from the
 * device's current position. Tapping a province opens Activity_Select_City with that province's id
 * and name and closes this screen. Tapping the located text writes it straight into
 * Activity_User_Info.info and posts a MsgEvent "city". Positioning starts only when network
 * location is enabled; otherwise the system location settings open with request code 1315, and
 * onActivityResult retries once that provider is on.
 */
package com.melrovo.mdisplay.activity;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.melrovo.mdisplay.R;
import com.melrovo.mdisplay.adapter.ListPCAdapter;
import com.melrovo.mdisplay.bean.Province_City_Info;
import com.melrovo.mdisplay.db.CityCodeDB;
import com.melrovo.mdisplay.db.DBUtil;
import com.melrovo.mdisplay.eventbus.MsgEvent;
import com.melrovo.mdisplay.util.LogUtil;
import com.melrovo.mdisplay.view.WrapContentListView;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class Activity_Select_Province extends AppCompatActivity {
    @BindView(R.id.listView_province)
    WrapContentListView listViewProvince;
    @BindView(R.id.tv_location)
    TextView tvLocation;
    @BindView(R.id.iv_select_back)
    ImageView ivSelectBack;
    @BindView(R.id.scrollView)
    ScrollView scrollView;
    /**
     * Created only in getLocation, so it stays null if positioning never starts; onDestroy checks
     * for that.
     */
    public LocationClient mLocationClient = null;
    private List<Province_City_Info> infos;
    private ListPCAdapter adapter;
    private String province;
    private String city;
    private CityCodeDB citycodedb = null;
    private SQLiteDatabase db = null;
    private Context context;
    /**
     * Kept so onActivityResult can test the network provider again after the settings screen
     * returns.
     */
    private LocationManager lm;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selectp);
        ButterKnife.bind(this);
        context = Activity_Select_Province.this;
        // The province list is loaded before the location request, so it can be used while
        // positioning is pending.
        initDbManager();
        initPermission();
    }

    private void initDbManager() {
        citycodedb = new CityCodeDB(context);
        db = citycodedb.getDatabase("data.db");
        infos = DBUtil.getProvinces(citycodedb, db);

        // An empty or missing result returns early, leaving no adapter and no click listener.
        if (infos == null || infos.size() == 0) {
            return;
        }
        adapter = new ListPCAdapter(context, infos, 1);
        listViewProvince.setAdapter(adapter);
        // The list sits inside a ScrollView, so the view is scrolled back to the top after the
        // list is filled.
        scrollView.smoothScrollTo(0, 0);

        listViewProvince.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.setSelection(position);
                Intent intent = new Intent(context, Activity_Select_City.class);
                intent.putExtra("id", infos.get(position).getId());
                intent.putExtra("name", infos.get(position).getName());
                startActivity(intent);
                // Closing this screen means that backing out of the city screen does not return
                // here.
                finish();
            }
        });
    }

    @OnClick({R.id.iv_select_back, R.id.tv_location})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.iv_select_back:
                finish();
                break;
            case R.id.tv_location:
                // Only a real located address is accepted. Empty text or the no_location_info
                // placeholder is ignored, so a tap before a fix does nothing.
                if (!TextUtils.isEmpty(tvLocation.getText())
                        && !tvLocation.getText().toString().equals(getString(R.string.no_location_info))) {
                    Activity_User_Info.info.setLocation(tvLocation.getText().toString());
                    EventBus.getDefault().post(new MsgEvent("city"));
                    finish();
                }
                break;
        }
    }

    //百度获取地址信息
    public BDAbstractLocationListener mListener = new BDAbstractLocationListener() {
        @Override
        public void onReceiveLocation(BDLocation bdLocation) {
            // The listener reads every address part, but only province and city are kept in fields
            // and used for display; the rest are logged.
            String addr = bdLocation.getAddrStr();    //获取详细地址信息
            String country = bdLocation.getCountry();    //获取国家
            province = bdLocation.getProvince();    //获取省份
            city = bdLocation.getCity();    //获取城市
            String district = bdLocation.getDistrict();    //获取区县
            String street = bdLocation.getStreet();    //获取街道信息

            LogUtil.e("address_info", "onReceiveLocation: " + addr + "--" + country + "--"
                    + province + "--" + city + "--" + district + "--" + street);


            // Both parts must be non-empty. Every occurrence of the province character is removed
            // from the province name, and every occurrence of the city character from the city
            // name, and the two are joined with two spaces.
            if (!TextUtils.isEmpty(province) && (!TextUtils.isEmpty(city))) {
                String address = province.replace("省", "") + "  " + city.replace("市", "");
                tvLocation.setText(address);
            } else {
                // The placeholder shown here is the same text the click handler rejects.
                tvLocation.setText(R.string.no_location_info);
            }
        }
    };

    /**
     * 开启定位功能
     */
    private void initPermission() {
        // A NullPointerException, for example from a null LocationManager, is only printed, and no
        // location is requested.
        try {
            lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // Only the network provider is checked; the state of other providers is not consulted.
            boolean ok = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);//判断是否开启网络定位
            if (ok) {
                getLocation();
            } else {
                Toast.makeText(context, R.string.no_location, Toast.LENGTH_SHORT).show();//弹出Toast
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                // 1315 is the request code that onActivityResult matches.
                startActivityForResult(intent, 1315);//此为设置完成后返回到获取界面

            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    private void getLocation() {
        // The application context is passed, so the client does not hold this activity.
        mLocationClient = new LocationClient(getApplicationContext());
        //声明LocationClient类
        mLocationClient.registerLocationListener(mListener);
        //注册监听函数

        LocationClientOption option = new LocationClientOption();
        // Asking for address details makes the callback carry the province and city names it
        // displays.
        option.setIsNeedAddress(true);
        //需要地址信息

        mLocationClient.setLocOption(option);
        //将配置好的LocationClientOption对象传递给LocationClient对象使用

        mLocationClient.start();
        //调用LocationClient的start()方法，便可发起定位请求
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mLocationClient != null) {
            // The listener is removed before the client stops, and only if a client was ever
            // created.
            mLocationClient.unRegisterLocationListener(mListener);
            mLocationClient.stop();
        }
        // Closes the database that DBUtil opened for the province query.
        DBUtil.closeDb();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Retries only for request 1315 and only if network location is now enabled; resultCode is
        // ignored.
        if (requestCode == 1315 && lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            getLocation();
        }
    }
}
