/*
 * Lists charge points as rows that show their number and reports taps to a PumpClickListener. The
 * list passed to the constructor or to setItems is held by reference, not copied. A click looks up
 * the tapped row in that same list, so the listener receives whatever item is at that position
 * when the tap happens.
 */
package app.ui.list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.leu.leutankapp.R;

import app.core.main.model.ChargePoint;

import java.util.ArrayList;

public class PumpListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Receives the ChargePoint of each tapped row and is called from the view holder's onClick. It
     * is final, so it is fixed for the adapter's lifetime.
     */
    private final PumpClickListener listener;
    private ArrayList<ChargePoint> items;

    public PumpListAdapter(PumpClickListener listener, ArrayList<ChargePoint> items) {
        this.listener = listener;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    public void setItems(ArrayList<ChargePoint> items) {
        // The caller's list is stored itself, so later changes to it by the caller are only drawn
        // after another setItems or notify call.
        this.items = items;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

        View view = layoutInflater.inflate(R.layout.pump_layout, parent, false);

        return new PumpViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        ((PumpViewHolder) holder).bind(items.get(position));
    }

    public interface PumpClickListener {

        void onPumpClick(ChargePoint chargePoint);
    }

    /**
     * Non-static inner class, so onClick can reach the adapter's listener and current items.
     */
    private class PumpViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView numberView;

        private PumpViewHolder(@NonNull View itemView) {
            super(itemView);

            // The whole row is the click target, not just the number view.
            itemView.setOnClickListener(this);

            numberView = itemView.findViewById(R.id.pump_number_tv);
        }

        private void bind(ChargePoint chargePoint) {
            // String.valueOf gives text for the number, whereas TextView.setText(int) would look
            // the value up as a string resource.
            numberView.setText(String.valueOf(chargePoint.getNumber()));
        }

        @Override
        public void onClick(View view) {
            // The position is read at click time, so the item comes from the current list. A row
            // tapped while the list is being updated has no position yet.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                return;
            }
            listener.onPumpClick(items.get(getAdapterPosition()));
        }
    }
}
