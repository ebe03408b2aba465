package com.sellario.resQ.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.location.Location;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;

import com.sellario.resQ.R;
import com.sellario.resQ.Run;
import com.sellario.resQ.ServerBacked;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoListActivityTest extends ServerBacked {

    @Test
    public void videosOfThePortMappingAreListedAndATapPlaysOne() {
        SettingsNewDesign screen = MainScreenTest.signedIn(server);
        Location here = new Location("gps");
        here.setLatitude(51.5);
        here.setLongitude(-0.12);
        screen.onLocationChanged(here);

        MainScreenTest.select(screen, R.id.video);
        Run.until(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Activity videos = Run.follow(screen);
        Run.until(() -> Run.visibleTexts(videos).contains("Safe places"));
        assertEquals("Getting started", Run.visibleTexts(videos).get(0));
        assertEquals("Signing in and adding your first ResQ button.", Run.visibleTexts(videos).get(1));

        ((RecyclerView) videos.findViewById(R.id.video_list)).getChildAt(1).performClick();
        assertEquals(Uri.parse("https://www.youtube.com/watch?v=resq-panic-button"), shadowOf(videos).getNextStartedActivity().getData());
    }
}
