/*
 * Bottom-anchored dialog for entering or editing text. init stores the starting text and colour as
 * arguments and shows the fragment. onViewCreated fills the EditText, forces the soft keyboard
 * open, and hands non-empty text to the host when the IME Done action fires. The host must
 * implement DialogEditTextListener: onAttach checks this and onDestroy clears the reference.
 * onStart makes the window full-width, transparent, undimmed and non-touch-modal, and cancelling
 * the dialog resets the PhotoEditActivity view.
 */
package net.meltetro.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.activity.PhotoEditActivity;

public class PhotoEditTextDialog extends DialogFragment {

    private static final String TAG = "PhotoEditTextDialog";
    /**
     * onViewCreated reads back the two argument keys that init writes.
     */
    private static String BUNDLE_INPUT_TEXT = "input_text";
    private static String BUNDLE_COLOR_INT = "color_code";

    private XunApplication application;
    private DialogEditTextListener listener;
    private EditText mEditText;
    private InputMethodManager mInputMethodManager;
    private View mView;
    private Dialog dialog;

    /**
     * Text and colour go into the arguments before show, so the framework keeps them if the
     * fragment is recreated. The fragment is shown at once under TAG and then returned.
     */
    public static PhotoEditTextDialog init(@NonNull AppCompatActivity activity, @NonNull String inputText, @ColorInt int colorCode) {
        Bundle args = new Bundle();
        args.putString(BUNDLE_INPUT_TEXT, inputText);
        args.putInt(BUNDLE_COLOR_INT, colorCode);
        PhotoEditTextDialog fragment = new PhotoEditTextDialog();
        fragment.setArguments(args);
        fragment.show(activity.getSupportFragmentManager(), TAG);
        return fragment;
    }

    /**
     * This overload starts with empty text in R.color.red, so a Done press reports through onDone
     * rather than onEdit.
     */
    public  static PhotoEditTextDialog init(@NonNull AppCompatActivity activity) {
        return init(activity, "", ContextCompat.getColor(activity, R.color.red));
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_text, container, false);
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        application = (XunApplication) getActivity().getApplicationContext();

        mView = view;
        mInputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        final String inputText = getArguments().getString(BUNDLE_INPUT_TEXT);
        final int colorCode = getArguments().getInt(BUNDLE_COLOR_INT);
        mEditText = view.findViewById(R.id.editText);

        mEditText.setText(inputText);
        mEditText.setTextColor(colorCode);

        // Puts the cursor after the existing text; for example, "abc" places it at index 3.
        mEditText.setSelection(inputText.length());
        // The keyboard is forced open here, and dismiss hides it again using mView's window token.
        mInputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
        // Only Done with non-empty text is consumed and returns true. Any other action, or an
        // empty field, returns false so the default IME handling runs. The handler itself never
        // dismisses the dialog.
        mEditText.setOnEditorActionListener((TextView v, int actionId, KeyEvent event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                String typedText = mEditText.getText().toString();
                if (!typedText.equals("")) {
                    view.clearFocus();
                    // inputText is the starting text, not the typed one. A dialog opened with no
                    // text reports a new entry through onDone, and one opened with existing text
                    // reports an edit through onEdit.
                    if (inputText.isEmpty()) {
                        listener.onDone(typedText, colorCode);
                    } else {
                        listener.onEdit(typedText, colorCode);
                    }
                    return true;
                }
            }
            return false;
        });

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host Context must implement the listener. Otherwise the cast fails and is
            // rethrown with a message naming the activity.
            listener = (DialogEditTextListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString() + "must implement DialogEditTextListener.");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        dialog = getDialog();
        if (dialog != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setGravity(Gravity.BOTTOM);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // NOT_TOUCH_MODAL lets touches outside the dialog window reach the views behind it.
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            // Cancelling calls resetActivityView, and the cast requires the host to be a
            // PhotoEditActivity.
            dialog.setOnCancelListener(dialogInterface -> ((PhotoEditActivity) getActivity()).resetActivityView());
        }

    }

    @Override
    public void dismiss() {
        // Relies on onViewCreated and onStart having set mView, mInputMethodManager and dialog, so
        // it must not run before them. The keyboard is hidden before the dialog closes.
        mInputMethodManager.hideSoftInputFromWindow(mView.getWindowToken(), 0);
        dialog.dismiss();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the host reference taken in onAttach.
        listener = null;
    }

    /**
     * The hosting activity implements this. colorCode is passed back unchanged from the colour the
     * dialog was opened with.
     */
    public interface DialogEditTextListener {
        void onDone(String inputText, int colorCode);

        void onEdit(String inputText, int colorCode);
    }
}
