/*
 * Checks the data-binding mapper against layouts inflated under Robolectric. Each supported layout
 * id must yield its binding class, and its root tag must map back to the same id. Wrong or missing
 * tags must fail with specific exceptions, and unsupported layouts and the multi-view overload
 * must give null. The mapper must also delegate to exactly one dependency mapper.
 */
package app.databinding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.library.baseAdapters.DataBinderMapperImpl;

import com.leu.leutankapp.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.mobile.core.databinding.ActivityNewsBinding;
import app.mobile.core.databinding.FragmentAboutBinding;
import app.mobile.core.databinding.FragmentNewsBinding;
import app.mobile.core.databinding.FragmentNewsDetailedBinding;
import app.mobile.core.databinding.FragmentRefuellingBinding;
import app.mobile.core.databinding.NewsLayoutBinding;

@RunWith(RobolectricTestRunner.class)
public class AppDataBinderMapperTest {

    private final AppDataBinderMapper mapper = new AppDataBinderMapper();

    /**
     * Inflates without a parent, so the returned view is the layout's own root, which carries the
     * tag the mapper reads.
     */
    private View inflate(int layout) {
        return LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(layout, null);
    }

    @Test
    public void eachInflatedLayoutGivesItsBinding() {
        // The two arrays are parallel: index i pairs a layout with the binding class it must
        // produce.
        int[] layouts = {R.layout.activity_news, R.layout.fragment_about, R.layout.fragment_news,
                R.layout.fragment_news_detailed, R.layout.fragment_refuelling, R.layout.news_layout};
        Class<?>[] bindings = {ActivityNewsBinding.class, FragmentAboutBinding.class, FragmentNewsBinding.class,
                FragmentNewsDetailedBinding.class, FragmentRefuellingBinding.class, NewsLayoutBinding.class};
        for (int i = 0; i < layouts.length; i++) {
            assertEquals(bindings[i], mapper.getDataBinder(null, inflate(layouts[i]), layouts[i]).getClass());
            // The root's tag string must map back to the same layout id.
            assertEquals(layouts[i], mapper.getLayoutId((String) inflate(layouts[i]).getTag()));
        }
    }

    @Test
    public void wrongTagThrowsAndUnknownLayoutGivesNull() {
        View news = inflate(R.layout.news_layout);
        try {
            // The view's tag names news_layout, so asking for fragment_about's binding is a
            // mismatch, and the message must quote the tag that was found.
            mapper.getDataBinder(null, news, R.layout.fragment_about);
            throw new AssertionError("a wrong tag must throw");
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().contains("layout/news_layout_0"));
        }
        // Clearing the tag turns the same view into the missing-tag case.
        news.setTag(null);
        try {
            mapper.getDataBinder(null, news, R.layout.news_layout);
            throw new AssertionError("a missing tag must throw");
        } catch (RuntimeException expected) {
            assertEquals("view must have a tag", expected.getMessage());
        }
        // The view still has no tag, yet an unsupported layout gives null instead of throwing, so
        // the layout id is checked before the tag.
        assertNull(mapper.getDataBinder(null, news, R.layout.pump_layout));
        // An unknown tag maps to 0, not to an exception.
        assertEquals(0, mapper.getLayoutId("layout/pump_layout_0"));
        // The View[] overload gives null even for a layout that the single-view form supports.
        assertNull(mapper.getDataBinder(null, new View[]{inflate(R.layout.news_layout)}, R.layout.news_layout));
    }

    @Test
    public void collectDependenciesHandsOnToTheBaseAdaptersMapper() {
        // The mapper adds exactly one dependency, the base-adapters mapper.
        List<DataBinderMapper> dependencies = mapper.collectDependencies();
        assertEquals(1, dependencies.size());
        assertTrue(dependencies.get(0) instanceof DataBinderMapperImpl);
    }
}
