/*
 * Stands in for java.net.Socket through static methods that each take the socket as an Object and
 * forward to the real java.net.Socket. Socket creation by address or host, both connect overloads
 * and both stream getters go through the AspectJ runtime. Each public method builds a JoinPoint
 * from a static part prepared at class load and passes it to an advice method. The advice logs,
 * picks a target from the join point's args and then calls a body method that does the real work.
 * When NetworkAspect has a monitor and HookConfig.hooksDisabled is false, the advice also tracks
 * the target: creation and connect register it, and the stream getters hand the stream to the
 * monitor to be wrapped. The remaining public methods forward directly with no logging or
 * tracking.
 */
package citrix.java.net;

import citrix.InterceptMethod;

import com.pelvaro.APIContainment.aspects.AspectLogger;
import com.pelvaro.APIContainment.aspects.NetworkAspect;
import com.pelvaro.mdx.hooks.HookConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketImplFactory;
import java.net.UnknownHostException;
import java.nio.channels.SocketChannel;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

/**
 * Holds only static members, and its only state is the ten join point static parts, which are set
 * once when the class is initialized.
 */
public class Socket {
	 
    /**
     * The cast means a non-Socket argument fails with ClassCastException and a null argument fails
     * with NullPointerException; every Object-taking method below behaves the same way.
     */
    @InterceptMethod
    public static void bind(Object socket, SocketAddress bindpoint)
        throws IOException
    {
        ((java.net.Socket) socket).bind(bindpoint);
    }

    /**
     * A synchronized static method locks citrix.java.net.Socket.class, so closing any socket waits
     * while another thread is inside any of the other synchronized members, for any socket.
     */
    @InterceptMethod
    public static synchronized void close(Object socket)
        throws IOException
    {
        ((java.net.Socket) socket).close();
    }

    @InterceptMethod
    public static void connect(Object socket, SocketAddress remoteaddr)
        throws IOException
    {
    	// The methods are static, so the join point's this and target are null and its args are
    	// exactly [socket, remoteaddr], which the advice reads back through getArgs.
    	JoinPoint joinpoint = Factory.makeJP(ajc$tjp_6, null, null, socket, remoteaddr);
    	// The aspect instance and the null closure are passed along, but the advice calls the body
    	// method directly rather than proceeding through the closure.
    	connect_aroundBody13$advice(socket, remoteaddr, joinpoint, 
    			NetworkAspect.getInstance(), null, joinpoint);
    }
    /**
     * Performs the real connect; wrapping it in try and rethrow lets a checked IOException leave
     * this method even though it declares no throws clause.
     */
    private static final void connect_aroundBody12(Object socket, SocketAddress remoteaddr, JoinPoint joinpoint){
        try
        {
            ((java.net.Socket) socket).connect(remoteaddr);
        } 
        catch (Throwable t) { 
        	// rethrow never returns; the surrounding throw only satisfies the compiler's check
        	// that the catch block ends abruptly.
        	throw rethrow(t); 
        }
    }
    private static final Object connect_aroundBody13$advice(Object socket, SocketAddress remoteaddr, JoinPoint joinpoint, 
    		  NetworkAspect aspect, AroundClosure ajc$aroundClosure, JoinPoint tjp){
        try
        { 
       	  String tag = "MDX-NetworkAspect";
       	  String message = "socketConnect";
       	  AspectLogger.log(tag, message);
          Object target = null;
          Object[] args = tjp.getArgs();
          // With args [socket, remoteaddr] the length is 2, so the last element is remoteaddr and
          // the target is the SocketAddress, the same value the timeout overload takes from
          // args[1].
          if (args.length > 1) {
              target = args[args.length - 1];
          }
          // Tracking and registration run before the connect, so a target is registered even when
          // the connect then fails. With no monitor, or with HookConfig.hooksDisabled set, only the log
          // line is written before connecting.
          if( NetworkAspect.getMonitor() != null && !HookConfig.hooksDisabled){
             NetworkAspect.track(target);
             NetworkAspect.getMonitor().register(target);
          }
          connect_aroundBody12(socket, remoteaddr, joinpoint);
          // connect has no result, so null is returned and the public caller discards it.
          return null;
        } 
        catch (Throwable t) {
      	// The throwable leaves unchanged, so a ConnectException or SocketTimeoutException reaches
      	// the caller as its own type.
      	throw rethrow(t);
        }
    }

