/*
 * Opens the gallery from MainActivity's screenshots button, first with no saved shots and then
 * with three PNGs of known colours written into the capture folder. It checks the back arrow and
 * the two-column grid. It also checks that each shown bitmap is decoded smaller than its file and
 * that the items come in the reverse of the folder's listing order.
 */
package com.ixvoro.sukoda.screenshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest {

    /** Presses the main screen's screenshots button and opens the gallery it starts. */
    static OpenGallery openGallery() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ArrayList<View> buttons = new ArrayList<>();
        main.getWindow().getDecorView().findViewsWithText(buttons, main.getString(R.string.screenshots), View.FIND_VIEWS_WITH_TEXT);
        buttons.get(0).performClick();
        // Robolectric only records the started activity, so the gallery is built from that intent.
        OpenGallery gallery = Robolectric.buildActivity(OpenGallery.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Idling lets the RecyclerView lay out, so view holders exist for the positions being
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        return gallery;
    }

    @Test
    public void galleryShowsSavedShotsNewestListedFirst() throws Exception {
        OpenGallery empty = openGallery();
        assertEquals(0, ((RecyclerView) empty.findViewById(R.id.list)).getAdapter().getItemCount());
        empty.findViewById(R.id.backarrow).performClick();
        assertTrue(empty.isFinishing());

        File folder = new File(Environment.getExternalStorageDirectory(), empty.getString(R.string.app_name));
        folder.mkdirs();
        List<Integer> colors = Arrays.asList(Color.RED, Color.GREEN, Color.BLUE);
        for (int i = 0; i < colors.size(); i++) {
            // 640 px wide, so on a display at most 641 px wide the adapter's first halving,
            // 640/2=320, is at least the column width and the sample size grows past 1.
            Bitmap shot = Bitmap.createBitmap(640, 960, Bitmap.Config.ARGB_8888);
            shot.eraseColor(colors.get(i));
            try (FileOutputStream out = new FileOutputStream(new File(folder, i + ".png"))) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        // The listing order, taken before the gallery opens, is what the item order is compared
        // against.
        String[] listed = folder.list();

        RecyclerView list = openGallery().findViewById(R.id.list);
        assertEquals(2, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        assertEquals(3, list.getAdapter().getItemCount());
        for (int position = 0; position < 3; position++) {
            ImageView item = (ImageView) list.findViewHolderForAdapterPosition(position).itemView;
            Bitmap shown = ((BitmapDrawable) item.getDrawable()).getBitmap();
            assertTrue(shown.getWidth() < 640);
            // Position p shows listed[2 - p], because the adapter order is the listing reversed;
            // the number in the file's name picks its colour.
            int file = Integer.parseInt(listed[2 - position].replace(".png", ""));
            assertEquals((int) colors.get(file), shown.getPixel(0, 0));
        }
    }
}
