/*
 * Checks that choosing the ResQ button tile on the signed-in main screen opens a screen whose
 * WebView loads the buy link.
 */
package com.sellario.resQ.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.sellario.resQ.R;
import com.sellario.resQ.Run;
import com.sellario.resQ.ServerBacked;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BuySellaRioTest extends ServerBacked {

    @Test
    public void buyOpensTheShopLinkOfThePortMapping() {
        SettingsNewDesign screen = MainScreenTest.signedIn(server);
        MainScreenTest.select(screen, R.id.but_resq_button);
        Activity buy = Run.follow(screen);
        // The loaded URL is read through the WebView's shadow.
        assertEquals("https://resq.example/buy", shadowOf((WebView) buy.findViewById(R.id.buy_page)).getLastLoadedUrl());
    }
}
