package app.picture.core.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

/**
 * Asks to confirm the text; OK runs the listener, cancel just closes.
 */
public class ConfirmDialog extends AlertDialog {

    public ConfirmDialog(Context context, String text, View.OnClickListener onOk) {
        super(context);
        setMessage(text);
        setButton(BUTTON_NEGATIVE, "取消", (dialog, which) -> dismiss());
        setButton(BUTTON_POSITIVE, "确定", (dialog, which) -> onOk.onClick(getButton(BUTTON_POSITIVE)));
    }
}
