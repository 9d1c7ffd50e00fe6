/*
 * Stand-in for the media database service "wmtdb", which runs on the device and is not available
 * here. It serves one client at a time on the loopback address, reads null-terminated commands and
 * answers with null-terminated events, announcing the databases that exist under the device roots
 * it is handed (internal disk, SD card, USB disk, in device id order).
 */
package com.gartalin.wmtdbservice;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class WmtDbServer implements Runnable {
	/** The device names that the service's events carry, in device id order. */
	private static final String[] DEVICE_NAMES = { "/LocalDisk", "/sdcard", "/udisk" };
	private static final String DB_FILE = "/~peacock/peacock.db";

	private final String[] mRoots;
	private final ServerSocket mServer;
	private final List<String> mCommands = new ArrayList<String>();
	private Socket mClient;

	public WmtDbServer(String[] roots) throws IOException {
		mRoots = roots;
		mServer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Thread t = new Thread(this, "WmtDbServer");
		t.setDaemon(true);
		t.start();
	}

	public int getPort() {
		return mServer.getLocalPort();
	}

	/** The commands received so far, in order. */
	public List<String> getCommands() {
		synchronized (mCommands) {
			return new ArrayList<String>(mCommands);
		}
	}

	/** Writes raw bytes to the connected client, as the service would. */
	public synchronized void send(byte[] data) throws IOException {
		if (mClient != null) {
			OutputStream out = mClient.getOutputStream();
			out.write(data);
			out.flush();
		}
	}

	public void close() throws IOException {
		mServer.close();
		synchronized (this) {
			if (mClient != null)
				mClient.close();
		}
	}

	@Override
	public void run() {
		try {
			while (true) {
				Socket client = mServer.accept();
				synchronized (this) {
					mClient = client;
				}
				serve(client);
			}
		} catch (IOException e) {
			// closed
		}
	}

	private void serve(Socket client) {
		try {
			InputStream in = client.getInputStream();
			StringBuilder cmd = new StringBuilder();
			int b;
			while ((b = in.read()) >= 0) {
				if (b != 0) {
					cmd.append((char) b);
					continue;
				}
				String command = cmd.toString();
				cmd.setLength(0);
				synchronized (mCommands) {
					mCommands.add(command);
				}
				if (!handle(command))
					break;
			}
		} catch (IOException e) {
			// the client went away
		}
		try {
			client.close();
		} catch (IOException e) {
			// nothing left to do
		}
	}

	/** Answers one command; false once the client asked to close. */
	private boolean handle(String command) throws IOException {
		if (command.equals("wmtdb_close"))
			return false;
		if (command.equals("wmtdb_get_device") || command.equals("wmtdb_get_state")) {
			for (int i = 0; i < mRoots.length; i++) {
				if (new File(mRoots[i] + DB_FILE).exists())
					event("wmtdb_fill_end" + DEVICE_NAMES[i] + DB_FILE);
			}
		} else if (command.startsWith("wmtdb_refresh_")) {
			String root = command.substring("wmtdb_refresh_".length());
			for (int i = 0; i < mRoots.length; i++) {
				if (mRoots[i].equals(root)) {
					event("wmtdb_fill_start" + DEVICE_NAMES[i] + DB_FILE);
					event("wmtdb_fill_end" + DEVICE_NAMES[i] + DB_FILE);
				}
			}
		}
		return true;
	}

	private void event(String name) throws IOException {
		send((name + '\0').getBytes("UTF-8"));
	}
}
