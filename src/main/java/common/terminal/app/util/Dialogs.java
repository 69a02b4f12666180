package common.terminal.app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.leu.leutankapp.R;

/**
 * Builds the app's dialogs: a title, a message and up to two buttons. A button whose text is null
 * is not shown; the listeners decide whether the dialog closes.
 */
public class Dialogs {

    public static AlertDialog createDialog(Activity activity, String title, String message,
                                           String positiveText, View.OnClickListener positiveListener,
                                           String negativeText, View.OnClickListener negativeListener) {
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_layout, null);
        ((TextView) view.findViewById(R.id.dialog_title)).setText(title);
        ((TextView) view.findViewById(R.id.dialog_message)).setText(message);
        bindButton(view.findViewById(R.id.dialog_positive_button), positiveText, positiveListener);
        bindButton(view.findViewById(R.id.dialog_negative_button), negativeText, negativeListener);
        return new AlertDialog.Builder(activity).setView(view).setCancelable(false).create();
    }

    private static void bindButton(Button button, String text, View.OnClickListener listener) {
        if (text == null) {
            button.setVisibility(View.GONE);
        } else {
            button.setText(text);
            button.setOnClickListener(listener);
        }
    }
}
