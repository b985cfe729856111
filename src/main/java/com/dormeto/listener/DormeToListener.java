package com.dormeto.listener;

import com.dormeto.model.Trip;

/**
 * Implemented by the host app to hear what the driver did with the trip shown in the popup.
 */
public interface DormeToListener {
    void onPopupAcceptTrip(Trip trip);

    void onPopupRejectTrip(Trip trip);

    void onTimerExpired(Trip trip);
}
