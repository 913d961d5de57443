/*
 * ClickableSpan that, when clicked, starts WebViewActivity with the "title" and "url" extras it
 * was built with, and draws its text in color1.
 */
package app.picture.core.widget;

import android.content.Context;
import android.content.Intent;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.annotation.NonNull;

import com.evvania.app.R;
import com.evvania.app.index2.WebViewActivity;

/**
 * A link in a text that opens its page in WebViewActivity.
 */
public class LinkSpan extends ClickableSpan {
    public final Context context;
    public final String title;
    public final String url;

    public LinkSpan(Context context, String title, String url) {
        this.context = context;
        this.title = title;
        this.url = url;
    }

    @Override
    public void onClick(@NonNull View widget) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    @Override
    public void updateDrawState(@NonNull TextPaint paint) {
        // Only the colour is set. super.updateDrawState is not called, so the underline it would
        // add is not drawn.
        paint.setColor(context.getResources().getColor(R.color.color1));
    }
}
