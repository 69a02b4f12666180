// Stand-in for AndroidX data binding's runtime (androidx.databinding:databinding-runtime), which no
// registry here serves: only what AppDataBinderMapper uses.
package androidx.databinding;

import android.view.View;

import java.util.Collections;
import java.util.List;

/**
 * Maps a layout resource id to the binding of its inflated views, and a view's tag back to its
 * layout id; collectDependencies names the mappers of the libraries whose layouts this one does
 * not know.
 */
public abstract class DataBinderMapper {

    public abstract ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId);

    public abstract ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] view, int layoutId);

    public abstract String convertBrIdToString(int id);

    public abstract int getLayoutId(String tag);

    public List<DataBinderMapper> collectDependencies() {
        return Collections.emptyList();
    }
}
