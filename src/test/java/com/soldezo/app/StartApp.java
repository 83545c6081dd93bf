package com.soldezo.app;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import stubs.PanelStub;
import stubs.RelayStub;
import stubs.UpdateStub;

/**
 * The app's start on this machine: Robolectric is its host. It starts the stand-ins in stubs/ on
 * the addresses the build points the app at, launches MainActivity, prints the texts the screen
 * shows and saves the screen as target/screen.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class StartApp {
    @Test public void start() throws Exception {
        PanelStub panel = new PanelStub(URI.create(System.getProperty("soldezo.panel")).getPort());
        File root = new File("target/updates");
        new File(root, "dl").mkdirs();
        // The stand-in host serves a file that is not the app signed with the seller's key.
        Files.write(new File(root, Updater.PATH).toPath(), new byte[300 * 1024]);
        UpdateStub updates = new UpdateStub(root, URI.create(System.getProperty("soldezo.updates")).getPort());
        RelayStub relay = new RelayStub("no ticket is accepted here", 0);
        System.out.println("licence panel stand-in: " + panel.url());
        System.out.println("update host stand-in:   " + updates.url());
        System.out.println("relay stand-in:         127.0.0.1:" + relay.port() + " pin " + relay.pin);

        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        View page = ((android.view.ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("--- the screen shows ---");
        for (TextView t : AppTest.texts(page, new ArrayList<TextView>()))
            if (t.getText().length() > 0) System.out.println(t.getText());
        View col = ((android.view.ViewGroup) page).getChildAt(0);
        int w = page.getWidth();
        col.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        col.layout(0, 0, w, col.getMeasuredHeight());
        Bitmap b = Bitmap.createBitmap(w, col.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        col.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream("target/screen.png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("--- saved target/screen.png ---");
        relay.close();
        updates.close();
        panel.close();
    }
}
