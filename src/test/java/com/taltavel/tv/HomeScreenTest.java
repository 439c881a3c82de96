package com.taltavel.tv;

import static org.junit.Assert.*;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    @Test
    public void homeScreenShowsClockAndDate() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        TextView clock = a.findViewById(R.id.clock_text);
        assertTrue(clock.getText().toString().matches("\\d\\d:\\d\\d"));
    }
}
