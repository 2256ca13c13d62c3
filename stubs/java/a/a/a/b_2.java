// Stand-in for the toast factory library the app calls as a.a.a.b_2, not the real library:
// a (warning), b (info), c (success), d (error) build a Toast carrying the message on a
// background of the type's colour, with the type's icon when withIcon is set.
package a.a.a;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.TextView;
import android.widget.Toast;

public class b_2 {

    public static Toast a(Context context, CharSequence message, int duration, boolean withIcon) {
        return make(context, message, duration, withIcon, 0xFFFFA900, android.R.drawable.ic_dialog_alert);
    }

    public static Toast b(Context context, CharSequence message, int duration, boolean withIcon) {
        return make(context, message, duration, withIcon, 0xFF3F51B5, android.R.drawable.ic_dialog_info);
    }

    public static Toast c(Context context, CharSequence message, int duration, boolean withIcon) {
        return make(context, message, duration, withIcon, 0xFF388E3C, android.R.drawable.checkbox_on_background);
    }

    public static Toast d(Context context, CharSequence message, int duration, boolean withIcon) {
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
