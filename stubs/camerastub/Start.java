/*
 * The start under Robolectric (the host, not part of the app): creates and resumes MainActivity
 * with BackCamera, does the host's part (camera permission allowed, preview surface available),
 * runs a few seconds of clock, prints the texts on screen and writes a PNG screenshot.
 * mvn test -Dtest=Start [-Dframes=DIR] [-Dseconds=N] [-Dscreenshot=FILE]
 */
package camerastub;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.dalranor.spatialcapture.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        String frames = System.getProperty("frames");
        BackCamera.install(RuntimeEnvironment.getApplication(), frames == null ? null : new File(frames));
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BackCamera.showPreview(activity);
        BackCamera.answerPermission(activity, true);
        BackCamera.run(Long.getLong("seconds", 3) * 1000);
        View screen = activity.getWindow().getDecorView();
        print(screen);
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        File file = new File(System.getProperty("screenshot", "target/start.png")).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) { shot.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("screenshot: " + file);
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println((view.isEnabled() ? "" : "(disabled) ") + ((TextView) view).getText());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            print(((ViewGroup) view).getChildAt(i));
    }
}
