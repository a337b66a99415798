/*
 * Encrypts and decrypts packet bodies with RC4 under the key given to setKey. Below
 * GINGERBREAD_MR1 it uses a separate RC4 class, and otherwise the javax.crypto RC4 cipher.
 */
package com.galravia.core;

import android.os.Build;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

 public class PacketEncryptor {
		/**
		 * Null until setKey is called; Encrypt and Decrypt read it on every call.
		 */
		private byte[] key = null;
		
		public PacketEncryptor(){
        	
        }
        
        /**
         * Each call starts a new RC4 state from the key, so every packet is processed from the
         * start of the keystream, and Decrypt mirrors this; a cipher setup failure returns null.
         */
        public byte[] Encrypt(byte[] data){
        	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1){
        		RC4 rc4 = new RC4(key, true);
        		return rc4.rc4(data);
        	}
        	else {
        		Cipher cipher = null;
                try {
                        cipher = Cipher.getInstance(  "RC4");
                        SecretKeySpec skeySpec = new SecretKeySpec(key, "RC4");
                        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
                } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                }
                // For a stream cipher, update returns output of the same length as the input,
                // which PacketCreator uses as the frame length.
                return cipher.update(data);
        	}       	
        }
        
        public byte[] Decrypt(byte[] data){
        	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1){
        		RC4 rc4 = new RC4(key, true);
        		return rc4.rc4(data);
        	}
        	else {
        		Cipher cipher = null;
                try {
                        cipher = Cipher.getInstance(  "RC4");
                        SecretKeySpec skeySpec = new SecretKeySpec(key, "RC4");
                        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
                } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                }
                return cipher.update(data);
        	}  
        }
        public void setKey(byte[] key){
        	this.key = key;
        }
        public byte[] getKey(){
            return key;
        }
}
