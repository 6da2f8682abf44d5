package citrixSuper.android.app;

/**
 * Stands between the app's dialog fragments and android.app.DialogFragment. The subclasses
 * override no ctx_ callback, so every framework callback reaches them unchanged.
 */
public class DialogFragment extends android.app.DialogFragment {
}
