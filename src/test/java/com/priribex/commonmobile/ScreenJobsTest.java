package com.priribex.commonmobile;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;

import java.util.Arrays;

/** The screen jobs from the app's start (AppScreens). */
public class ScreenJobsTest extends AppScreens {

    /** A colour of the row's logo as drawn, a quarter in from its top left (clear of rounding and lettering). */
    private static int logoColour(View row) {
        ImageView logo = row.findViewById(R.id.logo);
        Bitmap drawn = Bitmap.createBitmap(logo.getWidth(), logo.getHeight(), Bitmap.Config.ARGB_8888);
        logo.draw(new Canvas(drawn));
        return drawn.getPixel(drawn.getWidth() / 4, drawn.getHeight() / 4);
    }

    @Test
    public void offLineTheCountrysChannelsListWithLogosAndFastScrollLabelsUnderTheOfflineDialog() throws Exception {
        stations.network(NetworkInfo.State.DISCONNECTED);
        start("de");
        until(() -> dialog() != null);
        assertEquals(context.getString(R.string.no_internet_message), ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        while (dialog() != null) back();
        ViewGroup list = view(R.id.recycler_view);
        until(() -> texts(list, R.id.genre).equals(Arrays.asList("One", "Two", "Three")));
        assertEquals(Arrays.asList("Rock", "Rock", "Jazz"), texts(list, R.id.country));
        assertEquals(Arrays.asList("1", "2", "3"), texts(view(R.id.fast_scroller), View.NO_ID));
        Bitmap error = BitmapFactory.decodeResource(context.getResources(), R.drawable.error);
        int errorColour = error.getPixel(error.getWidth() / 4, error.getHeight() / 4);
        until(() -> logoColour(list.getChildAt(0)) == Color.GREEN && logoColour(list.getChildAt(1)) == errorColour);
    }
}
