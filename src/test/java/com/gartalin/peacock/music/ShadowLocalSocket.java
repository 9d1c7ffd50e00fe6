/*
 * Robolectric shadow that carries LocalSocket over a loopback TCP socket. connect opens it to
 * sWmtdbPort, and the stream getters and close then act on that socket. sWmtdbPort must be set to
 * the server's port before the gallery connects.
 */
package com.gartalin.peacock.music;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Robolectric has no working LocalSocket; this one reaches the name "wmtdb" at the stand-in
 * service's port on the loopback address.
 */
@Implements(LocalSocket.class)
public class ShadowLocalSocket {
	/**
	 * Shared by every shadowed socket; 0 until a test sets it.
	 */
	public static int sWmtdbPort;
	private Socket mSocket;

	@Implementation
	protected void connect(LocalSocketAddress endpoint) throws IOException {
		// Any other name fails as a refused connect would, with an IOException.
		if (!"wmtdb".equals(endpoint.getName()))
			throw new IOException("no socket " + endpoint.getName());
		mSocket = new Socket(InetAddress.getLoopbackAddress(), sWmtdbPort);
	}

	@Implementation
	protected InputStream getInputStream() throws IOException {
		return mSocket.getInputStream();
	}

	@Implementation
	protected OutputStream getOutputStream() throws IOException {
		return mSocket.getOutputStream();
	}

	@Implementation
	protected void close() throws IOException {
		// A socket that never connected can still be closed.
		if (mSocket != null)
			mSocket.close();
	}
}