    @InterceptMethod
    public static void connect(Object socket, SocketAddress remoteaddr, int timeout)
        throws IOException
    {
    	// The timeout is boxed with Conversions.intObject so it can sit in the Object[] of args;
    	// for a timeout of 5000 the args are [socket, remoteaddr, Integer 5000].
    	JoinPoint joinpoint = Factory.makeJP(ajc$tjp_7, null, null, 
    			new Object[]{socket, remoteaddr, Conversions.intObject(timeout)});
    	connect_aroundBody15$advice(socket, remoteaddr, timeout, joinpoint, NetworkAspect.getInstance(), null, 
    			joinpoint);
    }
    /**
     * Real timed connect; a timeout of zero means wait with no limit, and a negative timeout makes
     * java.net.Socket throw IllegalArgumentException.
     */
    private static final void connect_aroundBody14(Object socket, SocketAddress remoteaddr, int timeout, JoinPoint joinpoint){
        try
        {
           ((java.net.Socket) socket).connect(remoteaddr, timeout);
        } 
        catch (Throwable t) { 
        	throw rethrow(t); 
        }
    }
    private static final Object connect_aroundBody15$advice(Object socket, SocketAddress remoteaddr, int timeout, 
    		JoinPoint joinpoint, NetworkAspect aspect, AroundClosure ajc$aroundClosure, JoinPoint tjp){
        try
        { 
        	  String tag = "MDX-NetworkAspect";
          	  String message = "socketConnect";
          	  AspectLogger.log(tag, message);
              Object target = null;
              Object[] args = tjp.getArgs();
              // For the timeout overload the args are socket, remoteaddr and the boxed timeout, so
              // the second element, the SocketAddress being connected to, is picked here.
              if (args.length > 1) {
                  target = args[1];
              }
              if( NetworkAspect.getMonitor() != null && !HookConfig.hooksDisabled){
                NetworkAspect.track(target);
                NetworkAspect.getMonitor().register(target);
              }
         	 // Registration comes first here too, and the caller's timeout is passed on unchanged.
         	 connect_aroundBody14(socket, remoteaddr, timeout, joinpoint);
         	 return null;
        } 
        catch (Throwable t) {
          	throw rethrow(t);
        }
    }

    /**
     * Creates an unconnected socket with no logging or tracking; its remote address is registered
     * only if it is later connected through connect in this class.
     */
    @InterceptMethod
    public static java.net.Socket createObject()
    {
        return new java.net.Socket();
    }

    @InterceptMethod
    public static java.net.Socket createObject(Proxy proxy)
    {
        // Also untracked; the Proxy only selects how the socket will connect later.
        return new java.net.Socket(proxy);
    }

    @InterceptMethod
    public static java.net.Socket createObject(InetAddress address, int port)
        throws IOException
    {
            // The port is boxed so the args are [address, Integer port], two elements, which lets
            // the advice's length check pass.
            JoinPoint jointpoint = Factory.makeJP(ajc$tjp_1, null, null, address, Conversions.intObject(port));
            // The advice returns Object, and the cast restores the java.net.Socket built by the
            // body method.
            return (java.net.Socket) createObject_aroundBody3$advice(address, port, jointpoint, 
            		NetworkAspect.getInstance(), null, jointpoint);
    }

    /**
     * This java.net.Socket constructor both creates and connects, so a refused connection surfaces
     * here as an IOException, rethrown to the caller.
     */
    private static final java.net.Socket createObject_aroundBody2(InetAddress address, int port, JoinPoint jointpoint){
    		try
            {
                return new java.net.Socket(address, port);
            } 
            catch (Throwable t) { 
            	throw rethrow(t); 
            }
    }
    private static final Object createObject_aroundBody3$advice(InetAddress address, int port, JoinPoint jointpoint,
   		  NetworkAspect aspect,  AroundClosure ajc$aroundClosure, JoinPoint tjp){
    	try
        { 
    	  String tag = "MDX-NetworkAspect";
       	  String message = "socketCreate";
       	  // Logged on every call, even when there is no monitor or hooks are disabled.
       	  AspectLogger.log(tag, message);
          Object target = null;
          Object[] args = tjp.getArgs();
          // The args are the address and the boxed port, so the target picked is the address.
          if (args.length > 1) {
              target = args[0];
          }
          // When the target is null, tracking is skipped, but the socket is still built by the
          // call after this block, so both paths construct the same socket.
          if( target != null ){ 
        	  // Tracking and registration happen before the constructor connects, so the address
        	  // stays registered even when that connection fails.
        	  if( NetworkAspect.getMonitor() != null && !HookConfig.hooksDisabled){
      	        NetworkAspect.track(target);
      	        NetworkAspect.getMonitor().register(target);
        	  }
        	  return createObject_aroundBody2(address, port, jointpoint);
          }
          return createObject_aroundBody2(address, port, jointpoint); 
        } 
        catch (Throwable t) {
      	throw rethrow(t);
        }
    }

