/*
 * Holds no views of its own; the constructor only hands the binding component and root view to
 * ViewDataBinding.
 */
package app.mobile.core.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/**
 * Binding of the layout news_layout.
 */
public class NewsLayoutBinding extends ViewDataBinding {

    public NewsLayoutBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
    }
}
