/*
 * Shows a chat-style list of AtMessage items: the current user's messages are aligned right with
 * one bubble background, and the others left with another. addMessage appends and clearMessages
 * empties the list, and neither notifies the RecyclerView. Tapping a current-user message hands
 * its text to OnSendMessageReClicked; taps on other messages do nothing.
 */
package com.norronex.pvbeaconapp.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.norronex.pvbeaconapp.R;
import com.norronex.pvbeaconapp.chatroom.AtMessage;

import java.util.ArrayList;

public class MessagesViewAdapter extends RecyclerView.Adapter<MessagesViewAdapter.AtMessageViewHolder> {

    private LayoutInflater mInflator;
    /**
     * Messages are kept in the order added, and each index is the row's position.
     */
    private ArrayList<AtMessage> mAtMessageArrayList;
    private OnItemClickedHandler onItemClickedHandler;

    public interface OnItemClickedHandler {
        void OnSendMessageReClicked(String message);
    }

    public MessagesViewAdapter(Activity context, OnItemClickedHandler handler) {
        onItemClickedHandler = handler;
        mAtMessageArrayList = new ArrayList<AtMessage>();
        mInflator = context.getLayoutInflater();
    }

    public void addMessage(AtMessage message) {
        mAtMessageArrayList.add(message);
    }

    public void clearMessages() {
        mAtMessageArrayList.clear();
    }

    @NonNull
    @Override
    public AtMessageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = mInflator.inflate(R.layout.my_message, parent, false);
        return new AtMessageViewHolder(v, onItemClickedHandler);
    }

    @Override
    public void onBindViewHolder(@NonNull AtMessageViewHolder holder, int position) {
        AtMessage message = mAtMessageArrayList.get(position);
        TextView tvMessageBody = holder.messageBody;

        // Set on every bind because the holder is reused for messages of either side, and the
        // click listener reads this flag.
        holder.setBelongToCurrentUser(message.isBelongToCurrentUser());

        if (message.isBelongToCurrentUser()) {
            // for current user message, change the alignment to right
            RelativeLayout.LayoutParams params =
                    (RelativeLayout.LayoutParams) tvMessageBody.getLayoutParams();
            // Both steps are needed on each bind: a recycled view may still carry the opposite
            // rule from its last message, and without the removal both alignments could be set at
            // once.
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
            tvMessageBody.setLayoutParams(params);
            tvMessageBody.setText(message.getText());
            tvMessageBody.setBackgroundResource(R.drawable.my_message);
        } else {
            // for FW message, change the alignment to left
            RelativeLayout.LayoutParams params =
                    (RelativeLayout.LayoutParams) tvMessageBody.getLayoutParams();
            // Same reasoning as the right-hand case, with the sides swapped.
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            tvMessageBody.setLayoutParams(params);
            tvMessageBody.setText(message.getText());
            tvMessageBody.setBackgroundResource(R.drawable.fw_message);
        }
    }

    @Override
    public int getItemCount() {
        return mAtMessageArrayList.size();
    }

    static class AtMessageViewHolder extends RecyclerView.ViewHolder {
        TextView messageBody;
        /**
         * Mirrors the currently bound message; it starts false, so a tap before the first bind
         * forwards nothing.
         */
        boolean isBelongToCurrentUser;
        OnItemClickedHandler itemClickedHandler;

        public AtMessageViewHolder(View v, OnItemClickedHandler handler) {
            super(v);
            isBelongToCurrentUser = false;
            messageBody = v.findViewById(R.id.message_body);
            itemClickedHandler = handler;

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The text comes from the view, so it is the message text the last bind set.
                    if(isBelongToCurrentUser)
                        itemClickedHandler.OnSendMessageReClicked(messageBody.getText().toString());
                }
            });
        }

        public void setBelongToCurrentUser(boolean belongToCurrentUser) {
            isBelongToCurrentUser = belongToCurrentUser;
        }
    }

}
