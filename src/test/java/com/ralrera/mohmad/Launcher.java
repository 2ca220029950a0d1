/*
 * launch() works in a fixed order: it picks the launcher activity, registers a binding for every
 * declared service that is not an IntentService, builds and sets up the activity, and then pumps
 * started services and the main looper for about three seconds before it draws the window. The
 * services map is the one registry that the binding step and runStartedServices share. Because of
 * this, a service created for a bind is the same instance that later receives onStartCommand.
 * printTexts walks the finished view tree depth-first.
 */
package com.ralrera.mohmad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Starts the app the way Android's launcher does, with Robolectric as the host: not a test, and
 * left out of the default test run. Run it with
 * mvn -q test -Dtest=Launcher [-Dlaunch=ActivityName]
 * It resolves ACTION_MAIN / CATEGORY_LAUNCHER from the manifest (the first activity unless
 * -Dlaunch names another), runs the main looper for a few seconds while starting and binding the
 * app's services as Android would, writes a picture of the window to target/ and prints the texts
 * that the screen shows. Robolectric's MediaPlayer shadow stands in for the device's decoder.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    /**
     * Keyed by service class name; an entry is created once, so each service's onCreate runs only
     * once.
     */
    private final Map<String, Service> services = new HashMap<>();

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Every data source opens with a 1000 ms duration and no preparation delay, so no media
        // file has to be registered one by one.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));

        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        // With no property the empty default matches no activity name, so the first resolved
        // activity stays chosen. With -Dlaunch=MainActivity, a name such as
        // com.example.MainActivity matches by its suffix, and the last match in the list wins.
        String wanted = System.getProperty("launch", "");
        ResolveInfo chosen = found.isEmpty() ? null : found.get(0);
        for (ResolveInfo info : found) {
            if (info.activityInfo.name.equals(wanted) || info.activityInfo.name.endsWith("." + wanted)) {
                chosen = info;
            }
        }
        if (chosen == null) throw new IllegalStateException("no launcher activity in the manifest");
        System.out.println("Launching " + chosen.activityInfo.name);

        // The services an activity binds run before it starts, as Android's would on bind.
        ServiceInfo[] declared = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
        // The bindings must be registered before the activity is built, because its setup is where
        // it would call bindService.
        for (ServiceInfo info : declared) {
            Class<? extends Service> type = Class.forName(info.name).asSubclass(Service.class);
            // IntentService subclasses get no binding here; they run only when started, through
            // runStartedServices.
            if (IntentService.class.isAssignableFrom(type)) continue;
            Intent bind = new Intent(app, type);
            Service service = serviceFor(bind);
            // Answers any bindService for this intent with this component and the binder from
            // onBind. The binder comes from the same instance that serviceFor keeps.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                    new ComponentName(app, type), service.onBind(bind));
        }

        // Copies the launcher intent, clears its package and names the chosen class explicitly. It
        // then adds NEW_TASK, as a home screen launch does.
        Intent start = new Intent(main).setPackage(null)
                .setClassName(app, chosen.activityInfo.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Activity activity = Robolectric.buildActivity(
                Class.forName(chosen.activityInfo.name).asSubclass(Activity.class), start)
                .setup().get();
        // 30 rounds of 100 ms give about three seconds of looper time and three seconds of real
        // time.
        for (int i = 0; i < 30; i++) {
            // Runs the services started during the previous round before their queued work is
            // processed.
            runStartedServices(app);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The services' worker threads run in real time.
            Thread.sleep(100);
        }

        View decor = activity.getWindow().getDecorView();
        // The decor view has a size only after setup has laid it out; Bitmap.createBitmap rejects
        // a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(),
                Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory and named after the activity, so each run
        // overwrites the previous picture.
        File png = new File("target", activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
        System.out.println("Texts on the screen:");
        printTexts(decor);
    }

    /** Starts each service the app asked for, keeping one instance per class as Android does. */
    private void runStartedServices(Application app) throws Exception {
        Intent intent;
        // Start ids begin again at 1 on every call.
        int startId = 1;
        // The loop drains the queue, including services that are started by the onStartCommand
        // calls inside it.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            serviceFor(intent).onStartCommand(intent, 0, startId++);
        }
    }

    private Service serviceFor(Intent intent) throws Exception {
        // Needs an explicit component in the intent, since getComponent is dereferenced.
        String name = intent.getComponent().getClassName();
        Service service = services.get(name);
        if (service == null) {
            // create() runs onCreate before the instance is stored, so callers always receive a
            // created service.
            service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent)
                    .create().get();
            services.put(name, service);
        }
        return service;
    }

    private static void printTexts(View view) {
        // isShown is false when the view or any ancestor is not visible, so a whole hidden subtree
        // is skipped.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
