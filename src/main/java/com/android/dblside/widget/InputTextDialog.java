/*
 * A DialogFragment that shows a centred text box with a single button. Tapping the button hides
 * the soft keyboard, dismisses the dialog and passes the typed text to an OnInputListener. The
 * listener is the one given to setListener or, if none was set, the hosting activity, which then
 * has to implement OnInputListener.
 */
package com.android.dblside.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.android.dblside.R;

public class InputTextDialog extends DialogFragment implements OnClickListener {
    private AlertDialog dialog = null;
    private EditText descEdit;
    private OnInputListener mListener = null;

    public interface OnInputListener{
        public void onInputComplete(String input);
    }

    public void setListener(OnInputListener listener) {
        this.mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View views = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_inputtext, null);
        Button btn_ok = (Button) views.findViewById(R.id.btn_share_photo);
        descEdit = (EditText) views.findViewById(R.id.edit_photo_desc);
        btn_ok.setOnClickListener(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The window content, size and gravity below are set on the window that builder.show() has
        // already put on screen.
        dialog = builder.show();
        dialog.getWindow().setContentView(views);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.CENTER);
        // Clearing this flag lets the EditText inside the AlertDialog window bring up the soft
        // keyboard.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        return dialog;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_share_photo:
                // The keyboard is hidden first, while the button's window token still belongs to a
                // live window.
                hideInput(getActivity(), v);
                if(dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }
                // If the activity does not implement OnInputListener, this cast throws
                // ClassCastException.
                if(mListener == null)
                    mListener = (OnInputListener)getActivity();
                if(mListener != null){
                    // Empty input arrives as an empty string, untrimmed.
                    mListener.onInputComplete(descEdit.getText().toString());
                }
                break;
            default:
                break;
        }
    }

    private void hideInput(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

}
