package citrix.java.net;

/**
 * Counterpart of {@link java.net.DatagramSocket}, the base of {@link MulticastSocket}. The code
 * calls none of its own members.
 */
public class DatagramSocket {
}
