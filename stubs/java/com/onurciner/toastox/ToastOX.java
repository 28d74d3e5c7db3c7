// Stand-in for the unserved ToastOX library: styled toasts, here plain Toasts.
package com.onurciner.toastox;

import android.content.Context;
import android.widget.Toast;

public final class ToastOX {

    private ToastOX() {
    }

    public static void info(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
