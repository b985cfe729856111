/*
 * A host's use of the popup, run as a Robolectric test. It inflates the popup layout, colours it
 * through PopupConfig, and fills a Trip with a reference, a name, a price and a 20-second limit.
 * It builds a PopupManager with a listener that prints each callback, shows the trip, prints
 * whether that reference is being shown, and clicks the accept button. The click's effect appears
 * only in the printed onPopupAcceptTrip line.
 */
package com.dormeto.example;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;

import com.dormeto.R;
import com.dormeto.layout.PopupManager;
import com.dormeto.listener.DormeToListener;
import com.dormeto.model.Trip;
import com.dormeto.model.config.PopupConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A host app's part, with Robolectric as the host: shows a trip and taps ACEITAR.
 * Run it with: mvn -q test -Dtest=HostAppExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostAppExample {

    @Test
    public void showTripAndAccept() {
        Context context = RuntimeEnvironment.getApplication();
        // The layout is inflated with no parent and handed to the builder, so the host owns the
        // view.
        View popupView = LayoutInflater.from(context).inflate(R.layout.popup_trip, null);

        PopupConfig config = new PopupConfig();
        config.primaryColor = Color.rgb(0, 150, 136);

        Trip trip = new Trip();
        trip.tripReference = "corrida-42";
        trip.userName = "Maria";
        trip.tripPrice = "R$ 18,50";
        // The trip gives the driver 20 seconds to accept.
        trip.timeLimitToAccept = "20";

        PopupManager popup = new PopupManager.Builder()
                .popupConfig(config)
                .popupView(popupView)
                .context(context)
                .listener(new DormeToListener() {
                    @Override
                    public void onPopupAcceptTrip(Trip trip) {
                        System.out.println("onPopupAcceptTrip: " + trip.tripReference);
                    }

                    @Override
                    public void onPopupRejectTrip(Trip trip) {
                        System.out.println("onPopupRejectTrip: " + trip.tripReference);
                    }

                    @Override
                    public void onTimerExpired(Trip trip) {
                        System.out.println("onTimerExpired: " + trip.tripReference);
                    }
                })
                .build();

        popup.showTripPopup(trip);
        // Prints true, because the reference is the one that was just shown.
        System.out.println("Mostrando corrida: " + popup.isShowingTrip("corrida-42"));

        // The driver taps ACEITAR.
        popupView.findViewById(R.id.button_accept).performClick();
    }
}
