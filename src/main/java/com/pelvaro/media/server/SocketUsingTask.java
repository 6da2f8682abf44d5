/*
 * Base for tasks bound to a socket. newTask wraps the task in a FutureTask whose cancel closes the
 * socket first, which unblocks pending I/O, and then cancels normally.
 */
package com.pelvaro.media.server;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableFuture;

/**
 * Task that uses Socket input/output stream to send / receive data.
 */
abstract class SocketUsingTask<T> implements CancellableTask<T> {

	Socket socket;

	public RunnableFuture<T> newTask() {
		return new FutureTask<T>(this) {
			public boolean cancel(boolean mayInterruptIfRunning) {
				try {
					// Close failures are ignored, so the future is still marked cancelled.
					SocketUsingTask.this.cancel();
				} catch (Exception ex) {
				}
				return super.cancel(mayInterruptIfRunning);
			}
		};
	}

	public void setSocket(Socket socket) {
		this.socket = socket;
	}

	public void cancel()
 {
		try {
			citrix.java.net.Socket.close(this.socket);
		} catch (IOException localIOException) {
			localIOException.printStackTrace();
		}

	}
}
