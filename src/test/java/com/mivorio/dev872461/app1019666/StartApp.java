/*
 * Launches every launcher activity that the package manager lists for the app's package, in the
 * order it returns them. For each one it waits until the list has at least one item and settles
 * pending work. show then prints the title, each row and the control bar, and writes a PNG of the
 * decor view. NATIVE graphics mode makes Robolectric draw real pixels, so the saved picture holds
 * the rendered screen.
 */
package com.mivorio.dev872461.app1019666;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The app's start, in its host here: `mvn -B test -Dtest=StartApp` starts the stubs/ media server,
 * opens each launcher screen of the manifest, prints what it shows and saves a picture of it
 * under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        AppHost.server();
        AppHost host = new AppHost();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
        List<ResolveInfo> screens = host.app.getPackageManager().queryIntentActivities(launcher, 0);
        for (ResolveInfo screen : screens)
        {
            // Each activity class is loaded by the name in its manifest entry; asSubclass throws
            // if a listed class is not an Activity.
            Activity activity = host.launch(Class.forName(screen.activityInfo.name).asSubclass(Activity.class)).get();
            RecyclerView rows = activity.findViewById(R.id.recycler);
            // a screen whose list holds a podcast feed shows it once its manager has expanded it
            host.runUntil(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0);
            host.settle();
            show(activity);
        }
    }

    /**
     * Only rows currently attached to the RecyclerView are printed, meaning rows laid out on
     * screen, not every adapter item. A row's state is printed only when visible.
     */
    static void show(Activity activity) throws Exception
    {
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        RecyclerView rows = activity.findViewById(R.id.recycler);
        for (int i = 0; i < rows.getChildCount(); i++)
        {
            View row = rows.getChildAt(i);
            System.out.println("  row " + i + ": " + text(row, R.id.row_title) + " | " + text(row, R.id.row_description)
                    + (row.findViewById(R.id.row_state).getVisibility() == View.VISIBLE ? " | " + text(row, R.id.row_state) : ""));
        }
        System.out.println("  controls: " + text(activity.getWindow().getDecorView(), R.id.track_title)
                + " " + text(activity.getWindow().getDecorView(), R.id.time_current) + " / " + text(activity.getWindow().getDecorView(), R.id.time_total)
                + (activity.findViewById(R.id.play).getVisibility() == View.VISIBLE ? " [Play]" : "")
                + (activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? " [Pause]" : ""));
        View root = activity.getWindow().getDecorView();
        // The decor view must already have been laid out: a zero width or height makes
        // createBitmap throw IllegalArgumentException.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        File file = new File("target/screens/" + activity.getClass().getSimpleName() + ".png");
        // Creates target/screens under the working directory. If that fails, the FileOutputStream
        // that follows throws.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file))
        {
            // PNG is lossless, so the quality value of 100 is ignored.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  picture: " + file);
    }

    /**
     * Casts the view to TextView and throws if the id is missing or names another kind of view. A
     * null text prints as "null".
     */
    private static String text(View parent, int id)
    {
        return String.valueOf(((TextView) parent.findViewById(id)).getText());
    }
}
