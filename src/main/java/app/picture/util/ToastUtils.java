/*
 * Shows a short toast built from the app's own layout and centred on screen, using the application
 * context so that no activity is needed.
 */
package app.picture.util;

import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.evvania.app.R;
import com.evvania.app.TsApplication;

public class ToastUtils {
    public static void showToast(String msg) {
        TsApplication application = TsApplication.getInstance();
        Toast toast = Toast.makeText(application, msg, Toast.LENGTH_SHORT);
        View view = View.inflate(application, R.layout.toast, null);
        ((TextView)view).setText(msg);
        toast.setView(view);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
