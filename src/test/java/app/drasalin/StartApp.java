/*
 * Builds HomeScreen through Robolectric's activity lifecycle and blocks until the best-rated list
 * has filled. It then walks the whole window view tree once to print texts, and renders the same
 * tree into a bitmap that is saved as a PNG.
 */
package app.drasalin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Not a test: the README's start command. Robolectric, the app's host here, launches HomeScreen
 * against the running API server (drasalin.api.url), prints the texts that the first screen
 * shows and draws it to target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // The decor view must have a nonzero width and height for the drawing below, because
        // Bitmap.createBitmap rejects a zero size.
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        final ViewGroup list = home.findViewById(R.id.bestRated);
        // The condition becomes true only once bestRated holds a child view. Without this wait,
        // the printout and the picture could show an empty list.
        Api.await(() -> list.getChildCount() > 0);
        View root = home.getWindow().getDecorView();
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen drawn to target/home.png");
    }

    private static void print(View view) {
        // A view that is INVISIBLE or GONE cuts off its whole subtree, so texts inside a hidden
        // container are never printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Texts print depth-first in child order. Any TextView subclass counts, but one with empty
        // text is skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
