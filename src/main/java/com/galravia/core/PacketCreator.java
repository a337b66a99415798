/*
 * Frames outgoing data by encrypting it with the current PacketEncryptor and prefixing the
 * encrypted length as four little-endian bytes.
 */
package com.galravia.core;

public class PacketCreator {
		
	private PacketEncryptor mCrypter = null;
	
	public PacketCreator(PacketEncryptor crypter){
		mCrypter = crypter;
	}
	
	public void setCrypter (PacketEncryptor crypter){
		mCrypter = crypter;
	}
	
	public PacketEncryptor getCrypter(){
		return mCrypter;
	}
	//Для перевода длины пакета в массив из n байт (младший байт первым)
    public byte[] intToByteArray(int value, int length)
    {
        byte[] res = new byte [length];

        for(int i = 0; i < length; i++)
        {
               // Example: value 300 with length 4 gives {44, 1, 0, 0}; bits beyond 8*length are
               // dropped.
               res[i] = (byte)((value>>(8*i)) & 255);
        }

        return res;
    }
    
    /**
     * A 300-byte encrypted body yields a 304-byte packet starting 44, 1, 0, 0; mCrypter must be
     * set and keyed before this is called.
     */
    public byte[] CreatePacket( byte[] data){
       byte[] encryptedData = mCrypter.Encrypt(data);
       byte [] packet = new byte[encryptedData.length + 4];
       System.arraycopy(intToByteArray(encryptedData.length, 4), 0, packet, 0, 4);
       System.arraycopy(encryptedData, 0, packet, 4, encryptedData.length);
	   return packet;
    }
		
}
