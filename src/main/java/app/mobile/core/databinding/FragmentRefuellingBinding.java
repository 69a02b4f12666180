/*
 * Holds no views of its own; the constructor only passes the binding component and the root view
 * to ViewDataBinding.
 */
package app.mobile.core.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/**
 * Binding of the layout fragment_refuelling.
 */
public class FragmentRefuellingBinding extends ViewDataBinding {

    public FragmentRefuellingBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
    }
}
