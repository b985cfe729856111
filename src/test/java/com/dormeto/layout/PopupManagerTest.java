/*
 * Robolectric checks of PopupManager through the host's own view tree. The checks cover styling at
 * build time, filling and hiding parts for a trip, the accept, reject and expiry callbacks, the
 * shown-trip query, and the reset done by cleanTrip. Each test builds a popup from the base class
 * and shows small trips made by trip(). It then reads views by id and the list of recorded
 * listener calls. Time is driven by advance, so the timers and frame animations only move when a
 * test moves the clock.
 */
package com.dormeto.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dormeto.R;
import com.dormeto.model.Trip;

import org.junit.Test;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.List;

public class PopupManagerTest extends PopupTestBase {

    private TextView text(int id) {
        return popupView.findViewById(id);
    }

    private int visibility(int id) {
        return popupView.findViewById(id).getVisibility();
    }

    /**
     * Only build is called, so every check here is styling done before any trip is shown.
     */
    @Test
    public void buildStylesViewsFromConfig() {
        build();

        GradientDrawable background =
                (GradientDrawable) popupView.findViewById(R.id.popup_background).getBackground();
        assertEquals(config.backgroundColor, background.getColor().getDefaultColor());
        assertEquals(config.textColor, text(R.id.user_name).getCurrentTextColor());
        assertEquals(config.buttonTextColor, text(R.id.trip_price).getCurrentTextColor());
        // The price box takes the primary colour unchanged. The accept button's expected colour is
        // that primary moved 40% toward white: red 0+255×0.4=102, green 100+155×0.4=162, blue
        // 200+55×0.4=222.
        assertEquals(config.primaryColor,
                ((ColorDrawable) popupView.findViewById(R.id.box_price).getBackground()).getColor());
        // The accept button at rest is the primary colour lightened.
        assertEquals(Color.rgb(102, 162, 222),
                ((ColorDrawable) popupView.findViewById(R.id.button_accept).getBackground()).getColor());

        View spacer = popupView.findViewById(R.id.nav_bar_spacer);
        int navBar = context.getResources().getDimensionPixelSize(
                context.getResources().getIdentifier("navigation_bar_height", "dimen", "android"));
        // Checking for a positive height first stops a zero spacer from passing against a zero
        // dimension.
        assertTrue(navBar > 0);
        assertEquals(navBar, spacer.getLayoutParams().height);
        assertEquals(config.backgroundColor, ((ColorDrawable) spacer.getBackground()).getColor());
    }

    @Test
    public void showTripFillsEveryPart() {
        PopupManager popup = build();
        Trip trip = trip("t1");
        trip.tripDescription = "Corrida Turbo";
        trip.userName = "Ana";
        trip.tripPrice = "R$ 25,00";
        trip.origin = "Rua A, 10";
        trip.destination = "Rua B, 20";
        trip.hasTripWayPoints = 1;
        trip.tripMultiplier = "1.5x";
        trip.bonus = "R$ 3,00";
        trip.kmMoney = "2,10";
        trip.hourMoney = "30,00";
        trip.destinationAreaRisk = true;
        trip.turbo = true;

        popup.showTripPopup(trip);

        assertEquals("Corrida Turbo", text(R.id.trip_description).getText().toString());
        assertEquals("Ana", text(R.id.user_name).getText().toString());
        assertEquals("R$ 25,00", text(R.id.trip_price).getText().toString());
        // One stop gives the singular "+1 parada".
        assertEquals("+1 parada", text(R.id.trip_waypoint).getText().toString());
        assertEquals("1.5x", text(R.id.dynamic_price).getText().toString());
        assertEquals("R$ 3,00", text(R.id.bonus_price).getText().toString());
        // The km and hour values are shown with their "KM/R$ " and "Hora R$ " prefixes.
        assertEquals("KM/R$ 2,10", text(R.id.km_price).getText().toString());
        assertEquals("Hora R$ 30,00", text(R.id.hour_price).getText().toString());
        assertEquals(View.VISIBLE, visibility(R.id.bonus_wrap));

        // Only the risky address is painted, and the banner shows.
        assertEquals(config.textColor, text(R.id.trip_origin).getCurrentTextColor());
        assertEquals(Trip.AREA_RISK_COLOR, text(R.id.trip_dest).getCurrentTextColor());
        assertEquals(View.VISIBLE, visibility(R.id.trip_area_risk));

        assertEquals(View.VISIBLE, visibility(R.id.icon_rocket));
        assertEquals(View.VISIBLE, visibility(R.id.pulse_img));
        // Pulse_img has an animation attached as well as being visible.
        assertNotNull(popupView.findViewById(R.id.pulse_img).getAnimation());

        // With no count set, the recording alert shows and is read aloud once the engine is up.
        assertEquals(View.VISIBLE, visibility(R.id.message_alert));
        // Speech starts only after the engine reports SUCCESS, so the test calls the init listener
        // by hand before reading the spoken text.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Esta corrida será gravada. O áudio da viagem será gravado para a sua segurança",
                shadowOf(tts).getLastSpokenText());

