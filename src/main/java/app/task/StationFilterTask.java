/*
 * Filters a list of stations on a background thread by search settings stored in Preferences and
 * hands the kept stations to a StationSearchCallback. setStations must be called before execute,
 * since it supplies the input list and creates the result list; setSearchQuery only sets the text
 * returned with the results. Hidden stations are always dropped, pace stations are kept just when
 * the pace preference is on, and every other station must pass the radius, fuel type and charging
 * checks. The result goes through StationParser.addStationHeaders before delivery, and the
 * callback runs only while the listener reports being attached.
 */
package app.task;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.zenvoto.mobile_terminal.activities.ui.stations.StationSearchCallback;

import app.core.main.model.ChargePoint;
import app.core.main.model.Connector;
import app.core.main.model.Station;
import app.station.view.GeoUtils;
import app.station.view.Preferences;
import app.station.view.StationParser;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class StationFilterTask extends AsyncTask<Void, Void, ArrayList<Station>> {

    private WeakReference<Context> contextRef;
    private StationSearchCallback  listener;
    private ArrayList<Station>     stations;
    private ArrayList<Station>     filteredStations;
    private String                 searchQuery;


    public StationFilterTask( StationSearchCallback listener, Context context ) {
        this.listener = listener;
        contextRef = new WeakReference<>( context );
    }

    @Override
    protected ArrayList<Station> doInBackground( Void... voidLists ) {

        Context context_ = contextRef.get();

        // All filter settings are read once per run; only the user location is read again for each
        // station.
        String filterSearchMethod_ = Preferences.getString( context_, "filter_search_method" );
        int radiusSearchValue_ = Preferences.getInt( context_, "radius_search_value" );
        String fuelTypeSearchValue_ =
                Preferences.getString( context_, "fuel_type_search_value" );
        boolean chargingStationsAvailable_ = Preferences.getBoolean( context_, "charging_stations_available" );
        boolean chargingStationsActive_ = Preferences.getBoolean( context_, "charging_stations_active" );
        boolean paceStationsActive_ = Preferences.getBoolean( context_, "pace_stations" );

        for( Station station_ : stations )
        {

            boolean isStationHidden_ = station_.isHidden();

            if( !isStationHidden_ )
            {

                boolean isInRadius_ = true;
                // Radius filtering applies only with the user-location search method; with any
                // other method every station counts as in radius.
                if( "user_loc_stations_search".equals( filterSearchMethod_ ) )
                {
                    String user_latitude_ = Preferences.getString( context_,
                            "user_latitude" );
                    String user_longitude_ = Preferences.getString( context_,
                            "user_longitude" );

                    // Without a stored location the radius check is skipped and the station counts
                    // as in radius.
                    if( !TextUtils.isEmpty( user_latitude_ ) && !TextUtils.isEmpty( user_longitude_ ) )
                    {
                        double distance_ = GeoUtils.distance(
                                Double.parseDouble( user_latitude_ ),
                                Double.parseDouble( user_longitude_ ),
                                station_.getLatitude(),
                                station_.getLongitude() );

                        // Normalize the radius value.
                        if( radiusSearchValue_ < 1 )
                        {
                            radiusSearchValue_ = 1;
                        }

                        // The radius is multiplied by 1000 before the compare, e.g. radius 5 keeps
                        // a station at distance 4999 and drops one at 5000; a stored 0 is raised
                        // to 1 first, giving a limit of 1000.
                        isInRadius_ = distance_ < ( radiusSearchValue_ * 1000 );
                    }

                }

                boolean hasFuelType_ = true;
                // A fuel type of "no_selection" or an empty value means no fuel filter; otherwise
                // a station passes only if some connector on some charge point has exactly that
                // type.
                if( !( fuelTypeSearchValue_.equals( "no_selection" ) || TextUtils.isEmpty( fuelTypeSearchValue_ ) ) )
                {
                    hasFuelType_ = false;
                    for( ChargePoint chargePoint_ : station_.getChargePoints() )
                    {
                        for( Connector connector_ : chargePoint_.getConnectors() )
                        {
                            if( connector_.getType().equals( fuelTypeSearchValue_ ) )
                            {
                                hasFuelType_ = true;
                                break;
                            }
                        }
                        if( hasFuelType_ )
                        {
                            // The inner break leaves only the connector loop, so this second break
                            // stops the charge point loop at the first match.
                            break;
                        }
                    }
                }

                boolean isChargingStationOk_ = true;
                if( station_.getStationType().equals( "ChargingStation" ) )
                {
                    // Charging stations are kept only when both charging filters are enabled
                    isChargingStationOk_ = chargingStationsAvailable_ && chargingStationsActive_;
                }

                boolean isPaceStationOk_ = false;
                // Pace stations are judged by this preference alone; radius, fuel type and
                // charging checks do not apply to them.
                if( station_.getStationType().equals( "PaceStation" ) )
                {
                    isPaceStationOk_ = paceStationsActive_;
                }

                // Excluding PaceStation here keeps the two paths apart, e.g. a PaceStation 50
                // units away is kept when the pace preference is on, while a ChargingStation with
                // a matching connector is dropped if charging_stations_available is off.
                boolean isFuelStationOk_ = isInRadius_ && hasFuelType_
                        && isChargingStationOk_ && !( station_.getStationType()
                        .equals( "PaceStation" ) );

                if( isFuelStationOk_ || isPaceStationOk_ )
                {
                    filteredStations.add( station_ );
                }

            }

        }

        // Runs on the background thread on the filtered list, so whatever it adds is part of the
        // result the callback receives.
        StationParser.addStationHeaders( context_, filteredStations );

        return filteredStations;

    }

    /**
     * The query plays no part in filtering; it is only handed back with the results.
     */
    public void setSearchQuery( String searchQuery ) {
        this.searchQuery = searchQuery;
    }

    @Override
    protected void onPostExecute( ArrayList<Station> results ) {
        // Runs on the main thread; results are dropped when the listener is no longer attached.
        if( listener.isAttached() )
        {
            listener.onStationsFiltered( results, searchQuery );
        }
    }

    /**
     * Must be called before execute, because doInBackground iterates stations and adds to
     * filteredStations, and both are null until this runs.
     */
    public void setStations( ArrayList<Station> stations ) {
        this.stations = stations;
        this.filteredStations = new ArrayList<>();
    }

}
