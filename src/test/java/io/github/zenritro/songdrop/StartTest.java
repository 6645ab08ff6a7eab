/*
 * Starts whatever activity the package manager gives as the launch target, with Robolectric's full
 * setup, and checks the refused start. The content view's first child is a TextView with the
 * refusal text, genuineFail is true, and neither the shared instance nor the WebView is made.
 */
package io.github.zenritro.songdrop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as the launcher does and prints what the screen shows. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherStartShowsTheNotGenuineScreen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class comes from the launch intent, so a manifest pointing to another activity fails
        // here; setup runs the lifecycle through resume.
        MainActivity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(MainActivity.class), launch).setup().get();
        TextView screen = (TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("SongDrop screen: " + screen.getText());
        assertEquals("This copy of SongDrop isn't genuine.", screen.getText().toString());
        assertTrue(activity.genuineFail);
        assertNull(MainActivity.instance);
        assertNull(activity.web);
    }
}
