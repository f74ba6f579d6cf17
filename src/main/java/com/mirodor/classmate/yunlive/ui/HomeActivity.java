/*
 * Main screen after sign-in. onCreate applies the interface language, loads the saved student
 * credentials into MyApplication and inflates the layout. It then adds a live-list fragment and a
 * recorded-list fragment to one container with only the live one shown, and one second later runs
 * a one-time update check. The layout's click handlers call onTabClicked to refresh and switch
 * between the two fragments, with tab styling kept in step, and call doBtnAction to sign out.
 */
package com.mirodor.classmate.yunlive.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirodor.classmate.yunlive.R;
import com.mirodor.classmate.yunlive.common.CommonUtils;
import com.mirodor.classmate.yunlive.common.MyApplication;
import com.mirodor.classmate.yunlive.ui.fragment.LiveFragment;
import com.mirodor.classmate.yunlive.ui.fragment.RecordFragment;
import com.mirodor.classmate.yunlive.update.UpdateManager;

import java.util.Locale;

/**
 * 界面切换处理类
 */
public class HomeActivity extends FragmentActivity {

	private static final String TAG = HomeActivity.class.getSimpleName();

	private TextView userNameTv;

	private TextView recordTv;
	private ImageView recordIv;
	private TextView liveTv;
	private ImageView liveIv;

	// 直播流:0，点播流:1；
	private int index = 0;
	
	// 当前界面跳转前所在的界面
	private int currentTabIndex;

	/**
	 * 直播流界面
	 */
	private LiveFragment liveFragment;

	/**
	 * 点播流界面
	 */
	private RecordFragment recordFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Saved fragments are not restored: initTabView adds both tabs' fragments anew.
		super.onCreate(null);
		Log.d(TAG, "onCreate...");
		
		// 处理关于语言设置的问题
		this.setLanguage();

		// Must run before initTabView, which shows the student name loaded here.
		initData();

		// The locale is set before this call so the layout inflates with strings in the chosen
		// language.
		setContentView(R.layout.activity_main);
		
		// 初始化标题items
		this.initTabView();

