/*
 * Gives the same line format as AckToPC, but with the prefix "Event:".
 */
package com.norronex.blesdk.adbforwardtest;

public class EventToPC extends AckToPC {

	public EventToPC(String event, String param) {
		super(event, param);
		// This works because toString reads HEADER_EVENT only when it is called, which is after
		// the constructor finishes.
		super.HEADER_EVENT = "Event:";
	}
}
