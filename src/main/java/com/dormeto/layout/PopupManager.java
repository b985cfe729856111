/*
 * Runs a trip-offer popup: it binds and colours the views of a given layout, fills them from each
 * trip it is shown, and reports the driver's accept, reject or timeout to a listener. Construction
 * through the Builder binds and styles every view first, so every other method relies on those
 * fields. showTripPopup stores the current trip, hides parts according to the trip's flags, and
 * starts a countdown drawn as a filling button background. It also starts a looping sound, either
 * downloaded or bundled, may speak an alert, and animates turbo trips. The shared state (current
 * trip, timer, animators, media player and speech engine) holds one instance of each, and each new
 * one replaces the last.
 */
package com.dormeto.layout;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.speech.tts.TextToSpeech;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dormeto.R;
import com.dormeto.listener.DormeToListener;
import com.dormeto.model.Trip;
import com.dormeto.model.config.PopupConfig;
import com.dormeto.utils.ImageDownload;
import com.dormeto.utils.Logger;
import com.dormeto.utils.SoundDownloader;
import com.dormeto.utils.Utils;

import java.io.File;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * Can only be built through Builder, since the constructor is private. The Builder's popupView
 * must contain every id that configViews looks up.
 */
public class PopupManager {
    protected final View popupView;
    protected final Context context;
    protected final DormeToListener listener;
    protected final PopupConfig popupConfig;
    /**
     * Trip now on screen, or null after cleanTrip. The sound callback compares it by reference to
     * tell whether its trip is still shown.
     */
    protected Trip trip;
    protected Button acceptButton;
    protected ProgressBar acceptLoadingIndicator;
    protected ImageView closeIcon;
    protected TextView tripPrice;
    protected TextView tripOrigin;
    protected TextView tripDest;
    protected TextView labelTripType;
    protected TextView tripType;
    protected TextView labelTripPayment;
    protected TextView tripPayment;
    protected TextView userName;
    protected TextView userRating;
    protected ImageView iconUserRating;
    protected ImageView userImage;
    protected TextView tripOriginDistance;
    protected TextView tripDestDistance;
    protected ImageView iconRocket;
    protected TextView tripDescription;
    protected TextView tripHasWaypoint;
    protected RelativeLayout rootPopup;
    protected LinearLayout endIcon;
    protected ImageView startIcon;
    protected LinearLayout rootLayout;
    protected LinearLayout areaRisk;
    protected ImageView pulseImg;
    protected LinearLayout messageAlertRecording;
    protected TextView dynamicKmPrice;
    protected TextView tripKmPrice;
    protected TextView tripHourPrice;
    protected LinearLayout bonusWrapper;
    protected TextView bonusText;
    protected TextView bonusPrice;
    protected LinearLayout boxPrice;
    /**
     * At most one player is held, because every play path calls stopSound first to release the
     * previous one.
     */
    protected MediaPlayer mediaPlayer;
    /**
     * Drives the clip level of the accept button's progress layer from 0 to 10000. It is kept so
     * cancelTripTimer can freeze it.
     */
    private ObjectAnimator acceptTimerAnimator;
    /**
     * Single-shot timer whose onFinish reports expiry. It is null when no countdown is running.
     */
    private CountDownTimer tripCountDownTimer;
    private ObjectAnimator rocketAnimator;

    private void animateRocket() {
        // Bobs the icon 20px down and back, one second each way, until the next trip.
        ObjectAnimator animator = ObjectAnimator.ofFloat(iconRocket, "translationY", 0f, 20f);
        // Kept so showTripPopup can cancel it, since an infinitely repeating animator never ends
        // on its own.
        rocketAnimator = animator;
        animator.setRepeatCount(ObjectAnimator.INFINITE);
        animator.setRepeatMode(ObjectAnimator.REVERSE);
        animator.setDuration(1000);
        animator.start();
    }

    /**
     * The alpha is set to 0.25 before the two resource animations start together in one set. The
     * true flag makes them share one interpolator.
     */
    private void startPulse() {
        pulseImg.setAlpha(0.25f);
        Animation pulse = AnimationUtils.loadAnimation(context, R.anim.pulse);
        Animation alpha = AnimationUtils.loadAnimation(context, R.anim.alpha);

        AnimationSet set = new AnimationSet(true);
        set.addAnimation(pulse);
        set.addAnimation(alpha);

        pulseImg.startAnimation(set);
    }

