/*
 * Keeps one socket connection to a peer and sends and receives JSON packets over it.
 * setClientSocket installs the socket and closes any previous one. It also starts a timer that
 * sends a KeepAlive packet and a reader thread that passes the socket's input to a PacketsManager,
 * with this session as its listener. Outgoing packets are turned into JSON by Gson and framed by a
 * PacketsCreator that shares the encryptor whose key setEncryptionKey sets. When a reader
 * finishes, it stops its own timer, and if its socket is still the current one, it clears the
 * field and calls onDisconnected.
 */
package gpp.remote.viewer.core.sessions;

import com.google.gson.Gson;

import gpp.remote.viewer.core.packets.PacketsCreator;
import gpp.remote.viewer.core.packets.PacketsEncryptor;
import gpp.remote.viewer.core.packets.PacketsManager;
import gpp.remote.viewer.core.packets.protocol.Packet;
import gpp.remote.viewer.core.packets.protocol.Packets;
import gpp.remote.viewer.utils.Log;

import java.io.IOException;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public abstract class Session implements PacketsManager.OnPacketListener {
    private Socket mClientSocket;
    private PacketsManager mPacketManager = null;
    private PacketsCreator mPacketsCreator = null;
    /**
     * One encryptor object is shared by the PacketsCreator and each PacketsManager, so a key set
     * at any time applies to both sending and receiving.
     */
    private PacketsEncryptor mPacketsEncryptor = new PacketsEncryptor();
    private Timer mSendAlivePacketTimer = null;

    protected Gson mGson = new Gson();
    /**
     * With a single thread, async sends run one at a time in the order they were submitted.
     */
    protected Executor mOnThreadsExecutor = Executors.newSingleThreadExecutor();
    public static final String DEBUG_TAG = "GPPRV_Session";

    protected abstract void onDisconnected();

    public void closeSession() {
        // Read once: the reader thread sets the field to null when the connection ends.
        Socket clientSocket = mClientSocket;
        if (clientSocket != null && clientSocket.isConnected()) {
            try {
                clientSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void setEncryptionKey(byte[] encryptionKey) {
        mPacketsEncryptor.setKey(encryptionKey);
    }

    public void setClientSocket(Socket clientSocket) throws IOException {
        // The new socket is set before the old one closes, so the old reader sees it is replaced.
        Socket previousSocket = mClientSocket;
        mClientSocket = clientSocket;
        if (previousSocket != null && previousSocket.isConnected()) {
            previousSocket.close();
        }

        // Each call makes a new timer; the previous timer is stopped only by its own reader's
        // finally block.
        mSendAlivePacketTimer = new Timer("SEND_ALIVE_PACKET_TIMER");
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                sendPacket(new Packets.KeepAlive());
            }
        };
        // The first KeepAlive goes out 60 seconds after connecting, and then one goes out every 60
        // seconds.
        mSendAlivePacketTimer.schedule(task, 60000, 60000);
        mPacketsCreator = new PacketsCreator(mPacketsEncryptor);

        // Запускаем поток на прием данных
        Thread sessionDataReaderThread = new Thread(new SessionDataReader(), "SESSION_THREAD");
        sessionDataReaderThread.start();
    }

    public void sendPacketAsync(Packet packet) {
        mOnThreadsExecutor.execute(() -> sendPacket(packet));
    }

    /**
     * Synchronized so that the timer, the executor and direct callers never interleave their bytes
     * on the stream; it returns false when there is no socket or when anything throws.
     */
    public synchronized boolean sendPacket(Packet packet) {
        if (mClientSocket != null) {
            try {
                Log.i(DEBUG_TAG, String.format("Sending packet -> %s", packet.getClass().getSimpleName()));
                String packetForJson = mGson.toJson(packet);
                byte[] packetBytes = packetForJson.getBytes();
                mClientSocket.getOutputStream().write(mPacketsCreator.createPacket(packetBytes));
                return true;
            } catch (Exception e) {
                return false;
            }
        } else return false;
    }

    /**
     * Its fields are read when the reader is built in setClientSocket, after that call has stored
     * the new socket and timer.
     */
    private class SessionDataReader implements Runnable {
        // The socket and timer of this reader; a later setClientSocket replaces the fields.
        private final Socket mSocket = mClientSocket;
        private final Timer mTimer = mSendAlivePacketTimer;

        @Override
        public void run() {
            try {
                mPacketManager = new PacketsManager(Session.this, mPacketsEncryptor);
                mPacketManager.setStream(mSocket.getInputStream());
            } catch (Exception e) {
                Log.i(Session.DEBUG_TAG, "Disconnected");
                e.printStackTrace();
                mTimer.cancel();
            } finally {
                // Whether setStream returns or throws, the connection is treated as ended: its timer
                // stops and, unless a newer socket replaced it, subclasses are told.
                mTimer.cancel();
                if (mClientSocket == mSocket) {
                    // With the field cleared, sendPacket returns false until a new socket is set.
                    mClientSocket = null;
                    onDisconnected();
                }
            }
        }
    }

    public interface OnErrorsListener {
        void onErrorCode(int code);

        void onErrorMessage(String message);
    }

    public interface OnInformsListener {
        void onInformCode(int code);

        void onInformMessage(String message);
    }
}
