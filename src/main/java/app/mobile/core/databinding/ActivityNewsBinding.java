/*
 * Holds no views of its own; the constructor only passes the binding component and root view to
 * ViewDataBinding.
 */
package app.mobile.core.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/**
 * Binding of the layout activity_news.
 */
public class ActivityNewsBinding extends ViewDataBinding {

    public ActivityNewsBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
    }
}
