// Stand-in for the androidx data-binding runtime (not served here): the component handed to
// bindings; the app's layouts use no binding adapters of their own, so it has no members.
package androidx.databinding;

public interface DataBindingComponent {
}
