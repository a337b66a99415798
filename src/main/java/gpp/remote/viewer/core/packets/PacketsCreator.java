/*
 * Frames outgoing data: the payload is encrypted with the shared PacketsEncryptor, then prefixed
 * by its encrypted length in four little-endian bytes, the layout that PacketsManager.toInt32
 * reads back.
 */
package gpp.remote.viewer.core.packets;

public class PacketsCreator
{
    private PacketsEncryptor mPacketsEncryptor;

    public PacketsCreator( PacketsEncryptor packetsEncryptor )
    {
        mPacketsEncryptor = packetsEncryptor;
    }

    public byte[] intToByteArray( int in, int count )
    {
        byte[] ret = new byte[ count ];
        for( int i = 0; i < count; i++ )
        {
            // Byte i takes bits 8i to 8i+7, so 300 with count 4 gives 2C 01 00 00.
            ret[ i ] = ( byte )( ( in >> ( i * 8 ) ) & ( 0xFF ) );
        }
        return ret;
    }

    public byte[] createPacket( byte[] data )
    {
        byte[] out = mPacketsEncryptor.Encrypt( data );
        byte[] resArray = new byte[ 4 + out.length ];

        System.arraycopy( intToByteArray( out.length, 4 ), 0, resArray, 0, 4 );
        System.arraycopy( out, 0, resArray, 4, out.length );
        return resArray;
    }
}
