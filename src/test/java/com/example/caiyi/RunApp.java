/*
 * Launches the app the way a launcher would, waits until the home feed has rows and the first
 * row's cover image has loaded, then prints every non-empty visible text on screen and saves a PNG
 * of the whole window. Native graphics mode makes drawing into the bitmap produce real pixels.
 */
package com.example.caiyi;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start command (mvn test -Dtest=RunApp): the backend stand-in, then the app from its manifest's launcher
 * in Robolectric; prints the texts of the first screen and writes it to target/screenshot.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        // The intent is resolved from the manifest's launcher entry rather than built by hand.
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        MainActivity activity = launch(MainActivity.class, intent);
        RecyclerView feed = activity.findViewById(R.id.video_list);
        waitUntil("the feed", () -> feed.getAdapter() != null && feed.getAdapter().getItemCount() > 0);
        View cover = feed.getChildAt(0).findViewById(R.id.cover);
        waitUntil("the cover", () -> ((android.widget.ImageView) cover).getDrawable() != null);
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // The bitmap takes the decor view's laid-out size; a width or height of zero would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screenshot.png");
    }

    private static void printTexts(View view) {
        // An invisible or gone view ends the walk for its whole subtree, so hidden children never
        // print.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
