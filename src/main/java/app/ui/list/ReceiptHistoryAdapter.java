/*
 * Lists receipts as HTML-formatted rows and reports clicks and long clicks to a
 * ReceiptClickListener. Two kinds of highlight combine in onBindViewHolder. The item's own
 * isSelected flag picks white text on the selected background or grey text on the plain one. On
 * non-mobile devices, the selectedPosition and previousPosition pair marks the last tapped row as
 * checked. onClick updates that pair, asks for the affected rows to be redrawn, then calls the
 * listener. The static ReceiptHistoryFragment.inSelectionMode flag, read at bind and click time,
 * changes which rules apply.
 */
package app.ui.list;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.leu.leutankapp.R;

import app.station.view.Preferences;

import com.zenvoto.mobile_terminal.activities.receipts.ReceiptHistoryFragment;

import app.core.main.model.ReceiptItem;

import java.util.ArrayList;
import java.util.List;

public class ReceiptHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Row last tapped on a non-mobile device. It starts at 0, so the first row is drawn as checked
     * before any tap.
     */
    private int selectedPosition = 0;
    /**
     * Row that held the check before the latest tap; its next bind gives it the plain background.
     * It is NO_POSITION when there is none or when the same row was tapped twice.
     */
    private int previousPosition = RecyclerView.NO_POSITION;

    private List<ReceiptItem> items;
    private final ReceiptClickListener listener;
    private boolean isMobileDevice;
    private Context context;

    public ReceiptHistoryAdapter(ReceiptClickListener listener, Context context, ArrayList<ReceiptItem> items) {
        this.listener = listener;
        this.context = context;
        this.items = items;
        // Read once in the constructor, so a later change to this preference does not reach an
        // existing adapter.
        isMobileDevice = Preferences.getBoolean(context, "is_mobile_device_key");
    }

    // Renders the first word in bold, followed by the second word
    private String formatName(String name){
        // The name needs at least two whitespace-separated words or parts[1] is out of range.
        // Words after the second are dropped, e.g. "Pump 3 x" gives "<b>Pump</b>&nbsp;&nbsp;3".
        String[] parts = name.split("\\s+");
        return "<b>"+parts[0]+"</b>&nbsp;&nbsp;" + parts[1];
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    public void setItems(List<ReceiptItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * Redraws only the row at position, rebinding it with the current highlight state.
     */
    public void refreshItem(int position) {
        notifyItemChanged(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

        View view = layoutInflater.inflate(R.layout.receipt_history_layout, parent, false);

        return new ReceiptViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ReceiptViewHolder receiptHolder = (ReceiptViewHolder) holder;
        ReceiptItem item = items.get(position);
        receiptHolder.bind(item);

        // Colours come from the item's own selection flag; the branches below may only replace the
        // background.
        if(item.isSelected()){
            receiptHolder.textView.setTextColor(context.getResources().getColor(R.color.white));
            receiptHolder.itemView.setBackground(context.getResources().getDrawable(R.drawable.recycler_view_selected_item_background));
        }else{
            receiptHolder.textView.setTextColor(context.getResources().getColor(R.color.infoTextColorGrey));
            receiptHolder.itemView.setBackground(context.getResources().getDrawable(R.drawable.recycler_view_item_background));
        }

        // Outside selection mode on a non-mobile device, the tapped row is drawn checked and the
        // previous one plain, overriding the background chosen from isSelected. After any onClick
        // the two positions differ, so at most one of these applies to a row.
        if(!isMobileDevice){
            if(!ReceiptHistoryFragment.inSelectionMode){
                if(position == selectedPosition){
                    receiptHolder.itemView.setBackground(context.getResources().getDrawable(R.drawable.recycler_view_checked_item_background));
                }

                if(position == previousPosition){
                    receiptHolder.itemView.setBackground(context.getResources().getDrawable(R.drawable.recycler_view_item_background));
                }
            }
        }

        // In selection mode the last tapped row is drawn checked only when its item is not
        // selected itself, so selected items keep the selected background.
        if(ReceiptHistoryFragment.inSelectionMode){
            if(selectedPosition == position && !isMobileDevice){
                if(!item.isSelected()){
                    receiptHolder.itemView.setBackground(context.getResources().getDrawable(R.drawable.recycler_view_checked_item_background));
                }
            }
        }
    }

    public interface ReceiptClickListener {
        void onReceiptClick(ReceiptItem receiptItem);
        void onReceiptLongClick(ReceiptItem receiptItem);
    }

    private class ReceiptViewHolder extends  RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        TextView textView;

        private ReceiptViewHolder(@NonNull View itemView) {
            super(itemView);

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);

            textView = itemView.findViewById(R.id.receipt_history_text_view);
        }

        private void bind(ReceiptItem item) {

            String text = null;
            // Statuses are matched as exact strings, and a null status would throw here.
            // "Incomplete" always uses the title. The other statuses prefer a non-empty subtitle.
            // Unlisted statuses show only the name, with no status text.
            switch(item.getStatus()){

                case "Incomplete":
                    text = formatName(item.getTitle()) + " " + context.getResources().getString(R.string.receipt_status_incomplete);
                    break;
                case "Aborted":
                    if ((item.getSubtitle() != null) && !item.getSubtitle().equals("")) {
                        text = formatName(item.getSubtitle()) + " " + context.getResources().getString(R.string.receipt_status_aborted);
                    } else {
                        text = formatName(item.getTitle()) + " " + context.getResources().getString(R.string.receipt_status_aborted);
                    }
                    break;
                case "NoReceipt":
                    if ((item.getSubtitle() != null) && !item.getSubtitle().equals("")) {
                        text = formatName(item.getSubtitle()) + " " + context.getResources().getString(R.string.receipt_status_no_receipts);
                    } else {
                        text = formatName(item.getTitle()) + " " + context.getResources().getString(R.string.receipt_status_no_receipts);
                    }
                    break;
                default:
                    if ((item.getSubtitle() != null) && !item.getSubtitle().equals("")) {
                        text = formatName(item.getSubtitle());
                    } else {
                        text = formatName(item.getTitle());
                    }
            }

            // Html.fromHtml turns the <b> tags and &nbsp; entities from formatName into styled
            // text.
            textView.setText(Html.fromHtml(text));
        }

        @Override
        public void onClick(View view) {
            int pos = getAdapterPosition();
            // A row tapped while the list is being updated has no position yet.
            if (pos == RecyclerView.NO_POSITION) {
                return;
            }
            // Positions only move on non-mobile devices outside selection mode. Example: with
            // selectedPosition 2, tapping row 5 sets previousPosition to 2 and selectedPosition to
            // 5. Tapping row 5 again sets previousPosition to NO_POSITION and keeps 5.
            if(!isMobileDevice && !ReceiptHistoryFragment.inSelectionMode){
                if(selectedPosition != RecyclerView.NO_POSITION){
                    previousPosition = selectedPosition;

                    if(previousPosition == pos){
                        previousPosition = RecyclerView.NO_POSITION;
                    }
                }

                selectedPosition = pos;
            }

            // Redraw the newly and previously highlighted rows
            if(!isMobileDevice){
                // In selection mode the positions stay unchanged, but the same rows are still
                // redrawn.
                if(previousPosition == RecyclerView.NO_POSITION){
                    notifyItemChanged(selectedPosition);
                }else{
                    notifyItemChanged(selectedPosition);
                    notifyItemChanged(previousPosition);
                }
            }

            // The listener runs after the redraw requests, with the item at the tapped position,
            // on every device and in every mode.
            listener.onReceiptClick(items.get(pos));
        }

        @Override
        public boolean onLongClick(View view) {
            // Returning true consumes the long press even when nothing is reported, so no ordinary
            // click follows it.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                return true;
            }
            listener.onReceiptLongClick(items.get(getAdapterPosition()));
            return true;
        }
    }
}
