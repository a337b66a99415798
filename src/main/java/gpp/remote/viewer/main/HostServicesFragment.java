package gpp.remote.viewer.main;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import gpp.remote.viewer.R;
import gpp.remote.viewer.core.models.Host;
import gpp.remote.viewer.core.models.Service;
import gpp.remote.viewer.core.sessions.HostSession;
import gpp.remote.viewer.core.sessions.HubSession;
import gpp.remote.viewer.core.sessions.Session;
import gpp.remote.viewer.services.desktop.DesktopActivity;
import gpp.remote.viewer.services.filemanager.ActivityFileManager;
import gpp.remote.viewer.services.media.MediaControlActivity;
import gpp.remote.viewer.services.messenger.MessengerActivity;
import gpp.remote.viewer.services.microphone.ActivityMicrophone;
import gpp.remote.viewer.services.powermanager.DialogPowerMngFragment;
import gpp.remote.viewer.services.processes.ProcessesActivity;
import gpp.remote.viewer.services.terminal.ActivityTerminal;
import gpp.remote.viewer.services.webcams.ActivityWebCam;

import java.util.ArrayList;

/**
 * Shows the services the selected host offers. Tapping one opens a fresh host session and, once
 * connected, starts the matching screen.
 */
public class HostServicesFragment extends Fragment implements AdapterView.OnItemClickListener,
		Session.OnErrorsListener {
	
	private HubSession mHubSession = null;
	private HostSession mHostSession = null;
	private Host mHost = null;
	/**
	 * The adapter holds this same list instance, so it is changed in place and never reassigned.
	 */
	private ArrayList<ServiceItem> mServices = new ArrayList<ServiceItem>();
	private ServicesAdapter mAdapter = null;
	private ListView mServiceList = null;
	private ProgressDialog mConnectDlg = null;
	/**
	 * The listener of the connect in progress, until it has been told the outcome.
	 */
	private HostSession.OnHostSessionListener mConnectListener = null;

	public static HostServicesFragment newInstance() {
		return new HostServicesFragment();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mHubSession = HubSession.getInstance();
		mHubSession.addOnErrorsListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mHubSession != null) {
			mHubSession.removeOnErrorsListener(this);
		}
		// A connect still under way when the screen goes (as on a rotation) must not call back
		// into this fragment, which has no activity any more.
		if (mConnectListener != null) {
			mHostSession.removeOnHostSessionListeners(mConnectListener);
			mConnectListener = null;
			mConnectDlg.dismiss();
		}
	}

	/**
	 * The hub answers the connect key request for a host it cannot reach with an error instead of
	 * a key; that ends the wait as a failed connect does.
	 */
	public void onErrorCode(int code) {
		if (mConnectListener != null) {
			mConnectListener.onUnableToConnect();
		}
	}

	public void onErrorMessage(String message) {
		onErrorCode(-1);
	}
	
	/**
	 * Shows the services of the hub's host with this id.
	 */
	public void setHost(int hostId) {
		mHost = HubSession.getInstance().getHostById(hostId);
		setHostServices(mHost.getServices());
	}
	
	/**
	 * Rows always appear in this fixed order, whatever the input order. Duplicates collapse to one
	 * row, and other service values are ignored. mAdapter must exist, so onCreateView has to have
	 * run first.
	 */
	public void setHostServices(ArrayList<Service> services){
		mServices.clear();		
		if(services.contains(Service.Desktop)) {
			mServices.add(new ServiceItem(Service.Desktop));
		}		
		if(services.contains(Service.FileManager)) {
			mServices.add(new ServiceItem(Service.FileManager));
		}
		if(services.contains(Service.WebCam)) {
			mServices.add(new ServiceItem(Service.WebCam));
		}
		if(services.contains(Service.Processes)) {
			mServices.add(new ServiceItem(Service.Processes));
		}
		if(services.contains(Service.Voice)) {
			mServices.add(new ServiceItem(Service.Voice));
		}
		if(services.contains(Service.Media)) {
			mServices.add(new ServiceItem(Service.Media));
		}
		if(services.contains(Service.Messenger)) {
			mServices.add(new ServiceItem(Service.Messenger));
		}
		if(services.contains(Service.Power)) {
			mServices.add(new ServiceItem(Service.Power));
		}
		if(services.contains(Service.Terminal)) {
			mServices.add(new ServiceItem(Service.Terminal));
		}
		mAdapter.notifyDataSetChanged();	
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
	    
	    View v =  inflater.inflate(R.layout.services_manager, container, false);
	    mServiceList = v.findViewById(R.id.serviceList);
	    mServiceList.setOnItemClickListener(this);
	    mAdapter = new ServicesAdapter(getActivity(), mServices);
	    mServiceList.setAdapter(mAdapter);
		return v;
	}

	public void onItemClick(AdapterView<?> parent, View view, 
							final int position, long id) {
		
		// Closing the host session first ends the connection of whichever service was open before.
		// Screens and dialogs reach this session through HostSession.getInstance().
		mHostSession = HostSession.getInstance();
		mHostSession.closeSession();
		mConnectDlg = new ProgressDialog(getActivity());
		mConnectDlg.setTitle(R.string.pleaseWaitText);
		mConnectDlg.setMessage(getString(R.string.searchConnText));
		mConnectDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// The dialog cannot be cancelled, so only the two connect callbacks close it.
		mConnectDlg.setCancelable(false);
		mConnectDlg.show();
		// mHubSession is set in onActivityCreated and must be non-null here. The hub hands out the
		// key the host session connects with.
		mConnectListener = new HostSession.OnHostSessionListener() {
			
			public void onDisconnect() {
			}
			
			public void onUnableToConnect() {
				// One connect, one answer: the listener leaves the session once it has been told.
				mHostSession.removeOnHostSessionListeners(this);
				mConnectListener = null;
				mConnectDlg.dismiss();
				Toast.makeText(getActivity(), 
						R.string.unableToConnText, Toast.LENGTH_SHORT).show();
			}
			
			public void onConnect() {
				mHostSession.removeOnHostSessionListeners(this);
				mConnectListener = null;
				mConnectDlg.dismiss();
				
				// position is the row captured at tap time. If mServices is rebuilt before the
				// connection completes, it may point at a different service.
				switch(mServices.get(position).type) {
					case Desktop: {
						Intent i = new Intent(getActivity(), 
								DesktopActivity.class);
				        startActivity(i);
						break;
					}
					case FileManager: {
						Intent i = new Intent(getActivity(), 
								ActivityFileManager.class);
						startActivity(i);
						break;
					}
					case Processes: {
						Intent i = new Intent(getActivity(), 
								ProcessesActivity.class);
						startActivity(i);
						break;
					}
					case WebCam: {
						Intent i = new Intent(getActivity(), 
								ActivityWebCam.class);
						startActivity(i);
						break;
					}
					case Voice: {
						Intent i = new Intent(getActivity(), 
								ActivityMicrophone.class);
						startActivity(i);
						break;
					}
					case Media: {
						Intent i = new Intent(getActivity(), 
								MediaControlActivity.class);
						startActivity(i);											
						break;
					}
					case Messenger: {
						Intent i = new Intent(getActivity(),
								MessengerActivity.class);
						startActivity(i);											
						break;
					}
					// Power opens a dialog bound to this session instead of starting an activity.
					case Power: {
						DialogPowerMngFragment pwrMng = DialogPowerMngFragment.newInstance(
								true);
						pwrMng.show(getActivity().getSupportFragmentManager(), 
								"power_manager_dialog");
						break;
					}						
					case Terminal: {
						Intent i = new Intent(getActivity(),
								ActivityTerminal.class);
						startActivity(i);
						break;
					}
				}				
			}
		};
		mHostSession.addOnHostSessionListeners(mConnectListener);
		mHubSession.getHostConnectKey(mHost.getHostId(), mHubSession.getSessionId(),
				connectKey -> mHostSession.connectToHost(mHost, connectKey));
	}

	public class ServiceItem {
		public Service type;			
		public ServiceItem(Service type) {
			this.type = type;
		}
	}		
	
	/**
	 * Adapter that renders each ServiceItem as an icon and a label.
	 */
	class ServicesAdapter extends BaseAdapter {           

	    private LayoutInflater mInflater;
	    private ArrayList<ServiceItem> mItems;


	    public ServicesAdapter(Context context, ArrayList<ServiceItem> items) {
	        mInflater = LayoutInflater.from(context);           
	        mItems = items;
	    }

	    public int getCount() {
	        return mItems.size();
	    }

	    public ServiceItem getItem(int position) {
	        return mItems.get(position);
	    }
	    
	    /**
	     * This changes the list shared with the panel. notifyDataSetChanged must follow for the
	     * ListView to update.
	     */
	    public void remove(ServiceItem item) {
	    	mItems.remove(item);
	    }
	    
	    public ArrayList<ServiceItem> getItems() {
	        return mItems;
	    }

	    public long getItemId(int position) {
	        return position;
	    }


	    public View getView(int position, View convertView, ViewGroup parent) {
	        // A ViewHolder keeps references to children views to avoid unnecessary calls
	        // to findViewById() on each row.
	    	ViewItem viewItem;

	        //When convertView is not null, we can reuse it directly, there is no need
	        //to re-inflate it. We only inflate a new View when the convertView supplied
	        //by ListView is null.
	        if (convertView == null) {
	            convertView = mInflater.inflate(R.layout.service_item, null);

	            // Creates a ViewHolder and store references to the two children views
	            viewItem = new ViewItem();
	            viewItem.serviceName = convertView.findViewById(R.id.serviceName);
	            viewItem.serviceIcon = convertView.findViewById(R.id.serviceIcon);
	            convertView.setTag(viewItem);
	        } else {
	            // Get the ViewHolder back to get fast access to the TextView and the ImageView.
	        	viewItem = (ViewItem)convertView.getTag();
	        }
	        ServiceItem item = getItem(position);
	        // Every row is set here. A type without a case would keep the icon and text of the
	        // recycled row.
	        switch (item.type) {
				case Desktop: {
					viewItem.serviceIcon.setImageResource(R.drawable.live_control);
					viewItem.serviceName.setText(R.string.liveControlText);
					break;
				}				
				case FileManager: {
					viewItem.serviceIcon.setImageResource(R.drawable.hdd);
					viewItem.serviceName.setText(R.string.fileMngText);
					break;
				}
				case Processes: {
					viewItem.serviceIcon.setImageResource(R.drawable.task_mng);
					viewItem.serviceName.setText(R.string.processControlText);
					break;
				}
				case WebCam: {
					viewItem.serviceIcon.setImageResource(R.drawable.webcam);
					viewItem.serviceName.setText(R.string.webCameraText);
					break;
				}
				case Voice: {
					viewItem.serviceIcon.setImageResource(R.drawable.microphone);
					viewItem.serviceName.setText(R.string.microphoneText);
					break;
				}
				case Media: {
					viewItem.serviceIcon.setImageResource(R.drawable.media_control);
					viewItem.serviceName.setText(R.string.wmpControlText);
					break;
				}
				case Messenger: {
					viewItem.serviceIcon.setImageResource(R.drawable.messanger);
					viewItem.serviceName.setText(R.string.messengerText);
					break;
				}
				case Power: {
					viewItem.serviceIcon.setImageResource(R.drawable.power_mng);
					viewItem.serviceName.setText(R.string.powerManagerText);
					break;					
				}				
				case Terminal: {
					viewItem.serviceIcon.setImageResource(R.drawable.terminal);
					viewItem.serviceName.setText(R.string.cmdLineText);
					break;
				}
	        }
	        return convertView;
	    }
	    
	    class ViewItem {
	        TextView serviceName;
	        ImageView serviceIcon;
	    }
	}
}
