/*
 * Wraps java.net.MulticastSocket so that socket creation passes through NetworkAspect, while the
 * other socket operations are forwarded unchanged. A static initializer builds one AspectJ static
 * join-point part per createObject overload. Each overload wraps its arguments in a JoinPoint from
 * that part and hands it to an Advice method, which calls a Body method that runs the real
 * constructor. The advice logs and inspects the join-point arguments; when it finds a candidate
 * object and a handler is active, it registers that object and notifies the handler before
 * construction. Checked exceptions reach callers unchanged through rethrow.
 */
package citrix.java.net;

import citrix.InterceptMethod;

import com.pelvaro.APIContainment.aspects.AspectLogger;
import com.pelvaro.APIContainment.aspects.NetworkAspect;
import com.pelvaro.mdx.hooks.HookConfig;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketException;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

public class MulticastSocket extends DatagramSocket {
	
	private static org.aspectj.lang.JoinPoint.StaticPart createObjectStaticPart;
	private static org.aspectj.lang.JoinPoint.StaticPart createIntStaticPart;
	private static org.aspectj.lang.JoinPoint.StaticPart createSocketAddressStaticPart;

	static {
		// Runs at class load, so the three static parts are set before any createObject builds a
		// join point from them.
		ajc$preClinit();
	}
	
	private static void ajc$preClinit(){
		org.aspectj.runtime.reflect.Factory factory = new org.aspectj.runtime.reflect.Factory("MulticastSocket.java", MulticastSocket.class);
		createObjectStaticPart = factory.makeSJP("method-execution", factory.makeMethodSig("9", "createObject", "citrix.java.net.MulticastSocket", "", "", "java.io.IOException", "java.net.MulticastSocket"), 0);
		createIntStaticPart = factory.makeSJP("method-execution", factory.makeMethodSig("9", "createObject", "citrix.java.net.MulticastSocket", "int", "arg0", "java.io.IOException", "java.net.MulticastSocket"), 0);
		createSocketAddressStaticPart = factory.makeSJP("method-execution", factory.makeMethodSig("9", "createObject", "citrix.java.net.MulticastSocket", "java.net.SocketAddress", "arg0", "java.io.IOException", "java.net.MulticastSocket"), 0);
	}
	
	@InterceptMethod
	public static java.net.MulticastSocket createObject() throws IOException {
		
		NetworkAspect aspectOf = NetworkAspect.aspectOf();
		JoinPoint joinPoint = null;

		// A static method has no this or target, so both are null, and this overload supplies no
		// arguments.
		joinPoint = Factory.makeJP(createObjectStaticPart, null, null);
		// The same join point is passed as both jp and rc: rc is read for arguments, and jp is
		// carried into the body.
		Object result = createObjectAdvice(joinPoint, aspectOf, null, joinPoint);
		return (java.net.MulticastSocket) result;
	}
	
	private final static java.net.MulticastSocket createObjectBody(JoinPoint jp) {
		try {
			// The constructor can throw IOException. The catch sends it on through rethrow without
			// declaring it here, so the public createObject still surfaces it.
			return new java.net.MulticastSocket();
		} catch (Throwable th) {
			throw rethrow(th);
		}
	}
	
	private static final Object createObjectAdvice(JoinPoint jp, NetworkAspect aspectOf, AroundClosure arc, JoinPoint rc) {
		try {
			AspectLogger.debug("MDX-NetworkAspect", "socketCreate");
			Object[] params = rc.getArgs();

			Object obj = null;
			// Only a join point with two or more arguments yields a candidate, namely its last
			// argument. Otherwise obj stays null and the socket is built without the hook.
			if (params.length > 1) {
				obj = params[params.length - 1];
			}
			if (obj != null) {
				// A candidate with no handler, or with hooks disabled, still gets a socket, just
				// without register or onSocketCreate.
				if (NetworkAspect.getHandler() == null || HookConfig.hooksDisabled) {
					return createObjectBody(jp);
				}
				// Registration and the handler call run before the socket exists, so they receive
				// the candidate argument, not the new socket.
				NetworkAspect.register(obj);
				NetworkAspect.getHandler().onSocketCreate(obj);
				return createObjectBody(jp);
			}

		} catch (Throwable e) {
			// Anything thrown by logging, registration, the handler or the constructor propagates
			// unchanged rather than falling back to an unhooked socket.
			throw rethrow(e);
		}

		return createObjectBody(jp);
	}

	private final static java.net.MulticastSocket createObjectIntBody(int arg0, JoinPoint jp) {
		try {
			return new java.net.MulticastSocket(arg0);
		} catch (Throwable th) {
			throw rethrow(th);
		}
	}

	/**
	 * Same decision as createObjectAdvice, with the port arg0 forwarded to the constructor.
	 */
	private static final Object createObjectIntAdvice(int arg0, JoinPoint jp, NetworkAspect aspectOf, AroundClosure arc, JoinPoint rc) {

		try {
			AspectLogger.debug("MDX-NetworkAspect", "socketCreate");
			Object[] params = rc.getArgs();

			Object obj = null;
			if (params.length > 1) {
				obj = params[params.length - 1];
			}
			if (obj != null) {
				if (NetworkAspect.getHandler() == null || HookConfig.hooksDisabled) {
					return createObjectIntBody(arg0, jp);
				}
				NetworkAspect.register(obj);
				NetworkAspect.getHandler().onSocketCreate(obj);
				return createObjectIntBody(arg0, jp);
			}

		} catch (Throwable e) {
			throw rethrow(e);
		}

		return createObjectIntBody(arg0, jp);
	}
	
