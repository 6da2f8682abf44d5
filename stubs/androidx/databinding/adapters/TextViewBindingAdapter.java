// Stand-in for the androidx data-binding runtime (not served here): the text adapters the
// generated bindings call, including the watcher behind two-way text binding.
package androidx.databinding.adapters;

import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.widget.TextView;

import androidx.databinding.InverseBindingListener;

import java.util.Map;
import java.util.WeakHashMap;

public class TextViewBindingAdapter {
    private static final Map<TextView, TextWatcher> sWatchers = new WeakHashMap<>();

    public static String getTextString(TextView view) {
        return view.getText().toString();
    }

    /** Sets text unless the view already shows it, so a two-way binding doesn't loop. */
    public static void setText(TextView view, CharSequence text) {
        CharSequence oldText = view.getText();
        if (text == oldText || (text == null && oldText.length() == 0)) {
            return;
        }
        // This stub sets a Spanned text even when it matches the shown text. The androidx adapter
        // compares a Spanned with equals and then skips the update.
        if (text != null && !(text instanceof Spanned) && text.toString().contentEquals(oldText)) {
            return;
        }
        view.setText(text);
    }

    /** Replaces the watcher this adapter set on view by one that calls the given listeners. */
    public static void setTextWatcher(TextView view, final BeforeTextChanged before, final OnTextChanged on, final AfterTextChanged after, final InverseBindingListener textAttrChanged) {
        TextWatcher newWatcher = null;
        if (before != null || on != null || after != null || textAttrChanged != null) {
            newWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int afterCount) {
                    if (before != null) {
                        before.beforeTextChanged(s, start, count, afterCount);
                    }
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int beforeCount, int count) {
                    if (on != null) {
                        on.onTextChanged(s, start, beforeCount, count);
                    }
                    if (textAttrChanged != null) {
                        textAttrChanged.onChange();
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (after != null) {
                        after.afterTextChanged(s);
                    }
                }
            };
        }
        TextWatcher oldWatcher;
        synchronized (sWatchers) {
            oldWatcher = newWatcher == null ? sWatchers.remove(view) : sWatchers.put(view, newWatcher);
        }
        if (oldWatcher != null) {
            view.removeTextChangedListener(oldWatcher);
        }
        if (newWatcher != null) {
            view.addTextChangedListener(newWatcher);
        }
    }

    public interface BeforeTextChanged {
        void beforeTextChanged(CharSequence s, int start, int count, int after);
    }

    public interface OnTextChanged {
        void onTextChanged(CharSequence s, int start, int before, int count);
    }

    public interface AfterTextChanged {
        void afterTextChanged(Editable s);
    }
}
