/*
 * Signs the user in to the hub and then opens the main screen. On a fresh start it creates a new
 * hub session through the application; after recreation it reattaches to the current one and
 * re-shows the waiting dialog if sign-in is still running. The activity listens for connection and
 * sign-in events. A sign-in starts from the Login button, or automatically from saved preferences
 * when auto sign-in is on. On success it stores the login, keeps the password only when auto
 * sign-in is checked, detaches its listeners and hands over to ActivityMain.
 */
package com.galravia.main;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.galravia.core.HubSession;

import gpp.remote.control.R;

public class ActivityLogin extends FragmentActivity
							implements View.OnClickListener, HubSession.OnHubConnectionListener, HubSession.OnSignInListener {

	private HubSession serverSession = null;
	private TextView forgotPassLink = null;
	private Button loginBtn = null;
	private Button btnRegister = null;
	private EditText loginTxt = null;
	private EditText passwordTxt = null;
	private CheckBox autoSignIn = null;
	private SharedPreferences.Editor prefEditor = null;
	private ProgressDialog signInDialog = null;
	private DialogChangePass changePassFragment = null;
	private ThisApplication application = null;
	private SharedPreferences mPreferences = null;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_login);
		
		mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		loginBtn = (Button)findViewById(R.id.btnLogin);
		loginBtn.setOnClickListener(this);
		
		btnRegister = (Button)findViewById(R.id.btnRegister);
		btnRegister.setOnClickListener(this);
		
		btnRegister.setOnClickListener(this);
		
		loginTxt = (EditText)findViewById(R.id.login);
		passwordTxt = (EditText)findViewById(R.id.password);
		
		autoSignIn = (CheckBox)findViewById(R.id.autoSignIn);
		//проверяем параметры по сохраненным настройкам
		autoSignIn.setChecked(mPreferences.getBoolean("autoSignIn", false));
		
		forgotPassLink = (TextView)findViewById(R.id.forgotPassLink);
		forgotPassLink.setOnClickListener(this);

		application = (ThisApplication)getApplication();
		
		//данные с сервера еще не запрашивались, запрашиваем
		if (savedInstanceState == null) {
			
			//создаем новую сессию
			serverSession = application.getNewHubSession(); 
		
		}else{ //данные уже были загружены, вытаскиваем их и воссоединяемся с сессией
			
			// The session is held by the application, so it survives recreation of this activity
			// and may still be mid sign-in.
			serverSession = application.getCurrentHubSession();
			//если сессия находится в процессе подключения, ждем результат
			if (serverSession.getState() == HubSession.SessionState.SignInProgress) {
				//диалог ожидания авторизации
				signInDialog = new ProgressDialog(this);	
				signInDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				signInDialog.setTitle(R.string.pleaseWaitText);
				signInDialog.setCancelable(false);
				signInDialog.setMessage(getString(R.string.signInProgressText));
				signInDialog.show();
			}
			
			//ищем диалоговые фрагменты для повторной привязки
			changePassFragment = (DialogChangePass)getSupportFragmentManager().findFragmentByTag("dialog_change_pass");
		
		}
		
		//устанавливаем слушатели событий
		serverSession.setHubConnectionListener(this);
		serverSession.setSignInListener(this);
		
		//начинаем процесс авторизации, если он еще не идет
		if (serverSession.getState() != HubSession.SessionState.SignInProgress) {
			// This guard stops a recreated activity from starting a second sign-in while the first
			// is still running.
			signIn();
		}
		
	}
	
	/**
	 * Does nothing when the trimmed login or the password is empty, and shows no message in that
	 * case. The login is trimmed before it is sent; the password is sent exactly as typed.
	 */
	private void signIn(final String login, final String password) {
		
		//устанавливаем параметры сессии и запускаем коннект к hub серверу
		if (login.trim().length() != 0 && password.length() != 0) {
			
			//диалог ожидания авторизации
			signInDialog = new ProgressDialog(this);	
			signInDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			signInDialog.setTitle(R.string.pleaseWaitText);
			signInDialog.setCancelable(false);
			signInDialog.setMessage(getString(R.string.signInProgressText));
			// The session's signIn is called only from onShow, so the request begins after the
			// non-cancelable dialog is on screen. The callbacks below dismiss that dialog.
			signInDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			
				@Override
				public void onShow(DialogInterface dialog) {
					//запускаем процесс авторизации после отображения диалога
					serverSession.signIn(login.trim(), password);
				}
			});
			//показываем диалог
			signInDialog.show();
		
		}
		
	}

	/**
	 * With auto sign-in saved as on, the stored login and password are used directly. If no
	 * password was stored it defaults to empty, and signIn(login, password) then returns without
	 * contacting the hub.
	 */
	private void signIn() {
		
		//сначала устанавливаем логин в соответсвующие поля
		loginTxt.setText(mPreferences.getString("login", ""));
		
		//проверяем состояние опции самостоятельной авторизации
		if (mPreferences.getBoolean("autoSignIn", false)) {
			//пытаемся авторизоваться
			passwordTxt.setText(mPreferences.getString("password", ""));
			signIn(mPreferences.getString("login", ""), mPreferences.getString("password", ""));
		}
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		//авторизация при регистрации  
		if (resultCode == RESULT_OK) {
			// The registration result is expected as a string array: login at index 0, password at
			// index 1. It only fills the fields and does not sign in. The request code is not
			// checked.
			loginTxt.setText(data.getStringArrayExtra("LOGIN_DATA")[0]);
			passwordTxt.setText(data.getStringArrayExtra("LOGIN_DATA")[1]);
		}
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
			case R.id.forgotPassLink:
				
				DialogRestorePass restorePassFragment = DialogRestorePass.newInstance();
				restorePassFragment.show(getSupportFragmentManager(), "dialog_restore_pass");
				
				break;
			
			case R.id.btnLogin:	
				signIn(loginTxt.getText().toString(), passwordTxt.getText().toString());
				break;
				
			case R.id.btnRegister:
				// Request code 1; onActivityResult reacts to RESULT_OK only.
				startActivityForResult(new Intent(ActivityLogin.this, ActivityRegistration.class), 1);
				break;
				
			default:
				break;
		}
	}

	@Override
	public void onSignIn() {
		
		// The login and password are read from the text fields, not from what was sent, so edits
		// made while the dialog was up would be stored.
		prefEditor = mPreferences.edit();
		
		//прячем диалог авторизации
		if (signInDialog != null) {
			signInDialog.dismiss();
			signInDialog = null;
		}
		
		prefEditor.putString("login", loginTxt.getText().toString());
		//пароль храним только для самостоятельной авторизации
		if (autoSignIn.isChecked()) {
			prefEditor.putString("password", passwordTxt.getText().toString());
		}else{
			prefEditor.remove("password");
		}
		
		prefEditor.putBoolean("autoSignIn", autoSignIn.isChecked());
		
		//отсоединяемся от сессии
		serverSession.setSignInListener(null);
		serverSession.setHubConnectionListener(null);
		
		// commit writes synchronously, so the preferences are saved before ActivityMain starts.
		prefEditor.commit();
		
		//открываем главный экран
		startActivity(new Intent(ActivityLogin.this, ActivityMain.class));
		finish(); 
	}
	
	@Override
	protected void onDestroy() {

		isFinishing();
		
		//отсоединяемся от сессии
		serverSession.setSignInListener(null);
		serverSession.setHubConnectionListener(null);
		
		//прячем диалог авторизации
		if (signInDialog != null) {
			signInDialog.dismiss();
			signInDialog = null;
		}
		
		super.onDestroy();

	}
	
	@Override
	public void onChangePassword() {
		//прячем диалог авторизации
		if (signInDialog != null) {
			signInDialog.dismiss();
			signInDialog = null;
		}
		
		// The password that was just used is cleared so the user must type a new one.
		passwordTxt.setText("");
		
		//запрос установки нового пароля
		changePassFragment = DialogChangePass.newInstance();
		// The tag must match the one onCreate looks up, or a recreated activity could not dismiss
		// this dialog.
		changePassFragment.show(getSupportFragmentManager(), "dialog_change_pass");
		
	}
	
	@Override
	public void onConnected() {

	}

	@Override
	public void onDisconnected() {
		
		//прячем необходимые диалоги
		if (signInDialog != null) {
			signInDialog.dismiss();
			signInDialog = null;
		}
	
		// The same cleanup runs in onError; both leave the user on the login form with no dialog
		// showing.
		if (changePassFragment != null) {
			changePassFragment.dismiss();
			changePassFragment = null;
		}
	}

	@Override
	public void onError() {
		
		if (signInDialog != null) {
			signInDialog.dismiss();
			signInDialog = null;
		}
	
		if (changePassFragment != null) {
			changePassFragment.dismiss();
			changePassFragment = null;
		}
	}
}
