/*
 * Formats a reply line such as "Ack:Scan,Param:" followed by a newline. The headers are protected
 * and non-final so that a subclass can change the prefix.
 */
package com.norronex.blesdk.adbforwardtest;

public class AckToPC {

	protected String event;
	protected String param;
	
	protected String HEADER_EVENT = "Ack:";
	protected String HEADER_PARAM = "Param:";
	private static final String COMMA = ",";
	
	
	public AckToPC(String event, String param) {
		this.event = event;
		this.param = param;
	}
	
	@Override
	public String toString() {
		return HEADER_EVENT + event + COMMA + HEADER_PARAM + param + "\n";
	}
}