    @InterceptMethod
    public static java.net.Socket createObject(InetAddress address, int port, boolean stream)
        throws IOException
    {
    	   // Port and stream flag are boxed, giving three args: [address, Integer port, Boolean
    	   // stream].
    	   JoinPoint jointpoint = Factory.makeJP(ajc$tjp_5, null, null, 
    			   new Object[]{address, Conversions.intObject(port), Conversions.booleanObject(stream)});
    	   return (java.net.Socket) createObject_aroundBody11$advice(address, port, stream, jointpoint, 
    			   NetworkAspect.getInstance(), null, jointpoint);
    }

    private static final java.net.Socket createObject_aroundBody10(InetAddress address, int port, boolean stream, JoinPoint joinpoint){
	  try
	  { 
		  // With stream true this is a normal stream socket; with false java.net.Socket is asked
		  // for a datagram socket.
		  return new java.net.Socket(address, port, stream);
	  } 
	  catch (Throwable t) { 
		throw rethrow(t); 
	  }
    }	
    private static final Object createObject_aroundBody11$advice(InetAddress address, int port, boolean stream, JoinPoint jointpoint,
    		  NetworkAspect aspect, AroundClosure ajc$aroundClosure, JoinPoint tjp){
    	try
        { 
    	  String tag = "MDX-NetworkAspect";
       	  String message = "socketCreate";
       	  AspectLogger.log(tag, message);
          Object target = null;
          Object[] args = tjp.getArgs();
          // The args are address, boxed port and boxed stream flag, so the target is the
          // address.
          if (args.length > 1) {
              target = args[0];
          }
          if( target != null ){ 
        	  if( NetworkAspect.getMonitor() != null && !HookConfig.hooksDisabled){
      	        NetworkAspect.track(target);
      	        NetworkAspect.getMonitor().register(target);
        	  }
        	  return createObject_aroundBody10(address, port, stream, jointpoint);
          }
          return createObject_aroundBody10(address, port, stream, jointpoint); 
        } 
        catch (Throwable t) {
      	throw rethrow(t);
        }
    }

    @InterceptMethod
    public static java.net.Socket createObject(InetAddress address, int port, InetAddress localAddr, int localPort)
        throws IOException
    {
        // Four args: remote address, boxed remote port, local address and boxed local port.
        JoinPoint joinpoint = Factory.makeJP(ajc$tjp_3, null, null, 
        		new Object[]{address, Conversions.intObject(port), localAddr, Conversions.intObject(localPort)});
        return (java.net.Socket) createObject_aroundBody7$advice(address, port, localAddr, localPort, joinpoint, 
        		NetworkAspect.getInstance(), null, joinpoint);
    }
    
    private static final java.net.Socket createObject_aroundBody6(InetAddress address, int port, InetAddress localAddr, 
    		int localPort, JoinPoint joinpoint){
     try
     { 
	    // The local address and port bind the client end before connecting; a local port of zero
	    // lets the system choose one.
	    return new java.net.Socket(address, port, localAddr, localPort);
	} 
	catch (Throwable t) { 
		throw rethrow(t); 
	} 
    }
    private static final Object createObject_aroundBody7$advice(InetAddress address, int port, InetAddress localAddr, int localPort,
    		JoinPoint joinpoint,NetworkAspect aspect, AroundClosure ajc$aroundClosure, JoinPoint tjp){
    	try
        { 
    	  String tag = "MDX-NetworkAspect";
       	  String message = "socketCreate";
       	  AspectLogger.log(tag, message);
          Object target = null;
          Object[] args = tjp.getArgs();
          // The first of the four args, the remote address or host, becomes the target.
          if (args.length > 1) {
              target = args[0];
          }
          if( target != null ){ 
        	  if( NetworkAspect.getMonitor() != null && !HookConfig.hooksDisabled){
      	        NetworkAspect.track(target);
      	        NetworkAspect.getMonitor().register(target);
        	  }
        	  // Only the remote address is tracked; the local address and port are not passed to
        	  // the monitor.
        	  return createObject_aroundBody6(address, port, localAddr, localPort, joinpoint);
          }
          return createObject_aroundBody6(address, port, localAddr, localPort, joinpoint); 
        } 
        catch (Throwable t) {
      	throw rethrow(t);
        }
    }

