/*
 * Static entry points stand in for java.net.Socket constructors and instance methods: each takes
 * the socket as a plain Object where one is needed, and passes the remaining arguments on through
 * JniStubHelper. Ten of them go through a matching advice method first: the two connect overloads,
 * the six argument-taking createObject overloads, and getInputStream and getOutputStream. Each
 * builds an AspectJ JoinPoint from a static part prepared at class load, logs through
 * AspectLogger, and may consult NetworkAspect's handler before or after the underlying call. All
 * other public methods call JniStubHelper directly, with no logging or checks. Every call packs
 * its arguments into one array per value kind.
 */
package beltaNix.java.net;

import citrix.InterceptMethod;

import com.pelvaro.APIContainment.aspects.AspectLogger;
import com.pelvaro.APIContainment.aspects.NetworkAspect;
import com.pelvaro.mdx.hooks.HookConfig;
import com.pelvaro.util.JniStubHelper;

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
 * Holds no instance state; the shared state is the ten JoinPoint static parts, which are written
 * once by the static initializer and only read afterwards.
 */
public class Socket {
  /**
   * Static part for the two-argument connect; the connect entry point uses it to build a fresh
   * JoinPoint on every call.
   */
  private static JoinPoint.StaticPart jpConnect;
  
  /**
   * Static part for createObject(InetAddress, int); each createObject overload with arguments has
   * its own static part, so the join point records which constructor shape was used.
   */
  private static JoinPoint.StaticPart jpCreateAddressPort;
  
  private static JoinPoint.StaticPart jpCreateAddressPortLocal;
  
  private static JoinPoint.StaticPart jpCreateAddressPortStream;
  
  private static JoinPoint.StaticPart jpCreateHostPort;
  
  private static JoinPoint.StaticPart jpCreateHostPortLocal;
  
  private static JoinPoint.StaticPart jpCreateHostPortStream;
  
  /**
   * Static part for the three-argument connect, whose signature adds the int timeout after the
   * address.
   */
  private static JoinPoint.StaticPart jpConnectTimeout;
  
  /**
   * Static part shared by every getInputStream call; getOutputStream has its own static part
   * below.
   */
  private static JoinPoint.StaticPart jpGetInputStream;
  
  private static JoinPoint.StaticPart jpGetOutputStream;
  
  static {
    // Must run before any intercepted method builds a JoinPoint, since Factory.makeJP would
    // otherwise receive a null static part; the class initializer guarantees this ordering.
    initJoinPoints();
  }
  
  /**
   * Builds one static part per advised signature. The strings passed to makeMethodSig must match
   * the Java signatures of the entry points below, so any change to a parameter list here or there
   * must be made in both places.
   */
  private static void initJoinPoints() {
    // One Factory is tied to this class and a source file name, and every static part in this
    // class is created through it.
    Factory factory = new Factory("Socket.java", Socket.class);
    // The makeMethodSig arguments are, in order: modifiers, method name, declaring type,
    // colon-separated parameter types, parameter names, declared exceptions and return type. "9"
    // is the bit sum of Modifier.PUBLIC (1) and Modifier.STATIC (8).
    jpCreateHostPort = factory.makeSJP("method-execution", factory.makeMethodSig("9", "createObject", "beltaNix.java.net.Socket", "java.lang.String:int", "arg0:arg1", "java.io.IOException:java.net.UnknownHostException", "java.net.Socket"), 0);
    jpCreateAddressPort = factory.makeSJP("method-execution", factory.makeMethodSig("9", "createObject", "beltaNix.java.net.Socket", "java.net.InetAddress:int", "arg0:arg1", "java.io.IOException", "java.net.Socket"), 0);
    jpCreateHostPortLocal = factory.makeSJP("method-execution", factory.makeMethodSig("9", "createObject", "beltaNix.java.net.Socket", "java.lang.String:int:java.net.InetAddress:int", "arg0:arg1:arg2:arg3", "java.io.IOException", "java.net.Socket"), 0);
    jpCreateAddressPortLocal = factory.makeSJP("method-execution", factory.makeMethodSig("9", "createObject", "beltaNix.java.net.Socket", "java.net.InetAddress:int:java.net.InetAddress:int", "arg0:arg1:arg2:arg3", "java.io.IOException", "java.net.Socket"), 0);
    jpCreateHostPortStream = factory.makeSJP("method-execution", factory.makeMethodSig("9", "createObject", "beltaNix.java.net.Socket", "java.lang.String:int:boolean", "arg0:arg1:arg2", "java.io.IOException", "java.net.Socket"), 0);
    jpCreateAddressPortStream = factory.makeSJP("method-execution", factory.makeMethodSig("9", "createObject", "beltaNix.java.net.Socket", "java.net.InetAddress:int:boolean", "arg0:arg1:arg2", "java.io.IOException", "java.net.Socket"), 0);
    // The connect signatures list java.lang.Object first because the socket arrives as an untyped
    // parameter, not as a receiver.
    jpConnect = factory.makeSJP("method-execution", factory.makeMethodSig("9", "connect", "beltaNix.java.net.Socket", "java.lang.Object:java.net.SocketAddress", "arg0:arg1", "java.io.IOException", "void"), 0);
    jpConnectTimeout = factory.makeSJP("method-execution", factory.makeMethodSig("9", "connect", "beltaNix.java.net.Socket", "java.lang.Object:java.net.SocketAddress:int", "arg0:arg1:arg2", "java.io.IOException", "void"), 0);
    // getInputStream and getOutputStream have a single Object parameter, so their join points
    // carry exactly one argument, the socket.
    jpGetInputStream = factory.makeSJP("method-execution", factory.makeMethodSig("9", "getInputStream", "beltaNix.java.net.Socket", "java.lang.Object", "arg0", "java.io.IOException", "java.io.InputStream"), 0);
    jpGetOutputStream = factory.makeSJP("method-execution", factory.makeMethodSig("9", "getOutputStream", "beltaNix.java.net.Socket", "java.lang.Object", "arg0", "java.io.IOException", "java.io.OutputStream"), 0);
  }
  
  /**
   * Entry point for connect(SocketAddress). It creates the join point and hands control to
   * connectAdvice, which decides whether the policy checks run before the connection is made.
   */
  @InterceptMethod
  public static void connect(Object socket, SocketAddress paramSocketAddress) throws IOException {
    // makeJP gets null for both the this and target slots, so the socket shows up only as argument
    // 0 and the address as argument 1.
    JoinPoint joinPoint = Factory.makeJP(jpConnect, null, null, socket, paramSocketAddress);
    // The same JoinPoint is passed twice. The advice reads arguments from its last parameter and
    // forwards the earlier one to connectImpl. The around-closure slot is null.
    connectAdvice(socket, paramSocketAddress, joinPoint, NetworkAspect.aspectOf(), null, joinPoint);
  }
  
  /**
   * Does the actual connect. Only the address is packed, into the single Object slot; every
   * primitive array is empty because connect(SocketAddress) has no primitive parameters.
   */
  private static final void connectImpl(Object socket, SocketAddress paramSocketAddress, JoinPoint joinPoint) {
    // JniStubHelper takes all nine arrays on every call, so the kinds a call does not use still
    // get zero-length arrays rather than nulls.
    boolean[] arrayOfBoolean = new boolean[0];
    byte[] arrayOfByte = new byte[0];
    char[] arrayOfChar = new char[0];
    short[] arrayOfShort = new short[0];
    int[] arrayOfInt = new int[0];
    long[] arrayOfLong = new long[0];
    float[] arrayOfFloat = new float[0];
    double[] arrayOfDouble = new double[0];
    Object[] arrayOfObject = new Object[1];
    arrayOfObject[0] = paramSocketAddress;
    JniStubHelper.invokeVoid(arrayOfObject, arrayOfBoolean, arrayOfByte, arrayOfChar, arrayOfShort, arrayOfInt, arrayOfLong, arrayOfFloat, arrayOfDouble);
  }
  
