/*
 * Checks the rider photo through the popup. A 20×10 PNG is served at /file, and the photo base
 * address is pointed at the test server. A trip with a given photo name is shown, and the test
 * waits for the background download to reach the ImageView. A name the server knows gives the
 * downloaded picture, and any other name gives the error image.
 */
package com.dormeto.layout;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.dormeto.R;
import com.dormeto.model.Trip;

import org.junit.Test;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

public class RiderPhotoTest extends PopupTestBase {

    private ImageView showPhoto(String photo) throws Exception {
        // Distinct width and height show that rounding keeps the picture's size.
        BufferedImage picture = new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(picture, "png", png);
        config.urlUserPhoto = serve(png.toByteArray());
        Trip trip = trip("t1");
        trip.userPhoto = photo;
        build().showTripPopup(trip);
        return popupView.findViewById(R.id.user_photo);
    }

    @Test
    public void downloadedPhotoReplacesThePlaceholder() throws Exception {
        ImageView photo = showPhoto("file");
        Drawable placeholder = photo.getDrawable();
        // The placeholder is already set when showTripPopup returns, before any download finishes.
        assertEquals(R.drawable.avatar, shadowOf(placeholder).getCreatedFromResId());

        // The error and placeholder images share a resource, so the wait compares drawable objects
        // rather than ids.
        idleUntil(() -> photo.getDrawable() != placeholder);

        Bitmap bitmap = ((BitmapDrawable) photo.getDrawable()).getBitmap();
        assertEquals(20, bitmap.getWidth());
        assertEquals(10, bitmap.getHeight());
    }

    @Test
    public void failedDownloadShowsTheErrorImage() throws Exception {
        ImageView photo = showPhoto("missing");
        Drawable placeholder = photo.getDrawable();

        idleUntil(() -> photo.getDrawable() != placeholder);

        // A single request shows that a failed photo is not retried.
        assertEquals(1, requests.get());
        assertEquals(R.drawable.avatar, shadowOf(photo.getDrawable()).getCreatedFromResId());
    }
}
