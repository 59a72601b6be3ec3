package ru.norvanex.ss;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** What a person does on the screens, and the lesson server stand-in from stubs/ that the app is pointed at. */
final class Steps {
	static Process server;

	/** Runs stubs/LessonServer.java on a free port over the data folder and points the app's http at it. */
	static void startServer(String data) throws Exception {
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/LessonServer.java", data, "0")
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", line.substring("port ".length()));
	}

	static void stopServer() throws InterruptedException {
		server.destroy();
		server.waitFor();
	}

	/** The launcher start: MainActivity, which also creates the tables. */
	static MainActivity launch() {
		return open(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	static <T extends Activity> T open(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Opens the screen that the activity started last. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T next(Activity from) throws ClassNotFoundException {
		Intent intent = shadowOf(from).getNextStartedActivity();
		return open((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
	}

	static void click(Activity screen, int row) {
		ListView list = screen.findViewById(R.id.listView);
		list.performItemClick(null, row, row);
	}

	static List<String> rows(Activity screen) {
		ListAdapter adapter = ((ListView) screen.findViewById(R.id.listView)).getAdapter();
		List<String> rows = new ArrayList<>();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) rows.add(adapter.getItem(i).toString());
		return rows;
	}

	/** Waits for the manager's download thread and delivers its broadcasts. */
	static mod settle(mod manager) throws InterruptedException {
		manager.worker.join(20000);
		shadowOf(Looper.getMainLooper()).idle();
		return manager;
	}

	static android.content.SharedPreferences settings() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("mySettings", 0);
	}

	/** Runs one statement on the app's database and closes it again. */
	static void sql(String statement) {
		SQLiteDatabase db = db();
		db.execSQL(statement);
		db.close();
	}

	static SQLiteDatabase db() {
		return RuntimeEnvironment.getApplication().openOrCreateDatabase("ssDB.db", 0, null);
	}

	static int count(String sql) {
		SQLiteDatabase db = db();
		try {
			return (int) android.database.DatabaseUtils.longForQuery(db, sql, null);
		} finally {
			db.close();
		}
	}
}
