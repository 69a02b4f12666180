/*
 * Shows connectors as name and price rows in a RecyclerView and lets callers narrow the display to
 * one connector. setItems keeps two copies of the input. allItems stays the full list, while items
 * is what is displayed. items is replaced by selectFirst, which gives the full list with the
 * chosen connector swapped to index 0, or by showOnly, which gives a single connector. Each change
 * calls notifyDataSetChanged so every row is redrawn.
 */
package app.ui.list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.leu.leutankapp.R;

import app.core.main.model.Connector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

public class PriceListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<Connector> items;
    /**
     * Full list from the last setItems. selectFirst rebuilds items from it, so setItems must have
     * been called before selectFirst.
     */
    private ArrayList<Connector> allItems;

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();

    }

    public void setItems(Set<Connector> items) {
        // Row order is the set's iteration order. Both lists are new copies, so later changes to
        // the passed set are not seen.
        this.items = new ArrayList(items);
        this.allItems = new ArrayList(items);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

        View view = layoutInflater.inflate(R.layout.price_rv_element, parent, false);

        PriceViewHolder priceViewHolder = new PriceViewHolder(view);

        return priceViewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((PriceViewHolder) holder).bind(items.get(position));
    }

    private static class PriceViewHolder extends RecyclerView.ViewHolder {

        TextView nameView;
        TextView priceView;

        PriceViewHolder(View itemView) {
            super(itemView);

            nameView = itemView.findViewById(R.id.product_name_tv);
            priceView = itemView.findViewById(R.id.product_price_tv);
        }

        private void bind(Connector connector) {

            nameView.setText(connector.getName());
            priceView.setText(connector.getPrice());
        }
    }

    // Restores the full list and moves the given connector to the top
    public void selectFirst(String connectorId) {

        items = new ArrayList(allItems);

        if (connectorId != null) {

            int idx = indexOfItem(connectorId);
            // This is a swap, not a move: [A, B, C] with C's id gives [C, B, A]. An unknown id
            // makes indexOfItem return 0, so the swap leaves the list as it is.
            Collections.swap(items, 0, idx);
        }

        notifyDataSetChanged();
    }

    private int indexOfItem(String connectorId) {

        // Defaults to 0, so an id with no match picks the first item. The search runs over items,
        // the list currently shown, not allItems.
        int idx = 0;

        for (int i = 0, size = items.size(); i < size; i++) {

            Connector item = items.get(i);

            if (item.getId().equals(connectorId)) {
                idx = i;
                break;
            }
        }

        return idx;
    }

    /**
     * Keeps only the connector with the given id, or the first one when the id is null or not
     * found. The search covers items, so after an earlier showOnly only that one connector can be
     * found until selectFirst restores the full list. An empty list is left unchanged.
     */
    public void showOnly(String connectorId) {

        if(items.size() > 0) {
            final Connector item;
            if (connectorId != null) {
                int idx = indexOfItem(connectorId);
                item = items.get(idx);
            } else {
                item = items.get(0);
            }

            items = new ArrayList<>();
            items.add(item);
            notifyDataSetChanged();
        }
    }
}
