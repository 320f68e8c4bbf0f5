/*
 * Shows modal alert dialogs with one, two or three buttons through static overloads. Each overload
 * builds an AlertDialog from the given context, title, message and button labels, and shows it at
 * once. Every button forwards its click to the matching method of the caller's OneButton,
 * TwoButtons or ThreeButtons listener, passing an empty string, and then dismisses the dialog. The
 * dialogs are non-cancelable, so they are closed through their buttons.
 */
package net.meltetro.util;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import net.meltetro.XunApplication;

public class AlertDialogManager {
    private static XunApplication application = XunApplication.getContext();
    private static boolean isDisplayingDialog = false;
    private String btnPositive = "OK";
    private String btnNegative = "CANCEL";
    /**
     * Function to display simple Alert Dialog
     *
     * @param context
     *            - application context
     * @param title
     *            - alert dialog title
     * @param message
     *            - alert message
     * @param positive
     *            - positive button text
     * @param oneButton
     *            - interface
     */
    public static void displayAlertDialog(Context context, String title, String message, String positive, OneButton oneButton) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // Turning off cancel means back presses and outside taps leave the dialog up, so a button
        // press is what closes it and reaches the listener.
        builder.setMessage(message)
                .setCancelable(false)
                .setTitle(title)
                .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The listener runs before dismiss, so it still sees the dialog open; it
                        // receives an empty string, not any data taken from the dialog.
                        oneButton.onPositiveButton("");
                        dialog.dismiss();
                    }
                });

        // create() and show() need the UI thread and a context that can host a window, such as an
        // Activity; the dialog is not returned, so callers cannot close it themselves.
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Works like the one-button version but adds a negative button, and each of the two clicks
     * goes to its own TwoButtons method before the dialog closes.
     */
    public static void displayAlertDialog(Context context, String title, String message, String positive, String negative, TwoButtons twoButtons) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setMessage(message)
                .setCancelable(false)
                .setTitle(title)
                .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        twoButtons.onPositiveButton("");
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        twoButtons.onNegativeButton("");
                        dialog.dismiss();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Adds a neutral button as well; each of the three labels routes to its own ThreeButtons
     * method, and every click closes the dialog after the callback.
     */
    public static void displayAlertDialog(Context context, String title, String message, String positive, String neutral, String negative, ThreeButtons threeButtons) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setMessage(message)
                .setCancelable(false)
                .setTitle(title)
                .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        threeButtons.onPositiveButton("");
                        dialog.dismiss();
                    }
                })
                .setNeutralButton(neutral, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        threeButtons.onNeutralButton("");
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        threeButtons.onNegativeButton("");
                        dialog.dismiss();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Listener contracts for the overloads above; the Object argument is always an empty string in
     * the calls made here, so implementations can ignore it.
     */
    public interface OneButton {
        public void onPositiveButton(Object object);
    }

    public interface TwoButtons {
        public void onPositiveButton(Object object);

        public void onNegativeButton(Object object);
    }

    public interface ThreeButtons {
        public void onPositiveButton(Object object);

        public void onNeutralButton(Object object);

        public void onNegativeButton(Object object);
    }
}
