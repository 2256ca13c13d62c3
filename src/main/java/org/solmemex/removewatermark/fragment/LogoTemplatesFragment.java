/*
 * Shows the saved logo templates in a horizontal list, passes taps to the listener given to
 * newInstance, and turns a long press into a delete confirmation. The templates are read once from
 * TemplateRepository when the view is created. A confirmed delete removes the template from the
 * repository first, and from the adapter only when that succeeds.
 */
package org.solmemex.removewatermark.fragment;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solmemex.removewatermark.R;

import java.util.ArrayList;

import org.solmemex.removewatermark.adapter.TemplateListAdapter;
import org.solmemex.removewatermark.adapter.dbadapters.TemplateRepository;
import org.solmemex.removewatermark.model.LOGOSTemplates;
import org.solmemex.removewatermark.model.ParameterizedRunnable;
import org.solmemex.removewatermark.util.DialogHelper;

public class LogoTemplatesFragment extends BaseFragment
{
    /**
     * Held in a field rather than the arguments bundle, so it is set only on instances made
     * through newInstance; taps are dropped while it is null.
     */
    private TemplateListAdapter.TemplateClickListener listener = null;
    private TemplateListAdapter adapter;

    public static LogoTemplatesFragment newInstance(TemplateListAdapter.TemplateClickListener listener)
    {
        LogoTemplatesFragment fragment=new LogoTemplatesFragment();
        fragment.listener =listener;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView=inflater.inflate(R.layout.fragment_logo_templates,container,false);
        setupList(rootView);

        return rootView;
    }

    private void setupList(View rootView)
    {
        // init runs before getInstance so the repository has this view's context when the
        // templates are queried.
        TemplateRepository.init(rootView.getContext());
        ArrayList<LOGOSTemplates> templates= (ArrayList) TemplateRepository.getInstance().getAllTemplates();
        adapter=new TemplateListAdapter(templates, new TemplateListAdapter.TemplateClickListener()
        {
            @Override
            public void onTemplateClick(LOGOSTemplates template)
            {
                if(listener !=null)
                    listener.onTemplateClick(template);
            }

            @Override
            public void onTemplateLongClick(final LOGOSTemplates template)
            {
                DialogHelper.showOptionsAlert(getActivity(),
                        "Delete Template",
                        "Are you sure to delete this template",
                        getString(R.string.all_yes),
                        getString(R.string.all_no),
                        "",
                        new ParameterizedRunnable()
                        {
                            @Override
                            public void run()
                            {
                                // The row leaves the list only when the repository reports that
                                // deleting by name succeeded, so a failed delete leaves it
                                // visible.
                                if(TemplateRepository.getInstance().deleteTemplate(template.Name))
                                {
                                    if(adapter!=null)
                                        adapter.removeTemplate(template);
                                }
                            }
                        },
                        null,
                        null,
                        false);
            }
        });

        RecyclerView logosRecyclerView= (RecyclerView) rootView.findViewById(R.id.rv_logos);
        // A horizontal layout that is not reversed, so templates scroll sideways in the order the
        // repository returned them.
        logosRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(),
                LinearLayoutManager.HORIZONTAL,false));
        logosRecyclerView.setAdapter(adapter);

        // A null or empty result hides the instructions view; the adapter is still attached.
        if(templates==null || templates.size()==0)
            rootView.findViewById(R.id.txt_instructions).setVisibility(View.GONE);
    }
}
