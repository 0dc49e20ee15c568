package es.cyrelin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import es.cyrelin.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as its host would: with the permissions granted at install (AppTest), Robolectric
 * creates the Application (Chatsi) and launches the launcher activity, MainActivity. Prints the texts
 * the screen shows, then those of the dialog on top, and saves the screen as target/start/login.png.
 * Run by the README's start command, not by the test suite.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        View screen = main.getWindow().getDecorView();
        for (String text : texts(screen)) System.out.println(text);
        if (latestDialog() != null && latestDialog().isShowing()) {
            System.out.println("-- Diálogo:");
            for (String text : dialogTexts()) System.out.println(text);
        }
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/start/login.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Pantalla guardada en " + png);
    }
}
