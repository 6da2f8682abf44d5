/*
 * Defers binding of a socket: running call passes the socket to bindHttpsServer, which queues it
 * on the server's own pool, and returns null.
 */
package com.pelvaro.media.server;

import java.net.Socket;

/**
 * Ongoing connection task. Cancellable.
 */
@SuppressWarnings("hiding")
class ProxyTask extends SocketUsingTask<Object> {

	Socket proxySocket;
	private final HttpsServer httpsListener;

	public ProxyTask(Socket proxySocket, HttpsServer httpsListener, String str) {
		this.proxySocket = proxySocket;
		this.httpsListener = httpsListener;
	}


	@Override
	public Socket call() throws Exception
	{
		this.httpsListener.bindHttpsServer(this.proxySocket);
		return null;
	}
}
