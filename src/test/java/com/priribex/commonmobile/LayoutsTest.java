/*
 * Inflates each file found in the module's layout resource folder under the app theme, looking up
 * its resource id by reflection from the file name and failing with that name if inflation gives
 * nothing.
 */
package com.priribex.commonmobile;

import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LayoutsTest {

    @Test
    public void everyLayoutInflatesWithItsCustomViewsUnderTheAppTheme() throws Exception {
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), ThemeIds.appTheme);
        LayoutInflater inflater = LayoutInflater.from(context);
        // The path is relative to the working directory, so the test must run from the module
        // root; if the folder is not found, list returns null and the loop throws.
        String[] files = new File("src/main/res/layout").list();
        for (String file : files) {
            // Strips the extension to get the R.layout field name, so that main.xml, for example,
            // is looked up as main.
            String name = file.substring(0, file.length() - ".xml".length());
            // The FrameLayout parent lets root layout params resolve while attachToRoot is false,
            // so nothing is added to it; the name is the assertion message.
            assertNotNull(name, inflater.inflate(R.layout.class.getField(name).getInt(null), new FrameLayout(context), false));
        }
    }
}
