/*
 * Checks the static Socket.createObject, connect and getInputStream counterparts against a
 * loopback server socket. With a handler installed in NetworkAspect, connect passes the target
 * address to register, and getInputStream returns the handler's wrapped stream. With
 * HookConfig.hooksDisabled set, nothing is registered and the socket's own stream comes back.
 * setUp installs the handler; tearDown removes it and clears the flag, since both are static.
 */
package citrix.java.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.pelvaro.APIContainment.aspects.NetworkAspect;
import com.pelvaro.mdx.hooks.HookConfig;
import com.pelvaro.mdx.hooks.HookHandler;

import java.io.FilterInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The socket counterparts report to the network aspect's installed handler, unless hooks are disabled. */
@RunWith(RobolectricTestRunner.class)
public class SocketTest {

    /**
     * Collects each target that the handler's register receives, so tests can count and identify
     * them.
     */
    private final List<Object> registered = new ArrayList<>();
    private final HookHandler handler = new HookHandler() {
        @Override
        public void register(Object target) {
            registered.add(target);
        }

        @Override
        public InputStream wrapInput(Object socket, InputStream in) {
            // An anonymous FilterInputStream subclass, so a wrapped stream can be told apart by
            // its type.
            return new FilterInputStream(in) { };
        }
    };
    private java.net.ServerSocket server;
    private InetSocketAddress address;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 1 suits the single connection
        // each test makes.
        server = new java.net.ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        address = new InetSocketAddress("127.0.0.1", server.getLocalPort());
        NetworkAspect.setHandler(handler);
    }

    @After
    public void tearDown() throws Exception {
        NetworkAspect.setHandler(null);
        HookConfig.hooksDisabled = false;
        server.close();
    }

    @Test
    public void connectIsReportedToTheInstalledHandler() throws Exception {
        java.net.Socket socket = Socket.createObject();
        Socket.connect(socket, address);
        try (java.net.Socket accepted = server.accept()) {
            assertTrue(socket.isConnected());
            assertEquals(1, registered.size());
            // register received the same address object that was passed to connect.
            assertSame(address, registered.get(0));
            assertTrue(Socket.getInputStream(socket) instanceof FilterInputStream);
        } finally {
            socket.close();
        }
    }

    @Test
    public void disabledHooksConnectWithoutReporting() throws Exception {
        HookConfig.hooksDisabled = true;
        java.net.Socket socket = Socket.createObject();
        Socket.connect(socket, address);
        try (java.net.Socket accepted = server.accept()) {
            assertTrue(socket.isConnected());
            assertTrue(registered.isEmpty());
            // Unwrapped: the counterpart hands back the socket's own stream.
            assertSame(socket.getInputStream(), Socket.getInputStream(socket));
        } finally {
            socket.close();
        }
    }
}
