/*
 * Hosts the two-pane receipt screen: it inflates the tablet layout, puts a ReceiptHistoryFragment
 * into the master container and sets up the host toolbar, so the host must implement HostToolbar
 * or the casts fail. The history fragment fills the detail container itself, so on view teardown
 * both panes are removed from the same fragment manager. The activity is captured in onCreate,
 * which runs before onCreateView, so the toolbar calls can see it.
 */
package com.zenvoto.mobile_terminal.activities.receipts;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenvoto.mobile_terminal.activities.HostToolbar;
import com.leu.leutankapp.R;

public class MasterDetailFragment extends Fragment {

    private Activity hostActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_master_detail_tablet, container, false);

        // Uses the enclosing fragment manager rather than a child one, so the master pane belongs
        // to that manager and has to be removed by hand in onDestroyView; each new view adds
        // another history fragment.
        if (getFragmentManager() != null) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.add(R.id.master_fragment_container, new ReceiptHistoryFragment());
            transaction.commit();
        }

        if (hostActivity != null) {
            ((HostToolbar) hostActivity).setNavVisibility(View.GONE);
            ((HostToolbar) hostActivity).setTitle(getString(R.string.receipt_history_activity_title));
            ((HostToolbar) hostActivity).setNavigation(true, true);
            ((HostToolbar) hostActivity).setMenuItem(1, true);
        }

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hostActivity = getActivity();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        FragmentManager fragmentManager = getFragmentManager();

        if (fragmentManager != null) {
            Fragment master = fragmentManager.findFragmentById(R.id.master_fragment_container);
            Fragment detail = fragmentManager.findFragmentById(R.id.detail_fragment_container);
            // Removes the master even while the detail pane is still empty.
            if (master != null) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                if (detail != null) {
                    transaction.remove(detail);
                }
                transaction.remove(master);
                // Allows state loss because the view can be torn down after the activity has saved
                // its state, when a plain commit would throw.
                transaction.commitAllowingStateLoss();
            }
        }
    }
}
