/*
 * Lets the user pick the start and end of a time range inside a video, both in milliseconds, and
 * passes it back through IOnDurationSettingsDefined. newInstance puts the video length and a
 * DurationSettings object into the fragment arguments. populateFields splits both stored times
 * into hours, minutes and seconds for six text boxes. When Done is tapped, validateAndSave adds
 * the boxes back up to milliseconds and checks them against the video length. It then either shows
 * an error line in the dialog or writes the times into the same settings object, reports it and
 * closes.
 */
package org.solmemex.removewatermark.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.solmemex.removewatermark.R;

import java.util.concurrent.TimeUnit;

import org.solmemex.removewatermark.components.widget.entity.DurationSettings;
import org.solmemex.removewatermark.util.AppUtils;
import org.solmemex.removewatermark.model.IOnDurationSettingsDefined;

public class DurationSettingsDialog extends DialogFragment {
    /**
     * Receives the edited settings. It is set by newInstance, or in onAttach from the host when
     * still null there. When it is null, a valid Done still closes the dialog but reports nothing.
     */
    private IOnDurationSettingsDefined listener;

    public static DurationSettingsDialog newInstance(long videoDuration, DurationSettings durationSettings,
                                                     IOnDurationSettingsDefined durationListener) {
        DurationSettingsDialog fragment = new DurationSettingsDialog();
        // The listener is held only in this field and is not stored in the arguments; a dialog
        // re-created by the system takes its host activity instead, in onAttach.
        fragment.listener = durationListener;
        Bundle b = new Bundle();
        // The video length caps both times and stands in for an end time of 0. The settings object
        // is read back from the arguments both when filling the fields and when saving.
        b.putLong("video_duration", videoDuration);
        b.putSerializable("IntentData Remove WaterMark", durationSettings);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A listener passed to newInstance wins over the host; the host is used only if it
        // implements the interface.
        if (listener == null && context instanceof IOnDurationSettingsDefined) {
            listener = (IOnDurationSettingsDefined) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        View rootView = inflater.inflate(R.layout.fragment_watermark_duration_settings, container, false);

        populateFields(rootView);
        return rootView;
    }

    private void populateFields(View view) {
        view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dismiss();
            }
        });
        view.findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getRootView reaches the whole dialog view from the tapped button, so
                // validateAndSave can find the six fields and the error text by id.
                validateAndSave(v.getRootView());
            }
        });

        DurationSettings durationSettings = (DurationSettings) getArguments().getSerializable("IntentData Remove WaterMark");

        // Without a settings argument the six boxes keep their layout defaults.
        if (durationSettings != null) {

            long startTime = durationSettings.startTime;
            long endTime = durationSettings.endTime;
            // An end of 0 is shown as the full video length.
            if (endTime == 0) {
                endTime = getArguments().getLong("video_duration");
            }

            //convert to hours minute seconds and set to corresponding text boxes
            long hours = TimeUnit.MILLISECONDS.toHours(startTime);
            // Each unit is taken off before the next is computed. For 3,725,400 ms: hours = 1,
            // leaving 125,400; minutes = 2, leaving 5,400; seconds = 5.
            long remainMillis = startTime - TimeUnit.HOURS.toMillis(hours);

            long minutes = TimeUnit.MILLISECONDS.toMinutes(remainMillis);
            remainMillis = remainMillis - TimeUnit.MINUTES.toMillis(minutes);

            // The leftover milliseconds (400 in that example) are not shown. The 1-second snap in
            // validateAndSave lets such a shortened end still equal the video length.
            long seconds = TimeUnit.MILLISECONDS.toSeconds(remainMillis);

            ((EditText) view.findViewById(R.id.et_start_hours)).setText(String.valueOf(hours));
            ((EditText) view.findViewById(R.id.et_start_minutes)).setText(String.valueOf(minutes));
            ((EditText) view.findViewById(R.id.et_start_seconds)).setText(String.valueOf(seconds));

            //convert to hours minute seconds and set to corresponding text boxes
            hours = TimeUnit.MILLISECONDS.toHours(endTime);
            remainMillis = endTime - TimeUnit.HOURS.toMillis(hours);

            minutes = TimeUnit.MILLISECONDS.toMinutes(remainMillis);
            remainMillis = remainMillis - TimeUnit.MINUTES.toMillis(minutes);

            seconds = TimeUnit.MILLISECONDS.toSeconds(remainMillis);

            ((EditText) view.findViewById(R.id.et_end_hours)).setText(String.valueOf(hours));
            ((EditText) view.findViewById(R.id.et_end_minutes)).setText(String.valueOf(minutes));
            ((EditText) view.findViewById(R.id.et_end_seconds)).setText(String.valueOf(seconds));
        }
    }


    private void validateAndSave(View view) {
        if (view != null) {
            String starthrs = ((EditText) view.findViewById(R.id.et_start_hours)).getText().toString().trim();
            String startmins = ((EditText) view.findViewById(R.id.et_start_minutes)).getText().toString().trim();
            String startsecs = ((EditText) view.findViewById(R.id.et_start_seconds)).getText().toString().trim();
            String endhrs = ((EditText) view.findViewById(R.id.et_end_hours)).getText().toString().trim();
            String endmins = ((EditText) view.findViewById(R.id.et_end_minutes)).getText().toString().trim();
            String endsecs = ((EditText) view.findViewById(R.id.et_end_seconds)).getText().toString().trim();

            long hours = 0, minutes = 0, secs = 0, endHours = 0, endMins = 0, endSecs = 0;
            long videoDuration = getArguments().getLong("video_duration");

            // When AppUtils.isNumeric rejects a field's text, that part stays 0, so a field it
            // rejects adds nothing to the total.
            if (AppUtils.isNumeric(starthrs))
                hours = Integer.parseInt(starthrs);
            if (AppUtils.isNumeric(startmins))
                minutes = Integer.parseInt(startmins);
            if (AppUtils.isNumeric(startsecs))
                secs = Integer.parseInt(startsecs);
            if (AppUtils.isNumeric(endhrs))
                endHours = Integer.parseInt(endhrs);
            if (AppUtils.isNumeric(endmins))
                endMins = Integer.parseInt(endmins);
            if (AppUtils.isNumeric(endsecs))
                endSecs = Integer.parseInt(endsecs);

            // For example, 0 h 1 min 30 s gives 60,000 + 30,000 = 90,000 ms.
            long startTime = TimeUnit.HOURS.toMillis(hours) + TimeUnit.MINUTES.toMillis(minutes) + TimeUnit.SECONDS.toMillis(secs);
            long endTime = TimeUnit.HOURS.toMillis(endHours) + TimeUnit.MINUTES.toMillis(endMins) + TimeUnit.SECONDS.toMillis(endSecs);

            // An end within 1 second of the length is set to the exact length. For a 65,400 ms
            // video, a typed end of 1 min 5 s gives 65,000; the gap is 400, so the end becomes
            // 65,400 and passes the length check.
            if (Math.abs(endTime - videoDuration) < 1000)
                endTime = videoDuration;

            // Start after end is rejected while the start lies within the video. Other
            // out-of-range values get the length message below.
            if (startTime > endTime && endTime < videoDuration && startTime <= videoDuration) {
                view.findViewById(R.id.txt_error).setVisibility(View.VISIBLE);
                ((TextView) view.findViewById(R.id.txt_error)).setText(R.string.duration_settings_validation_message);
            } else if (endTime <= videoDuration && startTime <= videoDuration) {
                // Only this branch reports and closes. Both times are written into the settings
                // object taken from the arguments before it is passed on. The dialog closes even
                // when no listener is set.
                if (listener != null) {
                    DurationSettings durationSettings = (DurationSettings) getArguments().getSerializable("IntentData Remove WaterMark");
                    durationSettings.startTime = startTime;
                    durationSettings.endTime = endTime;
                    listener.onDurationSettingsDefined(durationSettings);
                }
                dismiss();
            } else {
                // Reached when either time is past the video length. The message shows the length
                // through AppUtils.formatDuration, formatted with the US locale from AppUtils.
                view.findViewById(R.id.txt_error).setVisibility(View.VISIBLE);
                ((TextView) view.findViewById(R.id.txt_error)).setText(String.format(AppUtils.getLocaleUS(),
                        "Time should be less than video length:%s", AppUtils.formatDuration(videoDuration)));
            }
        }
    }
}
