/*
 * Shows the built-in logos in a horizontal list and passes each tapped logo, as a gallery model,
 * to the listener given to newInstance. The fragment only wires up the list and forwards clicks.
 */
package org.solmemex.removewatermark.fragment;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solmemex.removewatermark.R;

import org.solmemex.removewatermark.adapter.PrefabLogoAdapter;
import org.solmemex.removewatermark.model.GalleryContentModel;

public class PrefabLogoFragment extends BaseFragment
{
    /**
     * Kept in a field rather than the arguments, so only instances made through newInstance have
     * it.
     */
    private PrefabLogoAdapter.LogoClickListener listener = null;

    public static PrefabLogoFragment newInstance(PrefabLogoAdapter.LogoClickListener listener)
    {
        PrefabLogoFragment fragment=new PrefabLogoFragment();
        fragment.listener =listener;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView=inflater.inflate(R.layout.fragment_prefab_logo,container,false);
        setupList(rootView);

        return rootView;
    }

    private void setupList(View rootView)
    {
        // The adapter's clicks go through this wrapper, which checks for a null listener at click
        // time, so taps with no listener set are ignored.
        PrefabLogoAdapter adapter= new PrefabLogoAdapter(rootView.getContext(), new PrefabLogoAdapter.LogoClickListener()
        {
            @Override
            public void onLogoClick(GalleryContentModel galleryContentModel)
            {
                if (listener != null)
                {
                    listener.onLogoClick(galleryContentModel);
                }
            }

        });

        RecyclerView logosRecyclerView= (RecyclerView) rootView.findViewById(R.id.rv_prefab_logo);
        logosRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(),
                LinearLayoutManager.HORIZONTAL,false));
        logosRecyclerView.setAdapter(adapter);
    }
}
