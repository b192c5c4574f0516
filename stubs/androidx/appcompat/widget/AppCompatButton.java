package androidx.appcompat.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.widget.Button;

/** Stand-in for androidx.appcompat.widget.AppCompatButton: hands on to android.widget.Button. */
public class AppCompatButton extends Button {

    public AppCompatButton(Context context) {
        super(context);
    }

    public AppCompatButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppCompatButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setSupportBackgroundTintList(ColorStateList tint) {
        // Uses the framework tint directly, not androidx's background helper.
        setBackgroundTintList(tint);
    }
}
