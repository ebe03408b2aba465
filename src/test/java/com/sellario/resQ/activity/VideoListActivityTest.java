/*
 * Robolectric tests of the video list screen. One opens it from the main screen's video item,
 * where it lists the server's videos, rebinds its rows and opens a tapped video on YouTube. The
 * other starts it directly with a "Data" list that is empty or holds a video with no ID, and
 * checks that no loading dialog stays open.
 */
package com.sellario.resQ.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;

import com.google.android.youtube.player.YouTubeThumbnailLoader;
import com.sellario.resQ.R;
import com.sellario.resQ.Run;
import com.sellario.resQ.ServerBacked;
import com.sellario.resQ.adapter.VideoListAdapter;
import com.sellario.resQ.model.VideoListModel;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class VideoListActivityTest extends ServerBacked {

    @Test
    public void videosOfThePortMappingAreListedAndATapPlaysOne() {
        // The main screen is given a location before the video item is chosen.
        SettingsNewDesign screen = MainScreenTest.signedIn(server);
        Location here = new Location("gps");
        here.setLatitude(51.5);
        here.setLongitude(-0.12);
        screen.onLocationChanged(here);

        MainScreenTest.select(screen, R.id.video);
        Run.until(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Activity videos = Run.follow(screen);
        // Waits for a later entry's title, so the list has been filled before the first row is
        // read.
        Run.until(() -> Run.visibleTexts(videos).contains("Safe places"));
        assertEquals("Getting started", Run.visibleTexts(videos).get(0));
        assertEquals("Signing in and adding your first ResQ button.", Run.visibleTexts(videos).get(1));

        RecyclerView list = videos.findViewById(R.id.video_list);
        VideoListAdapter.MyViewHolder row = (VideoListAdapter.MyViewHolder) list.getChildViewHolder(list.getChildAt(0));
        // Rebinding must replace the row's thumbnail loader and release the old one; a released
        // YouTubeThumbnailLoader throws IllegalStateException on setVideo.
        YouTubeThumbnailLoader before = row.youTubeThumbnailLoader;
        list.getAdapter().notifyDataSetChanged();
        Run.until(() -> row.youTubeThumbnailLoader != before);
        assertThrows(IllegalStateException.class, () -> before.setVideo("resq-getting-started"));

        list.getChildAt(1).performClick();
        // The second row opens the YouTube watch URL built from its video ID.
        assertEquals(Uri.parse("https://www.youtube.com/watch?v=resq-panic-button"), shadowOf(videos).getNextStartedActivity().getData());
    }

    @Test
    public void noLoadingLeftOverWithNoVideosOrAThumbnailThatFailsToLoad() {
        // With an empty list there is nothing to load, so a loading dialog either never appears or
        // is already closed.
        Run.start(new Intent(RuntimeEnvironment.getApplication(), VideoListActivity.class).putExtra("Data", new ArrayList<VideoListModel>()));
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading == null || !loading.isShowing());

        VideoListModel gone = new VideoListModel();
        gone.setTitle("Removed");
        gone.setDescription("No longer there.");
        // An empty video ID makes the thumbnail fail, and the loading dialog must close anyway.
        gone.setVideoID("");
        Run.start(new Intent(RuntimeEnvironment.getApplication(), VideoListActivity.class).putExtra("Data", new ArrayList<>(Arrays.asList(gone))));
        Run.until(() -> !ShadowDialog.getLatestDialog().isShowing());
    }
}
