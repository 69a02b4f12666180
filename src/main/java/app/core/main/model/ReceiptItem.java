/*
 * Holds one stored receipt row, fixed at construction, plus a selected mark that can change.
 * ReceiptViewModel.openReceipt passes its guid to the lines parser to load the printed lines, and
 * carries its flag into the shown receipt.
 */
package app.core.main.model;

/**
 * A row of the receipt history. Its title is the start date, its subtitle the end date and its
 * status the transaction's flag.
 */
public class ReceiptItem {

    private final int position;
    private final String guid;
    private final String startDate;
    private final String endDate;
    private final String flag;
    /**
     * Starts false and is the only field that can change after construction.
     */
    private boolean selected;

    public ReceiptItem(int position, String guid, String startDate, String endDate, String flag) {
        this.position = position;
        this.guid = guid;
        this.startDate = startDate;
        this.endDate = endDate;
        this.flag = flag;
    }

    public int getPosition() {
        return position;
    }

    public String getGuid() {
        return guid;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public String getFlag() {
        return flag;
    }

    /**
     * Returns the same field as getFlag, so the status and the flag cannot differ.
     */
    public String getStatus() {
        return flag;
    }

    public String getTitle() {
        return startDate;
    }

    public String getSubtitle() {
        return endDate;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