    @InterceptMethod
    public static java.net.Socket createObject(String host, int port)
        throws IOException, UnknownHostException
    {
            // The host string is the first arg and is checked against null only; an empty host is
            // passed through and tracked like any other string.
            JoinPoint jointpoint = Factory.makeJP(ajc$tjp_0, null, null, host, Conversions.intObject(port));
            return (java.net.Socket) createObject_aroundBody1$advice(host, port, jointpoint, 
            		NetworkAspect.getInstance(), null, jointpoint);
    }

	private static final java.net.Socket createObject_aroundBody0(String host, int port,JoinPoint jointpoint){
		try
        {
            // Host name resolution happens inside this constructor, so an UnknownHostException
            // from a failed lookup reaches the caller unchanged through rethrow.
            return new java.net.Socket(host, port);
        } 
        catch (Throwable t) { 
        	throw rethrow(t); 
        }
    }
    private static final Object createObject_aroundBody1$advice(String host, int port, JoinPoint jointpoint,
    		  NetworkAspect aspect, AroundClosure ajc$aroundClosure, JoinPoint tjp){
    	try
        { 
    	  String tag = "MDX-NetworkAspect";
       	  String message = "socketCreate";
       	  AspectLogger.log(tag, message);
          Object target = null;
          Object[] args = tjp.getArgs();
          if (args.length > 1) {
              // The args are host and the boxed port, so the target is the host.
              target = args[0];
          }
          // Unlike the InetAddress overloads, the target here is the unresolved host name, so the
          // monitor receives a String rather than an address.
          if( target != null ){ 
        	  if( NetworkAspect.getMonitor() != null && !HookConfig.hooksDisabled){
        	     NetworkAspect.track(target);
        	     NetworkAspect.getMonitor().register(target);
        	  }
        	  return createObject_aroundBody0(host, port, jointpoint);
          }
          return createObject_aroundBody0(host, port, jointpoint); 
        } 
        catch (Throwable t) {
      	throw rethrow(t);
        }
    }

    @InterceptMethod
    public static java.net.Socket createObject(String host, int port, InetAddress localAddr, int localPort)
        throws IOException
    {
        JoinPoint joinpoint = Factory.makeJP(ajc$tjp_2, null, null, 
        		new Object[]{host, Conversions.intObject(port), localAddr, Conversions.intObject(localPort)});
        return (java.net.Socket) createObject_aroundBody5$advice(host, port, localAddr, localPort, joinpoint, 
        		NetworkAspect.getInstance(), null, joinpoint);
    }

    /**
     * Resolves the host, binds to the given local address and port, then connects, all inside one
     * constructor call.
     */
    private static final java.net.Socket createObject_aroundBody4(String host, int port, InetAddress localAddr, 
    		int localPort, JoinPoint joinpoint){
     try
     { 
	    return new java.net.Socket(host, port, localAddr, localPort);
	} 
	catch (Throwable t) { 
		throw rethrow(t); 
	} 
    }
    private static final Object createObject_aroundBody5$advice(String host, int port, InetAddress localAddr, int localPort,
    		JoinPoint joinpoint,NetworkAspect aspect, AroundClosure ajc$aroundClosure, JoinPoint tjp){
    	try
        { 
    	  String tag = "MDX-NetworkAspect";
       	  String message = "socketCreate";
       	  AspectLogger.log(tag, message);
          Object target = null;
          Object[] args = tjp.getArgs();
          // The first of the four args, the remote address or host, becomes the target.
          if (args.length > 1) {
              target = args[0];
          }
          if( target != null ){ 
        	  if( NetworkAspect.getMonitor() != null && !HookConfig.hooksDisabled){
      	        NetworkAspect.track(target);
      	        NetworkAspect.getMonitor().register(target);
        	  }
        	  // The host is registered before the constructor resolves or connects.
        	  return createObject_aroundBody4(host, port, localAddr, localPort, joinpoint);
          }
          return createObject_aroundBody4(host, port, localAddr, localPort, joinpoint); 
        } 
        catch (Throwable t) {
      	throw rethrow(t);
        }
    }

