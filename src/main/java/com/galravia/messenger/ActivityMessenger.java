/*
 * Runs a text chat with the connected host over the application's current HostSession. Typed text
 * is sent through the session and added to the list as an Outbox entry. Text that arrives through
 * onMessage is added as an Inbox entry and plays the notification sound. mMessages is the same
 * list object the adapter holds, so entries added through the adapter are what onSaveInstanceState
 * writes out as JSON and what onCreate reads back. Back-key, home-arrow and session-closing rules
 * follow those of the media screen.
 */
package com.galravia.messenger;

import android.media.RingtoneManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galravia.core.HostSession;
import com.galravia.main.GalraViaApplication;

import gpp.remote.control.R;

import java.util.ArrayList;

public class ActivityMessenger extends AppCompatActivity implements HostSession.OnDisconnectListener, HostSession.OnMessagesListener {

    private boolean mClose = false;
    private HostSession mHostSession = null;

    private ListView mMessagesList = null;
    private Button mSendMesage = null;
    private EditText mMessageText = null;

    private MessagesAdapter mAdapter = null;
    private Gson mGson = new Gson();
    /**
     * Replaced in onCreate by the restored list when there is saved state; the adapter is built
     * after that, so it wraps the restored list.
     */
    private ArrayList<Message> mMessages = new ArrayList<>();
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messenger);
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setTitle(R.string.messengerText);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mHostSession = ((GalraViaApplication) getApplication()).getCurrentHostSession();
        // Without a session the screen closes before any listener or view setup touches the null
        // session.
        if(mHostSession == null){
            finish();
            return;
        }

        mHostSession.setOnMessagesListener(this);
        mHostSession.setOnDisconnectListener(this);

        mMessageText = (EditText) findViewById(R.id.messageText);
        mSendMesage = (Button) findViewById(R.id.sendMessage);
        mSendMesage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The field is read before setText clears it. The entry added to the shared list
                // is labelled "You" and marked Outbox, and notifyDataSetChanged redraws the list.
                mHostSession.sendMessage(mMessageText.getText().toString());
                mAdapter.getItems().add(new Message(mMessageText.getText().toString(), "You", Message.Type.Outbox));
                mMessageText.setText("");
                mAdapter.notifyDataSetChanged();
            }
        });

        mMessagesList = (ListView) findViewById(R.id.messagesList);

        // On recreation the list is rebuilt from the JSON written in onSaveInstanceState; the
        // TypeToken carries the element type, so Gson builds Message objects and not generic maps.
        if(savedInstanceState != null)
            mMessages = mGson.fromJson(savedInstanceState.getString("MESSAGES"), new TypeToken<ArrayList<Message>>() {}.getType());

        mAdapter = new MessagesAdapter(this, mMessages);
        mMessagesList.setAdapter(mAdapter);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Serializes the same list the adapter holds, so both sent and received entries come back
        // after recreation.
        outState.putString("MESSAGES", mGson.toJson(mMessages));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        if(keyCode == KeyEvent.KEYCODE_BACK){
            if(mClose)
                super.onKeyDown(keyCode, event);
            else{
                Toast.makeText(this, R.string.toExitPressText, Toast.LENGTH_SHORT).show();
                mClose = true;
            }
        }else if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
            handled = super.onKeyDown(keyCode, event);

        return handled;
    }

    @Override
    protected void onDestroy() {
        // Closes the session only on a real finish and not on a configuration-change recreation,
        // which is why the saved message list can continue the same chat.
        if(isFinishing() && mHostSession != null)
            mHostSession.closeSession();

        super.onDestroy();
    }

    @Override
    public void onMessage(String message) {
        // The sender label is the host's description, falling back to the host's name when the
        // description is null.
        mAdapter.getItems().add(new Message(message, mHostSession.getHost().getDescription() == null ? mHostSession.getHost().getName() : mHostSession.getHost().getDescription(), Message.Type.Inbox));
        mAdapter.notifyDataSetChanged();

        // Any exception while fetching or playing the default notification sound is ignored, so
        // the message stays in the list even when no sound can play.
        try {
            RingtoneManager.getRingtone(getApplicationContext(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)).play();
        }catch(Exception ex){}
    }

    @Override
    public void onTyping() {

    }

    @Override
    public void onDisconnect() {
        finish();
    }
}
