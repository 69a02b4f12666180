/*
 * Checks the price adapter through a real RecyclerView. Rows show each connector's name and price,
 * and showOnly narrows the list to one product code. selectFirst restores the full list with the
 * chosen product on top.
 */
package app.ui.list;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.leu.leutankapp.R;

import java.util.Arrays;
import java.util.LinkedHashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.core.main.model.Connector;

@RunWith(RobolectricTestRunner.class)
public class PriceListAdapterTest {

    private static String shown(RecyclerView list) {
        // Measuring and laying out at a fixed 480x800 makes the RecyclerView create and bind its
        // rows, which are then read back as name=price pairs.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            shown.append(((TextView) row.findViewById(R.id.product_name_tv)).getText()).append('=')
                    .append(((TextView) row.findViewById(R.id.product_price_tv)).getText()).append(' ');
        }
        return shown.toString().trim();
    }

    @Test
    public void showsPricesAndNarrowsOrReordersThem() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        PriceListAdapter adapter = new PriceListAdapter();
        list.setAdapter(adapter);

        // A LinkedHashSet keeps insertion order. The second constructor argument is the code that
        // showOnly and selectFirst match.
        adapter.setItems(new LinkedHashSet<>(Arrays.asList(
                new Connector("Diesel", "D", "l", "1.50", null),
                new Connector("Super", "S", "l", "1.70", null),
                new Connector("LNG", "L", "kg", "1.20", null))));
        assertEquals("Diesel=1.50 Super=1.70 LNG=1.20", shown(list));

        // Narrowing to L shows only LNG.
        adapter.showOnly("L");
        assertEquals("LNG=1.20", shown(list));
        // An unknown code leaves the current list unchanged.
        adapter.showOnly("unknown");
        assertEquals("LNG=1.20", shown(list));

        // All three come back with L on top; the order matches swapping LNG with the first row,
        // Diesel.
        adapter.selectFirst("L");
        assertEquals("LNG=1.20 Super=1.70 Diesel=1.50", shown(list));
        // null restores the original order.
        adapter.selectFirst(null);
        assertEquals("Diesel=1.50 Super=1.70 LNG=1.20", shown(list));

        // showOnly(null) keeps just the first row, Diesel.
        adapter.showOnly(null);
        assertEquals("Diesel=1.50", shown(list));
    }
}