        // The accept button fills over the accept window: half of it at half of 30 s. The first
        // frame starts the fill.
        LayerDrawable fill = (LayerDrawable) popupView.findViewById(R.id.button_accept).getBackground();
        advance(100);
        advance(15_000);
        // The fill is layer 1 and uses the drawable level scale of 0 to 10000, so 15000 ms of a
        // 30000 ms window gives 10000×15000/30000=5000. This trip sets no limit, which is why the
        // window is 30 s.
        assertEquals(5000, fill.getDrawable(1).getLevel());
    }

    /**
     * The first showing hides parts, and the second showing, on the same popup, checks that they
     * return once the data or flags allow them.
     */
    @Test
    public void showTripHidesWhatTheTripLacksOrDisables() {
        PopupManager popup = build();
        Trip trip = trip("t2");
        trip.hasTripWayPoints = 3;
        trip.kmMoney = "2,10";
        trip.enablePrice = false;
        trip.enableQuanityClientTrip = false;
        trip.quantityTripsCustomer = 2;
        trip.timesShowAlertRecording = 1;

        popup.showTripPopup(trip);

        assertEquals("+3 paradas", text(R.id.trip_waypoint).getText().toString());
        assertEquals(View.GONE, visibility(R.id.trip_price));
        // km_price follows enablePrice and not just kmMoney, which holds text here.
        assertEquals(View.GONE, visibility(R.id.km_price));
        assertEquals(View.GONE, visibility(R.id.user_rating));
        assertEquals(View.GONE, visibility(R.id.icon_user_rating));
        // The payment line stays visible when it is empty, unlike the multiplier and bonus, which
        // hide.
        assertEquals(View.VISIBLE, visibility(R.id.trip_payment));
        assertEquals(View.GONE, visibility(R.id.dynamic_price));
        assertEquals(View.GONE, visibility(R.id.bonus_wrap));
        assertEquals(View.GONE, visibility(R.id.trip_area_risk));
        // A count of 1 hides the recording alert that a count of 0 shows.
        assertEquals(View.GONE, visibility(R.id.message_alert));
        assertEquals(View.GONE, visibility(R.id.icon_rocket));

        trip.hasTripWayPoints = 0;
        trip.enablePrice = true;
        trip.enableQuanityClientTrip = true;
        popup.showTripPopup(trip);
        // Zero stops hides the waypoint line instead of showing "+0 paradas".
        assertEquals(View.GONE, visibility(R.id.trip_waypoint));
        assertEquals(View.VISIBLE, visibility(R.id.trip_price));
        assertEquals(View.VISIBLE, visibility(R.id.user_rating));
    }

    @Test
    public void acceptShowsLoadingStopsEverythingAndReportsTheTrip() {
        PopupManager popup = build();
        popup.showTripPopup(trip("t1"));
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();

        Button accept = popupView.findViewById(R.id.button_accept);
        accept.performClick();

        // The listener receives the shown trip exactly once.
        assertEquals(List.of("accept t1"), calls);
        assertFalse(accept.isEnabled());
        // The button is disabled and its text emptied while the loading view shows in its place.
        assertEquals("", accept.getText().toString());
        assertEquals(View.VISIBLE, visibility(R.id.button_accept_loading));
        // mediaPlayer is read directly because the test shares PopupManager's package. Null means
        // the sound was stopped and released.
        assertNull(popup.mediaPlayer);
        assertTrue(shadowOf(tts).isShutdown());
        // The expiry timer was cancelled.
        advance(60_000);
        assertEquals(List.of("accept t1"), calls);
    }

    @Test
    public void rejectReportsTheTrip() {
        build().showTripPopup(trip("t1"));

        // The close button is what reports a rejection.
        popupView.findViewById(R.id.close_popup).performClick();

        assertEquals(List.of("reject t1"), calls);
    }

    @Test
    public void timerExpiresAfterTheTripsLimitOrThirtySeconds() {
        PopupManager popup = build();
        Trip trip = trip("t1");
        trip.timeLimitToAccept = "45";
        popup.showTripPopup(trip);
        // The limit is 45 s, so at 44.9 s nothing has fired and by 45.1 s the expiry has fired
        // once.
        advance(44_900);
        assertEquals(List.of(), calls);
        advance(200);
        assertEquals(List.of("expired t1"), calls);

        // A new trip replaces the old timer; text that is not a number gives 30 seconds.
        Trip second = trip("t2");
        second.timeLimitToAccept = "abc";
        popup.showTripPopup(second);
        // At 29.9 s t1 has not fired again and t2 has not fired yet. t2 fires by 30.1 s, so each
        // showing keeps only one timer.
        advance(29_900);
        assertEquals(List.of("expired t1"), calls);
        advance(200);
        assertEquals(List.of("expired t1", "expired t2"), calls);
    }

    @Test
    public void isShowingTripComparesTheShownReference() {
        PopupManager popup = build();
        // Before any trip is shown, no reference matches.
        assertFalse(popup.isShowingTrip("t1"));

        popup.showTripPopup(trip("t1"));

        assertTrue(popup.isShowingTrip("t1"));
        assertFalse(popup.isShowingTrip("t2"));
    }

    @Test
    public void cleanTripResetsThePopup() {
        PopupManager popup = build();
        Trip trip = trip("t1");
        trip.originAreaRisk = true;
        trip.kmMoney = "2,10";
        trip.hourMoney = "30,00";
        popup.showTripPopup(trip);
        // Accepting first puts the popup in its loading state, so the test checks that cleanTrip
        // undoes it.
        popupView.findViewById(R.id.button_accept).performClick();

        popup.cleanTrip();

        assertFalse(popup.isShowingTrip("t1"));
        Button accept = popupView.findViewById(R.id.button_accept);
        assertTrue(accept.isEnabled());
        assertEquals("ACEITAR", accept.getText().toString());
        assertEquals(View.GONE, visibility(R.id.button_accept_loading));
        // The plain ColorDrawable is back in place of the LayerDrawable used for the fill.
        assertTrue(accept.getBackground() instanceof ColorDrawable);
        assertEquals("", text(R.id.km_price).getText().toString());
        assertEquals("", text(R.id.hour_price).getText().toString());
        // The origin had been painted red for risk, and cleanTrip sets it back to the text colour.
        assertEquals(config.textColor, text(R.id.trip_origin).getCurrentTextColor());
        // The accept already cancelled the expiry timer, so after 60 s the only recorded call is
        // still the accept.
        advance(60_000);
        assertEquals(List.of("accept t1"), calls);
    }
}
