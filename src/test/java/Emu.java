/*
 * Starts a MIDlet in MicroEmulator's headless runner with an in-memory record store and the system
 * class loader. Tests then send keys and commands to its current display and poll its state. Every
 * input call sleeps afterwards so the MIDlet's threads can react before the test reads fields, and
 * waitFor polls every 50 ms up to a timeout. get and set reach private fields by reflection.
 * server runs a Java source file from stubs/ as a child process and collects its output in a
 * shared list; stopServers kills every process started that way.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Runs one MIDlet in MicroEmulator's headless runtime and plays it through its keys. */
public final class Emu {
    /**
     * Negative key codes, passed unchanged to keyPressed and keyReleased.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    public static MIDlet midlet;
    /**
     * Every process started by server, kept so that stopServers can end it.
     */
    private static final List<Process> servers = new ArrayList<>();

    public static MIDlet start(String... args) {
        // The four fixed options come first and the caller's arguments follow. For example,
        // start("RaupeAb") passes {"--rms","memory","--appclassloader","system","RaupeAb"}.
        String[] all = new String[args.length + 4];
        all[0] = "--rms";
        all[1] = "memory";
        all[2] = "--appclassloader";
        all[3] = "system";
        System.arraycopy(args, 0, all, 4, args.length);
        org.microemu.app.Headless.main(all);
        // The bridge reports the MIDlet only once the runner has created it, so this polls for up
        // to 10 seconds before storing it.
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != null, 10000);
        midlet = MIDletBridge.getCurrentMIDlet();
        return midlet;
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    public static Displayable current() {
        DisplayAccess d = display();
        return d == null ? null : d.getCurrent();
    }

    public static boolean ended() {
        // True once the bridge's current MIDlet differs from the one started here, including when
        // it has become null.
        return MIDletBridge.getCurrentMIDlet() != midlet;
    }

    public static void press(int key) {
        display().keyPressed(key);
        display().keyReleased(key);
        // The 250 ms pause after release lets the game handle the key before the caller asserts.
        sleep(250);
    }

    /**
     * Keeps the key down for ms, so actions that repeat while a key is held, such as driving, run
     * for that long.
     */
    public static void hold(int key, int ms) {
        display().keyPressed(key);
        sleep(ms);
        display().keyReleased(key);
        sleep(250);
    }

    public static void command(Class<?> owner, String field) {
        Displayable d = current();
        // The Command is read from a static field (null target) and sent to the current screen as
        // if the user had picked it.
        display().commandAction((Command) get(owner, null, field), d);
        sleep(300);
    }

    public static void command(Object target, String field) {
        Displayable d = current();
        display().commandAction((Command) get(target.getClass(), target, field), d);
        sleep(300);
    }

    /**
     * Polls every 50 ms until the condition holds or ms have passed. A final check after the
     * deadline still counts a condition that has just become true; a false result is left for the
     * caller to assert.
     */
    public static boolean waitFor(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (condition.getAsBoolean()) {
                return true;
            }
            sleep(50);
        }
        return condition.getAsBoolean();
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public static Object get(Class<?> owner, Object target, String field) {
        try {
            // getDeclaredField sees only fields declared by owner itself, so callers pass the
            // declaring class. Reflection failures come back as an unchecked RuntimeException.
            Field f = owner.getDeclaredField(field);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    public static void set(Class<?> owner, Object target, String field, Object value) {
        try {
            Field f = owner.getDeclaredField(field);
            f.setAccessible(true);
            f.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Starts a stand-in of stubs/ and collects what it prints. */
    public static List<String> server(String file, String... args) throws Exception {
        List<String> cmd = new ArrayList<>();
        // Uses the running JDK's java launcher, which can run a single source file directly.
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        cmd.add("stubs/" + file);
        for (String a : args) {
            cmd.add(a);
        }
        // Error output is merged into standard output, so one reader thread captures both.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        servers.add(p);
        List<String> lines = new ArrayList<>();
        // The reader copies each line into the list under the list's lock. It is a daemon, so it
        // does not keep the test JVM alive.
        Thread reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                String line;
                while ((line = r.readLine()) != null) {
                    synchronized (lines) {
                        lines.add(line);
                    }
                }
            } catch (Exception e) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        // Waits up to 30 seconds for the start line. The list keeps filling afterwards, and
        // callers search it with printed.
        if (!waitFor(() -> printed(lines, "stand-in on"), 30000)) {
            throw new IllegalStateException("stand-in did not start: " + lines);
        }
        return lines;
    }

    public static boolean printed(List<String> lines, String text) {
        // Locks the same list as the reader thread, so the loop never runs during an add.
        synchronized (lines) {
            for (String l : lines) {
                if (l.contains(text)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void stopServers() {
        for (Process p : servers) {
            // The process is killed and then awaited, so it has exited before the list is cleared.
            p.destroyForcibly();
            try {
                p.waitFor();
            } catch (InterruptedException e) {
            }
        }
        servers.clear();
    }
}
