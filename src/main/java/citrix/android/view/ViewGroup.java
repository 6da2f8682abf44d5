/*
 * Exposes child management on a view group as static calls on thiz, cast to the platform view
 * group. Adding, removing and reading children all act on that one group's child list. Indexes
 * from getChildCount and indexOfChild hold only until the next add or remove.
 */
package citrix.android.view;

import citrix.InterceptMethod;

/**
 * Static counterparts of {@link android.view.ViewGroup}; thiz must be a view group. The view
 * members come from {@link View}.
 */
public class ViewGroup extends View {

    @InterceptMethod
    public static void addView(Object thiz, android.view.View child) {
        ((android.view.ViewGroup) thiz).addView(child);
    }

    /**
     * index is the position in the child list, and -1 means add at the end.
     */
    @InterceptMethod
    public static void addView(Object thiz, android.view.View child, int index) {
        ((android.view.ViewGroup) thiz).addView(child, index);
    }

    /**
     * Returns null rather than throwing for an index outside 0 to getChildCount()-1.
     */
    @InterceptMethod
    public static android.view.View getChildAt(Object thiz, int index) {
        return ((android.view.ViewGroup) thiz).getChildAt(index);
    }

    @InterceptMethod
    public static int getChildCount(Object thiz) {
        return ((android.view.ViewGroup) thiz).getChildCount();
    }

    /**
     * Returns -1 when child is not in this group.
     */
    @InterceptMethod
    public static int indexOfChild(Object thiz, android.view.View child) {
        return ((android.view.ViewGroup) thiz).indexOfChild(child);
    }

    @InterceptMethod
    public static void removeAllViews(Object thiz) {
        ((android.view.ViewGroup) thiz).removeAllViews();
    }

    @InterceptMethod
    public static void removeView(Object thiz, android.view.View view) {
        ((android.view.ViewGroup) thiz).removeView(view);
    }
}
