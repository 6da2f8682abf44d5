package com.pelvaro.media.server;

import android.content.Context;

import citrix.javax.net.ssl.SSLServerSocketFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;

public class HttpProxy implements Runnable {
	// Set to true to use HTTPServer
	public static boolean sUseHTTPServer = true;
	public static boolean sBUseSSLAlways = false;
	/**
	 * One static pool of 20 threads serves every proxy instance, so the tasks of all instances
	 * share those threads.
	 */
	private static final ExecutorService sExecutor = CancellingExecutor.newFixedThreadPool(20);

	private ServerSocket mServerSocket = null;
	private HttpsServer mListener;
	private static final String LOCAL_HOST_ADDRESS ="127.0.0.1";

	private String mId;

	// Start the Server
	public HttpProxy(Context context, String keyName) throws Exception {

		mId = keyName;

		KeyManager[] km = ServerCert.getKeyManagers();

		// The context is built on every construction but is used only by the SSL branch below.
		SSLContext sslContext = SSLContext.getInstance("TLS");
		citrix.javax.net.ssl.SSLContext.init(sslContext, km, null, null);

		InetAddress bcd = InetAddress.getByName(LOCAL_HOST_ADDRESS);
		// Port 0 lets the system pick a free port; callers learn it from getPort().
		if(sUseHTTPServer){
			// Use citrix.java.net.ServerSocket as the socket
			mServerSocket = citrix.java.net.ServerSocket.createObject(0, 20, bcd);
		} else {
			// Use citrix.javax.net.ssl.SSLServerSocket as the socket
			mServerSocket = SSLServerSocketFactory.createServerSocket(sslContext.getServerSocketFactory(),
						0, 20, bcd);
		}
		mListener = new HttpsServer(context);
	}

	public int getPort() {
		if (mServerSocket == null) {
			return -1;
		}
		return citrix.java.net.ServerSocket.getLocalPort(mServerSocket);
	}

	public void run() {
		// Listen for all connections. Process each connection separately
		Socket socket = null;
		try {
			while (true) {
				socket = citrix.java.net.ServerSocket.accept(mServerSocket);
				sExecutor.submit(new ProxyTask(socket, mListener, mId));
				// Clearing the reference hands ownership to the task, so the finally block does
				// not close a socket that is already being served.
				socket = null;
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (socket != null) citrix.java.net.Socket.close(socket);
			} catch (IOException e1) {
			}
			try {
				if (mServerSocket != null) citrix.java.net.ServerSocket.close(mServerSocket);
			} catch (IOException e) {
			}
		}
	}

	public void close() {
		try {
			if (mServerSocket != null) citrix.java.net.ServerSocket.close(mServerSocket);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}


}
