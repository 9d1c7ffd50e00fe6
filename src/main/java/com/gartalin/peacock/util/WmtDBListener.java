/*
 * Keeps one background thread connected to the local socket "wmtdb" in the reserved namespace. It
 * sends null-terminated text commands over that socket and rebroadcasts the null-terminated events
 * it receives as Intents whose action is the event text. Static methods drive one shared listener:
 * startWithContent, stop, getDeviceDB, pollState and refreshDb. Commands written while no socket
 * is open are dropped with a log line. Right after connecting, the reader thread asks for the
 * device list and then marks the connection established. getDefaultFilter builds an IntentFilter
 * that matches these event actions along with media mount and removal actions.
 */
package com.gartalin.peacock.util;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class WmtDBListener implements Runnable {
    private static final String TAG = "WmtDBListener";
    /**
     * The shared listener, created once by startWithContent and dropped by stop.
     */
    private static WmtDBListener sListener = null;
    /**
     * Reader thread; null means the next startWithContent creates and starts one.
     */
    private static Thread sDbThread = null;
    private static IntentFilter sFilter = null;
    /**
     * Becomes true once the socket is connected and the device request is written, and is reset
     * when a new thread is started or the owning thread exits.
     */
    private static volatile boolean bEstablished = false;
    /**
     * Set by the reader thread once connected; writes and close both happen under the lock on
     * this.
     */
    private volatile OutputStream mOutputStream = null;
    private static final String WMTDB_SOCKET = "wmtdb";
    public static final String WMTDB_SOCKET_CONN = "wmtdb_socket_conn";
    public static final String WMTDB_SYNC_START = "wmtdb_sync_start";
    public static final String WMTDB_SYNC_END = "wmtdb_sync_end";
    public static final String WMTDB_FILL_START = "wmtdb_fill_start";
    public static final String WMTDB_FILL_END = "wmtdb_fill_end";
    public static final String WMTDB_ERROR = "wmtdb_error";
    public static final String WMTDB_CLOSE = "wmtdb_close";
    public static final String WMTDB_GET_DEVICE = "wmtdb_get_device";
    public static final String WMTDB_GET_STATE = "wmtdb_get_state";
    /**
     * Prefix only: refreshDb appends the path, so "/sdcard" gives "wmtdb_refresh_/sdcard".
     */
    public static final String WMTDB_REFRESH = "wmtdb_refresh_";
    public static String[] WMTDB_DEVICE_NAME = new String[] {
        "/LocalDisk", "/sdcard", "/udisk"
    };
    public static final String WMTDB_FILENAME_INTERNAL = "/LocalDisk/~peacock/peacock.db";
    public static final String WMTDB_FILENAME_SDCARD = "/sdcard/~peacock/peacock.db";
    public static final String WMTDB_FILENAME_UDISK  = "/udisk/~peacock/peacock.db";
    
    private Context mContext = null;
    private NotificationManager mNotificationManager;

    /**
     * The context is kept only when the listener is first made. If the thread already runs, a call
     * just logs. If the thread has ended, the same listener gets a new thread.
     */
    public static synchronized void startWithContent(Context context) {
        if(sListener == null) {
            Log.i(TAG, "create listener\n");
            //create db listener object & thread
            sListener = new WmtDBListener();
            sListener.setContext(context);
        }
        if(sDbThread == null) {
            Log.i(TAG, "create thread\n");
            // Cleared before the thread starts so sockEstablished reports false until the new
            // connection is made.
            bEstablished = false;
            //Note: only support one thread this time.
            sDbThread = new Thread(sListener, "WmtDBListener");
            sDbThread.start();
        }

        Log.i(TAG, "start\n");
    }

    /**
     * Does not wait for the reader thread, which runs until its socket read ends.
     */
    public static synchronized void stop() {
        if(sListener != null) {
            // sends the close command to wmtdb
            sListener.writeCommand(null);
        }
        sDbThread = null;
        sListener = null;
        sFilter = null;

        Log.i(TAG, "stop\n");
    }
    
    public static void getDeviceDB() {
        Log.i(TAG, "Get device\n");
        if(sListener != null) {
            sListener.writeCommand(WMTDB_GET_DEVICE);
        }
    }

    public static boolean sockEstablished() {
        return bEstablished;
    }
    
    public static void pollState() {
        Log.i(TAG, "poll state\n");
        if(sListener != null) {
            sListener.writeCommand(WMTDB_GET_STATE);
        }
    }

    /**
     * ask wmtdb to refresh db
     */
    public static void refreshDb(String path) {
        Log.i(TAG, "refresh database: " + path);
        if (sListener != null) {
            // A null path sends the bare prefix "wmtdb_refresh_" with no path after it.
            if (path == null) {
                
                sListener.writeCommand(WMTDB_REFRESH);
            } else {
                
                sListener.writeCommand(WMTDB_REFRESH + path);
            }
        }
    }

    /**
     * Built once and cached; stop clears the cache, so the next call builds it again.
     */
    public static IntentFilter getDefaultFilter() {
        if(sFilter == null) {
            sFilter = new IntentFilter();
            //add filter
            sFilter.addAction(WmtDBListener.WMTDB_SOCKET_CONN);
            sFilter.addAction(WmtDBListener.WMTDB_SYNC_START);
            sFilter.addAction(WmtDBListener.WMTDB_SYNC_END);
            sFilter.addAction(WmtDBListener.WMTDB_FILL_START);
            sFilter.addAction(WmtDBListener.WMTDB_FILL_END);
            // Per-database variants are the event name followed by a database path, such as
            // "wmtdb_sync_end/sdcard/~peacock/peacock.db".
            sFilter.addAction(WmtDBListener.WMTDB_SYNC_START + WMTDB_FILENAME_INTERNAL);
            sFilter.addAction(WmtDBListener.WMTDB_SYNC_END + WMTDB_FILENAME_INTERNAL);
            sFilter.addAction(WmtDBListener.WMTDB_FILL_START + WMTDB_FILENAME_INTERNAL);
            sFilter.addAction(WmtDBListener.WMTDB_FILL_END + WMTDB_FILENAME_INTERNAL);
            sFilter.addAction(WmtDBListener.WMTDB_SYNC_START + WMTDB_FILENAME_SDCARD);
            sFilter.addAction(WmtDBListener.WMTDB_SYNC_END + WMTDB_FILENAME_SDCARD);
            sFilter.addAction(WmtDBListener.WMTDB_FILL_START + WMTDB_FILENAME_SDCARD);
            sFilter.addAction(WmtDBListener.WMTDB_FILL_END + WMTDB_FILENAME_SDCARD);
            sFilter.addAction(WmtDBListener.WMTDB_SYNC_START + WMTDB_FILENAME_UDISK);
            sFilter.addAction(WmtDBListener.WMTDB_SYNC_END + WMTDB_FILENAME_UDISK);
            sFilter.addAction(WmtDBListener.WMTDB_FILL_START + WMTDB_FILENAME_UDISK);
            sFilter.addAction(WmtDBListener.WMTDB_FILL_END + WMTDB_FILENAME_UDISK);
            // Bare database paths are also accepted as actions.
            sFilter.addAction(WMTDB_FILENAME_INTERNAL);
            sFilter.addAction(WMTDB_FILENAME_SDCARD);
            sFilter.addAction(WMTDB_FILENAME_UDISK);
            sFilter.addAction(Intent.ACTION_MEDIA_EJECT);
            sFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
            sFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
            sFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            sFilter.addAction(Intent.ACTION_MEDIA_SHARED);
            // With a data scheme set, only intents carrying a file URI match, which is why
            // handleEvent attaches one.
            sFilter.addDataScheme("file");

        }
        return sFilter;
    }

    private void listenToSocket() {
        LocalSocket socket = null;

        try {
            socket = new LocalSocket();
            LocalSocketAddress address = new LocalSocketAddress(WMTDB_SOCKET, LocalSocketAddress.Namespace.RESERVED);
            socket.connect(address);
            InputStream inputStream = socket.getInputStream();
            // Published before the first command so the writeCommand just below finds an open
            // stream.
            mOutputStream = socket.getOutputStream();

            byte[] buffer = new byte[100];
            int start = 0;
            int rest = 0;
            writeCommand(WMTDB_GET_DEVICE);
            bEstablished = true;

            while (true) {
                // Reads after the carried-over bytes; a negative count means end of stream and
                // leaves the loop.
                int count = inputStream.read(buffer, rest, buffer.length - rest);
                if(count < 0) {
                    break;
                }
                // count becomes the end of valid data: 10 carried bytes plus 20 new ones gives 30.
                count += rest;

                // events are separated by a terminating null byte
                for (int i = rest; i < count; i++) {
                    if (buffer[i] == 0) {
                        String event = new String(buffer, start, i - start);
                        handleEvent(event);
                        start = i + 1;
                    }
                }

                // Bytes after the last terminator begin the next event: they move to the front of
                // the buffer and the next read appends to them, so an event may be split over
                // reads but must fit in the 100-byte buffer.
                rest = count - start;
                System.arraycopy(buffer, start, buffer, 0, rest);
                start = 0;
            }
        } catch (IOException ex) {
            Log.e(TAG, "IOException", ex);
        }

        // close socket
        synchronized (this) {
            if (mOutputStream != null) {
                try {
                    mOutputStream.close();
                } catch (IOException e) {
                    Log.w(TAG, "IOException closing output stream");
                }
                mOutputStream = null;
            }
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Log.w(TAG, "IOException closing socket");
            }
        }
        // The connection is gone, so the next start connects again; a thread already replaced by
        // stop() leaves the newer one's record alone.
        synchronized (WmtDBListener.class) {
            if (sDbThread == Thread.currentThread()) {
                bEstablished = false;
                sDbThread = null;
            }
        }
        Log.i(TAG, "Failed to connect to wmtdb, quit");
    }

    /**
     * send a commond to wmtdb through socket.
     * 
     * @param cmdString the command, or null to send the close command
     */
    public void writeCommand(String cmdString) {
        // A null command becomes the close command; either way the parameter is null, so nothing
        // is appended.
        if (cmdString == null) {
            writeCommand(WMTDB_CLOSE, null);
        } else {
            writeCommand(cmdString, null);
        }

    }

    public void setContext(Context context) {
        mContext = context;
    }

    private void writeCommand(String command, String parameter) {
        synchronized (this) {
            // Before connect or after close, commands are dropped rather than queued.
            if (mOutputStream == null) {
                Log.i(TAG, "socket not ready.\n");
                return;
            }
            StringBuilder builder = new StringBuilder(command);
            if (parameter != null) {
                builder.append(parameter);
            }
            // The terminator matches the framing the reader uses for incoming events.
            builder.append('\0');
            try {
                // Encoded with the platform default charset.
                mOutputStream.write(builder.toString().getBytes());
            } catch (IOException ex) {
                Log.e(TAG, "IOException in writeCommand", ex);
            }
        }
    }

    private void handleEvent(String event) {
        Log.d(TAG, "handleEvent " + event);
        if (mContext != null) {

            // The event text becomes the action, and the file URI lets the intent pass the
            // filter's file scheme.
            Intent intent = new Intent(event, Uri.parse("file:///sdcard"));
            mContext.sendBroadcast(intent);
        }
    }

    @Override
    public void run() {
        Log.d(TAG, "thread start");

        // Any exception from the reader is printed here instead of reaching the thread's uncaught
        // handler.
        try {
            listenToSocket();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
