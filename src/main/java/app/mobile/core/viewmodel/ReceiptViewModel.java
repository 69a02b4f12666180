package app.mobile.core.viewmodel;

import android.app.Activity;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.List;

import app.core.main.model.ReceiptItem;
import app.core.main.model.ReceiptLine;
import app.repository.ReceiptLinesParser;

/**
 * The receipt the receipt screen shows, shared by the history and the receipt screen of one
 * activity.
 */
public class ReceiptViewModel extends ViewModel {

    private final MutableLiveData<Receipt> receipt = new MutableLiveData<>();

    public LiveData<Receipt> getReceipt() {
        return receipt;
    }

    /**
     * Makes the item's stored lines the shown receipt. Each receipt gets its own parser, since a
     * parser refills the one list it hands out.
     */
    public void openReceipt(Activity activity, ReceiptItem item) {
        receipt.setValue(new Receipt(item.getFlag(), new ReceiptLinesParser().getReceiptLines(activity, item.getGuid())));
    }

    public static class Receipt {

        private final String flag;
        private final List<ReceiptLine> lines;

        Receipt(String flag, List<ReceiptLine> lines) {
            this.flag = flag;
            this.lines = lines;
        }

        public String getFlag() {
            return flag;
        }

        public List<ReceiptLine> getLines() {
            return lines;
        }
    }
}