    /**
     * Converts with the screen density factor, so 16dp on a density of 2.0 gives 32px.
     */
    private float dpToPx(float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Reads the platform's own dimension by name. getIdentifier returns 0 when no such resource
     * exists, and then the height is 0 and the spacer collapses.
     */
    private int getNavBarHeight() {
        Resources res = context.getResources();
        int resourceId = res.getIdentifier("navigation_bar_height", "dimen", "android");

        if (resourceId > 0) {
            return res.getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    /**
     * Looks up each child view once and tints it from popupConfig. It runs in the constructor,
     * because every other method dereferences these fields without null checks.
     */
    private void configViews() {
        rootPopup = popupView.findViewById(R.id.popup_background);
        GradientDrawable rootPopupDrawable = new GradientDrawable();
        rootPopupDrawable.setColor(popupConfig.getBackgroundColor());
        // The eight values are x/y radius pairs for top-left, top-right, bottom-right and
        // bottom-left, so only the top corners are rounded by 16dp.
        rootPopupDrawable.setCornerRadii(
                new float[]{
                        dpToPx(16), dpToPx(16),
                        dpToPx(16), dpToPx(16),
                        0f, 0f,
                        0f, 0f
                }
        );
        rootPopup.setBackground(rootPopupDrawable);
        closeIcon = popupView.findViewById(R.id.close_popup);
        closeIcon.setColorFilter(popupConfig.getPrimaryColor());
        iconRocket = popupView.findViewById(R.id.icon_rocket);
        iconRocket.setColorFilter(popupConfig.getPrimaryColor());
        tripDescription = popupView.findViewById(R.id.trip_description);
        tripDescription.setTextColor(popupConfig.getPrimaryColor());
        tripHasWaypoint = popupView.findViewById(R.id.trip_waypoint);
        userImage = popupView.findViewById(R.id.user_photo);
        userName = popupView.findViewById(R.id.user_name);
        userName.setTextColor(popupConfig.getTextColor());
        userRating = popupView.findViewById(R.id.user_rating);
        userRating.setTextColor(popupConfig.getTextColor());
        iconUserRating = popupView.findViewById(R.id.icon_user_rating);
        iconUserRating.setColorFilter(popupConfig.getPrimaryColor());
        labelTripType = popupView.findViewById(R.id.label_trip_type);
        labelTripType.setTextColor(popupConfig.getTextColor());
        tripType = popupView.findViewById(R.id.trip_type);
        tripType.setTextColor(popupConfig.getTextColor());
        labelTripPayment = popupView.findViewById(R.id.label_trip_payment);
        labelTripPayment.setTextColor(popupConfig.getTextColor());
        tripPayment = popupView.findViewById(R.id.trip_payment);
        tripPayment.setTextColor(popupConfig.getTextColor());
        tripPrice = popupView.findViewById(R.id.trip_price);
        tripPrice.setTextColor(popupConfig.getButtonTextColor());
        tripPrice.setBackgroundColor(popupConfig.getPrimaryColor());
        tripOrigin = popupView.findViewById(R.id.trip_origin);
        tripOrigin.setTextColor(popupConfig.getTextColor());
        tripOriginDistance = popupView.findViewById(R.id.trip_origin_distance);
        tripOriginDistance.setTextColor(popupConfig.getTextColor());
        tripDest = popupView.findViewById(R.id.trip_dest);
        tripDest.setTextColor(popupConfig.getTextColor());
        tripDestDistance = popupView.findViewById(R.id.trip_dest_distance);
        tripDestDistance.setTextColor(popupConfig.getTextColor());
        acceptButton = popupView.findViewById(R.id.button_accept);
        // A lighter primary colour is the idle look. setupButtonProgressVisual swaps in a layered
        // drawable for each trip, and cleanTrip sets this colour back.
        acceptButton.setBackgroundColor(Utils.lightenColor(popupConfig.getPrimaryColor()));
        acceptButton.setTextColor(popupConfig.getButtonTextColor());
        acceptLoadingIndicator = popupView.findViewById(R.id.button_accept_loading);
        // SRC_IN keeps only the spinner's own shape and paints it in the button text colour.
        acceptLoadingIndicator.getIndeterminateDrawable().setColorFilter(
                popupConfig.getButtonTextColor(),
                PorterDuff.Mode.SRC_IN
        );
        startIcon = popupView.findViewById(R.id.icon_start);
        startIcon.setColorFilter(popupConfig.getPrimaryColor());
        endIcon = popupView.findViewById(R.id.icon_end);
        endIcon.setBackgroundColor(popupConfig.getPrimaryColor());
        rootLayout = popupView.findViewById(R.id.root_layout);
        pulseImg = popupView.findViewById(R.id.pulse_img);
        pulseImg.setColorFilter(popupConfig.getPrimaryColor());
        areaRisk = popupView.findViewById(R.id.trip_area_risk);
        messageAlertRecording = popupView.findViewById(R.id.message_alert);
        dynamicKmPrice = popupView.findViewById(R.id.dynamic_price);
        dynamicKmPrice.setTextColor(popupConfig.getButtonTextColor());
        tripKmPrice = popupView.findViewById(R.id.km_price);
        tripKmPrice.setTextColor(popupConfig.getButtonTextColor());
        tripHourPrice = popupView.findViewById(R.id.hour_price);
        tripHourPrice.setTextColor(popupConfig.getButtonTextColor());
        bonusWrapper = popupView.findViewById(R.id.bonus_wrap);
        bonusText = popupView.findViewById(R.id.bonus_text);
        bonusText.setTextColor(popupConfig.getTextColor());
        bonusPrice = popupView.findViewById(R.id.bonus_price);
        bonusPrice.setTextColor(popupConfig.getPrimaryColor());
        boxPrice = popupView.findViewById(R.id.box_price);
        boxPrice.setBackgroundColor(popupConfig.getPrimaryColor());

        // A spacer as tall as the system navigation bar, in the popup background colour, keeps the
        // content clear of the bar.
        View navBarSpacer = popupView.findViewById(R.id.nav_bar_spacer);
        ViewGroup.LayoutParams params = navBarSpacer.getLayoutParams();
        params.height = getNavBarHeight();
        navBarSpacer.setLayoutParams(params);
        navBarSpacer.setBackgroundColor(popupConfig.getBackgroundColor());
    }

    /**
     * Matches by tripReference string, not by object, and returns false while no trip is shown.
     * Because equals is called on the argument, a null reference throws NullPointerException when
     * a trip is present.
     */
    public boolean isShowingTrip(String tripReference) {
        Logger.log("Removendo corrida do tripReference: " + tripReference);
        Logger.log("Trip para comparacao: " + (trip != null ? trip.tripReference : "null"));
        if (trip == null) {
            return false;
        } else {
            return tripReference.equals(trip.tripReference);
        }
    }

    /**
     * Looks the origin and destination views up again and sets them back to the plain text colour.
     * cleanTrip calls this on each reset.
     */
    public void colorAreaRisk() {
        tripOrigin = popupView.findViewById(R.id.trip_origin);
        tripOrigin.setTextColor(popupConfig.getTextColor());
        tripDest = popupView.findViewById(R.id.trip_dest);
        tripDest.setTextColor(popupConfig.getTextColor());
    }

    /**
     * Only an exactly empty string hides the bonus. Any other value, null included, takes the
     * visible branch.
     */
    public void showBonus(Trip trip) {
        if (Objects.equals(trip.getBonus(), "")) {
            bonusWrapper.setVisibility(View.GONE);
            bonusPrice.setText("");
        } else {
            bonusWrapper.setVisibility(View.VISIBLE);
            bonusPrice.setText(trip.getBonus());
        }
    }

    public void showKmPrice(Trip trip) {
        if (Objects.equals(trip.getKmMoney(), "")) {
            tripKmPrice.setVisibility(View.GONE);
            tripKmPrice.setText("");
        } else {
            tripKmPrice.setVisibility(View.VISIBLE);
            // For example, a km value of "1.80" shows as "KM/R$ 1.80".
            tripKmPrice.setText("KM/R$ " + trip.getKmMoney());
        }
    }

    /**
     * Clears only the text. Visibility is left to the show methods and removeViewFromConfig.
     */
    public void cleanDataBoxPrice() {
        tripKmPrice.setText("");
        tripHourPrice.setText("");
        Logger.log("clean data box price");
    }

    /**
     * Unlike showKmPrice, the empty case only hides the view and leaves its old text.
     */
    public void showHourPrice(Trip trip) {
        if (Objects.equals(trip.getHourMoney(), "")) {
            tripHourPrice.setVisibility(View.GONE);
        } else {
            tripHourPrice.setVisibility(View.VISIBLE);
            tripHourPrice.setText("Hora R$ " + trip.getHourMoney());
        }
    }

    /**
     * Nulling the field after cancel makes repeat calls no-ops and lets startTripTimer always
     * begin from a clean state.
     */
    private void cancelCountDownTimer() {
        if (tripCountDownTimer != null) {
            tripCountDownTimer.cancel();
            tripCountDownTimer = null;
        }
    }

    /**
     * Because the interval equals the duration, the timer's only work is onFinish, once after
     * durationMs. The trip is captured, so expiry reports the trip this countdown was started for.
     */
    private void startTripTimer(int durationMs, Trip currentTrip) {
        cancelCountDownTimer();

        tripCountDownTimer = new CountDownTimer(durationMs, durationMs) {
            @Override
            public void onTick(long millisUntilFinished) {}

            @Override
            public void onFinish() {
                listener.onTimerExpired(currentTrip);
            }
        };

        tripCountDownTimer.start();
    }

    /**
     * Stops both the expiry callback and the button fill. cancel, unlike end, leaves the fill
     * where it stopped.
     */
    private void cancelTripTimer() {
        cancelCountDownTimer();

        if (acceptTimerAnimator != null) {
            acceptTimerAnimator.cancel();
        }
    }

    /**
     * Loading freezes the countdown so expiry cannot fire after an accept, silences sound and
     * speech, and disables the button. The disabled state is also what the sound callback reads as
     * "accepted". Leaving loading does not restart the timer.
     */
    private void setAcceptButtonLoading(boolean isLoading) {
        if (isLoading) {
            cancelTripTimer();
            stopSound();
            stopTts();
            acceptButton.setEnabled(false);
            acceptButton.setText("");
            acceptLoadingIndicator.setVisibility(View.VISIBLE);
        } else {
            acceptButton.setEnabled(true);
            acceptButton.setText("ACEITAR");
            acceptLoadingIndicator.setVisibility(View.GONE);
        }
    }

    /**
     * trip is nulled first, so a sound callback still pending for it plays nothing. Setting the
     * background replaces the progress drawable with the idle colour.
     */
    public void cleanTrip() {
        trip = null;
        cancelTripTimer();
        setAcceptButtonLoading(false);
        stopTts();
        acceptButton.setBackgroundColor(Utils.lightenColor(popupConfig.getPrimaryColor()));
        cleanDataBoxPrice();
        colorAreaRisk();
    }

    /**
     * Maps each enable flag of the trip to visibility. Price off also hides the km and hour lines,
     * while price on shows only the main price and leaves those lines as the show methods set
     * them.
     */
    private void removeViewFromConfig(Trip trip) {
        if (!trip.enablePrice) {
            tripPrice.setVisibility(View.GONE);
            tripKmPrice.setVisibility(View.GONE);
            tripHourPrice.setVisibility(View.GONE);
        } else {
            tripPrice.setVisibility(View.VISIBLE);
        }

        if (!trip.enablePayment) {
            labelTripPayment.setVisibility(View.GONE);
            tripPayment.setVisibility(View.GONE);
        } else {
            labelTripPayment.setVisibility(View.VISIBLE);
            tripPayment.setVisibility(View.VISIBLE);
        }

        if (!trip.enableOrigin) {
            tripOrigin.setVisibility(View.GONE);
        } else {
            tripOrigin.setVisibility(View.VISIBLE);
        }

        if (!trip.enableDestination) {
            tripDest.setVisibility(View.GONE);
        } else {
            tripDest.setVisibility(View.VISIBLE);
        }

        if (!trip.enableEstimativeDriverClient) {
            tripOriginDistance.setVisibility(View.GONE);
        } else {
            tripOriginDistance.setVisibility(View.VISIBLE);
        }

        if (!trip.enableDistanceDriverClient) {
            tripDestDistance.setVisibility(View.GONE);
        } else {
            tripDestDistance.setVisibility(View.VISIBLE);
        }

        if (!trip.enableQuanityClientTrip) {
            userRating.setVisibility(View.GONE);
            iconUserRating.setVisibility(View.GONE);
        } else {
            userRating.setVisibility(View.VISIBLE);
            iconUserRating.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Entry point for each new trip. Clearing the loading state first re-enables the button if the
     * previous trip was left mid-accept.
     */
    public void showTripPopup(Trip trip) {
        this.trip = trip;
        setAcceptButtonLoading(false);

        // Reads the field at click time, while the close handler below uses the trip passed in
        // here.
        acceptButton.setOnClickListener(v -> {
            setAcceptButtonLoading(true);
            listener.onPopupAcceptTrip(this.trip);
        });

        // Needs the field set above, since the duration and the timer's trip are read from it.
        setupAcceptButtonAnimation();

        // Haptic tap and an 80ms shrink-and-return. The rejection is reported at once, not after
        // the animation.
        closeIcon.setOnClickListener(v -> {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            v.animate()
                    .scaleX(0.75f).scaleY(0.75f)
                    .setDuration(80)
                    .withEndAction(() -> v.animate()
                            .scaleX(1f).scaleY(1f)
                            .setDuration(80)
                            .start())
                    .start();

            listener.onPopupRejectTrip(trip);
        });

        // Shows the avatar drawable while loading and on failure.
        new ImageDownload.Builder()
                .setImageView(userImage)
                .setContext(context)
                .setUrl(popupConfig.getUrlUserPhoto(trip.getUserPhoto()))
                .setError(R.drawable.avatar)
                .setPlaceholder(R.drawable.avatar)
                .appIcon(R.drawable.avatar)
                .radius(25)
                .build()
                .loadImage();

        tripDescription.setText(trip.getTripDescription());
        userName.setText(trip.getUserName());
        userRating.setText(trip.getUserRating());
        tripType.setText(trip.getTripType());
        tripPayment.setText(trip.getTripPayment());
        tripPrice.setText(trip.getTripPrice());
        tripOrigin.setText(trip.getOrigin());
        tripOriginDistance.setText(trip.getOriginEstimate());
        tripDest.setText(trip.getDestination());
        tripDestDistance.setText(trip.getDestinationEstimate());

        // The count drives the plural, so 1 gives "+1 parada" and 3 gives "+3 paradas".
        if (trip.getHasTripWayPoints() > 0) {
            tripHasWaypoint.setVisibility(View.VISIBLE);
            int stops = trip.getHasTripWayPoints();
            tripHasWaypoint.setText("+" + stops + " parada" + (stops > 1 ? "s" : ""));
        } else {
            tripHasWaypoint.setVisibility(View.GONE);
        }

        // The multiplier badge shows for any value other than an exact empty string.
        if (!Objects.equals(trip.getTripMultiplier(), "")) {
            dynamicKmPrice.setVisibility(View.VISIBLE);
            dynamicKmPrice.setText(trip.getTripMultiplier());
        } else {
            dynamicKmPrice.setVisibility(View.GONE);
        }

        showBonus(trip);
        showKmPrice(trip);
        showHourPrice(trip);
        // Runs after the show* calls so that price lines disabled by the trip flags stay hidden
        // even when they have values; the km and hour lines keep what the show* calls set.
        removeViewFromConfig(trip);

        // The check is handed the origin and destination views, and its result only toggles the
        // risk area.
        if (trip.getHasAreaRisk(tripOrigin, tripDest)) {
            areaRisk.setVisibility(View.VISIBLE);
        } else {
            areaRisk.setVisibility(View.GONE);
        }

        // The alert shows once the count reaches the threshold. For example, 3 against 3 shows it
        // and 2 against 3 hides it. The spoken text comes from layout views, not from the trip.
        if (trip.getTimesShowAlertRecording() >= trip.quantityTripsCustomer) {
            messageAlertRecording.setVisibility(View.VISIBLE);
            speakAlert();
        } else {
            messageAlertRecording.setVisibility(View.GONE);
        }

        // The previous bob is cancelled before the turbo check, so a plain trip after a turbo one
        // stops moving.
        if (rocketAnimator != null) rocketAnimator.cancel();
        if (trip.isTurbo()) {
            iconRocket.setVisibility(View.VISIBLE);
            pulseImg.setVisibility(View.VISIBLE);
            animateTrip();
        } else {
            iconRocket.setVisibility(View.GONE);
            pulseImg.setVisibility(View.GONE);
        }

        // Comes last because its callback checks that trip is still this one and the button is
        // still enabled, and both were just set.
        playSound();
    }

    private void animateTrip() {
        startPulse();
        animateRocket();
    }

    /**
     * The callback receives the audio file, or null when it could not be had.
     */
    private void getAudioFromCacheOrDownload(Consumer<File> callback) {
        new SoundDownloader(context).download(popupConfig.sound, callback);
    }

    /**
     * Plays the bundled whistle in a loop. MediaPlayer.create returns null when it cannot build a
     * player, and then nothing plays.
     */
    private void playLocalFallback() {
        try {
            stopSound();
            mediaPlayer = MediaPlayer.create(context.getApplicationContext(), R.raw.whistle);
            if (mediaPlayer != null) {
                mediaPlayer.setLooping(true);
                mediaPlayer.start();
            }
        } catch (Exception e) {
            Logger.log("Erro no fallback local", e);
        }
    }

    /**
     * prepare runs synchronously, so a setup failure lands in the catch and falls back to the
     * bundled sound. Later playback errors go through the listener instead. Returning true marks
     * them handled, so no completion callback follows.
     */
    private void playDownloadedAudio(File file) {
        try {
            stopSound();
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setLooping(true);

            mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                Logger.log("Erro ao tocar som baixado: " + what + " / " + extra);
                stopSound();
                playLocalFallback();
                return true;
            });

            mediaPlayer.setDataSource(file.getAbsolutePath());
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            Logger.log("Erro ao iniciar player com arquivo baixado", e);
            playLocalFallback();
        }
    }

    private void playSound() {
        if (popupConfig.sound == null || popupConfig.sound.isEmpty()) {
            playLocalFallback();
            return;
        }

        // The callback may come late: it plays nothing once this trip is accepted, cleaned or gone.
        Trip soundTrip = trip;
        getAudioFromCacheOrDownload(file -> {
            // Skips playback when the field no longer holds the same trip object or an accept is
            // in progress. For example, after cleanTrip the field is null, so it differs from
            // soundTrip and nothing plays.
            if (trip != soundTrip || !acceptButton.isEnabled()) return;
            if (file != null) {
                playDownloadedAudio(file);
            } else {
                playLocalFallback();
            }
        });
    }

    /**
     * Stops, releases and nulls the player, so a second call does nothing. If stop throws, the
     * catch still releases the player.
     */
    public void stopSound() {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Exception e) {
            Logger.log("error in stop sound", e);
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * At most one speech engine, created per alert and shut down by stopTts.
     */
    private TextToSpeech textToSpeech;

    /**
     * Joins the two layout texts with ". ", so "A" and "B" become "A. B". A view that is absent
     * adds an empty string.
     */
    private void speakAlert() {
        TextView importantText = popupView.findViewById(R.id.important_text);
        TextView descriptionText = popupView.findViewById(R.id.description_text);

        String fullText = (importantText != null ? importantText.getText().toString() : "")
                + ". " + (descriptionText != null ? descriptionText.getText().toString() : "");
        fullText = fullText.trim();

        if (fullText.isEmpty()) return;

        // Any earlier engine is shut down before a new one replaces the field.
        stopTts();
        final String finalText = fullText;
        // Initialisation finishes asynchronously, and the field check means nothing is spoken if
        // stopTts ran in between. QUEUE_FLUSH drops anything still queued, and "alert" is the
        // utterance id.
        textToSpeech = new TextToSpeech(context, status -> {
            if (textToSpeech != null && status == TextToSpeech.SUCCESS) {
                textToSpeech.setLanguage(new Locale("pt", "BR"));
                textToSpeech.speak(finalText, TextToSpeech.QUEUE_FLUSH, null, "alert");
            }
        });
    }

    /**
     * stop ends current speech and shutdown frees the engine. Nulling makes repeat calls no-ops
     * and tells a pending init callback to skip.
     */
    private void stopTts() {
        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
            textToSpeech = null;
        }
    }

    /**
     * Fetches the configured sound ahead of time through the same downloader used for playback.
     * The outcome is only logged.
     */
    public void downloadAudio() {
        if (popupConfig.sound == null || popupConfig.sound.isEmpty()) {
            return;
        }

        getAudioFromCacheOrDownload(file -> {
            if (file != null) {
                Logger.log("Áudio disponível (cache ou download): " + popupConfig.sound);
            } else {
                Logger.log("Falha ao baixar ou recuperar áudio: " + popupConfig.sound);
            }
        });
    }

    /**
     * Defaults to 30 seconds. "45" gives 45000ms, while null, empty or non-numeric text gives
     * 30000ms, and non-numeric text is also logged.
     */
    private int parseTripDurationMs() {
        int seconds = 30;
        try {
            if (trip.timeLimitToAccept != null && !trip.timeLimitToAccept.isEmpty()) {
                seconds = Integer.parseInt(trip.timeLimitToAccept);
            }
        } catch (NumberFormatException e) {
            Logger.log("Invalid timeLimitToAccept: " + trip.timeLimitToAccept);
        }
        return seconds * 1000;
    }

    /**
     * Two layers: the primary colour underneath, and a blocked-colour copy clipped from the left
     * on top. The clip level runs from 0 (none shown) to 10000 (full width), so level 5000 covers
     * the left half.
     */
    private void setupButtonProgressVisual(int durationMs) {
        int backgroundColor = popupConfig.getPrimaryColor();
        int progressColor = Utils.blockedColor(backgroundColor);

        GradientDrawable primaryDrawable = new GradientDrawable();
        primaryDrawable.setShape(GradientDrawable.RECTANGLE);
        primaryDrawable.setColor(backgroundColor);
        primaryDrawable.setCornerRadius(dpToPx(10));

        GradientDrawable progressDrawable = new GradientDrawable();
        progressDrawable.setShape(GradientDrawable.RECTANGLE);
        progressDrawable.setColor(progressColor);
        progressDrawable.setCornerRadius(dpToPx(10));

        LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{
                primaryDrawable,
                new ClipDrawable(progressDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL)
        });
        acceptButton.setBackground(layerDrawable);

        // Index 1 is the ClipDrawable. The animator drives its level through setLevel.
        Drawable clip = layerDrawable.getDrawable(1);

        acceptTimerAnimator = ObjectAnimator.ofInt(clip, "level", 0, 10000);
        acceptTimerAnimator.setDuration(durationMs);
        acceptTimerAnimator.start();
    }

    /**
     * One duration feeds both the fill and the expiry timer, so the bar fills as expiry is
     * reported.
     */
    private void setupAcceptButtonAnimation() {
        int durationMs = parseTripDurationMs();
        setupButtonProgressVisual(durationMs);
        startTripTimer(durationMs, trip);
    }

    /**
     * configViews runs immediately, so popupConfig, popupView and context must be set on the
     * Builder before build.
     */
    private PopupManager(Builder builder) {
        popupConfig = builder.popupConfig;
        popupView = builder.popupView;
        context = builder.context;
        listener = builder.listener;
        configViews();
    }

    /**
     * The setters only store values and return the Builder for chaining. Nothing is checked until
     * build.
     */
    public static final class Builder {
        private PopupConfig popupConfig;
        private View popupView;
        private Context context;
        private DormeToListener listener;

        public Builder() {
        }

        public Builder popupConfig(PopupConfig val) {
            popupConfig = val;
            return this;
        }

        public Builder popupView(View val) {
            popupView = val;
            return this;
        }

        public Builder context(Context val) {
            context = val;
            return this;
        }

        public Builder listener(DormeToListener val) {
            listener = val;
            return this;
        }

        /**
         * Building binds and styles the views at once, so the layout must already be inflated.
         */
        public PopupManager build() {
            return new PopupManager(this);
        }
    }
}
