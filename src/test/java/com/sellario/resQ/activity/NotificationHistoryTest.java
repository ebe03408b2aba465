/*
 * Checks the My Alerts screen against the local notification history. With nothing stored, the
 * screen opens empty and stays open. After three rows are written straight to the database, it
 * lists only the signed-in user's two rows, newest first, each with title, text and formatted
 * time.
 */
package com.sellario.resQ.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.widget.ListView;

import com.sellario.resQ.R;
import com.sellario.resQ.Run;
import com.sellario.resQ.ServerBacked;
import com.sellario.resQ.app.App;
import com.sellario.resQ.model.NotificationHistory;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationHistoryTest extends ServerBacked {

    /**
     * Writes one history row straight into App.mDBHandler, so the test sets the user and time
     * stamp itself.
     */
    private static void store(String user, String title, String text, long time) {
        NotificationHistory history = new NotificationHistory();
        history.setHISTORY_NOTIFICATION_TYPE("IncidentNotification");
        history.setHISTORY_TITLE(title);
        history.setHISTORY_DATA(text);
        history.setTIME_STAMP(time);
        history.setUserName(user);
        App.mDBHandler.addHistory(history);
    }

    /**
     * Treats the stamp as seconds: it is multiplied by 1000 for Date and formatted in the default
     * date-time style. For example, 1700003600 is formatted as the instant 1700003600000 ms.
     */
    private static String at(long time) {
        return DateFormat.getDateTimeInstance().format(new Date(time * 1000));
    }

    @Test
    public void myAlertsListsTheUsersNotificationsNewestFirst() {
        SettingsNewDesign screen = MainScreenTest.signedIn(server);
        MainScreenTest.select(screen, R.id.my_Alerts);
        Activity alerts = Run.follow(screen);
        assertEquals(0, ((ListView) alerts.findViewById(R.id.notification_list)).getCount());
        // An empty history must not close the screen.
        assertFalse(alerts.isFinishing());

        store("ann@example.com", "ResQ Button", "You left Home", 1700000000L);
        // Stored one hour (3600 s) after the first row, so it must be listed above it.
        store("ann@example.com", "Incident", "Bob needs help", 1700003600L);
        // This row belongs to another user and is also the newest, so its absence from the list
        // shows the screen filters by user.
        store("bob@example.com", "ResQ Button", "Not Ann's", 1700007200L);
        // Opens the screen again, because the first one read the history before these rows
        // existed.
        MainScreenTest.select(screen, R.id.my_Alerts);
        alerts = Run.follow(screen);
        // the list, newest first, then the title bar
        assertEquals(Arrays.asList("Incident", "Bob needs help", at(1700003600L), "ResQ Button", "You left Home", at(1700000000L), "ResQ"),
                Run.visibleTexts(alerts));
    }
}
