/*
 * Serves HTTP over sockets that are already connected, using a static pool of 20 threads shared by
 * all instances. The constructor builds one HttpService from the factory methods and a registry
 * that sends every request to HttpsHandler. Every connection shares that service. bindHttpsServer
 * wraps each socket in a server connection and submits a Worker, which handles requests until the
 * context's "keepalive" flag is not TRUE or its thread is interrupted. The protected factory
 * methods run inside the constructor, so an override runs before any subclass fields are set.
 */
package com.pelvaro.media.server;

import android.content.Context;

import com.pelvaro.Log;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.ExecutorService;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.ConnectionReuseStrategy;
import org.apache.http.HttpException;
import org.apache.http.HttpServerConnection;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;

/**
 * Server that receives HTTPS requests on bound sockets, generates responses,
 * and transmits them back to the served client.
 */
class HttpsServer {

	public static final String TAG = HttpsServer.class.getName();

	/**
	 * The thread pool to run a context on.
	 */
	private static ExecutorService threadPool = CancellingExecutor
			.newFixedThreadPool(20);

	/**
	 * The SSL context we use.
	 */
	SSLContext sslContext = null;

	/**
	 * The SSL socket factory we use.
	 */
	SSLSocketFactory sslSf;
	/**
	 * The parameters to use.
	 */
	private final HttpParams serverParams;

	/**
	 * The handler registry we use.
	 */
	private HttpRequestHandlerRegistry handlerRegistry;

	/**
	 * The processor to use.
	 */
	private final BasicHttpProcessor httpProcessor;

	/**
	 * The connection reuse strategy.
	 */
	private final ConnectionReuseStrategy reuseStrategy;

	String startMode;

	/**
	 * Shared by every Worker, so state for a single connection belongs in that Worker's
	 * HttpContext, never here.
	 */
	private HttpService httpService;

	/**
	 * The reuse strategy must exist before HttpsHandler is registered, because the handler is
	 * given it. The pattern "*" matches every request URI.
	 */
	public HttpsServer(Context context) {
		this.serverParams = newDefaultParams();
		this.handlerRegistry = new HttpRequestHandlerRegistry();
		this.reuseStrategy = newConnectionReuseStrategy();
		handlerRegistry.register("*", new HttpsHandler(reuseStrategy, context));
		this.httpProcessor = newProcessor();
		this.httpService = new HttpService(this.httpProcessor,
				this.reuseStrategy, new DefaultHttpResponseFactory());
		this.httpService.setParams(this.serverParams);
		this.httpService.setHandlerResolver(this.handlerRegistry);
	}

	/**
	 * @return the default set of {@link HttpParams httpParams}
	 */
	protected HttpParams newDefaultParams() {
		HttpParams params = new BasicHttpParams();
		// A read that blocks for 60000 ms on an idle connection throws, which ends that Worker's
		// loop. Nagle is off so small responses are sent at once. The stale check is skipped,
		// which saves a read per request.
		params.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 60000)
				.setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, 8 * 1024)
				.setBooleanParameter(CoreConnectionPNames.STALE_CONNECTION_CHECK, false)
				.setBooleanParameter(CoreConnectionPNames.TCP_NODELAY, true)
				.setIntParameter(CoreConnectionPNames.SO_LINGER, -1);
		return params;
	}

	/**
	 * @return the default {@link BasicHttpProcessor}
	 */
	protected BasicHttpProcessor newProcessor() {
		// The processor starts with no interceptors, so no standard response headers are added for
		// the handler.
		return new BasicHttpProcessor();
	}

	/**
	 * @return the default {@link ConnectionReuseStrategy} -
	 *         {@link DefaultConnectionReuseStrategy}
	 */
	protected ConnectionReuseStrategy newConnectionReuseStrategy() {
		return new DefaultConnectionReuseStrategy();
	}

	/**
	 * Returns once the connection is queued, and requests are then handled on the pool. If binding
	 * or submitting throws, the socket is closed here; after a submit succeeds, the Worker owns
	 * the connection.
	 */
	public void bindHttpsServer(Socket serverSocket) {
		try {
			DefaultHttpServerConnection serverConn = new DefaultHttpServerConnection();
			serverConn.bind(serverSocket,
					this.serverParams);
			// A new context with no parent for each connection keeps attributes from leaking
			// between connections.
			BasicHttpContext localContext = new BasicHttpContext(null);
			HttpsServer.threadPool.submit(new Worker(this.httpService,
					localContext, serverConn, serverSocket));
		} catch (Exception localIOException) {
			Log.d(TAG,
					"Something wrong happened:"
							+ localIOException.getLocalizedMessage());
			if (serverSocket != null) {
				try {
					citrix.java.net.Socket.close(serverSocket);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * The HTTP server worker. It handles requests on one bound connection in a
	 * loop while the connection is kept alive.
	 * 
	 */
	public class Worker extends SocketUsingTask<Object> {

		private final HttpService mHttpservice;
		HttpContext mContext;
		private final HttpServerConnection mConnection;
		private final Socket mServerSocket;

		public Worker(final HttpService httpservice, final HttpContext context,
				final HttpServerConnection conn,
				final Socket serverSocket) {
			super();
			this.mHttpservice = httpservice;
			this.mContext = context;
			this.mConnection = conn;
			this.mServerSocket = serverSocket;

		}

		public void run() {
			try {
				// Lets handler code read the raw socket from the context.
				this.mContext.setAttribute("serverSocket", this.mServerSocket);
				// interrupted() clears the flag, and an interrupt is checked only between
				// requests.
				while (!Thread.interrupted()) {

					// Pre-HTTP i/o
					mHttpservice.handleRequest(mConnection, mContext);

					// Post-HTTP i/o
					final Boolean keepAlive = (Boolean) this.mContext
							.getAttribute("keepalive");
					// A missing or FALSE "keepalive" value closes the connection after this
					// response.
					if (Boolean.TRUE.equals(keepAlive)) {
						System.out.println("Connection kept alive...");
					} else {
						this.mConnection.close();
						break;
					}
				}
			} catch (final IOException ex) {
				ex.printStackTrace();
			} catch (final HttpException ex) {
				ex.printStackTrace();
			} catch (final Exception ex) {
				ex.printStackTrace();
			} finally {
				try {
					this.mConnection.close();
				} catch (final IOException ex) {
					ex.printStackTrace();
				}
			}
		}

		@Override
		public Object call() throws Exception {
			// Lets the pool run the Worker as a Callable, and its result is always null.
			this.run();
			return null;
		}

	}
}
