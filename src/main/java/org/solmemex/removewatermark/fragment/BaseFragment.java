/*
 * Fragment base that survives activity recreation as a retained instance and lets callers queue UI
 * work before the fragment is attached. Runnables queued that way are flushed in
 * onActivityCreated.
 */
package org.solmemex.removewatermark.fragment;

import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import java.util.ArrayList;

public class BaseFragment extends Fragment {

    private ArrayList<Runnable> pendingActions = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retaining keeps fields such as AddWatermarkFragment's rootView and motionView across
        // configuration changes.
        setRetainInstance(true);
    }

    /**
     * Prefers the activity's UI thread, then the view's queue, and queues the runnable only when
     * neither exists. It is synchronized with the flush, so no runnable is added while the queue
     * is being iterated.
     */
    public synchronized void runWhenReady(Runnable runnable) {
        // resort to using UI thread directly
        if (isAdded() && getActivity() != null) {
            getActivity().runOnUiThread(runnable);
        } else if (getView() != null) {
            getView().post(runnable);
        } else {
            pendingActions.add(runnable);
        }
    }

    @Override
    @CallSuper
    public synchronized void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (isAdded() && getActivity() != null) {
            for (Runnable pendingAction : pendingActions) {
                getActivity().runOnUiThread(pendingAction);
            }
        } else if (getView() != null) {
            for (Runnable pendingAction : pendingActions) {
                getView().post(pendingAction);
            }
        } else {
            // With neither an activity nor a view, the queue is kept for a later call instead of
            // being cleared.
            return;
        }

        pendingActions.clear();
    }
}
