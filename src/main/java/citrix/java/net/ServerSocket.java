/*
 * Each method takes the server socket as a plain Object, casts it to java.net.ServerSocket and
 * calls the method of the same name, so all socket behaviour, exceptions included, comes from the
 * JDK class. The createObject overloads build the socket that later calls receive as their first
 * argument. A first argument that is not a java.net.ServerSocket fails with ClassCastException,
 * and null fails with NullPointerException. The methods marked static synchronized lock on this
 * class object, so those calls run one at a time across every socket.
 */
package citrix.java.net;

import citrix.InterceptMethod;

/**
 * Static stand-ins for the constructors and methods of {@link java.net.ServerSocket};
 * each call is passed on to the real server socket.
 */
public class ServerSocket {

	/**
	 * Returns an unbound socket, so bind must be called before accept.
	 */
	@InterceptMethod
    public static java.net.ServerSocket createObject() throws java.io.IOException {
        final java.net.ServerSocket serverSocket = new java.net.ServerSocket();
        return serverSocket;
    }


	@InterceptMethod
	public static java.net.ServerSocket createObject(int arg0) throws java.io.IOException {
		// Binds at once; port 0 lets the system pick a free port, which getLocalPort then reports.
		final java.net.ServerSocket serverSocket = new java.net.ServerSocket(arg0);
		return serverSocket;
    }

    @InterceptMethod
    public static java.net.ServerSocket createObject(int arg0, int arg1) throws java.io.IOException {
        // arg1 is the backlog of pending connections; a value of zero or less uses the JDK
        // default.
        final java.net.ServerSocket serverSocket = new java.net.ServerSocket(arg0, arg1);
        return serverSocket;
    }

    @InterceptMethod
    public static java.net.ServerSocket createObject(int arg0, int arg1, java.net.InetAddress arg2) throws java.io.IOException {
        // A null arg2 accepts connections on any local address.
        final java.net.ServerSocket serverSocket = new java.net.ServerSocket(arg0, arg1, arg2);
        return serverSocket;
    }

    @InterceptMethod
    public static java.net.Socket accept(final Object serverSocket) throws java.io.IOException {
        // Blocks until a client connects; with a nonzero SoTimeout it throws
        // SocketTimeoutException once that many milliseconds pass.
        return ((java.net.ServerSocket) serverSocket).accept();
    }

    @InterceptMethod
    public static void bind(final Object serverSocket, final java.net.SocketAddress socketAddress) throws java.io.IOException {
        ((java.net.ServerSocket) serverSocket).bind(socketAddress);
    }

    /**
     * count is the backlog, with the same rule for zero or less as in the constructors.
     */
    @InterceptMethod
    public static void bind(final Object serverSocket, final java.net.SocketAddress socketAddress, final int count) throws java.io.IOException {
        ((java.net.ServerSocket) serverSocket).bind(socketAddress, count);
    }

    @InterceptMethod
    public static void close(final Object serverSocket) throws java.io.IOException {
        ((java.net.ServerSocket) serverSocket).close();
    }

    @InterceptMethod
    public static java.nio.channels.ServerSocketChannel getChannel(final Object serverSocket) {
        return ((java.net.ServerSocket) serverSocket).getChannel();
    }

    @InterceptMethod
    public static java.net.InetAddress getInetAddress(final Object serverSocket) {
        // Returns null while the socket is unbound.
        return ((java.net.ServerSocket) serverSocket).getInetAddress();
    }

    @InterceptMethod
    public static int getLocalPort(final Object serverSocket) {
        // Returns -1 while the socket is unbound.
        return ((java.net.ServerSocket) serverSocket).getLocalPort();
    }

    @InterceptMethod
    public static java.net.SocketAddress getLocalSocketAddress(final Object serverSocket) {
        return ((java.net.ServerSocket) serverSocket).getLocalSocketAddress();
    }

    /**
     * The class-wide lock also blocks setters of the same kind on other sockets while this call
     * runs.
     */
    @InterceptMethod
    public static synchronized int getReceiveBufferSize(final Object serverSocket) throws java.net.SocketException {
        return ((java.net.ServerSocket) serverSocket).getReceiveBufferSize();
    }

    @InterceptMethod
    public static boolean getReuseAddress(final Object serverSocket) throws java.net.SocketException {
        return ((java.net.ServerSocket) serverSocket).getReuseAddress();
    }

    @InterceptMethod
    public static synchronized int getSoTimeout(final Object serverSocket) throws java.io.IOException {
        return ((java.net.ServerSocket) serverSocket).getSoTimeout();
    }

    @InterceptMethod
    public static boolean isBound(final Object serverSocket) {
        return ((java.net.ServerSocket) serverSocket).isBound();
    }

    @InterceptMethod
    public static boolean isClosed(final Object serverSocket) {
        return ((java.net.ServerSocket) serverSocket).isClosed();
    }

    @InterceptMethod
    public static void setPerformancePreferences(final Object serverSocket, final int arg1, final int arg2, final int arg3) {
        ((java.net.ServerSocket) serverSocket).setPerformancePreferences(arg1, arg2, arg3);
    }

    @InterceptMethod
    public static synchronized void setReceiveBufferSize(final Object serverSocket, final int arg1) throws java.net.SocketException {
        ((java.net.ServerSocket) serverSocket).setReceiveBufferSize(arg1);
    }

    @InterceptMethod
    public static void setReuseAddress(final Object serverSocket, final boolean arg1) throws java.net.SocketException {
        ((java.net.ServerSocket) serverSocket).setReuseAddress(arg1);
    }

    /**
     * arg1 is in milliseconds, and 0 makes accept wait forever.
     */
    @InterceptMethod
    public static synchronized void setSoTimeout(final Object serverSocket, final int arg1) throws java.net.SocketException {
        ((java.net.ServerSocket) serverSocket).setSoTimeout(arg1);
    }

    @InterceptMethod
    public static synchronized void setSocketFactory(final java.net.SocketImplFactory arg0) throws java.io.IOException {
        // Sets the factory for every server socket in the JVM, and the JDK allows this only once;
        // a second call throws SocketException.
        java.net.ServerSocket.setSocketFactory(arg0);
    }

    @InterceptMethod
    public static String toString(final Object serverSocket) {
        return ((java.net.ServerSocket) serverSocket).toString();
    }
}
