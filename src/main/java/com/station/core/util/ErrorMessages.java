/*
 * Turns a back-end error code into a localised message for the user. Codes 1020, 1017 and 117 each
 * have their own string, and -999 uses the unreadable-answer string.
 */
package com.station.core.util;

import android.content.Context;

import com.leu.leutankapp.R;

/**
 * The user's words for the error codes of the back-end.
 */
public class ErrorMessages {

    public static String getErrorMessage(int errorCode, Context context) {
        switch (errorCode) {
            case 1020:
                return context.getString(R.string.error_message_1020);
            case 1017:
                return context.getString(R.string.error_message_1017);
            case 117:
                return context.getString(R.string.error_message_117);
            case -999:
                return context.getString(R.string.error_message_unreadable);
            default:
                // Any other code is formatted into the generic message; for example, code 42 fills
                // that string's placeholder with 42.
                return context.getString(R.string.error_message_other, errorCode);
        }
    }
}