    @InterceptMethod
    public static java.net.Socket createObject(String host, int port, boolean stream)
        throws IOException
    {
    	// Three args: host, boxed port and boxed stream flag.
    	JoinPoint jointpoint = Factory.makeJP(ajc$tjp_4, null, null, 
    			new Object[]{host, Conversions.intObject(port), Conversions.booleanObject(stream)});
    	return (java.net.Socket) createObject_aroundBody9$advice(host, port, stream, jointpoint, 
    			NetworkAspect.getInstance(), null, jointpoint);
    }
    
	private static final java.net.Socket createObject_aroundBody8(String host, int port, boolean stream, JoinPoint joinpoint){
		try
        {
           // Same stream or datagram choice as the InetAddress overload, but with the host name
           // resolved inside the constructor.
           return new java.net.Socket(host, port, stream);
        } 
        catch (Throwable t) { 
        	throw rethrow(t); 
        }
	}
    private static final Object createObject_aroundBody9$advice(String host, int port, boolean stream, JoinPoint jointpoint,
    		  NetworkAspect aspect, AroundClosure ajc$aroundClosure, JoinPoint tjp){
    	try
        { 
    	  String tag = "MDX-NetworkAspect";
       	  String message = "socketCreate";
       	  AspectLogger.log(tag, message);
          Object target = null;
          Object[] args = tjp.getArgs();
          // The args are host, boxed port and boxed stream flag, so the target is the host.
          if (args.length > 1) {
              target = args[0];
          }
          if( target != null ){ 
        	  if( NetworkAspect.getMonitor() != null && !HookConfig.hooksDisabled){
        	     NetworkAspect.track(target);
        	     NetworkAspect.getMonitor().register(target);
        	  }
        	  // Tracking uses the host string, as in the other host-based overloads.
        	  return createObject_aroundBody8(host, port, stream, jointpoint);
          }
          return createObject_aroundBody8(host, port, stream, jointpoint); 
        } 
        catch (Throwable t) {
      	throw rethrow(t);
        }
    }

    /**
     * java.net.Socket returns null here unless the socket was created through a SocketChannel.
     */
    @InterceptMethod
    public static SocketChannel getChannel(Object socket)
    {
        return ((java.net.Socket) socket).getChannel();
    }

    /**
     * Null while the socket is not connected.
     */
    @InterceptMethod
    public static InetAddress getInetAddress(Object socket)
    {
        return ((java.net.Socket) socket).getInetAddress();
    }

    @InterceptMethod
    public static InputStream getInputStream(Object socket)
        throws IOException
    { 
    	// The join point's only arg is the socket itself, so the advice's length check needs just
    	// one element.
    	JoinPoint jointpoint = Factory.makeJP(ajc$tjp_8, null, null, socket);
    	return (InputStream)getInputStream_aroundBody17$advice(socket, jointpoint, 
    			NetworkAspect.getInstance(), null, jointpoint);
    }
    private static final InputStream getInputStream_aroundBody16(Object socket, JoinPoint jointpoint){
        try
        { 
           // Fails with IOException when the socket is closed, not connected or has input shut
           // down, and the exception leaves through rethrow.
           return ((java.net.Socket) socket).getInputStream();
        } 
        catch (Throwable t) { 
        	throw rethrow(t); 
        }
    }
    private static final Object getInputStream_aroundBody17$advice(Object socket, JoinPoint jointpoint,
    		  NetworkAspect aspect, AroundClosure ajc$aroundClosure, JoinPoint tjp){
    	try
        { 
    	  String tag = "MDX-NetworkAspect";
       	  String message = "networkInputOperation";
       	  AspectLogger.log(tag, message);
          Object target = null;
          Object[] args = tjp.getArgs();
          // Here the target is the socket object itself, not an address or host as in connect and
          // creation.
          if (args.length > 0) {
              target = args[0];
          }
          // The stream is fetched before tracking, so if getInputStream throws nothing is tracked.
          // The caller gets the monitor's wrapper when a monitor exists and hooks are enabled,
          // otherwise the socket's own stream.
          InputStream in = getInputStream_aroundBody16(socket,jointpoint); 
          if( NetworkAspect.getMonitor() != null && !HookConfig.hooksDisabled){
            NetworkAspect.track(target);
            in = NetworkAspect.getMonitor().wrapInput(target, in);
          }
    	  // Returned as Object and cast back to InputStream by the public caller.
    	  return in;
        } 
        catch (Throwable t) {
      	throw rethrow(t);
        }
    }
 
    @InterceptMethod
    public static boolean getKeepAlive(Object socket)
        throws SocketException
    {
        return ((java.net.Socket) socket).getKeepAlive();
    }

