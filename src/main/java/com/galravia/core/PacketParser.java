/*
 * Reassembles packets from a byte stream that arrives in chunks of any size and hands each one to
 * a listener as a JSON object. Each packet is a 4-byte little-endian length followed by that many
 * payload bytes. The payload is decrypted by the supplied PacketEncryptor, turned into a string
 * and parsed with Gson. Bytes left over at the end of a chunk are kept in temp and joined with the
 * start of the next call, so chunks must be passed in the order received.
 */
package com.galravia.core;

import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class PacketParser 
{	
	public interface IPacketListener {
		public void returnPacket(JsonObject packet);
	}
	
	private JsonParser gparser = new JsonParser();
	
	private IPacketListener listener = null;
	private PacketEncryptor mPacketCrypter = null;
	
	public PacketParser(IPacketListener listener, PacketEncryptor packetCrypter) {
		this.listener = listener;
		mPacketCrypter = packetCrypter;
	}
	
	private byte[] temp;
	private byte[] head;
	private byte[] packet;
	
	public static int unsignedByteToInt(byte b) {
		return b & 0xFF;
	}

	// Little-endian 32-bit integer from the first four bytes
	public static int toInt32(byte[] bytes) {
	    int ret = 0;
	    for (int i=3; i>=0; i--) {
	        ret <<= 8;
	        ret |= unsignedByteToInt(bytes[i]);
	    }
	    return ret;
	}
	/**
	 * Returns a new array of sSize bytes holding the first min(sSize, from.length) bytes of from;
	 * growing leaves the new tail zeroed, so callers copy into it afterwards.
	 */
	private byte[] ArrayResize(byte[] from, int sSize) 
	{
		byte[] _temp = new byte[sSize];
		if (sSize >= from.length)
			System.arraycopy(from, 0, _temp, 0, from.length);
		else
			System.arraycopy(from, 0, _temp, 0, _temp.length);
		return _temp;
	}
	
	// Splits the stream into [4-byte length][payload] packets; incomplete tails are kept in temp
	public void AnalyzeTraffic(byte[] rawbyte, int buflen) 
	{
		// Read position in rawbyte; the loop below stops only when it reaches exactly buflen.
		int counter = 0;

		if (temp != null) 
		{
			int packSize = 0;
			int diff=0;
			// Fewer than 4 leftover bytes means the length header itself is incomplete; diff is
			// how many header bytes are still missing.
			if (temp.length < 4) 
			{
				diff = 4 - temp.length;
				// Chunk too short even to finish the header: append all of it and wait for the
				// next call.
				if (buflen < diff) {
					temp = ArrayResize(temp, temp.length + buflen);
					System.arraycopy(rawbyte, 0, temp, temp.length - buflen, buflen);
					return;
				}
				temp = ArrayResize(temp, temp.length + diff);
				System.arraycopy(rawbyte, 0, temp, temp.length-diff, diff);
				head = new byte[4];
				System.arraycopy(temp, counter, head, 0, 4);
				packSize = toInt32(head);
				head = null;
				// Example: 2 bytes held, so diff is 2; with buflen 10 and packSize 5, 8 bytes
				// remain, which is enough, so the packet is emitted and counter becomes 7.
				if (buflen - diff < packSize) {
					// Payload still incomplete: temp grows to 4 + buflen - diff and keeps header
					// and partial payload.
					temp = ArrayResize(temp, temp.length + buflen - diff);
					System.arraycopy(rawbyte, diff, temp, 4, buflen-diff);
					return;
				} else {
					Log.i("PACKET", "hey!");
					temp = ArrayResize(temp, temp.length + packSize);
					System.arraycopy(rawbyte, diff, temp, 4, packSize);
					packet = new byte[packSize];
					System.arraycopy(temp, 4, packet, 0, packSize);
					listener.returnPacket((JsonObject) gparser.parse(new String(mPacketCrypter.Decrypt(packet))));
					temp = null;
					counter += (diff+packSize);
				}
			} else {
				// Header already complete; diff here is the number of payload bytes still missing.
				// Example: 6 bytes held with packSize 10 gives diff 8.
				head = new byte[4];
				System.arraycopy(temp, counter, head, 0, 4);
				packSize = toInt32(head);
				head = null;
				diff = packSize + 4 - temp.length;
				if (buflen < diff) {
					temp = ArrayResize(temp, temp.length + buflen);
					System.arraycopy(rawbyte, 0, temp, temp.length - buflen, buflen);
					return;
				} else {
					temp = ArrayResize(temp, temp.length + diff);
					System.arraycopy(rawbyte, 0, temp, temp.length - diff, diff);
					packet = new byte[packSize];
					System.arraycopy(temp, 4, packet, 0, packSize);
					// The listener is called synchronously on the caller's thread, before the rest
					// of the chunk is parsed.
					listener.returnPacket((JsonObject) gparser.parse(new String(mPacketCrypter.Decrypt(packet))));
					temp = null;
					counter += diff;
				}
			}
			temp = null;
		}

		while (counter != buflen) 
		{
			// A header is read only when more than 4 bytes remain; with exactly 4 or fewer, the
			// bytes go to temp through the else branch.
			if (buflen - counter > 4) 
			{
				head = new byte[4];
				System.arraycopy(rawbyte, counter, head, 0, 4);
				int packSize = toInt32(head) ;
				head = null;
				counter += 4;
				if (counter + packSize <= buflen) 
				{
					packet = new byte[packSize];
					System.arraycopy(rawbyte, counter, packet, 0, packSize);
					listener.returnPacket((JsonObject) gparser.parse(new String(mPacketCrypter.Decrypt(packet))));
					counter += packSize;
				} 
				else 
				{
					// Keeps the header as well (from counter - 4), so the next call can take the
					// temp.length >= 4 path.
					temp = new byte[buflen - (counter - 4)];
					System.arraycopy(rawbyte, counter-4, temp, 0, temp.length);
					counter += (buflen - counter);
				}
			} 
			else 
			{
				temp = new byte[buflen - counter];
				System.arraycopy(rawbyte, counter, temp, 0, temp.length);
				counter += (buflen - counter);
			}
		}
	}
}
