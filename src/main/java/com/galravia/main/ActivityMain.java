/*
 * Main screen: it shows the hosts from the current hub session in a grid and offers each available
 * host's services in a left sliding menu. Without a hub session it sends the user to ActivityLogin
 * and finishes, skipping all other setup. The first host list arrives in onHostList, which builds
 * the adapter. Later changes arrive in onHostListChanged, which only refreshes that adapter. A
 * ViewFlipper switches between an empty view and the grid. When the activity finishes for good it
 * ends the hub session.
 */
package com.galravia.main;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.galravia.core.Host;
import com.galravia.core.HubSession;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import gpp.remote.control.R;

import java.util.ArrayList;

public class ActivityMain extends SlidingFragmentActivity
					implements HubSession.OnHostListListener{
	
	private HubSession mHubSession = null; 
	private ViewFlipper mFlipper = null;
	private GridView computersList = null;
	private RemoteDevicesAdapter adapter = null;
	private DialogAddConnection addConnectionFragment = null;
	/**
	 * Updated on every tap, including taps on hosts that are not available; getSelectedHost
	 * exposes it.
	 */
	private Host selectedHost = null; //получается доступ к этому экземпляру хоста, выбранному пользователем
	private SharedPreferences mPreferences = null;
	private ServicesPanel mServicesPanel = null;
	private SlidingMenu slidingMenu = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_main);
		setBehindContentView(R.layout.empty_for_slidemenu);
		
		//получаем доступ к текущей сессии хаба
		mHubSession = ((ThisApplication)this.getApplication()).getCurrentHubSession();
		
		mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		// The help dialog shows on each fresh launch until one launch ends with the activity
		// finishing, because only onDestroy clears "firsRun". The savedInstanceState check avoids
		// adding a second copy after recreation.
		if (savedInstanceState == null && mPreferences.getBoolean("firsRun", true)) {
			//показ помощи при первом запуске приложения
			DialogHelp helpDlg = new DialogHelp();
			helpDlg.show(getSupportFragmentManager(), "help_dialog");
		}
		
		//если нет текущей сессии хаба, вызываем окно авторизации
		if (mHubSession == null) {
			
			startActivity(new Intent(getApplicationContext(), ActivityLogin.class));
			finish();
		
		}else{ //запускаем полноценную работу этого окна
			
			//подключаем слушатели
			mHubSession.setSessionListener(this);
			
			//панель выбора сервисов	
			mServicesPanel = new ServicesPanel();
			
			getSupportFragmentManager().beginTransaction().replace(R.id.content_menu, mServicesPanel).commit();
			
			//выдвижное меню с сервисами
			slidingMenu = getSlidingMenu();
			slidingMenu.setMode(SlidingMenu.LEFT);
			// With touch mode none, the menu cannot be swiped open; it opens only through toggle()
			// after tapping an available host.
			slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
			slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
			slidingMenu.setShadowDrawable(R.drawable.shadow_to_right);
			slidingMenu.setShadowWidth(30);
			slidingMenu.setSlidingEnabled(true);
			
			mFlipper = (ViewFlipper)findViewById(R.id.switcher);
			
			final Animation listAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.flyout);
			
			computersList = (GridView)findViewById(R.id.computersList);	
			computersList.setAnimation(listAnimation);

			computersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					
					selectedHost  = adapter.getItem(position);
					
					//хост доступен
					if (selectedHost.status == 1) {
						
						mServicesPanel.setHostServices(selectedHost.services);
						toggle();
					}
					
				}
			});
			
			computersList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					//параметрами передаем текущую сессию и каким хостом она будет оперировать
					addConnectionFragment = new DialogAddConnection(mHubSession, adapter.getItem(position));
					addConnectionFragment.show(getSupportFragmentManager(), "add_connection_dialog");
					
					return true;
				}
			});
			
			listAnimation.start();
			
			// Preview refresh is turned on before the list is requested, so rows can show a
			// preview image once one arrives.
			mHubSession.setAutoRefreshPreview(true);
			//получаем список локальных и удаленных удаленных машин из сети
			mHubSession.getHostList();	
		}
	}
	
	public Host getSelectedHost() {
		return selectedHost;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.main_menu, menu);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
		
			//добавление нового соединения
			case R.id.ID_ACTION_ADD:
				
				DialogFragment newFragment = new DialogAddConnection(mHubSession, null);
				newFragment.show(getSupportFragmentManager(), "add_connection_dialog");
				
				break;
	
			//открываем настройки
			case R.id.ID_SETTINGS:
				
				Intent settingsActivity = new Intent(getBaseContext(), SettingsActivity.class);
				startActivity(settingsActivity);
				
				break;
	
			//скачиваем серверную часть программы
			case R.id.ID_DOWNLOAD_SERVER:
				
				SoftwareDownloader downloader = new SoftwareDownloader(this);
				downloader.startDownload();
				
				break;
				
			case R.id.ID_HELP:
				
				DialogHelp helpDlg = new DialogHelp();
				helpDlg.show(getSupportFragmentManager(), "help_dialog");
				
				break;
	
			//показываем диалог инфы о программе
			case R.id.ID_ABOUT:
				
				DialogFragment aboutDlg = new DialogAbout();
				aboutDlg.show(getSupportFragmentManager(), "about_dialog");
				
				break;
	
			case R.id.ID_EXIT:
				
				AlertDialog.Builder exitDlg  = new AlertDialog.Builder(this);
				exitDlg.setTitle(R.string.informationText);
				exitDlg.setMessage(R.string.doYouWantCloseText);
				exitDlg.setPositiveButton(R.string.yesText, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.setNegativeButton(R.string.noText, null);
				
				exitDlg.show();
				
				break;
		}

		return true;
	}
	
	public class RemoteDevicesAdapter extends BaseAdapter {
		
		private LayoutInflater mInflater;
		private ArrayList<Host> mItems;

		public RemoteDevicesAdapter(Context context, ArrayList<Host> items) {
			mInflater = LayoutInflater.from(context);
			mItems = items;
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public Host getItem(int position) {
			return mItems.get(position);
		}

		public ArrayList<Host> getItems() {
			return mItems;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final ViewItem item;
			
			if (convertView == null) {

				convertView = mInflater.inflate(R.layout.host_item, null);
				
				item = new ViewItem();
				
				item.notAvailable = (LinearLayout)convertView.findViewById(R.id.notAvailable);
				item.hostPreview = (ImageView)convertView.findViewById(R.id.hostPreview);
				item.hostBusy = (ImageView)convertView.findViewById(R.id.hostBusy);
				item.hostName = (TextView)convertView.findViewById(R.id.hostName);
				item.progress = (ProgressBar)convertView.findViewById(R.id.progress);
				
				convertView.setTag(item);

			}else{
				item = (ViewItem) convertView.getTag();
			}

			final Host host = mItems.get(position);
			
			// A null description falls back to the host name in upper case. For example, name
			// "office-pc" with no description shows "OFFICE-PC".
			if (host.description == null) {
				item.hostName.setText(host.name.toUpperCase());
			}else{
				item.hostName.setText(host.description);
			}
			
			// Exactly one of the three views is made visible for status 0, and for status 1 with
			// or without a preview. Any other status changes none of them, so a recycled row keeps
			// its previous visibility.
			if (host.status == 0) { //хост недоступен
				
				item.progress.setVisibility(View.GONE);
				item.hostPreview.setVisibility(View.GONE);
				item.notAvailable.setVisibility(View.VISIBLE);
				
			}else if (host.status == 1 && host.preview != null) { //есть данные для отображения
				
				item.progress.setVisibility(View.GONE);
				item.notAvailable.setVisibility(View.GONE);
				item.hostPreview.setImageBitmap(host.preview);
				item.hostPreview.setVisibility(View.VISIBLE);	
				
			}else if(host.status == 1 && host.preview == null){ //данных для отображения пока нет
				
				item.notAvailable.setVisibility(View.GONE);
				item.hostPreview.setVisibility(View.GONE);
				item.progress.setVisibility(View.VISIBLE);
				
			}
			
			// busy == 1 shows the busy badge; every other value hides it.
			if (host.busy == 1) {
				item.hostBusy.setVisibility(View.VISIBLE);
			}else{
				item.hostBusy.setVisibility(View.GONE);
			}
			
			return convertView;
		}

		class ViewItem {
			LinearLayout notAvailable;
			ImageView hostPreview;
			ImageView hostBusy;
			TextView hostName;
			ProgressBar progress;
		}

	}

	@Override
	public void onHostList(ArrayList<Host> hostList) {

		if (hostList.size() == 0) {	
			// Child 1 is shown for an empty list and child 2 for a non-empty one; the same choice
			// is repeated in onHostListChanged.
			mFlipper.setDisplayedChild(1);
		}else{
			mFlipper.setDisplayedChild(2);
		}
		
		// The adapter keeps the session's own list object. onHostListChanged therefore sees only
		// changes the session makes to that same list.
		adapter = new RemoteDevicesAdapter(this, hostList);
		computersList.setAdapter(adapter);
	}

	@Override
	public void onHostListChanged() {

		// A change notice that arrives before the first onHostList is ignored, since there is no
		// adapter yet.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
			if (adapter.getItems().size() == 0) {
				mFlipper.setDisplayedChild(1);
			}else{
				mFlipper.setDisplayedChild(2);
			}
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// The offset is read again from resources, so a value that depends on the new
		// configuration, such as orientation, takes effect.
		slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
			
	}
	
	@Override
	public void onBackPressed() {

		//диалог оценки программы
		if (!mPreferences.getBoolean("sendRating", false)) {
			
			AlertDialog.Builder ratingNow = new AlertDialog.Builder(this);
			ratingNow.setTitle(R.string.pleaseRateText);
			ratingNow.setMessage(R.string.pleaseRateMsgText);
			ratingNow.setPositiveButton(R.string.yesText, new DialogInterface.OnClickListener() {
			
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					mPreferences.edit().putBoolean("sendRating", true).commit();
					Uri uri = Uri.parse("market://details?id=gpp.remote.control");
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					try {
						// If no app can open market links, the flag is already saved and the
						// dialog simply closes.
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						//нет приложения для ссылок магазина
					}
					
				}
			});
			
			ratingNow.setNegativeButton(R.string.neverRateText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					mPreferences.edit().putBoolean("sendRating", true).commit();
					finish();
					
				}
			});
			
			ratingNow.setNeutralButton(R.string.noText, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			
			ratingNow.show();
			
		}else{
			super.onBackPressed();
		}
		
	}

	@Override
	protected void onDestroy() {
		
		// isFinishing separates a real exit from recreation after a configuration change. Only on
		// a real exit is the hub session killed and the first-run help turned off.
		if (isFinishing()) {
			
			if (mHubSession != null) {
				mHubSession.killSession();
			}
			
			SharedPreferences.Editor editor = mPreferences.edit();
			
			editor.putBoolean("firsRun", false);
			editor.commit();
		}
		
		super.onDestroy();
	}
	
}
