/*
 * Stand-in for the device's wmtdb daemon, a root service that the Android host runs and that is
 * not rebuilt here: a Robolectric shadow of android.net.LocalSocket. A connect to "wmtdb" in the
 * RESERVED namespace reaches a stand-in daemon that reads the NUL-ended commands written to the
 * socket and logs each one (tag wmtdb) until wmtdb_close; any other address fails, as on a device
 * without it.
 */
package com.gartalin.wmtdb;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    private static final String TAG = "wmtdb";
    private static final String CLOSE = "wmtdb_close";

    private Daemon mDaemon;

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        // Only the RESERVED name wmtdb connects here; any other address throws IOException,
        // whereas the real LocalSocket tries to reach whatever socket the address names.
        if (endpoint.getNamespace() != LocalSocketAddress.Namespace.RESERVED
                || !TAG.equals(endpoint.getName())) {
            throw new IOException("no such socket: " + endpoint.getName());
        }
        mDaemon = new Daemon();
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        if (mDaemon == null) {
            throw new IOException("socket not connected");
        }
        return mDaemon;
    }

    @Implementation
    protected void close() {
        mDaemon = null;
    }

    /** The daemon's end of the socket: each NUL ends a command. */
    private static class Daemon extends OutputStream {
        private final ByteArrayOutputStream mCommand = new ByteArrayOutputStream();
        private boolean mClosed;

        @Override
        public void write(int b) throws IOException {
            if (mClosed) {
                throw new IOException("wmtdb closed the connection");
            }
            if (b != 0) {
                mCommand.write(b);
                return;
            }
            String command = mCommand.toString("UTF-8");
            mCommand.reset();
            if (CLOSE.equals(command)) {
                mClosed = true;
            } else {
                Log.i(TAG, command);
            }
        }
    }
}
