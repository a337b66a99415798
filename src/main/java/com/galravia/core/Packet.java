/*
 * Base of outgoing packets; head becomes the runtime class's simple name.
 */
package com.galravia.core;

public class Packet {
		
	public String head;
	
	public Packet (){
		head = this.getClass().getSimpleName();
	}
}
