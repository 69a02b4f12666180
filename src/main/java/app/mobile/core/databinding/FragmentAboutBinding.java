/*
 * Holds no views of its own; the constructor only hands the binding component and root view to
 * ViewDataBinding.
 */
package app.mobile.core.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/**
 * Binding of the layout fragment_about.
 */
public class FragmentAboutBinding extends ViewDataBinding {

    public FragmentAboutBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
    }
}
