/*
 * Signs in against the server, opens the about screen from the main screen's about control, then
 * checks two things. It checks the version label, and it checks that each of the three links
 * starts a view intent with the expected address. Each link is checked through opened, which
 * clicks it and reads back the intent it started.
 */
package com.sellario.resQ.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.sellario.resQ.R;
import com.sellario.resQ.Run;
import com.sellario.resQ.ServerBacked;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest extends ServerBacked {

    /**
     * Clicks the given link view and takes the next activity intent the about screen started. It
     * asserts that intent is a view action and returns its data string for the caller to compare.
     */
    private static String opened(Activity about, int link) {
        about.findViewById(link).performClick();
        Intent view = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        return view.getDataString();
    }

    @Test
    public void showsTheVersionAndOpensItsThreeLinks() throws Exception {
        Activity main = Run.signedIn(server);
        main.findViewById(R.id.about).performClick();
        Activity about = Run.follow(main);

        assertEquals("Version Number 1.0", ((TextView) about.findViewById(R.id.aboutProfile)).getText().toString());
        assertEquals("https://app.example/privacy.html", opened(about, R.id.private_policy));
        assertEquals("https://app.example/TermsAndService.html", opened(about, R.id.term_of_service));
        assertEquals("https://resq.example/faq", opened(about, R.id.faq_links));
    }
}
