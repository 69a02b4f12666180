// Stand-in for AndroidX data binding's runtime (androidx.databinding:databinding-runtime), which no
// registry here serves: only what AppDataBinderMapper uses.
package androidx.databinding;

/**
 * Hands binding adapters to the bindings; this app's layouts use none.
 */
public interface DataBindingComponent {
}
