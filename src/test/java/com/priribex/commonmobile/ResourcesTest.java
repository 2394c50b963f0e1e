package com.priribex.commonmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.res.Resources;
import android.content.res.TypedArray;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.DataInputStream;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Resources res = app.getResources();

    @Test
    public void holdersResolveToResourcesOfTheirKind() throws Exception {
        Object[][] holders = {{ViewIds.class, "id"}, {Ids.class, "id"}, {StringIds.class, "string"}, {Strings.class, "string"},
                {LayoutIds.class, "layout"}, {Layouts.class, "layout"}, {LayoutXml.class, "layout"}, {DrawableIds.class, "drawable"},
                {DrawableIds.EffectType.class, "drawable"}, {Drawables.class, "drawable"}, {IconIds.class, "drawable"},
                {ArrayIds.class, "array"}, {ThemeIds.class, "style"}};
        for (Object[] holder : holders) {
            for (Field f : ((Class<?>) holder[0]).getFields()) {
                assertEquals(f.toString(), holder[1], res.getResourceTypeName(f.getInt(null)));
            }
        }
        // Each index names its attribute in its styleable; unprefixed ones belong to one of three
        for (Field f : StyleableIds.class.getFields()) {
            if (f.getType() != int.class) continue;
            String name = f.getName();
            String[] styleables = name.contains("_") ? new String[]{name.substring(0, name.indexOf('_'))}
                    : new String[]{"ImageTextView", "KeyValueView", "ProgressBarHorizontal"};
            boolean found = false;
            for (String s : styleables) {
                int[] attrs = (int[]) StyleableIds.class.getField(s).get(null);
                found |= f.getInt(null) < attrs.length
                        && res.getResourceEntryName(attrs[f.getInt(null)]).equals(name.substring(name.indexOf('_') + 1));
            }
            assertTrue(name, found);
        }
        // One view answers to several names
        assertEquals(ViewIds.flag, ViewIds.favourite_button);
        assertEquals(ViewIds.flag, Ids.favouriteButton);
        assertEquals(ViewIds.fragmentContainer, ViewIds.fragment_container);
        assertEquals(ViewIds.fragmentContainer, Ids.fragmentContainer);
    }

    @Test
    public void pinnedStyleIdsHoldTheAppAndAlertDialogThemes() {
        assertEquals("AppTheme", res.getResourceEntryName(ThemeIds.resIdFirst));
        assertEquals("AlertDialogTheme", res.getResourceEntryName(ResourceIds.resIdSecond));
        // The activity runs under the app theme, which AppCompat needs; the sleep-timer dialog floats over it
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        AlertDialog dialog = new AlertDialog.Builder(activity, ResourceIds.resIdSecond)
                .setTitle(StringIds.sleepTimerTitle).setPositiveButton(StringIds.yes, null).show();
        assertTrue(dialog.isShowing());
        TypedArray dialogTheme = app.obtainStyledAttributes(ResourceIds.resIdSecond,
                new int[]{android.R.attr.windowIsFloating, R.attr.windowActionBar});
        assertTrue(dialogTheme.getBoolean(0, false) && dialogTheme.hasValue(1));
    }

    @Test
    public void defaultPresetHoldsAnEntryForEachStoredEffect() throws Exception {
        // EffectStore reads (enabled, level) pairs for every EffectType but the last (Pan)
        DataInputStream in = new DataInputStream(app.getAssets().open("sound_effects/Rock.txt"));
        for (int i = 0; i < EffectType.values().length - 1; i++) {
            in.readBoolean();
            in.readFloat();
        }
        assertEquals(-1, in.read());
    }
}
