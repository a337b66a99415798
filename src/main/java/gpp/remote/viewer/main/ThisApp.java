package com.galravia.main;

import android.app.Application;

import com.galravia.core.HostSession;
import com.galravia.core.HubSession;

/**
 * Holds at most one hub session and one host session for the whole app.
 */
public class ThisApplication extends Application {
	
	private HubSession hubSession = null;
	private HostSession hostSession = null;
	
	/**
	 * Kills the previous host session before replacing it.
	 */
	public HostSession getNewHostSession() {
		if(hostSession != null) {
			hostSession.killSession();
		}
		hostSession = new HostSession(this.getApplicationContext());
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
			hubSession.killSession();
		}
		hubSession = new HubSession(this.getApplicationContext());
		return hubSession;
	}
	
	@Override
	public void onTerminate() {
		if(hubSession != null) {
			hubSession.killSession();
		}
		if(hostSession != null) {
			hostSession.killSession();
		}
		super.onTerminate();
	}

	/**
	 * Both sessions are killed but still referenced, so the getCurrent methods return killed
	 * sessions until the getNew methods are called.
	 */
	@Override
	public void onLowMemory() {
		if(hubSession != null) {
			hubSession.killSession();
		}
		if(hostSession != null) {
			hostSession.killSession();
		}
		super.onLowMemory();
	}
	
}
