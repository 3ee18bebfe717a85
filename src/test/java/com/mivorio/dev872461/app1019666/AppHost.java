package com.mivorio.dev872461.app1019666;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import mediaserver.MediaServer;

/**
 * The host's part under Robolectric, shared by the start and the tests: it runs the app's services as
 * Android would (each created once, started with every intent the app sends, the two bound ones
 * handed to bindService), tells the media player how long each track is (the device's part), and
 * runs the stubs/ media server on localhost:8765.
 */
final class AppHost
{
    /**
     * Built from the same DEFAULT_PORT that server() passes to MediaServer.start, so the two
     * always match.
     */
    static final String SERVER = "http://localhost:" + MediaServer.DEFAULT_PORT;
    static final String AUDIO_ACTION = "com.mivorio.dev872461.app1019666.audio.action.";
    private static MediaServer server;

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    /** A new process of the app: its statics start empty, as after a start on a device. */
    AppHost()
    {
        // The singleton would otherwise keep the earlier test's receivers and context into this
        // one.
        clearStatic(LocalBroadcastManager.class, "mInstance");
        clearStatic(AudioCacheService.class, "cacheMaps");
        Audio579701_PlaylistManager.setCurrentPlaylist(null);
        Audio579705_PlaylistManager.setCurrentPlaylist(null);
        Audio579739_PlaylistManager.setCurrentPlaylist(null);
        // Sources given as a file descriptor, such as assets, get the key "wav:" plus their length
        // in ms. The length is read from the 44 header bytes at the descriptor's offset, so
        // durationOf needs no path for them.
        DataSource.setFileDescriptorTransform((fd, offset) ->
        {
            try (FileInputStream in = new FileInputStream(fd))
            {
                return "wav:" + wavMillis(in.getChannel().map(java.nio.channels.FileChannel.MapMode.READ_ONLY, offset, 44));
            }
            catch (IOException e)
            {
                // durationOf treats this key as a path that is not a file, so the track gets
                // length -1.
                return "unreadable:" + fd;
            }
        });
        ShadowMediaPlayer.setMediaInfoProvider(source ->
        {
            String key = key(source);
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(durationOf(key), 0);
            if (key.equals(SERVER + "/stream"))
                info.scheduleEventAtOffset(Integer.MAX_VALUE, (player, shadow) -> { }); // a live stream never ends
            return info;
        });
        // Registered before any screen launches, so the screens' bindService calls already reach
        // these running instances.
        bindable(new Intent(AUDIO_ACTION + "START", null, app, AudioService.class));
        bindable(new Intent(AUDIO_ACTION + "PLAY", null, app, AudioService.class));
        bindable(new Intent(app, AudioCacheService.class));
    }

    /** Starts the stubs/ media server once for the whole run. */
    static synchronized MediaServer server()
    {
        if (server == null)
        {
            try
            {
                server = MediaServer.start(MediaServer.DEFAULT_PORT, new File("stubs/media"));
            }
            catch (IOException e)
            {
                throw new IllegalStateException(e);
            }
        }
        return server;
    }

    /** Stops the media server, for a run without it; the next server() starts a fresh one. */
    static synchronized void stopServer()
    {
        if (server != null)
        {
            server.stop();
            server = null;
        }
    }

    /** The running instance of a service, created on first use as Android would on a start or bind. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass)
    {
        // Created once per host. Later calls return the same instance, so service state lasts
        // across starts and binds within one test.
        return (T) services.computeIfAbsent(serviceClass, c -> Robolectric.buildService((Class<T>) c).create()).get();
    }

    /** bindService with this intent reaches the running service (a second PLAY that only binds does nothing new). */
    private void bindable(Intent intent)
    {
        // Only two services are bound; any class other than AudioService is taken to be the cache
        // service.
        Class<? extends Service> serviceClass = intent.getComponent().getClassName().equals(AudioService.class.getName())
                ? AudioService.class : AudioCacheService.class;
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service(serviceClass).onBind(intent));
    }

    <A extends Activity> ActivityController<A> launch(Class<A> screen)
    {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, screen);
        ActivityController<A> controller = Robolectric.buildActivity(screen, intent).setup();
        settle();
        return controller;
    }

    /** Hands every intent the app started to its service, once; true when there was one. */
    boolean deliver()
    {
        boolean delivered = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null)
        {
            String name = intent.getComponent().getClassName();
            // Robolectric also lists bindService intents among the started ones: those only bind.
            if (name.equals(AudioCacheService.class.getName()) && intent.getAction() == null
                    || name.equals(AudioService.class.getName()) && (AUDIO_ACTION + "START").equals(intent.getAction()))
                continue;
            try
            {
                // service() comes first so that the controller exists; services.get alone would
                // return null for a service not yet created.
                Class<? extends Service> serviceClass = Class.forName(name).asSubclass(Service.class);
                service(serviceClass);
                // Each start gets a fresh, rising startId, as on a device.
                services.get(serviceClass).withIntent(intent).startCommand(0, ++startId);
            }
            catch (ClassNotFoundException e)
            {
                throw new IllegalStateException(e);
            }
            delivered = true;
        }
        return delivered;
    }

    /** Runs the main looper and the services until the condition holds; fails after ten seconds. */
    void runUntil(BooleanSupplier condition)
    {
        // Wall-clock time, not looper time: downloads and the server run on real threads, and the
        // 20 ms pauses let them move on.
        long end = System.currentTimeMillis() + 10000;
        while (true)
        {
            shadowOf(Looper.getMainLooper()).idle();
            deliver();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("the app did not get there in time");
            pause(20);
        }
    }

    /** Runs the main looper and the services until nothing new happens for a while. */
    void settle()
    {
        // Ten quiet rounds of 20 ms, about 200 ms with no new start intent. A new delivery sets
        // the count back to zero.
        int quiet = 0;
        while (quiet < 10)
        {
            shadowOf(Looper.getMainLooper()).idle();
            quiet = deliver() ? 0 : quiet + 1;
            pause(20);
        }
        // A last idle runs whatever the final round posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pause(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }

    private static void clearStatic(Class<?> owner, String name)
    {
        try
        {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static String key(DataSource source)
    {
        try
        {
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            return (String) field.get(source);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** A track's length in ms from its WAV header: assets, the server's files, cached copies; -1 for the live stream. */
    private static int durationOf(String key)
    {
        if (key.startsWith("wav:"))
            return Integer.parseInt(key.substring(4));
        // A server URL maps to its file under stubs/media. Any other key is taken as a local path,
        // as with cached copies.
        File file = key.startsWith(SERVER + "/media/") ? new File("stubs/media", key.substring((SERVER + "/media/").length())) : new File(key);
        if (!file.isFile())
            return -1;
        try (RandomAccessFile in = new RandomAccessFile(file, "r"))
        {
            byte[] header = new byte[44];
            in.readFully(header);
            return wavMillis(ByteBuffer.wrap(header));
        }
        catch (IOException e)
        {
            return -1;
        }
    }

    private static int wavMillis(ByteBuffer header)
    {
        header.order(ByteOrder.LITTLE_ENDIAN);
        // Canonical WAV header: byte rate at offset 28, data size at offset 40. For example, 88200
        // data bytes at 88200 bytes/s give 1000 ms. The long product avoids int overflow, and a
        // zero byte rate throws ArithmeticException.
        return (int) (header.getInt(40) * 1000L / header.getInt(28));
    }
}