    @InterceptMethod
    public static InetAddress getLocalAddress(Object socket)
    {
        return ((java.net.Socket) socket).getLocalAddress();
    }

    @InterceptMethod
    public static int getLocalPort(Object socket)
    {
        // Reports -1 while the socket is not bound.
        return ((java.net.Socket) socket).getLocalPort();
    }

    @InterceptMethod
    public static SocketAddress getLocalSocketAddress(Object socket)
    {
        return ((java.net.Socket) socket).getLocalSocketAddress();
    }

    @InterceptMethod
    public static boolean getOOBInline(Object socket)
        throws SocketException
    {
        return ((java.net.Socket) socket).getOOBInline();
    }

    @InterceptMethod
    public static OutputStream getOutputStream(Object socket)
        throws IOException
    {
    	// Same single-arg join point as getInputStream, built from the getOutputStream static
    	// part.
    	JoinPoint jointpoint = Factory.makeJP(ajc$tjp_9, null, null, socket);
    	return (OutputStream)getOutputStream_aroundBody19$advice( socket, jointpoint, 
    			NetworkAspect.getInstance(), null, jointpoint);
    }
    private static final OutputStream getOutputStream_aroundBody18(Object socket, JoinPoint jointpoint){
    	try
        { 
           // Fails with IOException when the socket is closed, not connected or has output shut
           // down.
           return ((java.net.Socket) socket).getOutputStream();
        } 
        catch (Throwable t) { 
        	throw rethrow(t); 
        }
    }
    private static final Object getOutputStream_aroundBody19$advice(Object socket, JoinPoint jointpoint,
    		  NetworkAspect aspect, AroundClosure ajc$aroundClosure, JoinPoint tjp){
    	try
        { 
    	  String tag = "MDX-NetworkAspect";
          String message = "networkOutputOperation";
          AspectLogger.log(tag, message);
          Object target = null;
          Object[] args = tjp.getArgs();
          if (args.length > 0) {
              target = args[0];
          }
          // Same order as getInputStream: fetch first, then track and wrap only when a monitor
          // exists and hooks are enabled.
          OutputStream out = getOutputStream_aroundBody18(socket, jointpoint); 
          if( NetworkAspect.getMonitor() != null && !HookConfig.hooksDisabled){
            NetworkAspect.track(target);
            // The wrapper from the monitor replaces the socket's stream, so writes by the caller
            // go through the monitor.
            out = NetworkAspect.getMonitor().wrapOutput(target, out);
          }
    	  return out;
        } 
        catch (Throwable t) {
      	
    	// Rethrows unchanged, so no wrapping or tracking happens when the fetch fails.
    	throw rethrow(t);
        }
    }

    @InterceptMethod
    public static int getPort(Object socket)
    {
        // Reports 0 while the socket is not connected.
        return ((java.net.Socket) socket).getPort();
    }

    /**
     * Like close, this locks citrix.java.net.Socket.class; the same lock covers the buffer size,
     * timeout and socket impl factory methods, so these calls run one at a time across all
     * sockets.
     */
    @InterceptMethod
    public synchronized static int getReceiveBufferSize(Object socket)
        throws SocketException
    {
        return ((java.net.Socket) socket).getReceiveBufferSize();
    }

    @InterceptMethod
    public static SocketAddress getRemoteSocketAddress(Object socket)
    {
        // Null while the socket is unconnected.
        return ((java.net.Socket) socket).getRemoteSocketAddress();
    }

    @InterceptMethod
    public static boolean getReuseAddress(Object socket)
        throws SocketException
    {
        return ((java.net.Socket) socket).getReuseAddress();
    }

    @InterceptMethod
    public synchronized static int getSendBufferSize(Object socket)
        throws SocketException
    {
        return ((java.net.Socket) socket).getSendBufferSize();
    }

    @InterceptMethod
    public static int getSoLinger(Object socket)
        throws SocketException
    {
        // Returns -1 when linger is off, otherwise the linger time in seconds.
        return ((java.net.Socket) socket).getSoLinger();
    }

    @InterceptMethod
    public synchronized static int getSoTimeout(Object socket)
        throws SocketException
    {
        // A result of 0 means reads block with no timeout.
        return ((java.net.Socket) socket).getSoTimeout();
    }

    @InterceptMethod
    public static boolean getTcpNoDelay(Object socket)
        throws SocketException
    {
        return ((java.net.Socket) socket).getTcpNoDelay();
    }

