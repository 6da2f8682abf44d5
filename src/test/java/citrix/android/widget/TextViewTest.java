/*
 * Checks that the static TextView.setCustomSelectionActionModeCallback consults the handler
 * installed in TextViewAspect. A handler answering new HookResult(false, null) leaves the view's
 * callback unset, while setting HookConfig.hooksDisabled makes the same call store the callback on
 * the view.
 */
package citrix.android.widget;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import com.pelvaro.APIContainment.aspects.TextViewAspect;
import com.pelvaro.mdx.hooks.HookConfig;
import com.pelvaro.mdx.hooks.HookHandler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A handler that refuses the call keeps a text view's selection callback unset, unless hooks are disabled. */
@RunWith(RobolectricTestRunner.class)
public class TextViewTest {

    /**
     * A callback whose methods do nothing; the test only compares it by identity.
     */
    private final ActionMode.Callback callback = new ActionMode.Callback() {
        @Override public boolean onCreateActionMode(ActionMode mode, Menu menu) { return false; }
        @Override public boolean onPrepareActionMode(ActionMode mode, Menu menu) { return false; }
        @Override public boolean onActionItemClicked(ActionMode mode, MenuItem item) { return false; }
        @Override public void onDestroyActionMode(ActionMode mode) { }
    };

    @After
    public void tearDown() {
        // The handler and hooksDisabled are static and outlive this test, so both are reset here,
        // or the next test would still see them.
        TextViewAspect.setHandler(null);
        HookConfig.hooksDisabled = false;
    }

    @Test
    public void refusingHandlerKeepsTheCallbackUnsetUntilHooksAreDisabled() {
        TextViewAspect.setHandler(new HookHandler() {
            @Override
            public HookResult onSetCustomSelectionActionModeCallback(Object textView, ActionMode.Callback cb) {
                return new HookResult(false, null);
            }
        });
        android.widget.TextView view = TextView.createObject(RuntimeEnvironment.getApplication());

        // The refusing handler is consulted, so the view keeps its null default.
        TextView.setCustomSelectionActionModeCallback(view, callback);
        assertNull(view.getCustomSelectionActionModeCallback());

        // With hooks disabled, the handler is bypassed and the view holds the very callback object
        // passed in.
        HookConfig.hooksDisabled = true;
        TextView.setCustomSelectionActionModeCallback(view, callback);
        assertSame(callback, view.getCustomSelectionActionModeCallback());
    }
}
