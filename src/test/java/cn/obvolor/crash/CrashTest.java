/*
 * Tests, under Robolectric, a crash handler that Crash.init installs. The handler writes the stack
 * trace to a timestamped .crash file under meeting/crash/app on external storage, keeps at most
 * ten files, and then hands the crash to the handler that was installed before it. Each test first
 * installs a recording handler, then calls init, then crashes a thread and inspects what that
 * recording handler captured.
 */
package cn.obvolor.crash;

import static org.junit.Assert.*;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashTest {

	private File crashDir;
	private Thread gotThread;
	private Throwable got;
	// What the crash folder held when the previous handler ran
	private String[] seen;
	/**
	 * Lists the folder when the crash is passed on, so it shows exactly what Crash wrote or
	 * deleted before it called this handler.
	 */
	private final Thread.UncaughtExceptionHandler previous = (thr, ex) -> {
		gotThread = thr;
		got = ex;
		seen = crashDir.list();
	};

	@Before
	public void setUp() {
		crashDir = new File(Environment.getExternalStorageDirectory(), "meeting/crash/app");
		// This must come before init, so that Crash picks up this recorder as the handler it
		// passes crashes on to.
		Thread.setDefaultUncaughtExceptionHandler(previous);
	}

	private int init() {
		return new Crash().init(RuntimeEnvironment.getApplication(), "app");
	}

	// Throws on a new thread and checks that the previous handler got the crash
	private RuntimeException crash() throws Exception {
		RuntimeException ex = new RuntimeException("boom");
		Thread thr = new Thread(() -> {
			throw ex;
		});
		thr.start();
		// The uncaught handler runs on the dying thread, so after join the whole handler chain has
		// finished.
		thr.join();
		assertSame(thr, gotThread);
		assertSame(ex, got);
		return ex;
	}

	@Test
	public void writesTraceThenPassesOn() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertEquals(0, init());
		RuntimeException ex = crash();
		assertEquals(1, seen.length);
		assertTrue(seen[0].matches("\\d{4}(-\\d\\d){5}\\.crash"));
		String text = new String(Files.readAllBytes(new File(crashDir, seen[0]).toPath()));
		assertTrue(text.startsWith(ex + "\n\tat cn.obvolor.crash.CrashTest"));
	}

	@Test
	public void keepsNewestTen() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		crashDir.mkdirs();
		// Twelve old files plus the new one make thirteen. Keeping ten drops 10, 11 and 12, so 13
		// sorts first and the new file sorts last.
		for (int i = 10; i < 22; i++) {
			new File(crashDir, "2000-01-01-00-00-" + i + ".crash").createNewFile();
		}
		init();
		crash();
		Arrays.sort(seen);
		assertEquals(10, seen.length);
		assertEquals("2000-01-01-00-00-13.crash", seen[0]);
		assertFalse(seen[9].startsWith("2000"));
	}

	@Test
	public void passesOnWhenNotMounted() throws Exception {
		assertEquals(0, init());
		crash();
		assertFalse(new File(Environment.getExternalStorageDirectory(), "meeting").exists());
	}

	@Test
	public void passesOnWhenFolderIsAFile() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		crashDir.getParentFile().mkdirs();
		// An empty file sits where the folder should be, so nothing can be written inside it.
		crashDir.createNewFile();
		init();
		crash();
		assertEquals(0, crashDir.length());
	}

	@Test
	public void rejectsNullArguments() {
		assertEquals(-1, new Crash().init(null, "app"));
		assertEquals(-1, new Crash().init(RuntimeEnvironment.getApplication(), null));
		// Rejected arguments leave the recorder installed as the default handler.
		assertSame(previous, Thread.getDefaultUncaughtExceptionHandler());
	}
}