		// 检查新版本
		new Handler().postDelayed(new Runnable() {
			public void run() {
				// The flag lives in static MyApplication state, so only the first HomeActivity in
				// a process checks for updates, even if the activity is recreated.
				if(!MyApplication.isCheckedUpdate()) {
					UpdateManager updateManager = new UpdateManager(HomeActivity.this, false);
					updateManager.checkUpdateInfo();
					MyApplication.setCheckedUpdate(true);
				}
			}
		}, 1000);
	}

	/**
	 * 读取已保存的用户信息
	 */
	private void initData() {
		// Stored preferences are read only when no student id is held in memory, so values already
		// set in this process are kept.
		if (TextUtils.isEmpty(MyApplication.getStudentId())) {
			MyApplication.setStudentId(CommonUtils.getValue(this,
					"defaultUserId"));
			MyApplication.setStudentName(CommonUtils.getValue(this,
					"defaultUserName"));
			MyApplication.setTokenId(CommonUtils.getValue(this,
					"tokenId"));
		}
	}

	/**
	 * 初始化界面视图控件
	 */
	private void initTabView() {

		this.userNameTv = (TextView) findViewById(R.id.tv_ah_userName);
		this.userNameTv.setText(MyApplication.getStudentName());

		this.liveIv = (ImageView) findViewById(R.id.iv_live);
		this.liveTv = (TextView) findViewById(R.id.tv_live_list);
		this.recordIv = (ImageView) findViewById(R.id.iv_record);
		this.recordTv = (TextView) findViewById(R.id.tv_record_list);

		this.liveFragment = new LiveFragment();
		this.recordFragment = new RecordFragment();

		// 设置直播流按钮背景颜色
		this.setLiveTabColor(true);

		// Both fragments are added once and then toggled with hide and show, so each keeps its
		// views across tab switches.
		getSupportFragmentManager()
				.beginTransaction()
				.add(R.id.am_fragment_container, this.liveFragment)
				.add(R.id.am_fragment_container, this.recordFragment)
				.hide(this.recordFragment).show(this.liveFragment).commit();
	}

	/**
	 * 设置直播标签按钮样式
	 * 
	 * @param isSelected
	 *            是否选中直播标签
	 */
	private void setLiveTabColor(Boolean isSelected) {
		// A selected tab uses the tab_pressed colour and bold text. An unselected tab uses
		// tab_normal and normal weight.
		if (isSelected) {
			this.liveIv.setColorFilter(getResources().getColor(
					R.color.tab_pressed));
			this.liveTv
					.setTextColor(getResources().getColor(R.color.tab_pressed));
			this.liveTv.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		} else {
			this.liveIv.setColorFilter(getResources().getColor(
					R.color.tab_normal));
			this.liveTv
					.setTextColor(getResources().getColor(R.color.tab_normal));
			this.liveTv.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
		}
	}

	/**
	 * 设置点播标签按钮样式
	 * 
	 * @param isSelected
	 *            是否选中点播标签
	 */
	private void setRecordTabColor(Boolean isSelected) {
		if (isSelected) {
			this.recordIv.setColorFilter(getResources().getColor(
					R.color.tab_pressed));
			this.recordTv.setTextColor(getResources()
					.getColor(R.color.tab_pressed));
			this.recordTv.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		} else {
			this.recordIv.setColorFilter(getResources().getColor(
					R.color.tab_normal));
			this.recordTv.setTextColor(getResources()
					.getColor(R.color.tab_normal));
			this.recordTv.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
		}
	}

	/**
	 * 标题界面监听器
	 * 
	 * @param view
	 *            view对象包含所有组件
	 */
	public void onTabClicked(View view) {
		// Tapping a tab refreshes that tab's fragment even when it is already showing. Ids other
		// than the two tabs leave index unchanged, so no switch happens.
		switch (view.getId()) {
		case R.id.re_live:
			// 设置下标：0直播流
			this.index = 0;

			// 刷新直播列表
			if (liveFragment != null) {
				liveFragment.refresh();
			}

			break;
		case R.id.re_record:
			// 设置下标：1点播流
			this.index = 1;

			// 刷新点播列表
			if (recordFragment != null) {
				recordFragment.refresh();
			}

			break;
		}
		
		// 控制界面切换
		if (currentTabIndex != index) {
			FragmentTransaction trx = getSupportFragmentManager()
					.beginTransaction();
			if (index == 0) {
				trx.hide(recordFragment);
				trx.show(liveFragment).commit();

				this.setLiveTabColor(true);
				this.setRecordTabColor(false);
			} else if (index == 1) {
				trx.hide(liveFragment);
				trx.show(recordFragment).commit();

				this.setLiveTabColor(false);
				this.setRecordTabColor(true);
			}
		}
		currentTabIndex = index;
	}

	/**
	 * 按钮监听器
	 * 
	 * @param view
	 *            view对象包含所有组件
	 */
	public void doBtnAction(View view) {
		switch (view.getId()) {
		// Sign-out removes the saved password and sets isLogout, then starts MainActivity and
		// finishes this activity so Back does not return here.
		case R.id.ln_ah_logout:
			// 清除密码
			CommonUtils.removeKey(this, "defaultPassword");
			// 设置已经注销
			CommonUtils.putBooleanValue(this, "isLogout", true);

			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			finish();

			break;
		}
	}
	
	/**
	 * 设置当前语言
	 */
	private void setLanguage() {
		Resources resources = getResources();
		Configuration config = resources.getConfiguration();

		// 默认跟随系统语言
		int intLanguage = 0;
		Locale locale = null;
		
		// 查询当前语言
		Uri uri = Uri.parse("content://com.mirodor.classmate.eclass/int/language");
		// A null cursor, as when no provider answers the URI, leaves intLanguage at 0 so the
		// system locale decides.
		Cursor cursor = getContentResolver().query(uri, null, null, null, null);

		if (cursor != null) {
			while (cursor.moveToNext()) {
				Log.d(TAG, cursor.getString(0) + ","
						+ cursor.getString(1) + ","
						+ cursor.getString(2));
				
				// The third column holds the language code. When there are several rows, the last
				// one wins.
				intLanguage = cursor.getInt(2);
			}
			cursor.close();
		}
		
		// 0:系统语言设置，1：中文，2：英文
		if (intLanguage == 0) {
			// Only the country is checked, so zh_TW and en_US both give English, while any locale
			// with country CN gives Chinese.
			if (!config.locale.getCountry().equals("CN")) {
				intLanguage = 2;
			} else {
				intLanguage = 1;
			}
		}
		
		// 0:系统语言设置，1：中文，2：英文
		if (intLanguage == 2) {
			// Any code other than 2, including unexpected values such as 3, falls through to
			// Chinese.
			locale = Locale.ENGLISH;
		} else {
			locale = Locale.CHINA;
		}
		
		// 设置界面语言
		config.locale = locale;
		// updateConfiguration changes this Resources object in place, so strings loaded afterwards
		// use the new locale.
		resources.updateConfiguration(config, resources.getDisplayMetrics());
	}
}
