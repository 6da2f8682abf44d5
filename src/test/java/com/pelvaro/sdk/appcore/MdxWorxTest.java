/*
 * Exercises MdxWorx's policy store and listeners, and the MDXDictionary save, edit and delete
 * path. setUp resets the SDK statics and builds a MamSdk so MdxWorx has an SDK to work through.
 * Listeners are Messengers whose handler runs on the main looper and copies each message into
 * received. Delivery is posted rather than immediate, so tests idle the looper before reading the
 * list.
 */
package com.pelvaro.sdk.appcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.pelvaro.mdx.common.MDXDictionary;
import com.pelvaro.sdk.SdkTestState;
import com.pelvaro.sdk.appcore.api.MamSdk;
import com.pelvaro.sdk.appcore.model.MdxWorx;
import com.pelvaro.sdk.mamservices.exception.MAMServicesException;
import com.pelvaro.sdk.securestorage.api.SecureStorageAPI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The rules of MdxWorx that the app relies on: policies, their listeners, dictionaries. */
@RunWith(RobolectricTestRunner.class)
public class MdxWorxTest
{
    private Application app;
    /**
     * Shared by every recorder in a test. JUnit creates a new test instance for each method, so
     * the list starts empty each time.
     */
    private final List<Message> received = new ArrayList<>();

    @Before
    public void setUp()
    {
        SdkTestState.reset();
        app = RuntimeEnvironment.getApplication();
        MamSdk.getInstance(app, null);
    }

    private Messenger recorder()
    {
        return new Messenger(new Handler(Looper.getMainLooper())
        {
            @Override
            public void handleMessage(Message msg)
            {
                // A copy is needed because the looper recycles the delivered Message after
                // handleMessage returns. Keeping msg itself would keep an object that gets reused.
                Message copy = Message.obtain();
                copy.what = msg.what;
                copy.setData(msg.getData());
                received.add(copy);
            }
        });
    }

    @Test
    public void firstPolicySetReachesEveryListenerThenOnlyChangesDo()
    {
        MdxWorx.setPolicyChangeMessenger("A", recorder());
        MdxWorx.setPolicyChangeMessenger("B", recorder());

        // The first setPolicies notifies every listener once, with a null oldValue. A's message
        // carries 1, while B's policy is absent and its newValue is null.
        MdxWorx.setPolicies(app, "<policies><policy name=\"A\">1</policy></policies>");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, received.size());
        for (Message message : received)
        {
            Bundle data = message.getData();
            assertNull(data.getString("oldValue"));
            assertEquals("A".equals(data.getString("policyName")) ? "1" : null, data.getString("newValue"));
        }

        received.clear();
        // After the first set, a single setPolicy reaches only A's listener, with old value 1 and
        // new value 2, and the stored value becomes 2.
        MdxWorx.setPolicy("A", "2");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());
        assertEquals("A", received.get(0).getData().getString("policyName"));
        assertEquals("1", received.get(0).getData().getString("oldValue"));
        assertEquals("2", received.get(0).getData().getString("newValue"));
        assertEquals("2", MdxWorx.getPolicyValue(app, "A"));
    }

    @Test
    public void securePolicyCannotBeSet()
    {
        // setPolicies accepts this policy. The single-policy setter then throws
        // MAMServicesException and leaves the stored value unchanged.
        MdxWorx.setPolicies(app, "<policies><policy name=\"MvpnNetworkAccess\">MvpnNetworkAccessUnrestricted</policy></policies>");
        try
        {
            MdxWorx.setPolicy("MvpnNetworkAccess", "MvpnNetworkAccessTunneledWebSSO");
            fail("A secure policy was set");
        }
        catch (MAMServicesException expected)
        {
            // refused
        }
        assertEquals("MvpnNetworkAccessUnrestricted", MdxWorx.getPolicyValue(app, "MvpnNetworkAccess"));
    }

    @Test
    public void secureBrowseNeedsTheExactPolicyValue()
    {
        // This value differs from the accepted one only by a trailing x. The false result shows
        // the match is exact, not a prefix test.
        MdxWorx.setPolicies(app, "<policies><policy name=\"MamSdkMvpnNetworkAccess\">MvpnNetworkAccessTunneledWebSSOx</policy></policies>");
        assertFalse(MdxWorx.isSBEnabled());
        MdxWorx.setPolicies(app, "<policies><policy name=\"MamSdkMvpnNetworkAccess\">MvpnNetworkAccessTunneledWebSSO</policy></policies>");
        assertTrue(MdxWorx.isSBEnabled());
    }

    @Test
    public void dictionaryIsSavedFoundAndDeletedWithNotices()
    {
        // Notifications for this dictionary name are registered before the first save, so all
        // three changes are recorded.
        MDXDictionary.startNotification(app, "MDXUserDictionary", recorder());
        Bundle user = new Bundle();
        user.putString("UserName", "alice");
        user.putBoolean("SharedDeviceEnabled", true);

        // The constructor's last argument comes back as sequence, 3 here.
        assertTrue(MdxWorx.saveDictionary(app, new MDXDictionary("MDXUserDictionary", user, 3)));
        MDXDictionary found = MDXDictionary.find(app, "MDXUserDictionary");
        assertEquals("alice", found.bundle.getString("UserName"));
        assertTrue(found.bundle.getBoolean("SharedDeviceEnabled"));
        assertEquals(3, found.sequence);

        user.putString("UserName", "bob");
        // Editing with sequence 4 sends a change notice. Deleting then makes find return null.
        assertTrue(MdxWorx.editDictionary(app, new MDXDictionary("MDXUserDictionary", user, 4)));
        assertTrue(MdxWorx.deleteDictionary(app, "MDXUserDictionary"));
        assertNull(MDXDictionary.find(app, "MDXUserDictionary"));

        // Notices arrive only once the main looper is idled, in the order created, changed,
        // deleted.
        shadowOf(Looper.getMainLooper()).idle();
        List<Integer> events = new ArrayList<>();
        for (Message message : received)
        {
            events.add(message.what);
        }
        assertEquals(List.of(SecureStorageAPI.SECURE_DATA_CREATED, SecureStorageAPI.SECURE_DATA_CHANGED,
                SecureStorageAPI.SECURE_DATA_DELETED), events);
    }
}
