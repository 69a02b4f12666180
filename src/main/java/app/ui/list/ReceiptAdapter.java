/*
 * Draws receipt lines in a RecyclerView using fonts loaded from assets. setLines pads each line's
 * text in place to a common width so rows line up in the fixed-width font, then redraws.
 * getItemViewType returns the line's own type, which onCreateViewHolder uses to choose a layout.
 * onBindViewHolder fills in text and font only for text rows, while logo rows receive no data.
 */
package app.ui.list;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.leu.leutankapp.R;

import app.core.main.model.ReceiptLine;

import java.util.List;

/**
 * Shows receipt lines in a monospace font. The line type picks the layout: 0 centre, 1 left, 2
 * right, 999 logo; any other type is centred like 0.
 */
public class ReceiptAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<ReceiptLine> lines;

    /**
     * Both fonts are loaded once per adapter, and bind picks one for each line from its style.
     */
    private Typeface regularFont;
    private Typeface boldFont;

    /**
     * Lines given here are stored without padding; only setLines pads them.
     */
    public ReceiptAdapter(Context context, List<ReceiptLine> lines){
        this.lines = lines;

        regularFont = Typeface.createFromAsset(context.getAssets(), "fonts/courier.ttf");
        boldFont = Typeface.createFromAsset(context.getAssets(), "fonts/courier-bold.ttf");
    }

    /**
     * Builds times copies of string. A value of 0 or less gives an empty string.
     */
    private String repeat(String string, int times) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < times; i++) {
            sb.append(string);
        }
        return sb.toString();
    }

    /**
     * Length of the longest text, or 0 for an empty list.
     */
    private int maxLength(List<ReceiptLine> lines){

        int length = 0;
        for(ReceiptLine line: lines){
            if(line.getText().length() > length){
                length  = line.getText().length();
            }
        }

        return length;
    }

    @Override
    public int getItemCount() {
        return lines.size();
    }

    // Pads every line to the longest text, with two spaces on each side
    public void setLines(List<ReceiptLine> lines) {
        // Lines are changed in place through setText, so the caller's ReceiptLine objects are
        // padded too, and set(i, rl) stores the same object back. Calling setLines again on
        // already padded lines widens them by another four characters.
        this.lines = lines;

        int length = maxLength(lines);

        for(int i=0; i < this.lines.size(); i++){

            if(!TextUtils.isEmpty(this.lines.get(i).getText())){
                ReceiptLine rl = this.lines.get(i);

                CharSequence text2;
                if(length > 0){
                    // Example: with a longest text of 10, "Total" is left-justified by "%-10s" to
                    // "Total" plus 5 spaces, then wrapped to 14 characters with two spaces on each
                    // side.
                    CharSequence text1 = String.format("%-" + length + "s", this.lines.get(i).getText());
                    text2 = TextUtils.concat("  ", text1, "  ");
                } else {
                    text2 = TextUtils.concat("  ", this.lines.get(i).getText(), "  ");
                }

                rl.setText(text2.toString());
                this.lines.set(i, rl);
            } else {
                // Empty or null text becomes length + 4 spaces, e.g. 14 spaces for a longest text
                // of 10, so blank rows are as wide as padded ones.
                this.lines.get(i).setText(repeat(" ", length + 4));
            }
        }

        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // The raw line type is the view type. RecyclerView pools holders separately for each
        // distinct value, even for the unlisted types that share the centre layout.
        return lines.get(position).getType();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        RecyclerView.ViewHolder viewHolder = null;
        switch (viewType) {
            case 0:
                View view0 = layoutInflater.inflate(R.layout.center_receipt_text, parent, false);
                viewHolder =  new LineViewHolder(view0);
                break;
            case 1:
                View view1 = layoutInflater.inflate(R.layout.left_receipt_text, parent, false);
                viewHolder = new LineViewHolder(view1);
                break;
            case 2:
                View view2 = layoutInflater.inflate(R.layout.right_receipt_text, parent, false);
                viewHolder = new LineViewHolder(view2);
                break;
            case 999:
                View view999 = layoutInflater.inflate(R.layout.receipt_logo, parent, false);
                viewHolder = new LogoViewHolder(view999);
                break;
            default:
                View viewOther = layoutInflater.inflate(R.layout.center_receipt_text, parent, false);
                viewHolder = new LineViewHolder(viewOther);
                break;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Logo rows are skipped, so the logo layout is shown just as it was inflated.
        if(position >= 0 && holder instanceof LineViewHolder){
            LineViewHolder viewHolder = (LineViewHolder) holder;
            ReceiptLine line = lines.get(position);
            String style = line.getStyle();

            viewHolder.bind(line.getText(), style);
        }
    }

    private class LineViewHolder extends RecyclerView.ViewHolder{

        private TextView textView;

        private LineViewHolder(@NonNull View itemView) {
            super(itemView);

            textView = itemView.findViewById(R.id.text_view_receipt);
        }

        private void bind(String text, String style) {
            // A layout without text_view_receipt leaves textView null, and then nothing is bound.
            if(textView == null){
                return;
            }

            // Only the exact string "Bold" selects the bold font; any other value, such as "bold",
            // gets the regular font. style must not be null.
            if(style.equals("Bold")){
                this.textView.setTypeface(boldFont);
            }else{
                this.textView.setTypeface(regularFont);
            }

            textView.setText(text);
        }
    }

    private class LogoViewHolder extends RecyclerView.ViewHolder{

        private LogoViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }
}
