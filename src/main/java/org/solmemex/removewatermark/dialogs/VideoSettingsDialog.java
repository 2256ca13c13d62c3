/*
 * Shows a settings dialog that runs in one of two modes, chosen by its arguments, and reports
 * picks to a host activity that must implement IMediaSettings. In logo-settings mode only the
 * processing-speed choice is shown, and Done stores the checked speed as a preference. In template
 * mode the dialog can open child fragments listing saved logo templates and bundled prefab logos.
 * A picked prefab logo is first copied from the app assets into the prefab directory when missing,
 * then reported. A non-empty template list from the arguments can be saved under a unique name
 * through TemplateRepository. The speed section appears in template mode only for video media.
 */
package org.solmemex.removewatermark.dialogs;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.solmemex.removewatermark.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.solmemex.removewatermark.RemoveLogoApplication;
import org.solmemex.removewatermark.adapter.PrefabLogoAdapter;
import org.solmemex.removewatermark.adapter.TemplateListAdapter;
import org.solmemex.removewatermark.adapter.dbadapters.TemplateRepository;
import org.solmemex.removewatermark.fragment.LogoTemplatesFragment;
import org.solmemex.removewatermark.fragment.PrefabLogoFragment;
import org.solmemex.removewatermark.util.AppUtils;
import org.solmemex.removewatermark.util.ObjectSerializer;
import org.solmemex.removewatermark.model.Constants;
import org.solmemex.removewatermark.model.GalleryContentModel;
import org.solmemex.removewatermark.model.IMediaSettings;
import org.solmemex.removewatermark.model.LOGOSTemplates;
import org.solmemex.removewatermark.model.Template;

public class VideoSettingsDialog extends DialogFragment {
    /**
     * The host activity, set in onAttach and cleared in onDetach. Each callback checks it for
     * null, since a child-fragment click can arrive after detach.
     */
    private IMediaSettings listener;

    /**
     * Logo-settings mode. Only the flag is stored, so Done falls back to the video media type and
     * saves the speed.
     */
    public static VideoSettingsDialog newLogoSettingsInstance(boolean isLOGOSettings) {

        VideoSettingsDialog fragment = new VideoSettingsDialog();
        Bundle b = new Bundle();
        b.putBoolean("removeLOGOSettings", isLOGOSettings);
        fragment.setArguments(b);
        return fragment;
    }


    /**
     * Template mode. The canvas size and the template list are kept in the arguments and read back
     * only when a template is saved.
     */
    public static VideoSettingsDialog newTemplatesInstance(int mediaType, ArrayList<Template> templates,
                                                           int templateCanvasWidth, int templateCanvasHeight) {

        VideoSettingsDialog fragment = new VideoSettingsDialog();
        Bundle b = new Bundle();
        b.putInt("CanvasWidth", templateCanvasWidth);
        b.putInt("CanvasHeight", templateCanvasHeight);
        b.putInt("MediaType", mediaType);
        b.putSerializable("templates", templates);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    @TargetApi(23)
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        if (activity instanceof IMediaSettings) {
            listener = (IMediaSettings) activity;

        } else {
            throw new RuntimeException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }

    }

