/*
 * Application object that holds the hub and host sessions for the process and closes them on
 * termination or low memory. onCreate fills both fields from the sessions' getInstance and records
 * itself in sInstance, which the static account helpers use to reach the AccountManager.
 */
package gpp.remote.viewer.main;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;

import gpp.remote.viewer.authenticate.GalraViaAccount;
import gpp.remote.viewer.core.sessions.HostSession;
import gpp.remote.viewer.core.sessions.HubSession;

public class ThisApp extends Application {
	
	private static ThisApp sInstance = null;
	private HubSession hubSession = null;
	private HostSession hostSession = null;
	
	/**
	 * Closes any held session before taking HostSession.getInstance() again, whereas
	 * getCurrentHostSession returns the held one without closing it.
	 */
	public HostSession getNewHostSession() {
		if(hostSession != null) {
			hostSession.closeSession();
		}
		hostSession = HostSession.getInstance();
		return hostSession;
	}	
	
	public HostSession getCurrentHostSession() {
		return hostSession;
	}
	
	public HubSession getCurrentHubSession() {
		return hubSession;
	}
	
	public HubSession getNewHubSession() {
		if(hubSession != null) {
			hubSession.closeSession();
		}
		hubSession = HubSession.getInstance();
		return hubSession;
	}
	
	/**
	 * The sessions are the program's singletons; the app holds them from the start.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		sInstance = this;
		hubSession = HubSession.getInstance();
		hostSession = HostSession.getInstance();
	}
	
	/**
	 * Depends on onCreate having set sInstance, and returns true when at least one account of the
	 * app's type exists.
	 */
	public static boolean isAccountExists() {
		return AccountManager.get(sInstance).getAccountsByType(GalraViaAccount.TYPE).length > 0;
	}
	
	/**
	 * The first account of the app's type, or null when there is none.
	 */
	public static Account getCurrentAccount() {
		Account[] accounts = AccountManager.get(sInstance).getAccountsByType(GalraViaAccount.TYPE);
		return accounts.length > 0 ? accounts[0] : null;
	}
	
	@Override
	public void onTerminate() {
		if(hubSession != null) {
			hubSession.closeSession();
		}
		if(hostSession != null) {
			hostSession.closeSession();
		}
		super.onTerminate();
	}

	@Override
	public void onLowMemory() {
		// Both sessions are closed, ending their connections, and the fields keep their
		// references.
		if(hubSession != null) {
			hubSession.closeSession();
		}
		if(hostSession != null) {
			hostSession.closeSession();
		}
		super.onLowMemory();
	}
	
}
