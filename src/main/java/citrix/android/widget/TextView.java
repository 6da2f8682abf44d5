/*
 * Static wrappers for platform TextView calls: getting or setting a custom insertion or selection
 * action-mode callback first consults the TextViewAspect handler, and the createObject overloads
 * just construct a platform TextView. Each intercepted call runs in three steps: the public method
 * fetches the aspect instance, the Advice method asks the hook, and the Body method makes the real
 * call on the target cast to android.widget.TextView. The hook is skipped when no handler is set
 * or HookConfig.hooksDisabled is true. A HookResult whose proceed flag is false replaces the real
 * call with its returnValue.
 */
package citrix.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.ActionMode.Callback;
import android.widget.RemoteViews;

import citrix.InterceptMethod;
import citrix.android.view.View;

import com.pelvaro.APIContainment.aspects.TextViewAspect;
import com.pelvaro.mdx.hooks.HookConfig;
import com.pelvaro.mdx.hooks.HookHandler;

import org.aspectj.runtime.internal.AroundClosure;

@RemoteViews.RemoteView
public class TextView extends View {
	
	public static final int AUTO_SIZE_TEXT_TYPE_NONE = 0;
	public static final int AUTO_SIZE_TEXT_TYPE_UNIFORM = 1;
	
	@InterceptMethod
	public static Callback getCustomInsertionActionModeCallback(Object thiz) {
		TextViewAspect aspectOf = TextViewAspect.aspectOf();
		
		// The same object goes in as both thiz and target; the advice and body act on target.
		return (Callback) getCustomInsertionActionModeCallbackAdvice(thiz, aspectOf, thiz, null);
		
	}
	
	private final static ActionMode.Callback getCustomInsertionActionModeCallbackBody(Object thiz) {
		return ((android.widget.TextView) thiz).getCustomInsertionActionModeCallback();
	}
	
	private final static Object getCustomInsertionActionModeCallbackAdvice(Object thiz, TextViewAspect aspectOf, Object target, AroundClosure ajc$aroundClosure) {
        // A null hookResult means the real getter runs. That happens when there is no handler,
        // when hooks are disabled, or when the handler itself returns null.
        com.pelvaro.mdx.hooks.HookHandler.HookResult hookResult = (TextViewAspect.getHandler() == null || com.pelvaro.mdx.hooks.HookConfig.hooksDisabled) ? null : TextViewAspect.getHandler().onGetCustomInsertionActionModeCallback(target);
        if (hookResult == null || hookResult.proceed) {
            return getCustomInsertionActionModeCallbackBody(target);
        }
        // When the handler blocks the call, its returnValue becomes the result. The public getter
        // casts it to Callback, so null passes through but a value of any other type throws
        // ClassCastException.
        return hookResult.returnValue;
    }
	
	@InterceptMethod
	public static Callback getCustomSelectionActionModeCallback(Object thiz) {
		TextViewAspect aspectOf = TextViewAspect.aspectOf();
		
		// Same flow as the insertion getter, but the handler is asked through its
		// selection-callback hook.
		return (Callback) getCustomSelectionActionModeCallbackAdvice(thiz, aspectOf, thiz, null);
	}
	
	private final static ActionMode.Callback getCustomSelectionActionModeCallbackBody(Object thiz) {
		return ((android.widget.TextView) thiz).getCustomSelectionActionModeCallback();
	}
	
	private final static Object getCustomSelectionActionModeCallbackAdvice(Object thiz, TextViewAspect aspectOf, Object target, AroundClosure ajc$aroundClosure) {
        com.pelvaro.mdx.hooks.HookHandler.HookResult hookResult = (TextViewAspect.getHandler() == null || com.pelvaro.mdx.hooks.HookConfig.hooksDisabled) ? null : TextViewAspect.getHandler().onGetCustomSelectionActionModeCallback(target);
        if (hookResult == null || hookResult.proceed) {
            return getCustomSelectionActionModeCallbackBody(target);
        }
        return hookResult.returnValue;
    }
	
	@InterceptMethod
	public static void setCustomInsertionActionModeCallback(Object thiz, Callback actionModeCallback) {
		
		TextViewAspect aspectOf = TextViewAspect.aspectOf();
		
		setCustomInsertionActionModeCallbackAdvice(thiz, actionModeCallback, aspectOf, thiz, actionModeCallback, null);
		
	}
	
	private final static void setCustomInsertionActionModeCallbackBody(Object thiz, Callback actionModeCallback) {
		((android.widget.TextView)thiz).setCustomInsertionActionModeCallback(actionModeCallback);
	}
	
	private final static Object setCustomInsertionActionModeCallbackAdvice(Object thiz, Callback actionModeCallback, TextViewAspect aspectOf, Object target, Callback callback, AroundClosure ajc$aroundClosure) {
        // The handler sees the new callback before it is applied, so it can let it through or
        // block it.
        com.pelvaro.mdx.hooks.HookHandler.HookResult hookResult = (TextViewAspect.getHandler() == null || com.pelvaro.mdx.hooks.HookConfig.hooksDisabled) ? null : TextViewAspect.getHandler().onSetCustomInsertionActionModeCallback(target, callback);
        if (hookResult == null || hookResult.proceed) {
            setCustomInsertionActionModeCallbackBody(target, callback);
            // The null only fills the shared Object return type; the void public setter discards
            // it.
            return null;
        }
        // When blocked, the callback is never set on the view, and the void caller drops this
        // returnValue.
        return hookResult.returnValue;
    }

	@InterceptMethod
	public static void setCustomSelectionActionModeCallback(Object thiz, Callback actionModeCallback) {
		TextViewAspect aspectOf = TextViewAspect.aspectOf();
		
		// actionModeCallback is passed twice. Only the later callback parameter reaches the hook
		// and the real setter.
		setCustomSelectionActionModeCallbackAdvice(thiz, actionModeCallback, aspectOf, thiz, actionModeCallback, null);
	}
	
	private final static void setCustomSelectionActionModeCallbackBody(Object thiz, Callback actionModeCallback) {
		((android.widget.TextView)thiz).setCustomSelectionActionModeCallback(actionModeCallback);
	}
	
	private final static Object setCustomSelectionActionModeCallbackAdvice(Object thiz, Callback actionModeCallback, TextViewAspect aspectOf, Object target, Callback callback, AroundClosure ajc$aroundClosure) {
        HookHandler.HookResult hookResult = (TextViewAspect.getHandler() == null || HookConfig.hooksDisabled) ? null : TextViewAspect.getHandler().onSetCustomSelectionActionModeCallback(target, callback);
        if (hookResult == null || hookResult.proceed) {
            setCustomSelectionActionModeCallbackBody(target, callback);
            return null;
        }
        return hookResult.returnValue;
    }
	
	/**
	 * The createObject overloads build the platform view directly with no hook. Each forwards its
	 * arguments to the matching TextView constructor.
	 */
	@InterceptMethod
	public static android.widget.TextView createObject(Context context) {
		return new android.widget.TextView(context);
	}
	
	@InterceptMethod
	public static android.widget.TextView createObject(Context context, AttributeSet attrs) {
		return new android.widget.TextView(context, attrs);
	}
	
	@InterceptMethod
	public static android.widget.TextView createObject(Context context, AttributeSet attrs, int defStyle) {
		return new android.widget.TextView(context, attrs, defStyle);
	}
	
	@InterceptMethod
	public static android.widget.TextView createObject(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		 return new android.widget.TextView(context, attrs, defStyleAttr, defStyleRes);
	}
	
}
