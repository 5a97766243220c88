/*
 * Starts FenraLor as the launcher would and prints what it shows: the title, the loaded page, each
 * drawer entry and any dialog still showing, then draws the window into target/fenralor.png. It
 * asserts nothing and serves as a way to look at the screen from the build.
 */
package za.co.fenralor;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

/** Starts FenraLor as the launcher does, under Robolectric: mvn -q test -Dtest=StartFenraLor */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartFenraLor {
    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("za.co.fenralor");
        FenraLor activity = Robolectric.buildActivity(FenraLor.class, launch).setup().get();
        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        System.out.println("Page: " + shadowOf((WebView) activity.findViewById(R.id.wvMainContent)).getLastLoadedUrl());
        // Each entry prints through its item's toString, so it reads however the adapter's items
        // render as text.
        ListAdapter entries = ((ListView) activity.findViewById(R.id.lvNavDrawer)).getAdapter();
        for (int i = 0; i < entries.getCount(); i++)
            System.out.println("Drawer: " + entries.getItem(i));
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing())
                System.out.println("Dialog: " + shadowOf((AlertDialog) dialog).getMessage());
        // Native graphics mode makes drawing produce real pixels; the bitmap takes the size of the
        // decor view that setup() laid out, and createBitmap throws if either side is zero.
        View window = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // PNG is lossless, so the quality of 100 has no effect; the target directory must already
        // exist or the stream cannot be opened.
        try (FileOutputStream out = new FileOutputStream("target/fenralor.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/fenralor.png");
    }
}
