package es.cyrelin;

import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import es.cyrelin.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertNotNull;

public class MainActivityTest extends AppTest {

    @Test
    public void startsWithTheLoginForm() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        assertNotNull((EditText) main.findViewById(R.id.nickintro));
        assertNotNull((CheckBox) main.findViewById(R.id.checkBox));
        assertNotNull((CheckBox) main.findViewById(R.id.checkBox2));
        assertNotNull((Button) main.findViewById(R.id.conectar));
    }
}