  /**
   * Wraps connectImpl: it logs "socketConnect", runs the handler checks, and only then connects.
   * Because the checks come first, an exception from validateSocket or onSocketAccess stops the
   * connection from ever being made.
   */
  private static final Object connectAdvice(Object socket, SocketAddress localSocketAddress, JoinPoint joinPoint, NetworkAspect networkAspect, AroundClosure paramAroundClosure, JoinPoint paramJoinPoint) {
    try {
      AspectLogger.log("MDX-NetworkAspect", "socketConnect");
      // For the two-argument join point built by connect, the arguments are [socket, address].
      Object[] arrayOfObject = paramJoinPoint.getArgs();
      Object object = null;
      // With two or more arguments the last one is chosen, which here is the SocketAddress. With
      // fewer, object stays null and is still passed to the checks.
      if (arrayOfObject.length > 1)
        object = arrayOfObject[arrayOfObject.length - 1]; 
      // Both conditions must hold for the checks to run. With no handler installed, or with
      // HookConfig.disabled set, the connect goes through with only the log entry.
      if (NetworkAspect.getNetworkHandler() != null && !HookConfig.disabled) {
        NetworkAspect.validateSocket(object);
        NetworkAspect.getNetworkHandler().onSocketAccess(object);
      } 
      // This runs whether or not the checks ran. It uses the method parameters, not the join
      // point's argument array.
      connectImpl(socket, localSocketAddress, joinPoint);
      // The advice returns Object to fit the around-advice shape; connect is void, so null is
      // returned and the caller ignores it.
      return null;
    } catch (Throwable thrown) {
      // Any Throwable, including a checked IOException from the connect or from the handler, is
      // rethrown unchanged. The throw keyword only satisfies the compiler, since sneakyThrow never
      // returns normally.
      throw sneakyThrow(thrown);
    }
  }
  
  /**
   * Timed variant of connectImpl. The address goes into the Object array and the timeout into the
   * int array. For example, connect(s, addr, 5000) packs objects [addr] and ints [5000].
   */
  private static final void connectWithTimeoutImpl(Object socket, SocketAddress paramSocketAddress, int paramInt, JoinPoint joinPoint) {
    boolean[] arrayOfBoolean = new boolean[0];
    byte[] arrayOfByte = new byte[0];
    char[] arrayOfChar = new char[0];
    short[] arrayOfShort = new short[0];
    int[] arrayOfInt = new int[1];
    long[] arrayOfLong = new long[0];
    float[] arrayOfFloat = new float[0];
    double[] arrayOfDouble = new double[0];
    Object[] arrayOfObject = new Object[1];
    arrayOfObject[0] = paramSocketAddress;
    arrayOfInt[0] = paramInt;
    JniStubHelper.invokeVoid(arrayOfObject, arrayOfBoolean, arrayOfByte, arrayOfChar, arrayOfShort, arrayOfInt, arrayOfLong, arrayOfFloat, arrayOfDouble);
  }
  
