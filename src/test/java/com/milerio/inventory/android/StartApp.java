package com.milerio.inventory.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.milerio.inventory.android.activity.ItemsListActivity;
import com.milerio.inventory.android.res.R;
import com.milerio.license2.ActivationServerStandIn;
import com.milerio.stdio.android.service.StdIOLocalService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command: launches the app and its launcher screen under Robolectric, with the licence server's
 * stand-in, prints what the screen shows and writes a screenshot to target/ItemsListActivity.png.
 * <pre>mvn -o -q -B test -Dtest=com.milerio.inventory.android.StartApp -Dsurefire.failIfNoSpecifiedTests=false</pre>
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The licence server's stand-in runs with the app: the start's licence check has not run yet (it waits
        // for the main looper)
        try (ActivationServerStandIn server = ActivationServerStandIn.start(app)) {
            // Android binds the app's device service for real; Robolectric needs to be given it
            StdIOLocalService service = Robolectric.setupService(StdIOLocalService.class);
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, StdIOLocalService.class), service.onBind(null));

            ItemsListActivity activity = Robolectric.buildActivity(ItemsListActivity.class).setup().get();
            // The scanner connects in the background: wait (at most 15 s) until its state settles
            TextView state = activity.findViewById(R.id.itemslist_device_state);
            long end = System.currentTimeMillis() + 15000;
            do {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            } while (state.getText().toString().matches("|.*(STARTING|RECONNECTING)") && System.currentTimeMillis() < end);

            View root = activity.getWindow().getDecorView();
            System.out.println("Screen " + activity.getClass().getSimpleName() + ":");
            print(root);

            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File file = new File("target", "ItemsListActivity.png");
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + file.getAbsolutePath());
        }
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view.getClass().getSimpleName().equals("ToolboxButton")) {
            System.out.println("  [scanner state icon]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
