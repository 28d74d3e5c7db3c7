// Stand-in for the unserved ToastOX library: a confirm dialog built on android.app.AlertDialog.
package com.onurciner.toastox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.widget.Button;

public class ToastOXDialog {

    public interface ButtonCallback {
        void onClick(@NonNull ToastOXDialog dialog);
    }

    private final AlertDialog dialog;

    private ToastOXDialog(AlertDialog dialog) {
        this.dialog = dialog;
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public static class Build {

        private final Activity activity;
        private String title;
        private String content;
        private String positiveText;
        private String negativeText;
        private int positiveBackgroundRes;
        private int positiveTextColorRes;
        private int negativeBackgroundRes;
        private int negativeTextColorRes;
        private ButtonCallback positiveCallback;
        private ButtonCallback negativeCallback;

        public Build(Activity activity) {
            this.activity = activity;
        }

        public Build setTitle(String title) {
            this.title = title;
            return this;
        }

        public Build setContent(String content) {
            this.content = content;
            return this;
        }

        public Build setPositiveText(String text) {
            positiveText = text;
            return this;
        }

        public Build setPositiveBackgroundColorResource(int colorRes) {
            positiveBackgroundRes = colorRes;
            return this;
        }

        public Build setPositiveTextColorResource(int colorRes) {
            positiveTextColorRes = colorRes;
            return this;
        }

        public Build onPositive(ButtonCallback callback) {
            positiveCallback = callback;
            return this;
        }

        public Build setNegativeText(String text) {
            negativeText = text;
            return this;
        }

        public Build setNegativeBackgroundColorResource(int colorRes) {
            negativeBackgroundRes = colorRes;
            return this;
        }

        public Build setNegativeTextColorResource(int colorRes) {
            negativeTextColorRes = colorRes;
            return this;
        }

        public Build onNegative(ButtonCallback callback) {
            negativeCallback = callback;
            return this;
        }

        /** Shows the dialog; a button click runs its callback, then the dialog closes. */
        public ToastOXDialog show() {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title).setMessage(content);
            final ToastOXDialog[] holder = new ToastOXDialog[1];
            if (positiveText != null) {
                builder.setPositiveButton(positiveText, callbackListener(positiveCallback, holder));
            }
            if (negativeText != null) {
                builder.setNegativeButton(negativeText, callbackListener(negativeCallback, holder));
            }
            AlertDialog alertDialog = builder.create();
            holder[0] = new ToastOXDialog(alertDialog);
            alertDialog.show();
            colour(alertDialog.getButton(DialogInterface.BUTTON_POSITIVE), positiveBackgroundRes, positiveTextColorRes);
            colour(alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE), negativeBackgroundRes, negativeTextColorRes);
            return holder[0];
        }

        private static DialogInterface.OnClickListener callbackListener(final ButtonCallback callback,
                                                                        final ToastOXDialog[] holder) {
            return new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    if (callback != null) {
                        callback.onClick(holder[0]);
                    }
                    dialogInterface.dismiss();
                }
            };
        }

        private void colour(Button button, int backgroundRes, int textColorRes) {
            if (button == null) {
                return;
            }
            if (backgroundRes != 0) {
                button.setBackgroundColor(ContextCompat.getColor(activity, backgroundRes));
            }
            if (textColorRes != 0) {
                button.setTextColor(ContextCompat.getColor(activity, textColorRes));
            }
        }
    }
}
