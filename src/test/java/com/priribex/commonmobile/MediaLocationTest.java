package com.priribex.commonmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MediaLocationTest {

    @Test
    public void mediaIdRoundTripsAndMatchesOnlySameSourceAndPath() throws Exception {
        MediaLocation station = new MediaLocation(TrackSource.INTERNET_RADIO, "http://127.0.0.1/a");
        MediaLocation back = new MediaLocation(station.toJson());
        assertTrue(back.isSameAs(station));
        assertFalse(back.isSameAs(new MediaLocation(TrackSource.LOCAL_DISK, "http://127.0.0.1/a")));
        assertFalse(back.isSameAs(null));
    }

    @Test
    public void appResourcesResolve() {
        assertEquals("Internet Radio", RuntimeEnvironment.getApplication().getString(R.string.app_name));
    }
}
