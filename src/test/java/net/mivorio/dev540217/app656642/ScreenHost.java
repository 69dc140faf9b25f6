/*
 * Plays the parts of Android this app leans on, all from the test thread: delivery of service
 * starts and stops, binding, worker loopers, AsyncTasks, media timing and HTTP. The constructor
 * must finish before anything is started. It resets local broadcasts, routes AsyncTasks through
 * one tracked worker thread, teaches the shadow media player to time WAV data, registers binders
 * for every bound service and only then creates those services; the static web server starts once
 * per JVM. After any start or user action, idle() goes round the main looper, queued service
 * intents, other loopers, pending tasks and self-stopped services until a pass changes nothing,
 * and every action method ends with it. screen() renders the visible views as text, and start()
 * chains launch, actions and screen() from system properties.
 */
package net.mivorio.dev540217.app656642;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.channels.Channels;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Phaser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Does what Android does for this app, under Robolectric: starts a screen as the launcher does,
 * hands the services the intents that the app starts them with (and the binders it binds),
 * runs the main thread, the services' worker threads and AsyncTasks until all is idle, and
 * prints what the screen shows. It also stands in for the web: every HTTP request goes, through
 * the JVM's proxy setting, to a server on this machine's loopback that serves the files under
 * {@code src/test/resources/web} by their path, whatever host the URL names. The README's start
 * command runs {@link #start()}; tests use the rest.
 *
 * <p>Properties: {@code screen} (a screen's class name), {@code autoplay} (a track index), and
 * {@code actions}, a comma-separated list of {@code tap:ROW}, {@code press:VIEW_ID},
 * {@code menu:ITEM_ID}, {@code context:ROW:GROUP}, {@code seek:MS}, {@code wait:MS}, {@code ok} (a dialog's
 * button) and {@code rotate}.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenHost {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance per service class, keyed by class name; the constructor fills it for bound
     * services and service(ComponentName) fills it lazily for the rest.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * A name here keeps idle() from destroying that service when it stops itself.
     */
    private final Map<String, IBinder> bound = new HashMap<>();
    /**
     * One thread, so AsyncTasks run one at a time in the order they were submitted.
     */
    private final ExecutorService threads = Executors.newSingleThreadExecutor();
    /**
     * Party 1 is the test thread; each task registers when submitted and deregisters when done, so
     * arriveAndAwaitAdvance in idle() returns only once every task submitted so far has finished.
     */
    private final Phaser tasks = new Phaser(1);
    /**
     * Counts up across all deliveries, so the first start gets 1 and each later start a larger id.
     */
    private int startId;
    /**
     * The number of toasts screen() has already reported, so each toast is printed once.
     */
    private int toasts;
    /**
     * Set by launch; activity(), view() and rotate() dereference it, so they need a launch first.
     */
    ActivityController<? extends Activity> controller;

    /**
     * Static, so one server and one proxy setting serve every ScreenHost in the JVM.
     */
    static HttpServer web;

    public ScreenHost() {
        serveWeb();
        // A new app process: the local broadcasts of an earlier test's services reach none here.
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // AsyncTasks run one at a time, in order, as AsyncTask.execute runs them on Android.
        Executor tracked = command -> {
            // Registration happens on the submitting thread before the task is queued, so a task
            // submitted just before idle() waits is already counted; the finally block deregisters
            // even when the task throws.
            tasks.register();
            threads.execute(() -> {
                try {
                    command.run();
                } finally {
                    tasks.arriveAndDeregister();
                }
            });
        };
        ShadowPausedAsyncTask.overrideExecutor(tracked);
        // The device's media player: a source plays if it is a WAV file that can be read here
        // (an asset, a file, or a URL the web stand-in serves), for as long as its data lasts.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            try {
                // Not closed: the descriptor stays the app's.
                return "fd:" + wavMillis(Channels.newInputStream(
                        new FileInputStream(fd).getChannel().position(offset)));
            } catch (IOException e) {
                return "fd:-1";
            }
        });
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            int millis = -1;
            try {
                // The private dataSource field holds the string the source was set from: an "fd:"
                // name from the transform above, an http URL, or a file path.
                Field name = DataSource.class.getDeclaredField("dataSource");
                name.setAccessible(true);
                String path = (String) name.get(source);
                if (path.startsWith("fd:")) {
                    millis = Integer.parseInt(path.substring(3));
                } else {
                    // An http URL is timed from the classpath resource under /web at the URL's
                    // path, whatever its host, which is the same file the web server would send;
                    // anything else is opened as a local file, and a missing resource counts as
                    // -1.
                    try (InputStream in = path.startsWith("http") ? ScreenHost.class.getResourceAsStream(
                            "/web" + java.net.URI.create(path).getPath()) : new FileInputStream(path)) {
                        millis = in == null ? -1 : wavMillis(in);
                    }
                }
            } catch (ReflectiveOperationException | IOException e) {
                millis = -1;
            }
            // A negative length leaves the source without media info, so only readable WAV data
            // gets a duration.
            return millis < 0 ? null : new ShadowMediaPlayer.MediaInfo(millis, 0);
        });
        // Services that the app binds are created as the bind would create them. Their binders
        // are all in place before any of them starts, as one may bind another.
        List<ServiceController<? extends Service>> created = new ArrayList<>();
        try {
            // Every manifest service except IntentServices is tried, and only those whose onBind
            // returns a binder are kept; onBind runs here before their onCreate, which waits until
            // the end of the constructor.
            for (ServiceInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_SERVICES).services) {
                Class<? extends Service> type = Class.forName(info.name).asSubclass(Service.class);
                if (!IntentService.class.isAssignableFrom(type)) {
                    ServiceController<? extends Service> controller = Robolectric.buildService(type);
                    ComponentName name = new ComponentName(app, info.name);
                    IBinder binder = controller.get().onBind(new Intent().setComponent(name));
                    if (binder != null) {
                        bound.put(info.name, binder);
                        // Registered for an intent that names only the component; the map
                        // replacement below widens the match to any intent for that component.
                        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                                new Intent().setComponent(name), name, binder);
                        // Also stored in services, so service() and deliver() reach this same
                        // instance rather than building a second one.
                        services.put(info.name, controller.get());
                        created.add(controller);
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // Robolectric hands a bind the binder registered for its exact intent; Android, the
        // service's whatever the intent's action.
        try {
            Object instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
            Field field = ShadowInstrumentation.class.getDeclaredField("serviceConnectionDataForIntent");
            field.setAccessible(true);
            // Re-keys the existing registrations by component alone, so a bind with any action or
            // extras finds the binder of a component that has one; other components get the
            // caller's default.
            Map<ComponentName, Object> byService = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) field.get(instrumentation)).entrySet()) {
                byService.put(((Intent.FilterComparison) entry.getKey()).getIntent().getComponent(),
                        entry.getValue());
            }
            field.set(instrumentation, new HashMap<Object, Object>() {
                @Override
                public Object getOrDefault(Object key, Object otherwise) {
                    return byService.getOrDefault(
                            ((Intent.FilterComparison) key).getIntent().getComponent(), otherwise);
                }
            });
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        for (ServiceController<? extends Service> controller : created) {
            controller.create();
        }
    }

    /**
     * The synchronized null check means only the first host starts the server.
     */
    private static synchronized void serveWeb() {
        if (web != null) {
            return;
        }
        try {
            // Port 0 lets the system pick a free loopback port, and the proxy properties below
            // publish whichever port it picked.
            web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // Through a proxy the request URI is absolute, but getPath() drops the scheme and host, so
        // any http URL maps to /web plus its path; a missing resource gets 404 with length -1,
        // meaning no body.
        web.createContext("/", exchange -> {
            try (InputStream in = ScreenHost.class.getResourceAsStream(
                    "/web" + exchange.getRequestURI().getPath())) {
                if (in == null) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    byte[] body = in.readAllBytes();
                    exchange.sendResponseHeaders(200, body.length);
                    exchange.getResponseBody().write(body);
                }
            }
            exchange.close();
        });
        web.start();
        // Only http.proxyHost and http.proxyPort are set, so plain http URLs opened through the
        // JVM's URL handling reach this server, and https URLs are not redirected.
        System.setProperty("http.proxyHost", web.getAddress().getHostString());
        System.setProperty("http.proxyPort", String.valueOf(web.getAddress().getPort()));
    }

    /** The length of a WAV file's sound, or -1 if it is not one. */
    static int wavMillis(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        byte[] tag = new byte[4];
        data.readFully(tag);
        if (!new String(tag).equals("RIFF")) {
            return -1;
        }
        // Skips the RIFF size and the WAVE tag; chunks follow as a 4-byte tag and a little-endian
        // size, hence reverseBytes on DataInputStream's big-endian int.
        data.skipBytes(8);
        long byteRate = 0;
        while (true) {
            data.readFully(tag);
            int size = Integer.reverseBytes(data.readInt());
            if (new String(tag).equals("data")) {
                // Length is data bytes over byte rate, so 352800 bytes at 176400 bytes per second
                // give 2000 ms; a data chunk that comes before any fmt chunk leaves the rate at 0
                // and gives -1.
                return byteRate == 0 ? -1 : (int) (size * 1000L / byteRate);
            }
            if (new String(tag).equals("fmt ")) {
                // Skips format, channels and sample rate (8 bytes) and reads the 4-byte byte rate,
                // so 12 of the chunk's bytes are used and the rest are skipped below.
                data.skipBytes(8);
                byteRate = Integer.reverseBytes(data.readInt());
                size -= 12;
            }
            // Chunks are padded to an even length, so an odd size skips one more byte; running out
            // of input throws EOFException, which the callers turn into -1.
            data.skipBytes(size + (size & 1));
        }
    }

    /** The local broadcasts of these actions (with CATEGORY_DEFAULT) from now on, in order. */
    List<Intent> broadcasts(String... actions) {
        // The receiver is never unregistered and the returned list stays live;
        // LocalBroadcastManager delivers on the main looper, so entries appear while idle() runs
        // it.
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Category matching only requires an intent's categories to be in the filter, so
        // broadcasts with no category and those with only CATEGORY_DEFAULT are both recorded.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** The running instance of a service, created if it does not run. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) service(new ComponentName(app, type));
    }

    /**
     * An unknown service is built and created (onCreate) on first use, without a start; later
     * calls return the same instance until destroy removes it.
     */
    private Service service(ComponentName name) {
        Service service = services.get(name.getClassName());
        if (service == null) {
            try {
                service = Robolectric.buildService(
                        Class.forName(name.getClassName()).asSubclass(Service.class)).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(name.getClassName(), service);
        }
        return service;
    }

    /** Hands each intent that was started since the last call to its service. */
    boolean deliver() {
        boolean delivered = false;
        ShadowApplication shadow = shadowOf(app);
        // Each queued start calls onStartCommand with flags 0 and the next startId, and each
        // queued stop destroys its service; the result is true if either queue held anything, so
        // idle() goes round again.
        for (Intent intent; (intent = shadow.getNextStartedService()) != null; delivered = true) {
            service(intent.getComponent()).onStartCommand(intent, 0, ++startId);
        }
        for (Intent intent; (intent = shadow.getNextStoppedService()) != null; delivered = true) {
            destroy(intent.getComponent().getClassName());
        }
        return delivered;
    }

    /** Runs everything the app has set going until nothing is left to run. */
    void idle() {
        boolean busy = true;
        // The order matters: main-thread work may start services, delivered starts may post to
        // service loopers, and those loopers and tasks may post back to the main thread, so the
        // loop repeats until a pass delivers nothing and leaves the main looper idle.
        while (busy) {
            ShadowLooper.idleMainLooper();
            busy = deliver();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) {
                    shadowOf(looper).idle();
                }
            }
            tasks.arriveAndAwaitAdvance();
            // Iterates over a copy because destroy removes entries; bound services are never
            // destroyed here, even after stopSelf.
            for (String name : new ArrayList<>(services.keySet())) {
                if (!bound.containsKey(name) && shadowOf(services.get(name)).isStoppedBySelf()) {
                    destroy(name);
                }
            }
            busy |= !shadowOf(Looper.getMainLooper()).isIdle();
        }
    }

    /** Lets time pass on the main thread, running what falls due. */
    void idleFor(long millis) {
        idle();
        // Advances the main looper's clock by millis and runs the messages that fall due; the
        // idle() calls on either side settle work before and after.
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
        idle();
    }

    private void destroy(String name) {
        Service service = services.remove(name);
        if (service != null) {
            service.onDestroy();
        }
    }

    /** Starts a screen as the launcher does: create, start, resume, visible. */
    <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> launched = Robolectric.buildActivity(type, intent);
        controller = launched;
        // setup() runs create, start, post-create, resume and visible, and idle() then lets the
        // screen's first work finish.
        launched.setup();
        idle();
        return launched.get();
    }

    Activity activity() {
        return controller.get();
    }

    <V extends View> V view(String idName) {
        return activity().findViewById(id("id", idName));
    }

    int id(String type, String name) {
        // getIdentifier returns 0 when no resource has that type and name.
        return app.getResources().getIdentifier(name, type, app.getPackageName());
    }

    /** Taps row {@code position} of the screen's list. */
    void tap(int position) {
        row(position).performClick();
        idle();
    }

    View row(int position) {
        RecyclerView list = view("recycler");
        // Scrolling and running the main looper lay the row out so that it has a view holder; a
        // position that is still not laid out gives null and a NullPointerException.
        list.scrollToPosition(position);
        ShadowLooper.idleMainLooper();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    void press(String idName) {
        View control = view(idName);
        control.performClick();
        idle();
    }

    void menu(String idName) {
        shadowOf(activity()).clickMenuItem(id("id", idName));
        idle();
    }

    /** Picks the item of {@code group} from row {@code position}'s context menu. */
    void context(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity());
        row(position).createContextMenu(menu);
        MenuItem chosen = null;
        // If several items share the group, the last one wins.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                chosen = menu.getItem(i);
            }
        }
        if (chosen == null) {
            // Entries that the screen's flags hide are still taken by its handler.
            chosen = menu.add(group, position, 0, "");
        }
        activity().onContextItemSelected(chosen);
        idle();
    }

    /** Drags the seek bar to {@code millis}. */
    void seek(int millis) {
        SeekBar bar = view("seekbar");
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        // Calls the listener in the order a drag would: start tracking, a change with fromUser
        // true, then stop tracking; a seek bar with no listener throws NullPointerException.
        listener.onStartTrackingTouch(bar);
        bar.setProgress(millis);
        listener.onProgressChanged(bar, millis, true);
        listener.onStopTrackingTouch(bar);
        idle();
    }

    /** Presses the shown dialog's OK button. */
    void ok() {
        // button1 is the positive button of an AlertDialog; with no dialog ever shown this throws
        // NullPointerException.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        idle();
    }

    void rotate() {
        // recreate() destroys the activity and builds a new one from its saved state, as a
        // configuration change does.
        controller.recreate();
        idle();
    }

    /** What the screen shows: title, views with their text or state, dialog and toasts. */
    String screen() {
        StringBuilder out = new StringBuilder("title: ").append(activity().getTitle()).append('\n');
        describe(activity().getWindow().getDecorView(), out);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("dialog:\n");
            describe(dialog.getWindow().getDecorView(), out);
        }
        // A toast is reported only if more toasts have been shown since the previous call.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        return out.toString();
    }

    private void describe(View view, StringBuilder out) {
        // An invisible view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Names come only from positive ids whose top byte is 0x7f, the package id Android gives
        // an app's own resources; other views print without a name.
        String name = view.getId() > 0 && view.getId() >>> 24 == 0x7f
                ? view.getResources().getResourceEntryName(view.getId()) : null;
        if (view instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) view;
            // Each laid-out row is rendered into its own buffer and folded onto one line, so a row
            // with two texts reads "row 2: a | b"; activated rows are marked current, and no
            // further recursion happens below the list.
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                StringBuilder text = new StringBuilder();
                describe(row, text);
                out.append("row ").append(list.getChildAdapterPosition(row))
                        .append(row.isActivated() ? " (current): " : ": ")
                        .append(text.toString().trim().replace("\n", " | ")).append('\n');
            }
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(name == null ? "" : name + ": ").append(((TextView) view).getText()).append('\n');
        } else if (view instanceof SeekBar) {
            SeekBar bar = (SeekBar) view;
            out.append(name).append(": ").append(bar.getProgress()).append('/')
                    .append(bar.getMax()).append('\n');
        } else if (view instanceof ImageView && name != null) {
            // A named ImageView reports only whether it is enabled.
            out.append(name).append(view.isEnabled() ? " [shown]" : " [disabled]").append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), out);
            }
        }
    }

    /**
     * Android prepares a managed dialog each time a screen shows it; Robolectric only the first
     * time. Named in robolectric.properties.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @RealObject
        Activity activity;

        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            // Only a dialog created by an earlier show is prepared here; the first show is left to
            // super.
            Dialog dialog = getDialogById(id);
            if (dialog != null) {
                try {
                    Method prepare = Activity.class.getDeclaredMethod("onPrepareDialog", int.class, Dialog.class);
                    prepare.setAccessible(true);
                    prepare.invoke(activity, id, dialog);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
            return super.showDialog(id, args);
        }

        /** Android dismisses a removed dialog that shows; Robolectric only forgets it. */
        @Implementation
        @Override
        protected void removeDialog(int id) {
            // Dismisses first, so a showing dialog leaves the window before super forgets it.
            Dialog dialog = getDialogById(id);
            if (dialog != null) {
                dialog.dismiss();
            }
            super.removeDialog(id);
        }
    }

    /** The README's start command: runs the screen named by {@code -Dscreen}, then the actions. */
    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "Audio192111");
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (System.getProperty("autoplay") != null) {
            intent.putExtra("AutoPlayTrack", Integer.parseInt(System.getProperty("autoplay")));
        }
        launch(Class.forName(getClass().getPackage().getName() + "." + screen)
                .asSubclass(Activity.class), intent);
        System.out.print(screen());
        // Empty entries, including the one an unset actions property yields, are skipped; each
        // action is split on ':', and a missing argument or a bad number throws.
        for (String action : System.getProperty("actions", "").split(",")) {
            if (action.isEmpty()) {
                continue;
            }
            String[] words = action.split(":");
            switch (words[0]) {
                case "tap": tap(Integer.parseInt(words[1])); break;
                case "press": press(words[1]); break;
                case "menu": menu(words[1]); break;
                case "context": context(Integer.parseInt(words[1]), Integer.parseInt(words[2])); break;
                case "seek": seek(Integer.parseInt(words[1])); break;
                case "wait": idleFor(Long.parseLong(words[1])); break;
                case "rotate": rotate(); break;
                case "ok": ok(); break;
                default: throw new IllegalArgumentException("unknown action " + action);
            }
            // After each action the screen is printed again under a header naming that action.
            System.out.print("\n== after " + action + "\n" + screen());
        }
    }
}
