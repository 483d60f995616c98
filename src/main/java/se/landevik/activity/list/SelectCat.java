/*
 * Hosts the four order lists as tabs, each an embedded ListActivity started with its ListType,
 * inside a drawer layout that also shows the login time. The tabs are built on the first onResume
 * only, and the se.landevik.tabselect extra decides which one opens. That same pass keeps the
 * screen on for this window. The other methods handle the buttons for logout, the external pages,
 * settings and the slide menu.
 */
package se.landevik.activity.list;

import android.app.TabActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TabHost;
import android.widget.TextView;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import se.landevik.BackgroundService;
import se.landevik.R;
import se.landevik.Taxi08;

public class SelectCat extends TabActivity {

	private Taxi08 t08App;
	/**
	 * Static and separate from ListActivity.loginTime; it is set by the first onCreate and cleared
	 * only by this class's logoutButton.
	 */
	static String loginTime = "";
	TabHost tabHost;
	DrawerLayout mDrawerLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		t08App = (Taxi08) getApplicationContext();
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_select_list);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
		TextView todayDate = (TextView) findViewById(R.id.desc);
		if (loginTime.equals("")) {
			loginTime = getTodayDate();
		}
		todayDate.setText(loginTime);
	}

	@Override
	public void onResume() {
		super.onResume();
		// A null tabHost marks the tabs as not yet built, so returning to this activity does not
		// add them a second time.
		if (tabHost == null) {

			tabHost = getTabHost();

			// Direkt list
			TabHost.TabSpec direktspec = tabHost.newTabSpec("Direkt");
			direktspec.setIndicator("Direkt", getResources().getDrawable(
					R.drawable.d));
			// Each tab runs its own ListActivity instance, and only the listtype extra differs
			// between them.
			Intent direktIntent = new Intent(this, ListActivity.class);
			direktIntent.putExtra("se.landevik.listtype", ListType.DIREKTA);
			direktspec.setContent(direktIntent);

			// Förbesta list
			TabHost.TabSpec forbestspec = tabHost.newTabSpec("Forbest");
			forbestspec.setIndicator("F\ufffdrbes.", getResources().getDrawable(
					R.drawable.f));
			Intent forbestIntent = new Intent(this, ListActivity.class);
			forbestIntent.putExtra("se.landevik.listtype", ListType.FORBEST);
			forbestspec.setContent(forbestIntent);

			// Historik list
			TabHost.TabSpec historyspec = tabHost.newTabSpec("History");
			historyspec.setIndicator("Historisk", getResources().getDrawable(
					R.drawable.h));
			Intent historyIntent = new Intent(this, ListActivity.class);
			historyIntent.putExtra("se.landevik.listtype", ListType.HISTORISK);
			historyspec.setContent(historyIntent);

			// Aktuella list
			TabHost.TabSpec aktuellspec = tabHost.newTabSpec("Aktuell");
			aktuellspec.setIndicator("Aktuella", getResources().getDrawable(
					R.drawable.a));
			Intent aktuellIntent = new Intent(this, ListActivity.class);
			aktuellIntent.putExtra("se.landevik.listtype", ListType.AKTUELLA);
			aktuellspec.setContent(aktuellIntent);

			// Adding all TabSpec to TabHost

			tabHost.addTab(direktspec);
			tabHost.addTab(forbestspec);
			tabHost.addTab(aktuellspec);
			tabHost.addTab(historyspec);
			
			// This extra is a tab index, not a ListType, and it defaults to 0, the Direkt tab.
			int tabid = this.getIntent().getIntExtra("se.landevik.tabselect",
					0);
			tabHost.setCurrentTab(tabid);

			// Set inside the once-only block, and it stays on this window from then on.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	/**
	 * Uses the same steps as ListActivity.logoutButton, but clears this class's own loginTime.
	 */
	public void logoutButton(View v) {
		loginTime = "";
		t08App.setLoggedIn(false);
		Intent mServiceIntent = new Intent(t08App, BackgroundService.class);
		stopService(mServiceIntent);
		finish();
	}

	// The «Aktiviteter» and «Info» buttons
	public void Aktiviteter(View v) {
		Uri uri = Uri.parse("http://fleet.example/Aktivitet");
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
	}

	public void Info(View v) {
		Uri uri = Uri.parse("http://fleet.example/appinfo");
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
	}

	private String getTodayDate() {
		Date date = new Date();
		Format formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
		return formatter.format(date);
	}

	public void ShowSetting(View v) {
		Intent i = new Intent(this, Setting.class);
		startActivity(i);
	}

	public void openSlideMenu(View v) {
		mDrawerLayout.openDrawer(Gravity.LEFT);
	}
}
