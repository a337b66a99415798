/*
 * Reassembles length-prefixed frames from a byte stream into Packet objects. setStream hands each
 * chunk it reads to manageData. manageData first finishes a header or body left incomplete by the
 * previous chunk, then slices whole frames from the rest and keeps any trailing fragment in
 * mBuffer. Each complete body is decrypted with the shared PacketsEncryptor, parsed by the static
 * Gson and passed to the listener on the reading thread. mNeedHeader, mNeedBody and
 * mMissingBodyBytes carry the fragment state between calls, so an instance serves one stream at a
 * time.
 */
package gpp.remote.viewer.core.packets;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import gpp.remote.viewer.core.packets.protocol.Packet;
import gpp.remote.viewer.core.utils.UnsignedUtils;

import java.io.IOException;
import java.io.InputStream;

public class PacketsManager
{
    private final static String TAG = "PacketsManager";

    public interface OnPacketListener
    {
        void onPacket( Packet pkt );
    }

    private final static int HEADER_SIZE = 4;
    private static Gson mGson;

    private OnPacketListener mOnPacketListener;

    private byte[] mBuffer = null;
    private byte[] mHeader = new byte[HEADER_SIZE];
    private byte[] mPacket = null;

    private boolean mNeedHeader = false;
    private boolean mNeedBody = false;
    private int     mMissingBodyBytes = 0;

    private PacketsEncryptor mPacketEncryptor;

    /**
     * Packet is abstract, so parsing goes through the registered PacketsDeserializer instead of
     * Gson's default reflection.
     */
    static
    {
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(Packet.class, new PacketsDeserializer());
        mGson = builder.create();
    }

    public PacketsManager( OnPacketListener onPacketListener,
                           PacketsEncryptor packetsEncryptor )
    {
        mOnPacketListener = onPacketListener;
        mPacketEncryptor = packetsEncryptor;
    }

    /**
     * Reads the first four bytes as a little-endian 32-bit value: 10 00 00 00 gives 16. A top byte
     * of 0x80 or more yields a negative int.
     */
    public static int toInt32( byte[] bytes )
    {
        int result = 0;

        result += ( UnsignedUtils.unsignedByteToInt( bytes[ 3 ] ) << 24 );
        result += ( UnsignedUtils.unsignedByteToInt( bytes[ 2 ] ) << 16 );
        result += ( UnsignedUtils.unsignedByteToInt( bytes[ 1 ] ) << 8  );
        result += ( UnsignedUtils.unsignedByteToInt( bytes[ 0 ] ) << 0 );

        return result;
    }

    /**
     * A negative size throws IllegalStateException, which is unchecked, so it escapes setStream
     * and ends the read loop.
     */
    private static int readBodySize( byte[] header )
    {
        int size = toInt32( header );
        if( size < 0 )
        {
            throw new IllegalStateException( "Invalid packet length: " + size );
        }
        return size;
    }

    public void setStream( InputStream inputStream ) throws IOException
    {
        int read = 0;
        byte[] buffer = new byte[1024 * 1152];

        while( true )
        {
            read = inputStream.read(buffer, 0, buffer.length);
            if( read == -1 )
            {
                break;
            }

            manageData(buffer, read);
        }
    }

    /**
     * mMissingBodyBytes counts missing header bytes while mNeedHeader is set, and missing body
     * bytes while mNeedBody is set.
     */
    private void manageData( byte[] buffer, int count )
    {
        int offset = 0;

        if( mNeedHeader )
        {
            if( mMissingBodyBytes > count )
            {
                System.arraycopy(buffer, 0, mBuffer, HEADER_SIZE - mMissingBodyBytes, count);
                mMissingBodyBytes = mMissingBodyBytes - count;
                return;
            }
            else
            {
                // The header is now complete, so mBuffer is replaced by a buffer sized for the
                // body, and offset skips the header bytes just used.
                System.arraycopy(buffer, 0, mBuffer, HEADER_SIZE - mMissingBodyBytes, mMissingBodyBytes);

                mBuffer = new byte[readBodySize(mBuffer)];

                offset += mMissingBodyBytes;
                mMissingBodyBytes = mBuffer.length;
                mNeedHeader = false;
                mNeedBody = true;
            }
        }

        if( mNeedBody )
        {
            // mBuffer.length - mMissingBodyBytes is where the next body byte goes: with a 16-byte
            // body and 10 bytes missing, copying starts at index 6.
            if( mMissingBodyBytes > ( count - offset ) )
            {
                System.arraycopy(buffer, offset, mBuffer, mBuffer.length - mMissingBodyBytes, count - offset);
                mMissingBodyBytes = mMissingBodyBytes - ( count - offset );
                return;
            }
            else
            {
                System.arraycopy(buffer, offset, mBuffer, mBuffer.length - mMissingBodyBytes, mMissingBodyBytes);

                offset += mMissingBodyBytes;
                mNeedBody = false;
                String json = new String( mPacketEncryptor.Decrypt( mBuffer ));

                Packet packet = mGson.fromJson(json, Packet.class);
                if (packet != null) mOnPacketListener.onPacket(packet);
            }
        }

        while (offset != count)
        {
            // Exactly four remaining bytes take the else branch, which stores a full header with
            // zero bytes missing; the next call copies nothing and then decodes it.
            if( ( count - offset ) > HEADER_SIZE )
            {
                System.arraycopy(buffer, offset, mHeader, 0, HEADER_SIZE);
                int bodySize = readBodySize( mHeader );
                offset += HEADER_SIZE;

                if( bodySize <= count - offset )
                {
                    mPacket = new byte[bodySize];
                    System.arraycopy(buffer, offset, mPacket, 0, mPacket.length);
                    offset += bodySize;

                    String json = new String( mPacketEncryptor.Decrypt( mPacket ));

                    Packet packet = mGson.fromJson(json, Packet.class);

                    if (packet != null) mOnPacketListener.onPacket(packet);
                }
                else
                {
                    // The body runs past this chunk, so the bytes present go to the start of
                    // mBuffer and offset moves to count, which ends the loop.
                    mBuffer = new byte[bodySize];
                    System.arraycopy(buffer, offset, mBuffer, 0, count - offset);
                    mMissingBodyBytes = bodySize - ( count - offset );
                    offset += count - offset;
                    mNeedBody = true;
                }
            }
            else
            {
                mBuffer = new byte[HEADER_SIZE];
                System.arraycopy(buffer, offset, mBuffer, 0, count - offset);
                mMissingBodyBytes = HEADER_SIZE - ( count - offset );
                mNeedHeader = true;
                offset += count - offset;
            }
        }

        return;
    }
}
