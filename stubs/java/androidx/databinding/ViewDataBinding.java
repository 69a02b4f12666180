// Stand-in for AndroidX data binding's runtime (androidx.databinding:databinding-runtime), which no
// registry here serves: only what AppDataBinderMapper uses.
package androidx.databinding;

import android.view.View;

/**
 * Base of the binding classes: a binding is made for the root view of an inflated layout.
 */
public abstract class ViewDataBinding {

    protected ViewDataBinding(DataBindingComponent bindingComponent, View root) {
    }
}
