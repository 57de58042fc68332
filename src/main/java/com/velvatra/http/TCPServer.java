/*
 * Accepts connections on port 8003 on a background thread. Each connection whose first int is
 * 1000, TCPClient's FILECMD, goes to a new receiving TCPClient; any other value closes it.
 * stopServer closes the listener, so accept throws and the loop ends.
 */
package com.velvatra.http;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class TCPServer {
	private ServerSocket server = null;
	public FileTransCallback callback = null;

	public TCPServer() {

	}

	/**
	 * Binds port 8003 and returns null if that fails.
	 */
	public Thread startServer(String host, int port) {
		try {
			server = new ServerSocket(8003);
			server.setReuseAddress(true);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		Thread thread = new Thread(new Runnable() {
			public void run() {
				while (!server.isClosed()) {
					Socket client = null;
					try {
						client = server.accept();
						// Fifteen seconds to send the opening int.
						client.setSoTimeout(15000);
						DataInputStream in = new DataInputStream(client.getInputStream());
						if (in.readInt() == 1000) {
							TCPClient cli = new TCPClient();
							cli.socket = client;
							cli.type = 2;
							cli.callback = callback;
							// Handing over this stream means the consumed int is not read again.
							cli.in = in;
							cli.start();
						} else {
							client.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
						if (client != null) {
							try {
								client.close();
							} catch (IOException ignored) {
							}
						}
					}
				}
			}
		});

		thread.start();
		return thread;
	}

	public void stopServer() {
		if (server != null) {
			try {
				server.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
