/*
 * Applies RC4 through the JCA Cipher API with the key given to setKey, which must be called first.
 * Each Encrypt or Decrypt call builds a new Cipher, so every buffer is processed from the start of
 * the keystream rather than continuing the previous one. Any setup failure prints the stack trace
 * and returns null.
 */
package gpp.remote.viewer.core.packets;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class PacketsEncryptor
{
    private byte[] key = null;

    public PacketsEncryptor()
    {

    }

    public byte[] Encrypt( byte[] input )
    {
        Cipher c;
        try
        {
            c = Cipher.getInstance("RC4");
            Key keySpec = new SecretKeySpec(key, "RC4");
            c.init(Cipher.ENCRYPT_MODE, keySpec);
        }
        catch( Exception ex )
        {
            ex.printStackTrace();
            return null;
        }

        return c.update(input);
    }

    public byte[] Decrypt( byte[] input )
    {
        Cipher c;
        try
        {
            c = Cipher.getInstance("RC4");
            Key keySpec = new SecretKeySpec(key, "RC4");
            c.init(Cipher.DECRYPT_MODE, keySpec);
        }
        catch( Exception ex )
        {
            ex.printStackTrace();
            return null;
        }

        return c.update(input);
    }

    public void setKey( byte[] key )
    {
        this.key = key;
    }
}