    @InterceptMethod
    public static int getTrafficClass(Object socket)
        throws SocketException
    {
        return ((java.net.Socket) socket).getTrafficClass();
    }

    @InterceptMethod
    public static boolean isBound(Object socket)
    {
        return ((java.net.Socket) socket).isBound();
    }

    @InterceptMethod
    public static boolean isClosed(Object socket)
    {
        return ((java.net.Socket) socket).isClosed();
    }

    @InterceptMethod
    public static boolean isConnected(Object socket)
    {
        return ((java.net.Socket) socket).isConnected();
    }

    @InterceptMethod
    public static boolean isInputShutdown(Object socket)
    {
        return ((java.net.Socket) socket).isInputShutdown();
    }

    @InterceptMethod
    public static boolean isOutputShutdown(Object socket)
    {
        return ((java.net.Socket) socket).isOutputShutdown();
    }

    /**
     * Only the low 8 bits of data are sent, so 511 sends 255.
     */
    @InterceptMethod
    public static void sendUrgentData(Object socket, int data)
        throws IOException
    {
        ((java.net.Socket) socket).sendUrgentData(data);
    }

    @InterceptMethod
    public static void setKeepAlive(Object socket, boolean keepAlive)
        throws SocketException
    {
        ((java.net.Socket) socket).setKeepAlive(keepAlive);
    }

    @InterceptMethod
    public static void setOOBInline(Object socket, boolean oobinline)
        throws SocketException
    {
        ((java.net.Socket) socket).setOOBInline(oobinline);
    }

    /**
     * The three values are only compared with one another; for example (0, 1, 2) ranks bandwidth
     * highest and connection time lowest.
     */
    @InterceptMethod
    public static void setPerformancePreferences(Object socket, int connectionTime, int latency, int bandwidth)
    {
        ((java.net.Socket) socket).setPerformancePreferences(connectionTime, latency, bandwidth);
    }

    @InterceptMethod
    public synchronized static void setReceiveBufferSize(Object socket, int size)
        throws SocketException
    {
        ((java.net.Socket) socket).setReceiveBufferSize(size);
    }

    @InterceptMethod
    public static void setReuseAddress(Object socket, boolean reuse)
        throws SocketException
    {
        ((java.net.Socket) socket).setReuseAddress(reuse);
    }

    @InterceptMethod
    public synchronized static void setSendBufferSize(Object socket, int size)
        throws SocketException
    {
        ((java.net.Socket) socket).setSendBufferSize(size);
    }

    /**
     * The timeout is in seconds and is used only when on is true; a negative timeout with on set
     * makes java.net.Socket throw IllegalArgumentException.
     */
    @InterceptMethod
    public static void setSoLinger(Object socket, boolean on, int timeout)
        throws SocketException
    {
        ((java.net.Socket) socket).setSoLinger(on, timeout);
    }

    /**
     * The timeout is in milliseconds, zero means reads block with no limit, and a negative value
     * makes java.net.Socket throw IllegalArgumentException.
     */
    @InterceptMethod
    public synchronized static void setSoTimeout(Object socket, int timeout)
        throws SocketException
    {
        ((java.net.Socket) socket).setSoTimeout(timeout);
    }

    /**
     * The JVM-wide java.net.Socket factory can be set only once; a second call fails with
     * SocketException.
     */
    @InterceptMethod
    public synchronized static void setSocketImplFactory(SocketImplFactory fac)
        throws IOException
    {
        java.net.Socket.setSocketImplFactory(fac);
    }

    @InterceptMethod
    public static void setTcpNoDelay(Object socket, boolean on)
        throws SocketException
    {
        ((java.net.Socket) socket).setTcpNoDelay(on);
    }

    /**
     * Values outside 0 to 255 make java.net.Socket throw IllegalArgumentException.
     */
    @InterceptMethod
    public static void setTrafficClass(Object socket, int value)
        throws SocketException
    {
        ((java.net.Socket) socket).setTrafficClass(value);
    }

    /**
     * After this, reads on the socket's input stream return end of stream.
     */
    @InterceptMethod
    public static void shutdownInput(Object socket)
        throws IOException
    {
        ((java.net.Socket) socket).shutdownInput();
    }

    /**
     * After this, writes to the socket's output stream fail with IOException.
     */
    @InterceptMethod
    public static void shutdownOutput(Object socket)
        throws IOException
    {
        ((java.net.Socket) socket).shutdownOutput();
    }