  /**
   * Same flow as connectAdvice: log, optional checks, then connect. The join point here has three
   * arguments [socket, address, boxed timeout], and the element picked for the checks is the last
   * of these.
   */
  private static final Object connectWithTimeoutAdvice(Object socket, SocketAddress localSocketAddress, int paramInt, JoinPoint joinPoint, NetworkAspect networkAspect, AroundClosure paramAroundClosure, JoinPoint paramJoinPoint) {
    try {
      AspectLogger.log("MDX-NetworkAspect", "socketConnect");
      Object[] arrayOfObject = paramJoinPoint.getArgs();
      Object object = null;
      if (arrayOfObject.length > 1)
        object = arrayOfObject[arrayOfObject.length - 1]; 
      // The same guard as the untimed connect, so both overloads are switched on or off by the
      // same handler and flag.
      if (NetworkAspect.getNetworkHandler() != null && !HookConfig.disabled) {
        NetworkAspect.validateSocket(object);
        NetworkAspect.getNetworkHandler().onSocketAccess(object);
      } 
      // The timeout keeps its primitive int parameter and does not go through the boxed join point
      // copy.
      connectWithTimeoutImpl(socket, localSocketAddress, paramInt, joinPoint);
      return null;
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }
  
  /**
   * Entry point for the (String host, int port) constructor form. The port is boxed for the join
   * point and passed unboxed to the advice.
   */
  @InterceptMethod
  public static java.net.Socket createObject(String paramString, int paramInt) throws IOException, UnknownHostException {
    // Conversions.intObject boxes the port, since JoinPoint arguments are Objects. For ("h", 80)
    // the join point arguments are ["h", Integer 80].
    JoinPoint joinPoint = Factory.makeJP(jpCreateHostPort, null, null, paramString, Conversions.intObject(paramInt));
    return (java.net.Socket)createHostPortAdvice(paramString, paramInt, joinPoint, NetworkAspect.aspectOf(), null, joinPoint);
  }
  
  /**
   * Builds the socket through invokeConstructor and casts the result to java.net.Socket. For ("h",
   * 80) it packs objects ["h"] and ints [80]; the other arrays are empty.
   */
  private static final java.net.Socket createHostPortImpl(String paramString, int paramInt, JoinPoint joinPoint) {
    boolean[] arrayOfBoolean = new boolean[0];
    byte[] arrayOfByte = new byte[0];
    char[] arrayOfChar = new char[0];
    short[] arrayOfShort = new short[0];
    int[] arrayOfInt = new int[1];
    long[] arrayOfLong = new long[0];
    float[] arrayOfFloat = new float[0];
    double[] arrayOfDouble = new double[0];
    Object[] arrayOfObject = new Object[1];
    arrayOfObject[0] = paramString;
    arrayOfInt[0] = paramInt;
    return (java.net.Socket)JniStubHelper.invokeConstructor(arrayOfObject, arrayOfBoolean, arrayOfByte, arrayOfChar, arrayOfShort, arrayOfInt, arrayOfLong, arrayOfFloat, arrayOfDouble);
  }
  
  /**
   * Logs "socketCreate", runs the guarded checks, then constructs the socket. The socket is not
   * built until the checks pass, so a check that throws leaves no socket behind.
   */
  private static final Object createHostPortAdvice(String paramString, int paramInt, JoinPoint joinPoint, NetworkAspect networkAspect, AroundClosure paramAroundClosure, JoinPoint paramJoinPoint) {
    try {
      AspectLogger.log("MDX-NetworkAspect", "socketCreate");
      Object[] arrayOfObject = paramJoinPoint.getArgs();
      Object object = null;
      // With more than one join point argument the last one is checked. With one argument or none,
      // the early return builds the socket with no checks at all.
      if (arrayOfObject.length > 1) {
        object = arrayOfObject[arrayOfObject.length - 1];
      } else {
        return createHostPortImpl(paramString, paramInt, joinPoint);
      } 
      // Unlike the connect advice, this checks for a null element as well, so a null last argument
      // skips validation instead of being handed to the handler.
      if (object != null && NetworkAspect.getNetworkHandler() != null && !HookConfig.disabled) {
        NetworkAspect.validateSocket(object);
        NetworkAspect.getNetworkHandler().onSocketAccess(object);
      } 
      // Both branches end in the same constructor call, so the result does not depend on whether
      // the checks ran; only the side effects differ.
      return createHostPortImpl(paramString, paramInt, joinPoint);
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }
  
  /**
   * Three-parameter address form. The boolean array has length 1 for the stream flag. For (addr,
   * 80, true) it packs objects [addr], ints [80] and booleans [true].
   */
  private static final java.net.Socket createAddressStreamImpl(InetAddress paramInetAddress, int paramInt, boolean paramBoolean, JoinPoint joinPoint) {
    boolean[] arrayOfBoolean = new boolean[1];
    byte[] arrayOfByte = new byte[0];
    char[] arrayOfChar = new char[0];
    short[] arrayOfShort = new short[0];
    int[] arrayOfInt = new int[1];
    long[] arrayOfLong = new long[0];
    float[] arrayOfFloat = new float[0];
    double[] arrayOfDouble = new double[0];
    Object[] arrayOfObject = new Object[1];
    arrayOfObject[0] = paramInetAddress;
    arrayOfInt[0] = paramInt;
    arrayOfBoolean[0] = paramBoolean;
    return (java.net.Socket)JniStubHelper.invokeConstructor(arrayOfObject, arrayOfBoolean, arrayOfByte, arrayOfChar, arrayOfShort, arrayOfInt, arrayOfLong, arrayOfFloat, arrayOfDouble);
  }
  
  /**
   * Identical control flow to createHostPortAdvice, calling the InetAddress-with-flag constructor
   * instead.
   */
  private static final Object createAddressStreamAdvice(InetAddress address, int paramInt, boolean paramBoolean, JoinPoint joinPoint, NetworkAspect networkAspect, AroundClosure paramAroundClosure, JoinPoint paramJoinPoint) {
    try {
      AspectLogger.log("MDX-NetworkAspect", "socketCreate");
      Object[] arrayOfObject = paramJoinPoint.getArgs();
      Object object = null;
      // The join point carries [address, boxed port, boxed flag], so the last element chosen here
      // is the boxed flag.
      if (arrayOfObject.length > 1) {
        object = arrayOfObject[arrayOfObject.length - 1];
      } else {
        return createAddressStreamImpl(address, paramInt, paramBoolean, joinPoint);
      } 
      if (object != null && NetworkAspect.getNetworkHandler() != null && !HookConfig.disabled) {
        NetworkAspect.validateSocket(object);
        NetworkAspect.getNetworkHandler().onSocketAccess(object);
      } 
      return createAddressStreamImpl(address, paramInt, paramBoolean, joinPoint);
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }
  
  /**
   * Address-and-port form: objects [address], ints [port], all other arrays empty.
   */
  private static final java.net.Socket createAddressPortImpl(InetAddress paramInetAddress, int paramInt, JoinPoint joinPoint) {
    boolean[] arrayOfBoolean = new boolean[0];
    byte[] arrayOfByte = new byte[0];
    char[] arrayOfChar = new char[0];
    short[] arrayOfShort = new short[0];
    int[] arrayOfInt = new int[1];
    long[] arrayOfLong = new long[0];
    float[] arrayOfFloat = new float[0];
    double[] arrayOfDouble = new double[0];
    Object[] arrayOfObject = new Object[1];
    arrayOfObject[0] = paramInetAddress;
    arrayOfInt[0] = paramInt;
    return (java.net.Socket)JniStubHelper.invokeConstructor(arrayOfObject, arrayOfBoolean, arrayOfByte, arrayOfChar, arrayOfShort, arrayOfInt, arrayOfLong, arrayOfFloat, arrayOfDouble);
  }
  
  /**
   * Same check-then-construct sequence as the other create advice, for createObject(InetAddress,
   * int).
   */
  private static final Object createAddressPortAdvice(InetAddress address, int paramInt, JoinPoint joinPoint, NetworkAspect networkAspect, AroundClosure paramAroundClosure, JoinPoint paramJoinPoint) {
    try {
      AspectLogger.log("MDX-NetworkAspect", "socketCreate");
      Object[] arrayOfObject = paramJoinPoint.getArgs();
      Object object = null;
      if (arrayOfObject.length > 1) {
        object = arrayOfObject[arrayOfObject.length - 1];
      } else {
        return createAddressPortImpl(address, paramInt, joinPoint);
      } 
      if (object != null && NetworkAspect.getNetworkHandler() != null && !HookConfig.disabled) {
        NetworkAspect.validateSocket(object);
        NetworkAspect.getNetworkHandler().onSocketAccess(object);
      } 
      return createAddressPortImpl(address, paramInt, joinPoint);
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }
  
  /**
   * Four-parameter form with a local binding. Objects and ints each keep their own order: for
   * ("h", 80, local, 5000) it packs objects ["h", local] and ints [80, 5000]. The helper must pair
   * them by position within each array.
   */
  private static final java.net.Socket createHostPortLocalImpl(String paramString, int paramInt1, InetAddress paramInetAddress, int paramInt2, JoinPoint joinPoint) {
    boolean[] arrayOfBoolean = new boolean[0];
    byte[] arrayOfByte = new byte[0];
    char[] arrayOfChar = new char[0];
    short[] arrayOfShort = new short[0];
    // The int array has length 2 because this form has two int parameters, the remote port and the
    // local port, in that order.
    int[] arrayOfInt = new int[2];
    long[] arrayOfLong = new long[0];
    float[] arrayOfFloat = new float[0];
    double[] arrayOfDouble = new double[0];
    Object[] arrayOfObject = new Object[2];
    arrayOfObject[0] = paramString;
    arrayOfInt[0] = paramInt1;
    arrayOfObject[1] = paramInetAddress;
    arrayOfInt[1] = paramInt2;
    return (java.net.Socket)JniStubHelper.invokeConstructor(arrayOfObject, arrayOfBoolean, arrayOfByte, arrayOfChar, arrayOfShort, arrayOfInt, arrayOfLong, arrayOfFloat, arrayOfDouble);
  }
  
  /**
   * Check-then-construct advice for the host-with-local-binding form. The join point has four
   * arguments, so the checks get the boxed local port.
   */
  private static final Object createHostPortLocalAdvice(String paramString, int paramInt1, InetAddress paramInetAddress, int paramInt2, JoinPoint joinPoint, NetworkAspect networkAspect, AroundClosure paramAroundClosure, JoinPoint paramJoinPoint) {
    try {
      AspectLogger.log("MDX-NetworkAspect", "socketCreate");
      Object[] arrayOfObject = paramJoinPoint.getArgs();
      Object object = null;
      if (arrayOfObject.length > 1) {
        object = arrayOfObject[arrayOfObject.length - 1];
      } else {
        return createHostPortLocalImpl(paramString, paramInt1, paramInetAddress, paramInt2, joinPoint);
      } 
      if (object != null && NetworkAspect.getNetworkHandler() != null && !HookConfig.disabled) {
        NetworkAspect.validateSocket(object);
        NetworkAspect.getNetworkHandler().onSocketAccess(object);
      } 
      return createHostPortLocalImpl(paramString, paramInt1, paramInetAddress, paramInt2, joinPoint);
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }
  
  /**
   * Same packing scheme as the host variant, with two InetAddress values: objects [remote, local]
   * and ints [remotePort, localPort].
   */
  private static final java.net.Socket createAddressPortLocalImpl(InetAddress paramInetAddress1, int paramInt1, InetAddress paramInetAddress2, int paramInt2, JoinPoint joinPoint) {
    boolean[] arrayOfBoolean = new boolean[0];
    byte[] arrayOfByte = new byte[0];
    char[] arrayOfChar = new char[0];
    short[] arrayOfShort = new short[0];
    int[] arrayOfInt = new int[2];
    long[] arrayOfLong = new long[0];
    float[] arrayOfFloat = new float[0];
    double[] arrayOfDouble = new double[0];
    Object[] arrayOfObject = new Object[2];
    arrayOfObject[0] = paramInetAddress1;
    arrayOfInt[0] = paramInt1;
    arrayOfObject[1] = paramInetAddress2;
    arrayOfInt[1] = paramInt2;
    return (java.net.Socket)JniStubHelper.invokeConstructor(arrayOfObject, arrayOfBoolean, arrayOfByte, arrayOfChar, arrayOfShort, arrayOfInt, arrayOfLong, arrayOfFloat, arrayOfDouble);
  }
  
  /**
   * Advice for the address-with-local-binding form. It follows the same null-guarded check
   * sequence before constructing.
   */
  private static final Object createAddressPortLocalAdvice(InetAddress paramInetAddress1, int paramInt1, InetAddress paramInetAddress2, int paramInt2, JoinPoint joinPoint, NetworkAspect networkAspect, AroundClosure paramAroundClosure, JoinPoint paramJoinPoint) {
    try {
      AspectLogger.log("MDX-NetworkAspect", "socketCreate");
      Object[] arrayOfObject = paramJoinPoint.getArgs();
      Object object = null;
      if (arrayOfObject.length > 1) {
        object = arrayOfObject[arrayOfObject.length - 1];
      } else {
        return createAddressPortLocalImpl(paramInetAddress1, paramInt1, paramInetAddress2, paramInt2, joinPoint);
      } 
      if (object != null && NetworkAspect.getNetworkHandler() != null && !HookConfig.disabled) {
        NetworkAspect.validateSocket(object);
        NetworkAspect.getNetworkHandler().onSocketAccess(object);
      } 
      return createAddressPortLocalImpl(paramInetAddress1, paramInt1, paramInetAddress2, paramInt2, joinPoint);
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }
  
  /**
   * Host-with-flag form: objects [host], ints [port], booleans [flag]. For ("h", 80, false) the
   * boolean array holds false at index 0.
   */
  private static final java.net.Socket createHostPortStreamImpl(String paramString, int paramInt, boolean paramBoolean, JoinPoint joinPoint) {
    boolean[] arrayOfBoolean = new boolean[1];
    byte[] arrayOfByte = new byte[0];
    char[] arrayOfChar = new char[0];
    short[] arrayOfShort = new short[0];
    int[] arrayOfInt = new int[1];
    long[] arrayOfLong = new long[0];
    float[] arrayOfFloat = new float[0];
    double[] arrayOfDouble = new double[0];
    Object[] arrayOfObject = new Object[1];
    arrayOfObject[0] = paramString;
    arrayOfInt[0] = paramInt;
    arrayOfBoolean[0] = paramBoolean;
    return (java.net.Socket)JniStubHelper.invokeConstructor(arrayOfObject, arrayOfBoolean, arrayOfByte, arrayOfChar, arrayOfShort, arrayOfInt, arrayOfLong, arrayOfFloat, arrayOfDouble);
  }
  
  /**
   * Check-then-construct advice for createObject(String, int, boolean). It differs from the
   * address variant only in the first argument's type.
   */
  private static final Object createHostPortStreamAdvice(String paramString, int paramInt, boolean paramBoolean, JoinPoint joinPoint, NetworkAspect networkAspect, AroundClosure paramAroundClosure, JoinPoint paramJoinPoint) {
    try {
      AspectLogger.log("MDX-NetworkAspect", "socketCreate");
      Object[] arrayOfObject = paramJoinPoint.getArgs();
      Object object = null;
      if (arrayOfObject.length > 1) {
        object = arrayOfObject[arrayOfObject.length - 1];
      } else {
        return createHostPortStreamImpl(paramString, paramInt, paramBoolean, joinPoint);
      } 
      if (object != null && NetworkAspect.getNetworkHandler() != null && !HookConfig.disabled) {
        NetworkAspect.validateSocket(object);
        NetworkAspect.getNetworkHandler().onSocketAccess(object);
      } 
      return createHostPortStreamImpl(paramString, paramInt, paramBoolean, joinPoint);
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }
  
  /**
   * Entry point for getInputStream. The join point holds only the socket, and the advice may
   * return a wrapped stream in place of the socket's own.
   */
  @InterceptMethod
  public static InputStream getInputStream(Object socket) throws IOException {
    JoinPoint joinPoint = Factory.makeJP(jpGetInputStream, null, null, socket);
    return (InputStream)getInputStreamAdvice(socket, joinPoint, NetworkAspect.aspectOf(), null, joinPoint);
  }
  
  /**
   * Gets the socket's input stream through invokeObject with every array empty, because
   * getInputStream takes no parameters.
   */
  private static final InputStream getInputStreamImpl(Object socket, JoinPoint joinPoint) {
    boolean[] arrayOfBoolean = new boolean[0];
    byte[] arrayOfByte = new byte[0];
    char[] arrayOfChar = new char[0];
    short[] arrayOfShort = new short[0];
    int[] arrayOfInt = new int[0];
    long[] arrayOfLong = new long[0];
    float[] arrayOfFloat = new float[0];
    double[] arrayOfDouble = new double[0];
    Object[] arrayOfObject = new Object[0];
    return (InputStream)JniStubHelper.invokeObject(arrayOfObject, arrayOfBoolean, arrayOfByte, arrayOfChar, arrayOfShort, arrayOfInt, arrayOfLong, arrayOfFloat, arrayOfDouble);
  }
  
  /**
   * Unlike connect and create, the handler runs after the underlying call: the real stream is
   * fetched first and then, if handling is enabled, replaced by the handler's wrapper.
   */
  private static final Object getInputStreamAdvice(Object socket, JoinPoint joinPoint, NetworkAspect networkAspect, AroundClosure paramAroundClosure, JoinPoint paramJoinPoint) {
    try {
      AspectLogger.log("MDX-NetworkAspect", "networkInputOperation");
      Object[] arrayOfObject = paramJoinPoint.getArgs();
      Object object = null;
      // The socket is argument 0 here. If the join point were empty, object would stay null and
      // the null would still reach validateSocket when the guard passes.
      if (arrayOfObject.length > 0)
        object = arrayOfObject[0]; 
      // The stream is fetched even when the guard below fails. In that case this unwrapped stream
      // is returned as is.
      InputStream inputStream = getInputStreamImpl(socket, joinPoint);
      if (NetworkAspect.getNetworkHandler() != null && !HookConfig.disabled) {
        NetworkAspect.validateSocket(object);
        // The handler gets both the socket and the raw stream, and its return value becomes the
        // result, so callers read through whatever the handler returns.
        inputStream = NetworkAspect.getNetworkHandler().wrapInputStream(object, inputStream);
      } 
      return inputStream;
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }
  
  /**
   * Output counterpart of getInputStream, with its own static part and advice.
   */
  @InterceptMethod
  public static OutputStream getOutputStream(Object socket) throws IOException {
    JoinPoint joinPoint = Factory.makeJP(jpGetOutputStream, null, null, socket);
    return (OutputStream)getOutputStreamAdvice(socket, joinPoint, NetworkAspect.aspectOf(), null, joinPoint);
  }
  
  /**
   * Gets the socket's raw output stream with no packed arguments, just as getInputStreamImpl does
   * for input.
   */
  private static final OutputStream getOutputStreamImpl(Object socket, JoinPoint joinPoint) {
    boolean[] arrayOfBoolean = new boolean[0];
    byte[] arrayOfByte = new byte[0];
    char[] arrayOfChar = new char[0];
    short[] arrayOfShort = new short[0];
    int[] arrayOfInt = new int[0];
    long[] arrayOfLong = new long[0];
    float[] arrayOfFloat = new float[0];
    double[] arrayOfDouble = new double[0];
    Object[] arrayOfObject = new Object[0];
    return (OutputStream)JniStubHelper.invokeObject(arrayOfObject, arrayOfBoolean, arrayOfByte, arrayOfChar, arrayOfShort, arrayOfInt, arrayOfLong, arrayOfFloat, arrayOfDouble);
  }
  
  /**
   * Logs "networkOutputOperation", gets the real stream, and lets the handler wrap it when a
   * handler is set and hooks are not disabled.
   */
  private static final Object getOutputStreamAdvice(Object socket, JoinPoint joinPoint, NetworkAspect networkAspect, AroundClosure paramAroundClosure, JoinPoint paramJoinPoint) {
    try {
      AspectLogger.log("MDX-NetworkAspect", "networkOutputOperation");
      Object[] arrayOfObject = paramJoinPoint.getArgs();
      Object object = null;
      if (arrayOfObject.length > 0)
        object = arrayOfObject[0]; 
      OutputStream outputStream = getOutputStreamImpl(socket, joinPoint);
      if (NetworkAspect.getNetworkHandler() != null && !HookConfig.disabled) {
        NetworkAspect.validateSocket(object);
        // The wrapped stream replaces the raw one, so data written by callers passes through the
        // handler's stream first.
        outputStream = NetworkAspect.getNetworkHandler().wrapOutputStream(object, outputStream);
      } 
      return outputStream;
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }
  
  /**
   * Timed connect entry point. It routes through connectWithTimeoutAdvice, so the same checks as
   * the untimed connect run before connecting.
   */
  @InterceptMethod
  public static void connect(Object socket, SocketAddress paramSocketAddress, int paramInt) throws IOException {
    // With three arguments an explicit Object array is used; the one- and two-argument entry
    // points call the matching makeJP overloads instead. The timeout is boxed only for the join
    // point.
    JoinPoint joinPoint = Factory.makeJP(jpConnectTimeout, null, null, new Object[] { socket, paramSocketAddress, Conversions.intObject(paramInt) });
    connectWithTimeoutAdvice(socket, paramSocketAddress, paramInt, joinPoint, NetworkAspect.aspectOf(), null, joinPoint);
  }
  
  /**
   * Entry point for the host-with-local-binding constructor. Both ports are boxed for the join
   * point and passed unboxed to the advice.
   */
  @InterceptMethod
  public static java.net.Socket createObject(String paramString, int paramInt1, InetAddress paramInetAddress, int paramInt2) throws IOException {
    JoinPoint joinPoint = Factory.makeJP(jpCreateHostPortLocal, null, null, new Object[] { paramString, Conversions.intObject(paramInt1), paramInetAddress, Conversions.intObject(paramInt2) });
    return (java.net.Socket)createHostPortLocalAdvice(paramString, paramInt1, paramInetAddress, paramInt2, joinPoint, NetworkAspect.aspectOf(), null, joinPoint);
  }
  
  /**
   * Entry point for the host-with-flag constructor. Conversions.booleanObject boxes the flag for
   * the join point.
   */
  @InterceptMethod
  public static java.net.Socket createObject(String paramString, int paramInt, boolean paramBoolean) throws IOException {
    JoinPoint joinPoint = Factory.makeJP(jpCreateHostPortStream, null, null, new Object[] { paramString, Conversions.intObject(paramInt), Conversions.booleanObject(paramBoolean) });
    return (java.net.Socket)createHostPortStreamAdvice(paramString, paramInt, paramBoolean, joinPoint, NetworkAspect.aspectOf(), null, joinPoint);
  }
  
  /**
   * Entry point for createObject(InetAddress, int), built from the two-argument makeJP overload
   * like the host variant.
   */
  @InterceptMethod
  public static java.net.Socket createObject(InetAddress paramInetAddress, int paramInt) throws IOException {
    JoinPoint joinPoint = Factory.makeJP(jpCreateAddressPort, null, null, paramInetAddress, Conversions.intObject(paramInt));
    return (java.net.Socket)createAddressPortAdvice(paramInetAddress, paramInt, joinPoint, NetworkAspect.aspectOf(), null, joinPoint);
  }
  
  /**
   * Entry point for the four-argument address form. The arguments keep parameter order in the join
   * point: remote address, remote port, local address, local port.
   */
  @InterceptMethod
  public static java.net.Socket createObject(InetAddress paramInetAddress1, int paramInt1, InetAddress paramInetAddress2, int paramInt2) throws IOException {
    JoinPoint joinPoint = Factory.makeJP(jpCreateAddressPortLocal, null, null, new Object[] { paramInetAddress1, Conversions.intObject(paramInt1), paramInetAddress2, Conversions.intObject(paramInt2) });
    return (java.net.Socket)createAddressPortLocalAdvice(paramInetAddress1, paramInt1, paramInetAddress2, paramInt2, joinPoint, NetworkAspect.aspectOf(), null, joinPoint);
  }
  
  /**
   * Entry point for the address-with-flag form. It is routed to createAddressStreamAdvice, whose
   * check uses the boxed flag as the last argument.
   */
  @InterceptMethod
  public static java.net.Socket createObject(InetAddress paramInetAddress, int paramInt, boolean paramBoolean) throws IOException {
    JoinPoint joinPoint = Factory.makeJP(jpCreateAddressPortStream, null, null, new Object[] { paramInetAddress, Conversions.intObject(paramInt), Conversions.booleanObject(paramBoolean) });
    return (java.net.Socket)createAddressStreamAdvice(paramInetAddress, paramInt, paramBoolean, joinPoint, NetworkAspect.aspectOf(), null, joinPoint);
  }
  
  /**
   * From here on, each entry point calls JniStubHelper directly: no join point, no log entry and
   * no handler check. bind packs only the address, as objects [address].
   */
  @InterceptMethod
  public static void bind(Object socket, SocketAddress paramSocketAddress) throws IOException {
    boolean[] arrayOfBoolean = new boolean[0];
    byte[] arrayOfByte = new byte[0];
    char[] arrayOfChar = new char[0];
    short[] arrayOfShort = new short[0];
    int[] arrayOfInt = new int[0];
    long[] arrayOfLong = new long[0];
    float[] arrayOfFloat = new float[0];
    double[] arrayOfDouble = new double[0];
    Object[] arrayOfObject = new Object[1];
    arrayOfObject[0] = paramSocketAddress;
    JniStubHelper.invokeVoid(arrayOfObject, arrayOfBoolean, arrayOfByte, arrayOfChar, arrayOfShort, arrayOfInt, arrayOfLong, arrayOfFloat, arrayOfDouble);
  }
  
  /**
   * static synchronized locks on Socket.class, so close calls on different sockets are serialized
   * with each other and with the other static synchronized methods here.
   */
  @InterceptMethod
  public static synchronized void close(Object socket) throws IOException {
    boolean[] arrayOfBoolean = new boolean[0];
    byte[] arrayOfByte = new byte[0];
    char[] arrayOfChar = new char[0];
    short[] arrayOfShort = new short[0];
    int[] arrayOfInt = new int[0];
    long[] arrayOfLong = new long[0];
    float[] arrayOfFloat = new float[0];
    double[] arrayOfDouble = new double[0];
    Object[] arrayOfObject = new Object[0];
    JniStubHelper.invokeVoid(arrayOfObject, arrayOfBoolean, arrayOfByte, arrayOfChar, arrayOfShort, arrayOfInt, arrayOfLong, arrayOfFloat, arrayOfDouble);
  }
  
  /**
   * The no-argument constructor form. Every array is empty and the result is cast to
   * java.net.Socket; it does not pass through NetworkAspect.
   */
  @InterceptMethod
  public static java.net.Socket createObject() {
    boolean[] arrayOfBoolean = new boolean[0];
    byte[] arrayOfByte = new byte[0];
    char[] arrayOfChar = new char[0];
    short[] arrayOfShort = new short[0];
    int[] arrayOfInt = new int[0];
    long[] arrayOfLong = new long[0];
    float[] arrayOfFloat = new float[0];
    double[] arrayOfDouble = new double[0];
    Object[] arrayOfObject = new Object[0];
    return (java.net.Socket)JniStubHelper.invokeConstructor(arrayOfObject, arrayOfBoolean, arrayOfByte, arrayOfChar, arrayOfShort, arrayOfInt, arrayOfLong, arrayOfFloat, arrayOfDouble);
  }
  
  /**
   * Proxy form of the constructor: objects [proxy], and no checks before construction.
   */
  @InterceptMethod
  public static java.net.Socket createObject(Proxy paramProxy) {
    boolean[] arrayOfBoolean = new boolean[0];
    byte[] arrayOfByte = new byte[0];
    char[] arrayOfChar = new char[0];
    short[] arrayOfShort = new short[0];
    int[] arrayOfInt = new int[0];
    long[] arrayOfLong = new long[0];
    float[] arrayOfFloat = new float[0];
    double[] arrayOfDouble = new double[0];
    Object[] arrayOfObject = new Object[1];
    arrayOfObject[0] = paramProxy;
    return (java.net.Socket)JniStubHelper.invokeConstructor(arrayOfObject, arrayOfBoolean, arrayOfByte, arrayOfChar, arrayOfShort, arrayOfInt, arrayOfLong, arrayOfFloat, arrayOfDouble);
  }
  
  /**
   * Returns whatever invokeObject yields, cast to SocketChannel. A null result passes straight
   * through the cast.
   */
  @InterceptMethod
  public static SocketChannel getChannel(Object socket) {
    boolean[] arrayOfBoolean = new boolean[0];
    byte[] arrayOfByte = new byte[0];
    char[] arrayOfChar = new char[0];
    short[] arrayOfShort = new short[0];
    int[] arrayOfInt = new int[0];
    long[] arrayOfLong = new long[0];
    float[] arrayOfFloat = new float[0];
    double[] arrayOfDouble = new double[0];
    Object[] arrayOfObject = new Object[0];
    return (SocketChannel)JniStubHelper.invokeObject(arrayOfObject, arrayOfBoolean, arrayOfByte, arrayOfChar, arrayOfShort, arrayOfInt, arrayOfLong, arrayOfFloat, arrayOfDouble);
  }
  
  @InterceptMethod
  public static InetAddress getInetAddress(Object socket) {
    boolean[] arrayOfBoolean = new boolean[0];
    byte[] arrayOfByte = new byte[0];
    char[] arrayOfChar = new char[0];
    short[] arrayOfShort = new short[0];
    int[] arrayOfInt = new int[0];
    long[] arrayOfLong = new long[0];
    float[] arrayOfFloat = new float[0];
    double[] arrayOfDouble = new double[0];
    Object[] arrayOfObject = new Object[0];
    return (InetAddress)JniStubHelper.invokeObject(arrayOfObject, arrayOfBoolean, arrayOfByte, arrayOfChar, arrayOfShort, arrayOfInt, arrayOfLong, arrayOfFloat, arrayOfDouble);
  }
  
  /**
   * Boolean getters use invokeBoolean and int getters use invokeInt, so the return type comes
   * straight from the helper with no boxing or cast.
   */
  @InterceptMethod
  public static boolean getKeepAlive(Object socket) throws SocketException {
    boolean[] arrayOfBoolean = new boolean[0];
    byte[] arrayOfByte = new byte[0];
    char[] arrayOfChar = new char[0];
    short[] arrayOfShort = new short[0];
    int[] arrayOfInt = new int[0];
    long[] arrayOfLong = new long[0];
    float[] arrayOfFloat = new float[0];
    double[] arrayOfDouble = new double[0];
    Object[] arrayOfObject = new Object[0];
    return JniStubHelper.invokeBoolean(arrayOfObject, arrayOfBoolean, arrayOfByte, arrayOfChar, arrayOfShort, arrayOfInt, arrayOfLong, arrayOfFloat, arrayOfDouble);
  }
  
  @InterceptMethod
  public static InetAddress getLocalAddress(Object socket) {
    boolean[] arrayOfBoolean = new boolean[0];
    byte[] arrayOfByte = new byte[0];
    char[] arrayOfChar = new char[0];
    short[] arrayOfShort = new short[0];
    int[] arrayOfInt = new int[0];
    long[] arrayOfLong = new long[0];
    float[] arrayOfFloat = new float[0];
    double[] arrayOfDouble = new double[0];
    Object[] arrayOfObject = new Object[0];
    return (InetAddress)JniStubHelper.invokeObject(arrayOfObject, arrayOfBoolean, arrayOfByte, arrayOfChar, arrayOfShort, arrayOfInt, arrayOfLong, arrayOfFloat, arrayOfDouble);
  }
  
  /**
   * Int result read through invokeInt with no packed arguments.
   */
  @InterceptMethod
  public static int getLocalPort(Object socket) {
    boolean[] arrayOfBoolean = new boolean[0];
    byte[] arrayOfByte = new byte[0];
    char[] arrayOfChar = new char[0];
    short[] arrayOfShort = new short[0];
    int[] arrayOfInt = new int[0];
    long[] arrayOfLong = new long[0];
    float[] arrayOfFloat = new float[0];
    double[] arrayOfDouble = new double[0];
    Object[] arrayOfObject = new Object[0];
    return JniStubHelper.invokeInt(arrayOfObject, arrayOfBoolean, arrayOfByte, arrayOfChar, arrayOfShort, arrayOfInt, arrayOfLong, arrayOfFloat, arrayOfDouble);
  }
  
  @InterceptMethod
  public static SocketAddress getLocalSocketAddress(Object socket) {
    boolean[] arrayOfBoolean = new boolean[0];
    byte[] arrayOfByte = new byte[0];
    char[] arrayOfChar = new char[0];
    short[] arrayOfShort = new short[0];
    int[] arrayOfInt = new int[0];
    long[] arrayOfLong = new long[0];
    float[] arrayOfFloat = new float[0];
    double[] arrayOfDouble = new double[0];
    Object[] arrayOfObject = new Object[0];
    return (SocketAddress)JniStubHelper.invokeObject(arrayOfObject, arrayOfBoolean, arrayOfByte, arrayOfChar, arrayOfShort, arrayOfInt, arrayOfLong, arrayOfFloat, arrayOfDouble);
  }
  
  @InterceptMethod
  public static boolean getOOBInline(Object socket) throws SocketException {
    boolean[] arrayOfBoolean = new boolean[0];
    byte[] arrayOfByte = new byte[0];
    char[] arrayOfChar = new char[0];
    short[] arrayOfShort = new short[0];
    int[] arrayOfInt = new int[0];
    long[] arrayOfLong = new long[0];
    float[] arrayOfFloat = new float[0];
    double[] arrayOfDouble = new double[0];
    Object[] arrayOfObject = new Object[0];
    return JniStubHelper.invokeBoolean(arrayOfObject, arrayOfBoolean, arrayOfByte, arrayOfChar, arrayOfShort, arrayOfInt, arrayOfLong, arrayOfFloat, arrayOfDouble);
  }
  
  @InterceptMethod
  public static int getPort(Object socket) {
    boolean[] arrayOfBoolean = new boolean[0];
    byte[] arrayOfByte = new byte[0];
    char[] arrayOfChar = new char[0];
    short[] arrayOfShort = new short[0];
    int[] arrayOfInt = new int[0];
    long[] arrayOfLong = new long[0];
    float[] arrayOfFloat = new float[0];
    double[] arrayOfDouble = new double[0];
    Object[] arrayOfObject = new Object[0];
    return JniStubHelper.invokeInt(arrayOfObject, arrayOfBoolean, arrayOfByte, arrayOfChar, arrayOfShort, arrayOfInt, arrayOfLong, arrayOfFloat, arrayOfDouble);
  }
  
  /**
   * Shares the Socket.class lock with setReceiveBufferSize, so reads and writes of the receive
   * buffer size cannot interleave across threads in this class.
   */
  @InterceptMethod
  public static synchronized int getReceiveBufferSize(Object socket) throws SocketException {
    boolean[] arrayOfBoolean = new boolean[0];
    byte[] arrayOfByte = new byte[0];
    char[] arrayOfChar = new char[0];
    short[] arrayOfShort = new short[0];
    int[] arrayOfInt = new int[0];
    long[] arrayOfLong = new long[0];
    float[] arrayOfFloat = new float[0];
    double[] arrayOfDouble = new double[0];
    Object[] arrayOfObject = new Object[0];
    return JniStubHelper.invokeInt(arrayOfObject, arrayOfBoolean, arrayOfByte, arrayOfChar, arrayOfShort, arrayOfInt, arrayOfLong, arrayOfFloat, arrayOfDouble);
  }
  
  /**
   * Result cast to SocketAddress. Like the other getters, no handler is consulted.
   */
  @InterceptMethod
  public static SocketAddress getRemoteSocketAddress(Object socket) {
    boolean[] arrayOfBoolean = new boolean[0];
    byte[] arrayOfByte = new byte[0];
    char[] arrayOfChar = new char[0];
    short[] arrayOfShort = new short[0];
    int[] arrayOfInt = new int[0];
    long[] arrayOfLong = new long[0];
    float[] arrayOfFloat = new float[0];
    double[] arrayOfDouble = new double[0];
    Object[] arrayOfObject = new Object[0];
    return (SocketAddress)JniStubHelper.invokeObject(arrayOfObject, arrayOfBoolean, arrayOfByte, arrayOfChar, arrayOfShort, arrayOfInt, arrayOfLong, arrayOfFloat, arrayOfDouble);
  }
  
  @InterceptMethod
  public static boolean getReuseAddress(Object socket) throws SocketException {
    boolean[] arrayOfBoolean = new boolean[0];
    byte[] arrayOfByte = new byte[0];
    char[] arrayOfChar = new char[0];
    short[] arrayOfShort = new short[0];
    int[] arrayOfInt = new int[0];
    long[] arrayOfLong = new long[0];
    float[] arrayOfFloat = new float[0];
    double[] arrayOfDouble = new double[0];
    Object[] arrayOfObject = new Object[0];
    return JniStubHelper.invokeBoolean(arrayOfObject, arrayOfBoolean, arrayOfByte, arrayOfChar, arrayOfShort, arrayOfInt, arrayOfLong, arrayOfFloat, arrayOfDouble);
  }
  
  @InterceptMethod
  public static synchronized int getSendBufferSize(Object socket) throws SocketException {
    boolean[] arrayOfBoolean = new boolean[0];
    byte[] arrayOfByte = new byte[0];
    char[] arrayOfChar = new char[0];
    short[] arrayOfShort = new short[0];
    int[] arrayOfInt = new int[0];
    long[] arrayOfLong = new long[0];
    float[] arrayOfFloat = new float[0];
    double[] arrayOfDouble = new double[0];
    Object[] arrayOfObject = new Object[0];
    return JniStubHelper.invokeInt(arrayOfObject, arrayOfBoolean, arrayOfByte, arrayOfChar, arrayOfShort, arrayOfInt, arrayOfLong, arrayOfFloat, arrayOfDouble);
  }
  
  @InterceptMethod
  public static int getSoLinger(Object socket) throws SocketException {
    boolean[] arrayOfBoolean = new boolean[0];
    byte[] arrayOfByte = new byte[0];
    char[] arrayOfChar = new char[0];
    short[] arrayOfShort = new short[0];
    int[] arrayOfInt = new int[0];
    long[] arrayOfLong = new long[0];
    float[] arrayOfFloat = new float[0];
    double[] arrayOfDouble = new double[0];
    Object[] arrayOfObject = new Object[0];
    return JniStubHelper.invokeInt(arrayOfObject, arrayOfBoolean, arrayOfByte, arrayOfChar, arrayOfShort, arrayOfInt, arrayOfLong, arrayOfFloat, arrayOfDouble);
  }
  
  /**
   * Synchronized like setSoTimeout, so a timeout read waits for any timeout write running on
   * another thread.
   */
  @InterceptMethod
  public static synchronized int getSoTimeout(Object socket) throws SocketException {
    boolean[] arrayOfBoolean = new boolean[0];
    byte[] arrayOfByte = new byte[0];
    char[] arrayOfChar = new char[0];
    short[] arrayOfShort = new short[0];
    int[] arrayOfInt = new int[0];
    long[] arrayOfLong = new long[0];
    float[] arrayOfFloat = new float[0];
    double[] arrayOfDouble = new double[0];
    Object[] arrayOfObject = new Object[0];
    return JniStubHelper.invokeInt(arrayOfObject, arrayOfBoolean, arrayOfByte, arrayOfChar, arrayOfShort, arrayOfInt, arrayOfLong, arrayOfFloat, arrayOfDouble);
  }
  
  @InterceptMethod
  public static boolean getTcpNoDelay(Object socket) throws SocketException {
    boolean[] arrayOfBoolean = new boolean[0];
    byte[] arrayOfByte = new byte[0];
    char[] arrayOfChar = new char[0];
    short[] arrayOfShort = new short[0];
    int[] arrayOfInt = new int[0];
    long[] arrayOfLong = new long[0];
    float[] arrayOfFloat = new float[0];
    double[] arrayOfDouble = new double[0];
    Object[] arrayOfObject = new Object[0];
    return JniStubHelper.invokeBoolean(arrayOfObject, arrayOfBoolean, arrayOfByte, arrayOfChar, arrayOfShort, arrayOfInt, arrayOfLong, arrayOfFloat, arrayOfDouble);
  }
  
  @InterceptMethod
  public static int getTrafficClass(Object socket) throws SocketException {
    boolean[] arrayOfBoolean = new boolean[0];
    byte[] arrayOfByte = new byte[0];
    char[] arrayOfChar = new char[0];
    short[] arrayOfShort = new short[0];
    int[] arrayOfInt = new int[0];
    long[] arrayOfLong = new long[0];
    float[] arrayOfFloat = new float[0];
    double[] arrayOfDouble = new double[0];
    Object[] arrayOfObject = new Object[0];
    return JniStubHelper.invokeInt(arrayOfObject, arrayOfBoolean, arrayOfByte, arrayOfChar, arrayOfShort, arrayOfInt, arrayOfLong, arrayOfFloat, arrayOfDouble);
  }
  
  @InterceptMethod
  public static boolean isBound(Object socket) {
    boolean[] arrayOfBoolean = new boolean[0];
    byte[] arrayOfByte = new byte[0];
    char[] arrayOfChar = new char[0];
    short[] arrayOfShort = new short[0];
    int[] arrayOfInt = new int[0];
    long[] arrayOfLong = new long[0];
    float[] arrayOfFloat = new float[0];
    double[] arrayOfDouble = new double[0];
    Object[] arrayOfObject = new Object[0];
    return JniStubHelper.invokeBoolean(arrayOfObject, arrayOfBoolean, arrayOfByte, arrayOfChar, arrayOfShort, arrayOfInt, arrayOfLong, arrayOfFloat, arrayOfDouble);
  }
  
  @InterceptMethod
  public static boolean isClosed(Object socket) {
    boolean[] arrayOfBoolean = new boolean[0];
    byte[] arrayOfByte = new byte[0];
    char[] arrayOfChar = new char[0];
    short[] arrayOfShort = new short[0];
    int[] arrayOfInt = new int[0];
    long[] arrayOfLong = new long[0];
    float[] arrayOfFloat = new float[0];
    double[] arrayOfDouble = new double[0];
    Object[] arrayOfObject = new Object[0];
    return JniStubHelper.invokeBoolean(arrayOfObject, arrayOfBoolean, arrayOfByte, arrayOfChar, arrayOfShort, arrayOfInt, arrayOfLong, arrayOfFloat, arrayOfDouble);
  }
  
  @InterceptMethod
  public static boolean isConnected(Object socket) {
    boolean[] arrayOfBoolean = new boolean[0];
    byte[] arrayOfByte = new byte[0];
    char[] arrayOfChar = new char[0];
    short[] arrayOfShort = new short[0];
    int[] arrayOfInt = new int[0];
    long[] arrayOfLong = new long[0];
    float[] arrayOfFloat = new float[0];
    double[] arrayOfDouble = new double[0];
    Object[] arrayOfObject = new Object[0];
    return JniStubHelper.invokeBoolean(arrayOfObject, arrayOfBoolean, arrayOfByte, arrayOfChar, arrayOfShort, arrayOfInt, arrayOfLong, arrayOfFloat, arrayOfDouble);
  }
  
  @InterceptMethod
  public static boolean isInputShutdown(Object socket) {
    boolean[] arrayOfBoolean = new boolean[0];
    byte[] arrayOfByte = new byte[0];
    char[] arrayOfChar = new char[0];
    short[] arrayOfShort = new short[0];
    int[] arrayOfInt = new int[0];
    long[] arrayOfLong = new long[0];
    float[] arrayOfFloat = new float[0];
    double[] arrayOfDouble = new double[0];
    Object[] arrayOfObject = new Object[0];
    return JniStubHelper.invokeBoolean(arrayOfObject, arrayOfBoolean, arrayOfByte, arrayOfChar, arrayOfShort, arrayOfInt, arrayOfLong, arrayOfFloat, arrayOfDouble);
  }
  
  @InterceptMethod
  public static boolean isOutputShutdown(Object socket) {
    boolean[] arrayOfBoolean = new boolean[0];
    byte[] arrayOfByte = new byte[0];
    char[] arrayOfChar = new char[0];
    short[] arrayOfShort = new short[0];
    int[] arrayOfInt = new int[0];
    long[] arrayOfLong = new long[0];
    float[] arrayOfFloat = new float[0];
    double[] arrayOfDouble = new double[0];
    Object[] arrayOfObject = new Object[0];
    return JniStubHelper.invokeBoolean(arrayOfObject, arrayOfBoolean, arrayOfByte, arrayOfChar, arrayOfShort, arrayOfInt, arrayOfLong, arrayOfFloat, arrayOfDouble);
  }
  
  /**
   * The urgent byte travels in the int array: sendUrgentData(s, 65) packs ints [65].
   */
  @InterceptMethod
  public static void sendUrgentData(Object socket, int paramInt) throws IOException {
    Object[] arrayOfObject = new Object[0];
    boolean[] arrayOfBoolean = new boolean[0];
    byte[] arrayOfByte = new byte[0];
    char[] arrayOfChar = new char[0];
    short[] arrayOfShort = new short[0];
    int[] arrayOfInt = new int[1];
    long[] arrayOfLong = new long[0];
    float[] arrayOfFloat = new float[0];
    double[] arrayOfDouble = new double[0];
    arrayOfInt[0] = paramInt;
    JniStubHelper.invokeVoid(arrayOfObject, arrayOfBoolean, arrayOfByte, arrayOfChar, arrayOfShort, arrayOfInt, arrayOfLong, arrayOfFloat, arrayOfDouble);
  }
  
  /**
   * Single-flag setter: booleans [flag], all other arrays empty. setOOBInline, setReuseAddress and
   * setTcpNoDelay use the same layout.
   */
  @InterceptMethod
  public static void setKeepAlive(Object socket, boolean paramBoolean) throws SocketException {
    Object[] arrayOfObject = new Object[0];
    boolean[] arrayOfBoolean = new boolean[1];
    byte[] arrayOfByte = new byte[0];
    char[] arrayOfChar = new char[0];
    short[] arrayOfShort = new short[0];
    int[] arrayOfInt = new int[0];
    long[] arrayOfLong = new long[0];
    float[] arrayOfFloat = new float[0];
    double[] arrayOfDouble = new double[0];
    arrayOfBoolean[0] = paramBoolean;
    JniStubHelper.invokeVoid(arrayOfObject, arrayOfBoolean, arrayOfByte, arrayOfChar, arrayOfShort, arrayOfInt, arrayOfLong, arrayOfFloat, arrayOfDouble);
  }
  
  @InterceptMethod
  public static void setOOBInline(Object socket, boolean paramBoolean) throws SocketException {
    Object[] arrayOfObject = new Object[0];
    boolean[] arrayOfBoolean = new boolean[1];
    byte[] arrayOfByte = new byte[0];
    char[] arrayOfChar = new char[0];
    short[] arrayOfShort = new short[0];
    int[] arrayOfInt = new int[0];
    long[] arrayOfLong = new long[0];
    float[] arrayOfFloat = new float[0];
    double[] arrayOfDouble = new double[0];
    arrayOfBoolean[0] = paramBoolean;
    JniStubHelper.invokeVoid(arrayOfObject, arrayOfBoolean, arrayOfByte, arrayOfChar, arrayOfShort, arrayOfInt, arrayOfLong, arrayOfFloat, arrayOfDouble);
  }
  
  /**
   * The three preferences go into the int array in parameter order. For (s, 1, 2, 0) it packs ints
   * [1, 2, 0], so swapping parameters here would swap their meaning for the helper.
   */
  @InterceptMethod
  public static void setPerformancePreferences(Object socket, int paramInt1, int paramInt2, int paramInt3) {
    Object[] arrayOfObject = new Object[0];
    boolean[] arrayOfBoolean = new boolean[0];
    byte[] arrayOfByte = new byte[0];
    char[] arrayOfChar = new char[0];
    short[] arrayOfShort = new short[0];
    int[] arrayOfInt = new int[3];
    long[] arrayOfLong = new long[0];
    float[] arrayOfFloat = new float[0];
    double[] arrayOfDouble = new double[0];
    arrayOfInt[0] = paramInt1;
    arrayOfInt[1] = paramInt2;
    arrayOfInt[2] = paramInt3;
    JniStubHelper.invokeVoid(arrayOfObject, arrayOfBoolean, arrayOfByte, arrayOfChar, arrayOfShort, arrayOfInt, arrayOfLong, arrayOfFloat, arrayOfDouble);
  }
  
  /**
   * The size travels as ints [size]. This is static synchronized, so it takes the same class lock
   * as getReceiveBufferSize.
   */
  @InterceptMethod
  public static synchronized void setReceiveBufferSize(Object socket, int paramInt) throws SocketException {
    Object[] arrayOfObject = new Object[0];
    boolean[] arrayOfBoolean = new boolean[0];
    byte[] arrayOfByte = new byte[0];
    char[] arrayOfChar = new char[0];
    short[] arrayOfShort = new short[0];
    int[] arrayOfInt = new int[1];
    long[] arrayOfLong = new long[0];
    float[] arrayOfFloat = new float[0];
    double[] arrayOfDouble = new double[0];
    arrayOfInt[0] = paramInt;
    JniStubHelper.invokeVoid(arrayOfObject, arrayOfBoolean, arrayOfByte, arrayOfChar, arrayOfShort, arrayOfInt, arrayOfLong, arrayOfFloat, arrayOfDouble);
  }
  
  @InterceptMethod
  public static void setReuseAddress(Object socket, boolean paramBoolean) throws SocketException {
    Object[] arrayOfObject = new Object[0];
    boolean[] arrayOfBoolean = new boolean[1];
    byte[] arrayOfByte = new byte[0];
    char[] arrayOfChar = new char[0];
    short[] arrayOfShort = new short[0];
    int[] arrayOfInt = new int[0];
    long[] arrayOfLong = new long[0];
    float[] arrayOfFloat = new float[0];
    double[] arrayOfDouble = new double[0];
    arrayOfBoolean[0] = paramBoolean;
    JniStubHelper.invokeVoid(arrayOfObject, arrayOfBoolean, arrayOfByte, arrayOfChar, arrayOfShort, arrayOfInt, arrayOfLong, arrayOfFloat, arrayOfDouble);
  }
  
  @InterceptMethod
  public static synchronized void setSendBufferSize(Object socket, int paramInt) throws SocketException {
    Object[] arrayOfObject = new Object[0];
    boolean[] arrayOfBoolean = new boolean[0];
    byte[] arrayOfByte = new byte[0];
    char[] arrayOfChar = new char[0];
    short[] arrayOfShort = new short[0];
    int[] arrayOfInt = new int[1];
    long[] arrayOfLong = new long[0];
    float[] arrayOfFloat = new float[0];
    double[] arrayOfDouble = new double[0];
    arrayOfInt[0] = paramInt;
    JniStubHelper.invokeVoid(arrayOfObject, arrayOfBoolean, arrayOfByte, arrayOfChar, arrayOfShort, arrayOfInt, arrayOfLong, arrayOfFloat, arrayOfDouble);
  }
  
  /**
   * Mixed primitive kinds go in separate arrays: setSoLinger(s, true, 30) packs booleans [true]
   * and ints [30], and the helper must read the flag and the value from their own arrays.
   */
  @InterceptMethod
  public static void setSoLinger(Object socket, boolean paramBoolean, int paramInt) throws SocketException {
    Object[] arrayOfObject = new Object[0];
    boolean[] arrayOfBoolean = new boolean[1];
    byte[] arrayOfByte = new byte[0];
    char[] arrayOfChar = new char[0];
    short[] arrayOfShort = new short[0];
    int[] arrayOfInt = new int[1];
    long[] arrayOfLong = new long[0];
    float[] arrayOfFloat = new float[0];
    double[] arrayOfDouble = new double[0];
    arrayOfBoolean[0] = paramBoolean;
    arrayOfInt[0] = paramInt;
    JniStubHelper.invokeVoid(arrayOfObject, arrayOfBoolean, arrayOfByte, arrayOfChar, arrayOfShort, arrayOfInt, arrayOfLong, arrayOfFloat, arrayOfDouble);
  }
  
  /**
   * Timeout as ints [timeout], under the Socket.class lock shared with getSoTimeout.
   */
  @InterceptMethod
  public static synchronized void setSoTimeout(Object socket, int paramInt) throws SocketException {
    Object[] arrayOfObject = new Object[0];
    boolean[] arrayOfBoolean = new boolean[0];
    byte[] arrayOfByte = new byte[0];
    char[] arrayOfChar = new char[0];
    short[] arrayOfShort = new short[0];
    int[] arrayOfInt = new int[1];
    long[] arrayOfLong = new long[0];
    float[] arrayOfFloat = new float[0];
    double[] arrayOfDouble = new double[0];
    arrayOfInt[0] = paramInt;
    JniStubHelper.invokeVoid(arrayOfObject, arrayOfBoolean, arrayOfByte, arrayOfChar, arrayOfShort, arrayOfInt, arrayOfLong, arrayOfFloat, arrayOfDouble);
  }
  
  /**
   * Takes no socket because the factory is class-wide. It is synchronized on the same class lock
   * and packs the factory as objects [factory].
   */
  @InterceptMethod
  public static synchronized void setSocketImplFactory(SocketImplFactory paramSocketImplFactory) throws IOException {
    boolean[] arrayOfBoolean = new boolean[0];
    byte[] arrayOfByte = new byte[0];
    char[] arrayOfChar = new char[0];
    short[] arrayOfShort = new short[0];
    int[] arrayOfInt = new int[0];
    long[] arrayOfLong = new long[0];
    float[] arrayOfFloat = new float[0];
    double[] arrayOfDouble = new double[0];
    Object[] arrayOfObject = new Object[1];
    arrayOfObject[0] = paramSocketImplFactory;
    JniStubHelper.invokeVoid(arrayOfObject, arrayOfBoolean, arrayOfByte, arrayOfChar, arrayOfShort, arrayOfInt, arrayOfLong, arrayOfFloat, arrayOfDouble);
  }
  
  @InterceptMethod
  public static void setTcpNoDelay(Object socket, boolean paramBoolean) throws SocketException {
    Object[] arrayOfObject = new Object[0];
    boolean[] arrayOfBoolean = new boolean[1];
    byte[] arrayOfByte = new byte[0];
    char[] arrayOfChar = new char[0];
    short[] arrayOfShort = new short[0];
    int[] arrayOfInt = new int[0];
    long[] arrayOfLong = new long[0];
    float[] arrayOfFloat = new float[0];
    double[] arrayOfDouble = new double[0];
    arrayOfBoolean[0] = paramBoolean;
    JniStubHelper.invokeVoid(arrayOfObject, arrayOfBoolean, arrayOfByte, arrayOfChar, arrayOfShort, arrayOfInt, arrayOfLong, arrayOfFloat, arrayOfDouble);
  }
  
  @InterceptMethod
  public static void setTrafficClass(Object socket, int paramInt) throws SocketException {
    Object[] arrayOfObject = new Object[0];
    boolean[] arrayOfBoolean = new boolean[0];
    byte[] arrayOfByte = new byte[0];
    char[] arrayOfChar = new char[0];
    short[] arrayOfShort = new short[0];
    int[] arrayOfInt = new int[1];
    long[] arrayOfLong = new long[0];
    float[] arrayOfFloat = new float[0];
    double[] arrayOfDouble = new double[0];
    arrayOfInt[0] = paramInt;
    JniStubHelper.invokeVoid(arrayOfObject, arrayOfBoolean, arrayOfByte, arrayOfChar, arrayOfShort, arrayOfInt, arrayOfLong, arrayOfFloat, arrayOfDouble);
  }
  
  /**
   * No arguments are packed; the call goes straight to invokeVoid. shutdownOutput below has the
   * same shape.
   */
  @InterceptMethod
  public static void shutdownInput(Object socket) throws IOException {
    boolean[] arrayOfBoolean = new boolean[0];
    byte[] arrayOfByte = new byte[0];
    char[] arrayOfChar = new char[0];
    short[] arrayOfShort = new short[0];
    int[] arrayOfInt = new int[0];
    long[] arrayOfLong = new long[0];
    float[] arrayOfFloat = new float[0];
    double[] arrayOfDouble = new double[0];
    Object[] arrayOfObject = new Object[0];
    JniStubHelper.invokeVoid(arrayOfObject, arrayOfBoolean, arrayOfByte, arrayOfChar, arrayOfShort, arrayOfInt, arrayOfLong, arrayOfFloat, arrayOfDouble);
  }
  
  @InterceptMethod
  public static void shutdownOutput(Object socket) throws IOException {
    boolean[] arrayOfBoolean = new boolean[0];
    byte[] arrayOfByte = new byte[0];
    char[] arrayOfChar = new char[0];
    short[] arrayOfShort = new short[0];
    int[] arrayOfInt = new int[0];
    long[] arrayOfLong = new long[0];
    float[] arrayOfFloat = new float[0];
    double[] arrayOfDouble = new double[0];
    Object[] arrayOfObject = new Object[0];
    JniStubHelper.invokeVoid(arrayOfObject, arrayOfBoolean, arrayOfByte, arrayOfChar, arrayOfShort, arrayOfInt, arrayOfLong, arrayOfFloat, arrayOfDouble);
  }
  
  /**
   * The string comes from invokeObject cast to String, so this method adds no formatting of its
   * own.
   */
  @InterceptMethod
  public static String toString(Object socket) {
    boolean[] arrayOfBoolean = new boolean[0];
    byte[] arrayOfByte = new byte[0];
    char[] arrayOfChar = new char[0];
    short[] arrayOfShort = new short[0];
    int[] arrayOfInt = new int[0];
    long[] arrayOfLong = new long[0];
    float[] arrayOfFloat = new float[0];
    double[] arrayOfDouble = new double[0];
    Object[] arrayOfObject = new Object[0];
    return (String)JniStubHelper.invokeObject(arrayOfObject, arrayOfBoolean, arrayOfByte, arrayOfChar, arrayOfShort, arrayOfInt, arrayOfLong, arrayOfFloat, arrayOfDouble);
  }
  
  // Rethrows any throwable, checked or not, without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is unchecked and erased, so no ClassCastException occurs and checked
    // exceptions pass through. Declaring RuntimeException as the return type lets callers write
    // throw sneakyThrow(t) and end the method.
    throw (T) thrown;
  }
}
