/*
 * Runs the book manager against the lesson server process that Steps starts once per class,
 * reached through the http proxy properties. manager() walks from the launcher through the library
 * to the manager and joins its worker, so each test begins with the catalogue fetched. Downloads
 * and deletes are followed by settle or a looper idle before files, tables and rows are checked.
 * Two tests point http.proxyPort at no server or at a server answering 404, and put the old port
 * back in finally.
 */
package ru.norvanex.ss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.norvanex.ss.Steps.click;
import static ru.norvanex.ss.Steps.count;
import static ru.norvanex.ss.Steps.rows;
import static ru.norvanex.ss.Steps.settle;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The book manager against the lesson server stand-in on stubs/data. */
@RunWith(RobolectricTestRunner.class)
public class ModTest {

	/**
	 * Started once for all tests because it is a separate process; stop() ends it after the last
	 * test.
	 */
	@BeforeClass
	public static void server() throws Exception {
		Steps.startServer("stubs/data");
	}

	@AfterClass
	public static void stop() throws Exception {
		Steps.stopServer();
	}

	/** The library's row 0, after the launcher has made the tables. */
	static mod manager() throws Exception {
		MainActivity main = Steps.launch();
		click(main, 2);
		sbs library = Steps.next(main);
		click(library, 0);
		return settle(Steps.<mod>next(library));
	}

	@Test
	public void catalogueComesFromTheServer() throws Exception {
		mod m = manager();
		assertEquals(Arrays.asList("Загрузить все книги", "- RUS 2026-4. Свет на пути", "- UAS 2026-4. Світло на шляху"), rows(m));
		assertEquals(2, count("SELECT count(*) FROM books WHERE local=0 AND v=1 AND k=40 AND m=1"));
		// The catalogue load also stores one intr row with book_id 0, the row ViewAboutTest shows
		// as the app description.
		assertEquals(1, count("SELECT count(*) FROM intr WHERE book_id=0"));
	}

	@Test
	public void downloadsOneBook() throws Exception {
		mod m = manager();
		click(m, 1);
		settle(m);
		// Downloading book 1 saves it as s1.xml in the files dir, and its row moves below the one
		// still marked with a minus.
		assertTrue(new File(m.getFilesDir(), "s1.xml").isFile());
		assertEquals(4, count("SELECT count(*) FROM lessons WHERE book_id=1"));
		assertEquals(1, count("SELECT count(*) FROM intr WHERE book_id=1"));
		assertEquals(1, count("SELECT local FROM books WHERE _id=1"));
		assertEquals(Arrays.asList("Загрузить все книги", "- UAS 2026-4. Світло на шляху", "+ RUS 2026-4. Свет на пути"), rows(m));
	}

	@Test
	public void downloadsAllBooks() throws Exception {
		mod m = manager();
		click(m, 0);
		settle(m);
		assertEquals(0, count("SELECT count(*) FROM books WHERE local=0"));
		assertTrue(new File(m.getFilesDir(), "s2.xml").isFile());
		assertEquals(3, count("SELECT count(*) FROM lessons WHERE book_id=2"));
		assertTrue(rows(m).get(1).startsWith("+ ") && rows(m).get(2).startsWith("+ "));
		// Once every book is local, clicking row 0 again and then a book row asks to delete
		// instead of downloading.
		click(m, 0);
		settle(m);
		click(m, 1);
		assertEquals("Удалить книгу", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void deletesABookAfterConfirming() throws Exception {
		mod m = manager();
		click(m, 1);
		settle(m);
		click(m, 2);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Удалить книгу", shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs what the confirm click posted before the file and tables are
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(new File(m.getFilesDir(), "s1.xml").exists());
		assertEquals(0, count("SELECT count(*) FROM lessons WHERE book_id=1") + count("SELECT count(*) FROM intr WHERE book_id=1"));
		assertEquals(0, count("SELECT local FROM books WHERE _id=1"));
		assertEquals("- RUS 2026-4. Свет на пути", rows(m).get(1));
	}

	@Test
	public void newerVersionUpdatesTheBookAndDownloadsALocalOneAgain() throws Exception {
		Steps.launch();
		// Book 1's eighth value is 0 against the server's v of 1, so it takes the server's name
		// and, being local, is downloaded again. Book 2 already has v 1 and keeps its name.
		Steps.sql("INSERT INTO books VALUES (1, 'old', 'RUS', 2026, 4, 40, 1, 0, 1), (2, 'same', 'UAS', 2026, 4, 40, 1, 1, 0)");
		mod m = manager();
		assertEquals(1, count("SELECT count(*) FROM books WHERE _id=1 AND name='Свет на пути' AND local=1"));
		assertTrue(new File(m.getFilesDir(), "s1.xml").isFile());
		assertEquals(4, count("SELECT count(*) FROM lessons WHERE book_id=1"));
		assertEquals(1, count("SELECT count(*) FROM books WHERE _id=2 AND name='same'"));
	}

	@Test
	public void noServerShowsNoConnectOncePerLoad() throws Exception {
		String port = System.getProperty("http.proxyPort");
		// Binding port 0 and closing the socket at once leaves a free port where nothing listens,
		// so every proxied connection is refused.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", "" + closed.getLocalPort());
		}
		try {
			mod m = manager();
			assertEquals("Нет соединения с сервером уроков", ShadowToast.getTextOfLatestToast());
			assertEquals(Arrays.asList("Загрузить все книги"), rows(m));
			shadowOf(m).clickMenuItem(R.id.action_settings);
			// Returning OK from settings loads the catalogue again; that second failed load gives
			// the second toast.
			shadowOf(m).receiveResult(shadowOf(m).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
			settle(m);
			assertEquals(2, ShadowToast.shownToastCount());
		} finally {
			System.setProperty("http.proxyPort", port);
		}
	}

	@Test
	public void notFoundAnswersLeaveTheListWorkingAndTheBookNotLoaded() throws Exception {
		Steps.launch();
		Steps.sql("INSERT INTO books VALUES (1, 'Свет на пути', 'RUS', 2026, 4, 40, 1, 1, 0)");
		String port = System.getProperty("http.proxyPort");
		HttpServer notFound = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Answers every path with 404 and no body.
		notFound.createContext("/", exchange -> { exchange.sendResponseHeaders(404, -1); exchange.close(); });
		notFound.start();
		System.setProperty("http.proxyPort", "" + notFound.getAddress().getPort());
		try {
			mod m = manager();
			Thread catalogue = m.worker;
			click(m, 1);
			// A new worker thread shows the click started a download; once it settles, the row
			// still has its minus.
			assertNotSame(catalogue, settle(m).worker);
			assertEquals("- RUS 2026-4. Свет на пути", rows(m).get(1));
		} finally {
			System.setProperty("http.proxyPort", port);
			notFound.stop(0);
		}
	}
}
