package com.sellario.resQ;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.sellario.resQ.activity.SplashScreen;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import resq.server.StandInServer;

/**
 * The app's start (README): the stand-in server, then SplashScreen as the launcher opens it, followed to the screen it
 * opens; prints that screen's visible texts and saves a picture of it as target/start-screen.png.
 * Run with: mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StandInServer server = Run.server();
        try {
            Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
            Activity screen = Run.follow(splash);
            System.out.println("== " + screen.getClass().getSimpleName());
            for (String text : Run.visibleTexts(screen)) {
                System.out.println(text);
            }
            View root = screen.getWindow().getDecorView();
            Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(picture));
            File file = new File("target/start-screen.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== picture: " + file.getAbsolutePath());
        } finally {
            server.stop();
        }
    }
}