    @InterceptMethod
    public static String toString(Object socket)
    {
        // Forwards to the real socket's toString, so the text describes the java.net.Socket rather
        // than this class.
        return ((java.net.Socket) socket).toString();
    }
    
    /**
     * The static parts are indexed by the createObject overloads (0 to 5), the connect overloads
     * (6 and 7) and the two stream getters (8 and 9), are assigned once in ajc$preClinit and are
     * only read afterwards.
     */
    private static JoinPoint.StaticPart  ajc$tjp_0;
	private static JoinPoint.StaticPart  ajc$tjp_1;
	private static JoinPoint.StaticPart  ajc$tjp_2;
	private static JoinPoint.StaticPart  ajc$tjp_3;
	private static JoinPoint.StaticPart  ajc$tjp_4;
	private static JoinPoint.StaticPart  ajc$tjp_5;
	private static JoinPoint.StaticPart  ajc$tjp_6;
	private static JoinPoint.StaticPart  ajc$tjp_7;
	private static JoinPoint.StaticPart  ajc$tjp_8;
	private static JoinPoint.StaticPart  ajc$tjp_9;
	
	/**
	 * Runs when the class is initialized, before any static method can run, so Factory.makeJP
	 * never receives an unset static part.
	 */
	static
    {
        ajc$preClinit();
    }
	
	// Rethrows any throwable, checked or not, without declaring it.
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T { throw (T) t; }
    /**
     * Each makeSJP describes one method execution: its name, the declaring class, then
     * colon-separated parameter types, parameter names and thrown exceptions, then the return
     * type.
     */
    private static void ajc$preClinit(){
        Factory factory = new Factory("Socket.java",citrix.java.net.Socket.class);
        ajc$tjp_0 = factory.makeSJP("method-execution",factory.makeMethodSig("9","createObject","citrix.java.net.Socket","java.lang.String:int","arg0:arg1","java.io.IOException:java.net.UnknownHostException","java.net.Socket"),0);
        ajc$tjp_1 = factory.makeSJP("method-execution",factory.makeMethodSig("9","createObject","citrix.java.net.Socket","java.net.InetAddress:int","arg0:arg1","java.io.IOException","java.net.Socket"),0);
        ajc$tjp_2 = factory.makeSJP("method-execution",factory.makeMethodSig("9","createObject","citrix.java.net.Socket","java.lang.String:int:java.net.InetAddress:int","arg0:arg1:arg2:arg3","java.io.IOException","java.net.Socket"),0);
        ajc$tjp_3 = factory.makeSJP("method-execution",factory.makeMethodSig("9","createObject","citrix.java.net.Socket","java.net.InetAddress:int:java.net.InetAddress:int","arg0:arg1:arg2:arg3","java.io.IOException","java.net.Socket"),0);
        ajc$tjp_4 = factory.makeSJP("method-execution",factory.makeMethodSig("9","createObject","citrix.java.net.Socket","java.lang.String:int:boolean","arg0:arg1:arg2","java.io.IOException","java.net.Socket"),0);
        ajc$tjp_5 = factory.makeSJP("method-execution",factory.makeMethodSig("9","createObject","citrix.java.net.Socket","java.net.InetAddress:int:boolean","arg0:arg1:arg2","java.io.IOException","java.net.Socket"),0);
        // The connect signatures list java.lang.Object as the first parameter to match this
        // class's Object socket parameter rather than java.net.Socket.
        ajc$tjp_6 = factory.makeSJP("method-execution",factory.makeMethodSig("9","connect","citrix.java.net.Socket","java.lang.Object:java.net.SocketAddress","arg0:arg1","java.io.IOException","void"),0);
        ajc$tjp_7 = factory.makeSJP("method-execution",factory.makeMethodSig("9","connect","citrix.java.net.Socket","java.lang.Object:java.net.SocketAddress:int","arg0:arg1:arg2","java.io.IOException","void"),0);
        // The getter signatures describe a single Object parameter, matching the one-element args
        // the getters pass to Factory.makeJP.
        ajc$tjp_8 = factory.makeSJP("method-execution",factory.makeMethodSig("9","getInputStream","citrix.java.net.Socket","java.lang.Object","arg0","java.io.IOException","java.io.InputStream"),0);
        ajc$tjp_9 = factory.makeSJP("method-execution",factory.makeMethodSig("9","getOutputStream","citrix.java.net.Socket","java.lang.Object","arg0","java.io.IOException","java.io.OutputStream"),0);
    }
}