    /**
     * Both overloads run the same check. Whichever one the platform calls, a host that does not
     * implement IMediaSettings fails at attach, not later at a click.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        if (activity instanceof IMediaSettings) {
            listener = (IMediaSettings) activity;

        } else {
            throw new RuntimeException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so the dialog holds no reference to an activity it is no longer attached to.
        listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        View rootView = inflater.inflate(R.layout.fragment_video_settings, container, false);
        bindButtons(rootView);

        return rootView;
    }


    private void bindButtons(View view) {
        view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dismiss();
            }
        });

        view.findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A missing MediaType counts as video here, so logo-settings dialogs also store
                // the speed. Image media skips saving.
                if (getArguments() != null && getArguments().getInt("MediaType", Constants.MediaTypeVideo) == Constants.MediaTypeVideo) {
                    // The four buttons are checked in order and the first checked one is saved.
                    // With none checked the stored preference is left as it was.
                    if (((RadioButton) view.getRootView().findViewById(R.id.rb_ultrafast_speed)).isChecked()) {
                        AppUtils.savePreference("PreferenceVideoSelectedSpeed", Constants.ConstantSelectedSpeedUltrafast);
                    } else if (((RadioButton) view.getRootView().findViewById(R.id.rb_fast_speed)).isChecked()) {
                        AppUtils.savePreference("PreferenceVideoSelectedSpeed", Constants.ConstantSelectedSpeedFast);
                    } else if (((RadioButton) view.getRootView().findViewById(R.id.rb_slow_speed)).isChecked()) {
                        AppUtils.savePreference("PreferenceVideoSelectedSpeed", Constants.ConstantSelectedSpeedSlow);
                    } else if (((RadioButton) view.getRootView().findViewById(R.id.rb_super_slow_speed)).isChecked()) {
                        AppUtils.savePreference("PreferenceVideoSelectedSpeed", Constants.ConstantSelectedSpeedSlowest);
                    }
                }
                dismiss();
            }
        });

        boolean isLOGOSettings = false;

        // The flag is read only when the key is present, so a template-mode dialog always counts
        // as not logo settings.
        if (getArguments() != null && getArguments().containsKey("removeLOGOSettings")) {
            isLOGOSettings = getArguments().getBoolean("removeLOGOSettings", true);
        }

        if (!isLOGOSettings) {

            // The repository is initialized with the activity before its shared instance is used
            // here and in the save handler below.
            TemplateRepository.init(getActivity());
            if (TemplateRepository.getInstance().hasAnyTemplates()) {
                view.findViewById(R.id.btn_my_templates).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FragmentManager fm = getChildFragmentManager();
                        // The tag lookup adds the list only once, so repeated taps do not stack
                        // copies in the container.
                        Fragment prev = fm.findFragmentByTag(LogoTemplatesFragment.class.getName());

                        if (prev == null) {
                            FragmentTransaction ft = fm.beginTransaction();
                            ft.replace(R.id.fl_my_templates, LogoTemplatesFragment.newInstance(
                                    new TemplateListAdapter.TemplateClickListener() {
                                        @Override
                                        public void onTemplateClick(LOGOSTemplates template) {
                                            if (listener != null) {
                                                // A picked saved template goes to the host and
                                                // closes the dialog. Without a host, the dialog just
                                                // closes.
                                                listener.onLogoTemplateSelected(template);
                                            }
                                            dismiss();
                                        }

                                        // Long presses are ignored in this list.
                                        @SuppressWarnings("EmptyMethod")
                                        @Override
                                        public void onTemplateLongClick(LOGOSTemplates template) {
                                        }
                                    }

                            ), LogoTemplatesFragment.class.getName());
                            ft.commit();
                        }
                    }
                });
            } else {
                // With no saved templates the button is hidden, so the list can never open empty.
                view.findViewById(R.id.btn_my_templates).setVisibility(View.GONE);
            }

            view.findViewById(R.id.btn_prefab_logos).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentManager fm = getChildFragmentManager();
                    // Same single-add rule as the template list, using this fragment's class name
                    // as the tag.
                    Fragment prev = fm.findFragmentByTag(PrefabLogoFragment.class.getName());

                    if (prev == null) {
                        FragmentTransaction ft = fm.beginTransaction();
                        ft.replace(R.id.fl_prefab_logos, PrefabLogoFragment.newInstance(
                                new PrefabLogoAdapter.LogoClickListener() {
                                    @Override
                                    public void onLogoClick(GalleryContentModel logo) {
                                        if (listener != null) {
                                            String stickersPath = AppUtils.getPrefabDirectory(getActivity());
                                            // If the prefab directory does not exist, the tap does
                                            // nothing and the dialog stays open.
                                            File dir = new File(stickersPath);

                                            if (dir.exists()) {
                                                File outputFile = new File(dir, logo.Title + ".png");
                                                // The path is set before the existence check, so the
                                                // host gets the file location in both branches.
                                                logo.ContentPath = outputFile.getAbsolutePath();

                                                // A logo already copied on an earlier pick is
                                                // reported at once, with no asset read.
                                                if (outputFile.exists()) {
                                                    listener.onPrefabLogoSelected(logo);
                                                    dismiss();
                                                } else {
                                                    // copy the bundled logo out of the assets first
                                                    InputStream in = null;
                                                    FileOutputStream out = null;

                                                    try {
                                                        in = getActivity().getAssets().open("prefab_logos/" + logo.Title + ".png");
                                                        // The asset is looked up as prefab_logos/<Title>.png
                                                        // and written to the same file name in the prefab
                                                        // directory.
                                                        out = new FileOutputStream(outputFile);

                                                        int read;
                                                        byte[] buffer = new byte[1024];
                                                        // Copies in 1024-byte chunks until read returns -1
                                                        // at end of stream.
                                                        while ((read = in.read(buffer)) != -1) {
                                                            out.write(buffer, 0, read);
                                                        }

                                                        // The listener is told only after the whole asset
                                                        // has been copied. On an exception the partial file
                                                        // is removed, so the next tap copies it again, and
                                                        // the dialog stays open.
                                                        listener.onPrefabLogoSelected(logo);
                                                        dismiss();
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                        outputFile.delete();
                                                        RemoveLogoApplication.getInstance().showToast(getString(R.string.message_try_again),
                                                                Constants.ToastTypeWarning, Toast.LENGTH_LONG);
                                                    } finally {
                                                        // Each stream is closed separately, so a failure
                                                        // closing one still lets the other close, and close
                                                        // errors are dropped.
                                                        if (in != null) {
                                                            try {
                                                                in.close();
                                                            } catch (IOException ignored) {
                                                            }
                                                        }
                                                        if (out != null) {
                                                            try {
                                                                out.close();
                                                            } catch (IOException ignored) {
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                        ), PrefabLogoFragment.class.getName());
                        ft.commit();
                    }
                }
            });

            boolean hasTemplates = false;
            if (getArguments() != null && getArguments().containsKey("templates")) {
                ArrayList<Template> templates = (ArrayList<Template>) getArguments().getSerializable("templates");
                // A missing or empty list counts as no templates, and the save button keeps its
                // layout visibility.
                hasTemplates = templates != null && templates.size() > 0;
            }

            if (hasTemplates) {
                view.findViewById(R.id.btn_save_template).setVisibility(View.VISIBLE);
                view.findViewById(R.id.btn_save_template).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Shows the name row. Every tap sets the listeners on the name field and
                        // the final button again, replacing the earlier ones.
                        view.getRootView().findViewById(R.id.ll_template_name).setVisibility(View.VISIBLE);
                        ((EditText) view.getRootView().findViewById(R.id.et_template_name)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
                            @Override
                            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                // The keyboard's Done action acts like tapping the final save
                                // button.
                                if (actionId == EditorInfo.IME_ACTION_DONE) {
                                    if (getView() != null) {
                                        getView().findViewById(R.id.btn_save_template_final).performClick();
                                    }
                                }
                                // Returning true consumes every editor action, not only Done.
                                return true;
                            }
                        });
                        // Posting runs the scroll after the name row has been laid out, so the
                        // scroll reaches the newly shown row at the bottom.
                        view.getRootView().findViewById(R.id.sv_main).post(new Runnable() {
                            @Override
                            public void run() {
                                if (getView() != null) {
                                    ((ScrollView) getView().findViewById(R.id.sv_main)).fullScroll(ScrollView.FOCUS_DOWN);
                                }
                            }
                        });

                        view.getRootView().findViewById(R.id.ll_template_name).findViewById(R.id.btn_save_template_final).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                String name = ((EditText) v.getRootView().findViewById(R.id.et_template_name))
                                        .getText().toString().trim();

                                // A blank or all-space name does nothing and leaves the dialog
                                // open.
                                if (name.length() > 0) {
                                    String uniqueName = name;
                                    int n = 1;
                                    // Suffixes go on the typed name, not on the previous try. If
                                    // "Logo" and "Logo_1" exist, the loop tries "Logo_1", then
                                    // settles on "Logo_2".
                                    while (TemplateRepository.getInstance().hasTemplate(uniqueName)) {
                                        uniqueName = name + "_" + n++;
                                    }

                                    ArrayList<Template> templates = (ArrayList<Template>) getArguments().getSerializable("templates");
                                    LOGOSTemplates template = new LOGOSTemplates();
                                    template.Name = uniqueName;
                                    // The canvas size passed to newTemplatesInstance is stored
                                    // with the template.
                                    template.CanvasHeight = getArguments().getInt("CanvasHeight");
                                    template.CanvasWidth = getArguments().getInt("CanvasWidth");
                                    try {
                                        // The whole template list is stored as one string in the
                                        // record.
                                        template.Templates = ObjectSerializer.serializeToString(templates);
                                        TemplateRepository.getInstance().saveTemplate(template);
                                        RemoveLogoApplication.getInstance().showToast(
                                                String.format(getString(R.string.template_save_success_message),
                                                        uniqueName), Constants.ToastTypeInfo, Toast.LENGTH_LONG);
                                        dismiss();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                    }
                });
            }
        } else {
            // Logo-settings mode hides every template and prefab section, leaving the speed
            // choice.
            view.findViewById(R.id.ll_save_templates).setVisibility(View.GONE);
            view.findViewById(R.id.ll_template_name).setVisibility(View.GONE);
            view.findViewById(R.id.ll_prefeb_logo).setVisibility(View.GONE);
            view.findViewById(R.id.ll_my_templates).setVisibility(View.GONE);
        }

        // Here a missing MediaType counts as 0, not video. The speed section is therefore shown in
        // logo-settings mode, or in template mode when the media type is video.
        if (!isLOGOSettings && (getArguments() == null || getArguments().getInt("MediaType", 0) != Constants.MediaTypeVideo)) {
            view.findViewById(R.id.ll_processing_speed).setVisibility(View.GONE);
        } else {
            // With no stored preference, fast is preselected.
            int selectedSpeed = (Integer) AppUtils.loadPreference("PreferenceVideoSelectedSpeed",
                    Constants.ConstantSelectedSpeedFast);
            // A stored value matching none of the four constants leaves every speed button
            // unchecked.
            if (selectedSpeed == Constants.ConstantSelectedSpeedUltrafast) {
                ((RadioButton) view.findViewById(R.id.rb_ultrafast_speed)).setChecked(true);
            } else if (selectedSpeed == Constants.ConstantSelectedSpeedFast) {
                ((RadioButton) view.findViewById(R.id.rb_fast_speed)).setChecked(true);
            } else if (selectedSpeed == Constants.ConstantSelectedSpeedSlow) {
                ((RadioButton) view.findViewById(R.id.rb_slow_speed)).setChecked(true);
            } else if (selectedSpeed == Constants.ConstantSelectedSpeedSlowest) {
                ((RadioButton) view.findViewById(R.id.rb_super_slow_speed)).setChecked(true);
            }
        }
    }
}
