// Stand-in for the Toasty library, not the real library (it isn't served here): warning, info,
// success and error build a Toast carrying the message on a background of the type's colour, with
// the type's icon when withIcon is set.
package es.dmoral.toasty;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The message is drawn as a white-text TextView with 12 dp corners and padding (6 dp vertically)
 * and platform icons, unlike real Toasty, which inflates its own layout and icons.
 */
public class Toasty {

    public static Toast warning(Context context, CharSequence message, int duration, boolean withIcon) {
        return make(context, message, duration, withIcon, 0xFFFFA900, android.R.drawable.ic_dialog_alert);
    }

    public static Toast info(Context context, CharSequence message, int duration, boolean withIcon) {
        return make(context, message, duration, withIcon, 0xFF3F51B5, android.R.drawable.ic_dialog_info);
    }

    public static Toast success(Context context, CharSequence message, int duration, boolean withIcon) {
        return make(context, message, duration, withIcon, 0xFF388E3C, android.R.drawable.checkbox_on_background);
    }

    public static Toast error(Context context, CharSequence message, int duration, boolean withIcon) {
        return make(context, message, duration, withIcon, 0xFFD50000, android.R.drawable.stat_notify_error);
    }

    private static Toast make(Context context, CharSequence message, int duration, boolean withIcon, int color, int icon) {
        Toast toast = Toast.makeText(context, message, duration);
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        background.setCornerRadius(pad);
        TextView view = new TextView(context);
        view.setText(message);
        view.setTextColor(Color.WHITE);
        view.setPadding(pad, pad / 2, pad, pad / 2);
        view.setBackground(background);
        if (withIcon) {
            view.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
            view.setCompoundDrawablePadding(pad / 2);
        }
        toast.setView(view);
        return toast;
    }
}
