package androidx.appcompat.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for androidx.appcompat.app.AlertDialog: hands on to android.app.AlertDialog. The
 * Builder keeps what it is given and puts it on a new dialog in create(), as the framework
 * builder does.
 */
public class AlertDialog extends android.app.AlertDialog {

    /**
     * Unlike AppCompat, whose AlertDialog extends AppCompatDialog, this stub extends the framework
     * AlertDialog.
     */
    protected AlertDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public static class Builder {

        private final Context context;
        private final int themeResId;
        private CharSequence title;
        private CharSequence message;
        private View view;
        private int[] viewSpacing;
        private boolean cancelable = true;
        private final CharSequence[] buttonTexts = new CharSequence[3];
        private final DialogInterface.OnClickListener[] buttonListeners =
                new DialogInterface.OnClickListener[3];

        public Builder(Context context) {
            this(context, 0);
        }

        public Builder(Context context, int themeResId) {
            this.context = context;
            this.themeResId = themeResId;
        }

        public Builder setTitle(int titleId) {
            return setTitle(context.getText(titleId));
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder setView(View view) {
            this.view = view;
            this.viewSpacing = null;
            return this;
        }

        public Builder setView(View view, int viewSpacingLeft, int viewSpacingTop,
                int viewSpacingRight, int viewSpacingBottom) {
            this.view = view;
            this.viewSpacing = new int[] {viewSpacingLeft, viewSpacingTop, viewSpacingRight,
                    viewSpacingBottom};
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            return setPositiveButton(context.getText(textId), listener);
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            return button(0, text, listener);
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            return setNegativeButton(context.getText(textId), listener);
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            return button(1, text, listener);
        }

        /**
         * Only a text form of the neutral button exists in this stub; AppCompat also takes a
         * string resource id.
         */
        public Builder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
            return button(2, text, listener);
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /**
         * The AppCompat builder also has show(), which this stub lacks, and its create() also sets
         * cancel and dismiss listeners on the dialog.
         */
        public AlertDialog create() {
            AlertDialog dialog = new AlertDialog(context, themeResId);
            if (title != null) {
                dialog.setTitle(title);
            }
            if (message != null) {
                dialog.setMessage(message);
            }
            if (view != null) {
                if (viewSpacing != null) {
                    dialog.setView(view, viewSpacing[0], viewSpacing[1], viewSpacing[2],
                            viewSpacing[3]);
                } else {
                    dialog.setView(view);
                }
            }
            int[] which = {BUTTON_POSITIVE, BUTTON_NEGATIVE, BUTTON_NEUTRAL};
            for (int i = 0; i < 3; i++) {
                if (buttonTexts[i] != null) {
                    dialog.setButton(which[i], buttonTexts[i], buttonListeners[i]);
                }
            }
            dialog.setCancelable(cancelable);
            if (cancelable) {
                dialog.setCanceledOnTouchOutside(true);
            }
            return dialog;
        }

        private Builder button(int index, CharSequence text, DialogInterface.OnClickListener listener) {
            buttonTexts[index] = text;
            buttonListeners[index] = listener;
            return this;
        }
    }
}
