/*
 * Drives the file chooser under Robolectric against real files made under its external storage
 * path. The first test checks the title, the listing order, entering a folder, live updates of the
 * shown folder, Up back to the root, and the result returned when a file is picked. The second
 * test checks that a media-removed broadcast shows a toast and ends the chooser cancelled. listed
 * and names read the chooser's ListView (android.R.id.list), and listed waits until the adapter
 * count and the child count both match, so the assertions after it see a settled list.
 */
package es.cyrelin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import es.cyrelin.afilechooser.FileChooserActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FileChooserActivityTest extends AppTest {

    @Test
    public void f1_browsesFromTheStorageRootAndReturnsThePickedFile() throws Exception {
        File root = new File(FileChooserActivity.externalStoragePath);
        File photos = new File(root, "fotos");
        // mkdirs and mkdir return false when the folder already exists, so the isDirectory half
        // lets the setup pass either way.
        assertTrue(photos.mkdirs() || photos.isDirectory());
        assertTrue(new File(root, "Album").mkdir() || new File(root, "Album").isDirectory());
        new File(root, "notas.txt").createNewFile();
        File photo = new File(photos, "perfil.jpg");
        photo.createNewFile();

        final FileChooserActivity chooser = Robolectric.buildActivity(FileChooserActivity.class,
                new Intent(Intent.ACTION_GET_CONTENT)).setup().get();
        // The title carries the absolute path of the folder being shown.
        assertEquals(root.getAbsolutePath(), chooser.getTitle().toString());
        // folders first, then files, each sorted by name without case
        assertEquals("[Album, fotos, notas.txt]", names(listed(chooser, 3)).toString());

        ListView list = listView(chooser);
        // Position 1 is "fotos" in the order [Album, fotos, notas.txt], so this click opens the
        // folder.
        list.performItemClick(list.getChildAt(1), 1, 1);
        idle();
        assertEquals(photos.getAbsolutePath(), chooser.getTitle().toString());
        assertEquals("[perfil.jpg]", names(listed(chooser, 1)).toString());
        // files made while the folder is shown come into the list, each time
        new File(photos, "otra.jpg").createNewFile();
        // Each step waits through listed instead of asserting the count at once: 2 and then 3
        // after creation, and back to 1 after both deletions.
        listed(chooser, 2);
        new File(photos, "tercera.jpg").createNewFile();
        listed(chooser, 3);
        new File(photos, "otra.jpg").delete();
        new File(photos, "tercera.jpg").delete();
        listed(chooser, 1);

        // Up goes back to the root, which keeps its listing
        shadowOf(chooser).clickMenuItem(android.R.id.home);
        idle();
        assertEquals(root.getAbsolutePath(), chooser.getTitle().toString());
        // The root again lists 3 entries, and position 1 is again "fotos".
        list = listed(chooser, 3);
        list.performItemClick(list.getChildAt(1), 1, 1);
        idle();

        list = listed(chooser, 1);
        // Clicking a file rather than a folder finishes the chooser with RESULT_OK and the file's
        // Uri as data.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        assertEquals(Uri.fromFile(photo), shadowOf(chooser).getResultIntent().getData());
    }

    @Test
    public void f1_removedStorageEndsTheChooserCancelled() {
        FileChooserActivity chooser = Robolectric.buildActivity(FileChooserActivity.class,
                new Intent(Intent.ACTION_GET_CONTENT)).setup().get();
        // The removal is sent as a broadcast with a file: Uri, and the activity must react to it
        // by finishing.
        chooser.sendBroadcast(new Intent(Intent.ACTION_MEDIA_REMOVED, Uri.parse("file:///sdcard")));
        idle();
        assertEquals("Se ha retirado o desmontado el almacenamiento.", toast());
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(chooser).getResultCode());
    }

    private ListView listView(Activity activity) {
        return (ListView) activity.findViewById(android.R.id.list);
    }

    /**
     * Returns the ListView only after both the adapter and the laid-out rows reach count, and
     * fails through waitFor otherwise.
     */
    private ListView listed(final Activity activity, final int count) {
        waitFor("the directory listing", () -> {
            ListView list = listView(activity);
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() == count
                    && list.getChildCount() == count;
        });
        return listView(activity);
    }

    /**
     * Adapter items are File objects, and their names come back in adapter order.
     */
    private static List<String> names(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(((File) list.getAdapter().getItem(i)).getName());
        }
        return out;
    }
}
