/*
 * Holds one chat message: its text, an optional sender name, and whether it belongs to the current
 * user.
 */
package com.norronex.pvbeaconapp.chatroom;

public class AtMessage {
    private String text;
    private String name;
    private boolean belongToCurrentUser;

    public AtMessage(String text, String name, boolean belongToCurrentUser) {
        this.text = text;
        this.name = name;
        this.belongToCurrentUser = belongToCurrentUser;
    }

    /**
     * This constructor leaves name unset, so getName returns null for messages built this way.
     */
    public AtMessage(String text, boolean belongToCurrentUser) {
        this.text = text;
        this.belongToCurrentUser = belongToCurrentUser;
    }

    public String getText() {
        return text;
    }

    public String getName() {
        return name;
    }

    public boolean isBelongToCurrentUser() {
        return belongToCurrentUser;
    }


}
