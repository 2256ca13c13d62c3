/*
 * Shows an AlertDialog holding one EditText, prefilled with the text and hint given to
 * newInstance; OK passes the edited string to the listener and Cancel just closes.
 */
package org.solmemex.removewatermark.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

/**
 * Edits a text; OK hands the entered text to the listener.
 */
public class TextInputDialog extends DialogFragment {

    public interface TextInputListener {
        void setSelectedText(@NonNull String text);
    }

    /**
     * Kept only in this field, like the other dialogs' listeners.
     */
    private TextInputListener listener;

    public static TextInputDialog newInstance(String text, String hint, TextInputListener listener) {
        TextInputDialog dialog = new TextInputDialog();
        Bundle args = new Bundle();
        args.putString("text", text);
        args.putString("hint", hint);
        dialog.setArguments(args);
        // The listener is not in the arguments, so a fragment the system recreates from them has
        // none, and OK then does nothing.
        dialog.listener = listener;
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText editText = new EditText(getActivity());
        // getArguments is only filled by newInstance, so create the dialog through it rather than
        // through the bare constructor.
        editText.setText(getArguments().getString("text"));
        editText.setHint(getArguments().getString("hint"));
        // Puts the cursor after the prefilled text, e.g. at 2 for "Hi", ready to type on.
        editText.setSelection(editText.getText().length());
        return new AlertDialog.Builder(getActivity())
                .setView(editText)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null)
                            listener.setSelectedText(editText.getText().toString());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
