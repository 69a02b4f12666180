/*
 * The home screen's station list. Each onStart resets the toolbar and requests the signed-in
 * user's stations. The response is parsed, its section headers are stripped, and the result is
 * handed to StationFilterTask, which calls back onStationsFiltered through StationSearchCallback.
 * The adapter shows that result and renders any header entries it contains with their own layout.
 * Tapping a non-header row either replaces the screen with a QR code for an indoor station, or
 * shares the station through StationViewModel and pushes the pump screen for an outdoor one.
 */
package com.zenvoto.mobile_terminal.activities.fragments.stations;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.leu.leutankapp.R;
import com.station.core.viewmodel.StationViewModel;
import com.zenvoto.mobile_terminal.activities.FragmentHost;
import com.zenvoto.mobile_terminal.activities.HostToolbar;
import com.zenvoto.mobile_terminal.activities.fueling.pump_select.PumpSelectFragment;
import com.zenvoto.mobile_terminal.activities.qrcode.QrCodeFragment;
import com.zenvoto.mobile_terminal.activities.ui.stations.StationSearchCallback;

import java.util.ArrayList;
import java.util.UUID;

import app.core.main.model.Station;
import app.core.main.util.network.queue.RequestDispatcher;
import app.mobile.core.task.load.ReceiptsLoadTask;
import app.station.view.ServerConfig;
import app.station.view.StationParser;
import app.task.StationFilterTask;

/**
 * The home screen: the back-end's stations that pass the saved search preferences, favourites
 * first under their headers. A tapped outdoor station opens its pumps.
 */
public class StationsViewTabsFragment extends Fragment implements StationSearchCallback {

    /**
     * Created with the fragment rather than the view, so the shown list survives view recreation
     * until setItems replaces it.
     */
    private final StationsAdapter adapter = new StationsAdapter();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout's root must itself be a RecyclerView, or this cast fails.
        RecyclerView list = (RecyclerView) inflater.inflate(R.layout.fragment_stations, container, false);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(adapter);
        return list;
    }

    @Override
    public void onStart() {
        super.onStart();
        ((HostToolbar) requireActivity()).resetToolbar();
        // Loading here refreshes the list every time the screen becomes visible again, for example
        // after returning from the pump screen.
        loadStations();
    }

    private void loadStations() {
        // The user name is URL-encoded so characters such as spaces or '@' do not break the query.
        String url = ServerConfig.baseUrl + "/api/controllers/stations/GetStations?UserName="
                + Uri.encode(ReceiptsLoadTask.signedInUser(getContext()));
        StringRequest request = new StringRequest(Request.Method.GET, url, response -> {
            // The response can arrive after the fragment has been removed. isAdded then skips
            // parsing, since getContext would be null.
            ArrayList<Station> stations = isAdded() ? StationParser.parseStationList(getContext(), response) : null;
            // A null or empty result leaves the previous items on screen.
            if (stations != null && !stations.isEmpty()) {
                StationFilterTask filterTask = new StationFilterTask(this, getContext());
                // Header entries are removed before filtering, so only real stations reach the
                // task.
                filterTask.setStations(StationParser.removeSectionHeaders(stations));
                filterTask.execute();
            }
        }, error -> error.printStackTrace());
        // Zero retries and zero backoff mean one attempt, limited by the configured timeout.
        request.setRetryPolicy(new DefaultRetryPolicy(getResources().getInteger(R.integer.default_timeout), 0, 0));
        RequestDispatcher.enqueue(getContext(), request);
    }

    @Override
    public boolean isAttached() {
        // Lets the filter task check before it calls back into a fragment that may be gone.
        return isAdded();
    }

    @Override
    public void onStationsFiltered(ArrayList<Station> stations, String searchQuery) {
        // Replaces the whole list and redraws every row.
        adapter.setItems(stations);
    }

    /**
     * An indoor station hands the transaction over to its cashier terminal by a QR code of a new
     * match code; an outdoor one opens its pumps.
     */
    private void onStationClick(Station station) {
        // Header rows are labels and do nothing when tapped.
        if (station.isHeader()) {
            return;
        }
        // Any environment other than exactly "Outdoor", including null or "outdoor", is treated as
        // indoor.
        if (!"Outdoor".equals(station.getEnvironment())) {
            Bundle args = new Bundle();
            args.putSerializable("selected_station", station);
            // A new random code is made on each tap, so every QR code ties to one visit.
            args.putString("transaction_match_code", UUID.randomUUID().toString());
            Fragment fragment = new QrCodeFragment();
            fragment.setArguments(args);
            ((FragmentHost) requireActivity()).replaceFragment(fragment, "QR_CODE_FRAGMENT");
            return;
        }
        // The ViewModel is scoped to the activity, so the pump screen in the same activity reads
        // the same station.
        new ViewModelProvider(requireActivity()).get(StationViewModel.class).setStation(station);
        Bundle args = new Bundle();
        args.putSerializable("selected_station", station);
        Fragment fragment = new PumpSelectFragment();
        fragment.setArguments(args);
        ((FragmentHost) requireActivity()).showFragment(fragment, "PUMP_SELECT_FRAGMENT");
    }

    private class StationsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private ArrayList<Station> items = new ArrayList<>();

        void setItems(ArrayList<Station> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // The layout id doubles as the view type, so onCreateViewHolder can inflate it
            // directly.
            return items.get(position).isHeader() ? R.layout.station_header_layout : R.layout.station_layout;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View row = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
            // An anonymous subclass, because RecyclerView.ViewHolder is abstract.
            return new RecyclerView.ViewHolder(row) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            Station station = items.get(position);
            ((TextView) holder.itemView.findViewById(R.id.station_name_tv)).setText(station.getName());
            // The listener is set on every bind because rows are recycled for other stations; taps
            // on headers return early in onStationClick.
            holder.itemView.setOnClickListener(row -> onStationClick(station));
        }
    }
}
