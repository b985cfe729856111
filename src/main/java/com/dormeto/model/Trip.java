/*
 * A plain holder for one trip offer, filled by the host through public fields and read through
 * getters. Text fields start as "", the enable flags start true, and the counts and risk flags
 * start at zero or false. The tests show which views these fields drive: the enable flags hide
 * popup parts, the counts choose wording and alerts, and the risk flags choose colours.
 * getHasAreaRisk is the one method that touches views: it paints the risky addresses and reports
 * whether either exists.
 */
package com.dormeto.model;

import android.graphics.Color;
import android.widget.TextView;

/**
 * One trip offer as the popup shows it. Text values are "" when the trip has none.
 */
public class Trip {
    /**
     * Colour that getHasAreaRisk gives a risky address; the popup tests compare the destination
     * text against it.
     */
    public static final int AREA_RISK_COLOR = Color.RED;

    /**
     * The popup tests match isShowingTrip against this value, and the listener tests identify the
     * reported trip by it.
     */
    public String tripReference = "";
    /** Seconds the driver has to accept, as text. */
    public String timeLimitToAccept = "";
    /**
     * The popup tests set this together with enableQuanityClientTrip, and with that flag off the
     * rating view is hidden.
     */
    public int quantityTripsCustomer;
    /**
     * In the popup tests, turning this off hides both trip_price and km_price, even when kmMoney
     * has text.
     */
    public boolean enablePrice = true;
    public boolean enablePayment = true;
    public boolean enableOrigin = true;
    public boolean enableDestination = true;
    public boolean enableEstimativeDriverClient = true;
    public boolean enableDistanceDriverClient = true;
    public boolean enableQuanityClientTrip = true;

    public String bonus = "";
    public String kmMoney = "";
    public String hourMoney = "";
    public String userPhoto = "";
    public String tripDescription = "";
    public String userName = "";
    public String userRating = "";
    public String tripType = "";
    public String tripPayment = "";
    public String tripPrice = "";
    public String origin = "";
    public String originEstimate = "";
    public String destination = "";
    public String destinationEstimate = "";
    public String tripMultiplier = "";
    /** Number of stops on the way. */
    public int hasTripWayPoints;
    /**
     * In the popup tests, 0 shows the recording alert and reads it aloud, while 1 hides the alert.
     */
    public int timesShowAlertRecording;
    /**
     * In the popup tests, true shows the rocket icon and the pulsing image.
     */
    public boolean turbo;
    public boolean originAreaRisk;
    public boolean destinationAreaRisk;

    public String getBonus() {
        return bonus;
    }

    public String getKmMoney() {
        return kmMoney;
    }

    public String getHourMoney() {
        return hourMoney;
    }

    public String getUserPhoto() {
        return userPhoto;
    }

    public String getTripDescription() {
        return tripDescription;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserRating() {
        return userRating;
    }

    public String getTripType() {
        return tripType;
    }

    public String getTripPayment() {
        return tripPayment;
    }

    public String getTripPrice() {
        return tripPrice;
    }

    public String getOrigin() {
        return origin;
    }

    public String getOriginEstimate() {
        return originEstimate;
    }

    public String getDestination() {
        return destination;
    }

    public String getDestinationEstimate() {
        return destinationEstimate;
    }

    public String getTripMultiplier() {
        return tripMultiplier;
    }

    public int getHasTripWayPoints() {
        return hasTripWayPoints;
    }

    public int getTimesShowAlertRecording() {
        return timesShowAlertRecording;
    }

    public boolean isTurbo() {
        return turbo;
    }

    /**
     * Paints each address that lies in a risk area and tells whether either does.
     */
    public boolean getHasAreaRisk(TextView originView, TextView destinationView) {
        // A false flag leaves that view's colour as it is, so this method never sets a view back
        // to the normal text colour.
        if (originAreaRisk) {
            originView.setTextColor(AREA_RISK_COLOR);
        }
        if (destinationAreaRisk) {
            destinationView.setTextColor(AREA_RISK_COLOR);
        }
        // True when either address is risky, for example an origin that is fine and a destination
        // that is risky.
        return originAreaRisk || destinationAreaRisk;
    }
}
