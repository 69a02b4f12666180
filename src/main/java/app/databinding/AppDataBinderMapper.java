/*
 * Resolves the binding class for six data-binding layouts. A layout resource id is first turned
 * into an internal number 1–6 through LAYOUT_IDS. The root view's tag is then checked against the
 * expected "layout/<name>_0" string before the matching binding is constructed. getLayoutId goes
 * the other way, from a root tag to the resource id, through LAYOUT_IDS_BY_TAG. Both tables are
 * filled in static initializers and only read afterwards. Layouts missing from the tables give
 * null or 0, and collectDependencies returns the base-adapters mapper alongside this one.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBinderMapper;
import androidx.databinding.ViewDataBinding;

import com.leu.leutankapp.R;

import app.mobile.core.databinding.ActivityNewsBinding;
import app.mobile.core.databinding.FragmentAboutBinding;
import app.mobile.core.databinding.FragmentNewsBinding;
import app.mobile.core.databinding.FragmentNewsDetailedBinding;
import app.mobile.core.databinding.FragmentRefuellingBinding;
import app.mobile.core.databinding.NewsLayoutBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppDataBinderMapper extends DataBinderMapper {
    // maps layout resource ids to the internal ids used below
    static private final SparseIntArray LAYOUT_IDS = new SparseIntArray(6);

    static {
        // The numbers 1–6 must match the case labels in getDataBinder. A layout given a number
        // with no case there would make getDataBinder return null for it.
        LAYOUT_IDS.put(R.layout.activity_news, 1);
        LAYOUT_IDS.put(R.layout.fragment_about, 2);
        LAYOUT_IDS.put(R.layout.fragment_news, 3);
        LAYOUT_IDS.put(R.layout.fragment_news_detailed, 4);
        LAYOUT_IDS.put(R.layout.fragment_refuelling, 5);
        LAYOUT_IDS.put(R.layout.news_layout, 6);
    }

    /**
     * Root-view tag to layout resource id. The keys are the same strings getDataBinder compares
     * against, so the two tables must be kept in step.
     */
    static private final Map<String, Integer> LAYOUT_IDS_BY_TAG = new HashMap<>(6);

    static {
        LAYOUT_IDS_BY_TAG.put("layout/activity_news_0", R.layout.activity_news);
        LAYOUT_IDS_BY_TAG.put("layout/fragment_about_0", R.layout.fragment_about);
        LAYOUT_IDS_BY_TAG.put("layout/fragment_news_0", R.layout.fragment_news);
        LAYOUT_IDS_BY_TAG.put("layout/fragment_news_detailed_0", R.layout.fragment_news_detailed);
        LAYOUT_IDS_BY_TAG.put("layout/fragment_refuelling_0", R.layout.fragment_refuelling);
        LAYOUT_IDS_BY_TAG.put("layout/news_layout_0", R.layout.news_layout);
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent dataBindingComponent, View view, int i) {
        // SparseIntArray.get returns 0 for a key that was never put. Any layout not listed above
        // therefore takes the else branch and yields null rather than an exception.
        int id = LAYOUT_IDS.get(i);
        if (id > 0) {
            Object tag = view.getTag();
            if (tag == null) {
                // A listed layout is only bound when its root carries a tag, so a null tag is an
                // error here, not a null result.
                throw new RuntimeException("view must have a tag");
            } else {
                Object result = null;
                // Each case either breaks after building its binding or throws, so no case falls
                // through to the next. Example: i = R.layout.fragment_news gives id 3, and the
                // view is accepted only if its tag equals "layout/fragment_news_0".
                switch (id) {
                    case 1: {
                        if ("layout/activity_news_0".equals(tag)) {
                            result = new ActivityNewsBinding(dataBindingComponent, view);
                            break;
                        } else {
                            throw new IllegalArgumentException("The tag for activity_news is invalid. Received: " + tag);
                        }
                    }
                    case 2: {
                        if ("layout/fragment_about_0".equals(tag)) {
                            result = new FragmentAboutBinding(dataBindingComponent, view);
                            break;
                        } else {
                            throw new IllegalArgumentException("The tag for fragment_about is invalid. Received: " + tag);
                        }
                    }
                    case 3: {
                        if ("layout/fragment_news_0".equals(tag)) {
                            result = new FragmentNewsBinding(dataBindingComponent, view);
                            break;
                        } else {
                            throw new IllegalArgumentException("The tag for fragment_news is invalid. Received: " + tag);
                        }
                    }
                    case 4: {
                        if ("layout/fragment_news_detailed_0".equals(tag)) {
                            result = new FragmentNewsDetailedBinding(dataBindingComponent, view);
                            break;
                        } else {
                            throw new IllegalArgumentException("The tag for fragment_news_detailed is invalid. Received: " + tag);
                        }
                    }
                    case 5: {
                        if ("layout/fragment_refuelling_0".equals(tag)) {
                            result = new FragmentRefuellingBinding(dataBindingComponent, view);
                            break;
                        } else {
                            throw new IllegalArgumentException("The tag for fragment_refuelling is invalid. Received: " + tag);
                        }
                    }
                    case 6: {
                        if ("layout/news_layout_0".equals(tag)) {
                            result = new NewsLayoutBinding(dataBindingComponent, view);
                            break;
                        } else {
                            throw new IllegalArgumentException("The tag for news_layout is invalid. Received: " + tag);
                        }
                    }
                }
                // result stays null only for an id without a case, and LAYOUT_IDS holds no such
                // value.
                return (ViewDataBinding) result;
            }
        } else {
            return null;
        }
    }

    /**
     * Multi-root variant. Every path returns null, except that a listed layout whose first view
     * has no tag throws. A null or empty array returns null before the layout id is looked up.
     */
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent dataBindingComponent, View[] views, int i) {
        if (views != null && views.length != 0) {
            if (LAYOUT_IDS.get(i) <= 0) {
                return null;
            } else if (views[0].getTag() == null) {
                throw new RuntimeException("view must have a tag");
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    @Override
    public int getLayoutId(String tag) {
        // The tag a layout's root view carries, e.g. "layout/news_layout_0", gives that layout's
        // id; any other tag gives 0.
        Integer layoutId = LAYOUT_IDS_BY_TAG.get(tag);
        return layoutId == null ? 0 : layoutId;
    }

    @Override
    public String convertBrIdToString(int localId) {
        // These layouts declare no variables, so only id 0, which stands for all of them, has a
        // name.
        return localId == 0 ? "_all" : null;
    }

    @Override
    public List<DataBinderMapper> collectDependencies() {
        // The base-adapters mapper is returned as a dependency, so the data-binding library can
        // consult it as well as this one.
        ArrayList<DataBinderMapper> result = new ArrayList(1);
        result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        return result;
    }
}
