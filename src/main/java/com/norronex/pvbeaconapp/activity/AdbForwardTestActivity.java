/*
 * Shows a scrolling log of text exchanged with a local TestServer that a PC reaches through adb
 * port forwarding. onCreate builds the list, starts the server and registers this activity as its
 * callback. The server callbacks wrap each message in an AtMessage, received ones with false and
 * acknowledged ones with true, and hand it to the UI thread to be appended. onDestroy stops the
 * server.
 */
package com.norronex.pvbeaconapp.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norronex.blesdk.adbforwardtest.TestServer;
import com.norronex.pvbeaconapp.R;
import com.norronex.pvbeaconapp.adapter.MessagesViewAdapter;
import com.norronex.pvbeaconapp.chatroom.AtMessage;

public class AdbForwardTestActivity extends AppCompatActivity implements TestServer.TestServerCallback, MessagesViewAdapter.OnItemClickedHandler {

    private TestServer testServer;

    private MessagesViewAdapter viewAdapter;
    private RecyclerView mMessageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adb_forward_test);
        setTitle("AdbForwardTest");

        viewAdapter = new MessagesViewAdapter(this, this::OnSendMessageReClicked);
        mMessageView = findViewById(R.id.logList);
        mMessageView.setLayoutManager(new LinearLayoutManager(this));
        mMessageView.setAdapter(viewAdapter);

        testServer = new TestServer(this);
        testServer.setCallback(this);
        testServer.start();

        addMessageToLast(new AtMessage("start test, enter from PC: adb forward tcp:8000 tcp:9056", true));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        testServer.stop();
    }

    @Override
    public void OnReceived(String msg) {
        final AtMessage message = new AtMessage(msg, false);
        // Callbacks may arrive off the main thread, and the adapter and RecyclerView must be
        // touched only on the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                addMessageToLast(message);
            }
        });

    }

    @Override
    public void OnAcked(String msg) {
        final AtMessage message = new AtMessage(msg, true);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                addMessageToLast(message);
            }
        });

    }


    /**
     * Clicking a logged message again is ignored here.
     */
    @Override
    public void OnSendMessageReClicked(String msg) {

    }

    /**
     * Appends the message, refreshes the whole list and scrolls to the new last item; with one
     * item that is position 0.
     */
    private void addMessageToLast(AtMessage message) {
        viewAdapter.addMessage(message);
        viewAdapter.notifyDataSetChanged();
        mMessageView.scrollToPosition(viewAdapter.getItemCount() - 1);
    }
}