    private final static java.net.MulticastSocket createObjectAddressBody(SocketAddress arg0, JoinPoint jp) {
        try {
            return new java.net.MulticastSocket(arg0);
        } catch (Throwable th) {
        	throw rethrow(th);
        }
    }
    
    /**
     * Same decision written with early returns.
     */
    private static final Object createObjectAddressAdvice(SocketAddress arg0, JoinPoint jp, NetworkAspect aspectOf, AroundClosure ajc$aroundClosure, JoinPoint rc) {
        try {
            AspectLogger.debug("MDX-NetworkAspect", "socketCreate");
            Object[] objArr = rc.getArgs();
            Object obj = null;
            if (objArr.length > 1) {
                obj = objArr[objArr.length - 1];
            }
            if (obj == null) {
                return createObjectAddressBody(arg0, jp);
            }
            
            if (NetworkAspect.getHandler() == null || HookConfig.hooksDisabled) {
                return createObjectAddressBody(arg0, jp);
            }
            NetworkAspect.register(obj);
            NetworkAspect.getHandler().onSocketCreate(obj);
            return createObjectAddressBody(arg0, jp);
        } catch (Throwable unused) {
        	throw rethrow(unused);
        }
    }
	
	@InterceptMethod
	public static java.net.MulticastSocket createObject(int arg0) throws IOException {
		NetworkAspect aspectOf = NetworkAspect.aspectOf();
		JoinPoint joinPoint = null;
		// Conversions.intObject boxes the port so the join point carries it as an Object argument.
		joinPoint = Factory.makeJP(createIntStaticPart, null, null, Conversions.intObject(arg0));
    	Object result = createObjectIntAdvice(arg0, joinPoint, aspectOf, null, joinPoint);
    	return (java.net.MulticastSocket) result;
	}
	
	@InterceptMethod
	public static java.net.MulticastSocket createObject(SocketAddress arg0) throws IOException {
		NetworkAspect aspectOf = NetworkAspect.aspectOf();
    	JoinPoint joinPoint = Factory.makeJP(createSocketAddressStaticPart, null, null, arg0);
    	Object result = null;
    	result = createObjectAddressAdvice(arg0, joinPoint, aspectOf, null, joinPoint);
        return (java.net.MulticastSocket) result;
	}

	/**
	 * This and the remaining methods cast thiz to java.net.MulticastSocket and call the same
	 * method with no logging or hook. A thiz of another type throws ClassCastException.
	 */
	@InterceptMethod
	public static InetAddress getInterface(Object thiz) throws SocketException {
		return ((java.net.MulticastSocket) thiz).getInterface();
	}

	@InterceptMethod
	public static boolean getLoopbackMode(Object thiz) throws SocketException {
		return ((java.net.MulticastSocket) thiz).getLoopbackMode();
	}

	@InterceptMethod
	public static NetworkInterface getNetworkInterface(Object thiz) throws SocketException {
		return ((java.net.MulticastSocket) thiz).getNetworkInterface();
	}

	@InterceptMethod
	public static byte getTTL(Object thiz) throws IOException {
		return ((java.net.MulticastSocket) thiz).getTTL();
	}

	@InterceptMethod
	public static int getTimeToLive(Object thiz) throws IOException {
		return ((java.net.MulticastSocket) thiz).getTimeToLive();
	}

	@InterceptMethod
	public static void joinGroup(Object thiz, InetAddress groupAddress) throws IOException {
		((java.net.MulticastSocket) thiz).joinGroup(groupAddress);
	}

	@InterceptMethod
	public static void joinGroup(Object thiz, SocketAddress groupAddress, NetworkInterface netInterface) throws IOException {
		((java.net.MulticastSocket) thiz).joinGroup(groupAddress, netInterface);
	}

	@InterceptMethod
	public static void leaveGroup(Object thiz, InetAddress groupAddress) throws IOException {
		((java.net.MulticastSocket) thiz).leaveGroup(groupAddress);
	}

	@InterceptMethod
	public static void leaveGroup(Object thiz, SocketAddress groupAddress, NetworkInterface netInterface) throws IOException {
		((java.net.MulticastSocket) thiz).leaveGroup(groupAddress, netInterface);
	}

	@InterceptMethod
	public static void send(Object thiz, DatagramPacket packet, byte ttl) throws IOException {
		((java.net.MulticastSocket) thiz).send(packet, ttl);
	}

	@InterceptMethod
	public static void setInterface(Object thiz, InetAddress address) throws SocketException {
		((java.net.MulticastSocket) thiz).setInterface(address);
	}

	@InterceptMethod
	public static void setLoopbackMode(Object thiz, boolean disable) throws SocketException {
		((java.net.MulticastSocket) thiz).setLoopbackMode(disable);
	}

	@InterceptMethod
	public static void setNetworkInterface(Object thiz, NetworkInterface netInterface) throws SocketException {
		((java.net.MulticastSocket) thiz).setNetworkInterface(netInterface);
	}

	@InterceptMethod
	public static void setTTL(Object thiz, byte ttl) throws IOException {
		((java.net.MulticastSocket) thiz).setTTL(ttl);
	}

	@InterceptMethod
	public static void setTimeToLive(Object thiz, int ttl) throws IOException {
		((java.net.MulticastSocket) thiz).setTimeToLive(ttl);
	}

	// Rethrows any throwable, checked or not, without declaring it.
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is erased, so the original throwable itself is thrown. The
		// RuntimeException return type lets callers write throw rethrow(...) to end a branch.
		throw (T) thrown;
	}
	
}
