package app.picture.timer;

import android.os.CountDownTimer;
import android.widget.TextView;

/**
 * Counts 60 seconds down on the code button, which stays disabled meanwhile, then shows its text
 * again.
 */
public class VerifyCodeTimer extends CountDownTimer {
    public final TextView view;
    public final String text;

    public VerifyCodeTimer(TextView view) {
        this(view, view.getText().toString());
    }

    public VerifyCodeTimer(TextView view, String text) {
        super(60 * 1000, 1000);
        this.view = view;
        this.text = text;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        view.setEnabled(false);
        view.setText((millisUntilFinished + 999) / 1000 + "s");
    }

    @Override
    public void onFinish() {
        view.setEnabled(true);
        view.setText(text);
    }
}
