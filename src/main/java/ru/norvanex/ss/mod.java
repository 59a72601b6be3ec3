/*
 * Keeps a local SQLite book catalogue in step with a server and shows it as a clickable list.
 * onCreate registers two broadcast receivers, applies the saved background, fills the list from
 * the books table with create_lv and starts loadbooks, which fetches the JSON catalogue on a
 * daemon thread. Tapping a book that is not stored locally runs loadbook, which saves its XML as a
 * private file, marks the row local and pulls its lessons and intros; tapping a stored book offers
 * deletion. Worker threads write only to the database and files, then send an UPDATE_ListView
 * broadcast whose receiver clears Lock and rebuilds the list on the main thread. While Lock is
 * set, list taps are ignored.
 */
package ru.norvanex.ss;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class mod extends Activity {
	
	/**
	 * Created and registered on every onCreate run, and unregistered both in onDestroy and before
	 * onActivityResult re-runs onCreate, so only one pair is registered at a time.
	 */
	BroadcastReceiver updateReceiver, noConnectReceiver;

	SharedPreferences mSet;
	/**
	 * Set by each worker when it starts and cleared either by the UPDATE receiver or on a failure
	 * path; volatile so the UI thread sees a worker's write.
	 */
	volatile boolean Lock; // thread for download

	private ListView bookListView;
	/**
	 * lv_arr holds the displayed rows with the load-all entry at index 0, so list position p maps
	 * to index p-1 in id_arr and loc_arr, which hold each book's _id and whether it is stored
	 * locally.
	 */
	private String[] lv_arr;
	private int[] id_arr;
	private Boolean[] loc_arr;
	private RelativeLayout backgroundLayout;

	/**
	 * Scratch row shared by every insert and update, including those on worker threads; each use
	 * allocates a fresh instance and clears it afterwards.
	 */
	ContentValues Values;
	/**
	 * Shared cursor written by create_lv and delbook, which each close it after use.
	 */
	Cursor cursor;

	/**
	 * List position of the book awaiting delete confirmation, read later by the dialog's Yes
	 * handler.
	 */
	int position_i;
	
	/**
	 * Kept so onActivityResult can re-run onCreate with the same bundle.
	 */
	Bundle savedState;

	private final static int REQUEST_SETTINGS = 0;
	private final static int c = 1;

	// load from xml
	HttpURLConnection conn;

	Thread worker;
	/**
	 * The loadbook_thread runnable reads the chosen book id from this field when it starts.
	 */
	int bookToLoad;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean b;
		Intent intenti;

		switch(item.getItemId())  {
		case R.id.action_settings:
			intenti = new Intent(this, set.class);
			// A RESULT_OK reply from the set activity triggers the rebuild in onActivityResult.
			startActivityForResult(intenti, REQUEST_SETTINGS);
			b = true;
			break;
		default:
			b = super.onOptionsItemSelected(item);
			break;
		}
		return b;
	}

	protected void onActivityResult(int req, int res, Intent data) {
		super.onActivityResult(req, res, data);
		// The old receivers are removed first because onCreate registers new ones; the rerun
		// re-reads the background setting, rebuilds the list and restarts the catalogue download.
		if (req == REQUEST_SETTINGS && res == RESULT_OK) {
			unregisterReceiver(updateReceiver);
			unregisterReceiver(noConnectReceiver);
			onCreate(savedState);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		savedState = savedInstanceState;
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		setResult(RESULT_OK);
		
		updateReceiver = new BroadcastReceiver() {
			@Override 
			public void onReceive(Context context, Intent intent) {
				// Runs on the main thread after a worker succeeds, clearing Lock so taps work
				// again and reloading the rows from the database.
				unlock();
				create_lv();
			}
		};
		noConnectReceiver = new BroadcastReceiver() {
			@Override 
			public void onReceive(Context context, Intent intent) {
				Toast toast = Toast.makeText(getApplicationContext(), R.string.no_connect, Toast.LENGTH_SHORT); 
				toast.show();
			}	
		};
		registerReceiver(updateReceiver, new IntentFilter("ru.norvanex.action.UPDATE_ListView"));
		registerReceiver(noConnectReceiver, new IntentFilter("ru.norvanex.action.NO_CONNECT"));

		mSet = getSharedPreferences("mySettings", MODE_PRIVATE);
		backgroundLayout = findViewById(R.id.sv2);
		// bgPic values 1 to 9 pick a drawable; the default 0 or any other value leaves the
		// background as the layout defines it.
		switch (mSet.getInt("bgPic", 0)) {
		case 1: backgroundLayout.setBackgroundResource(R.drawable.i1); break;
		case 2: backgroundLayout.setBackgroundResource(R.drawable.i2); break;
		case 3: backgroundLayout.setBackgroundResource(R.drawable.i3); break;
		case 4: backgroundLayout.setBackgroundResource(R.drawable.i4); break;
		case 5: backgroundLayout.setBackgroundResource(R.drawable.i5); break;
		case 6: backgroundLayout.setBackgroundResource(R.drawable.i6); break;
		case 7: backgroundLayout.setBackgroundResource(R.drawable.i7); break;
		case 8: backgroundLayout.setBackgroundResource(R.drawable.i8); break;
		case 9: backgroundLayout.setBackgroundResource(R.drawable.i9); break;			
		}

		unlock();

		// The list is first filled from whatever the database already holds, so it shows before
		// the network result arrives.
		create_lv();
		loadbooks();
	}
	
	protected void onDestroy() {
		super.onDestroy();

		unregisterReceiver(updateReceiver);
		unregisterReceiver(noConnectReceiver);
	}
	
	// thread for download
	public void lock() {
		Lock = true;
	}
	public void unlock() {
		Lock = false;
	}

	/**
	 * Every failure path clears Lock itself, while the success path leaves it set until the
	 * UPDATE_ListView receiver clears it.
	 */
	public void loadbooks() {
		worker = new Thread(new Runnable() {
			public void run() {
				lock();

				String ansver = null;

				try {
					// the same as loadintr
					conn = (HttpURLConnection) new URL("http://server.example/server.php?action=books").openConnection();
					conn.setReadTimeout(10000 /*milliseconds*/);
					conn.setConnectTimeout(15000 /* milliseconds */);
					conn.setRequestMethod("POST");
					conn.setRequestProperty("User-Agent", "Mozilla/5.0");
					conn.setDoInput(true);
					conn.connect();
					try {
						InputStream is = conn.getInputStream();
						BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
						StringBuilder sb = new StringBuilder();
						String bfr_st;
						while ((bfr_st = br.readLine()) != null) sb.append(bfr_st);
						ansver = sb.toString();
						// delete extra symbols
						ansver = ansver.substring(0, ansver.indexOf("]") + 1);
						is.close();
						br.close();
					} catch (Exception ex) {
						; // no data
					} finally {
						conn.disconnect();
					}
				} catch (Exception e) {
					conn.disconnect();
					unlock();

					// bcast
					sendBroadcast(new Intent("ru.norvanex.action.NO_CONNECT"));
				}

				if (ansver == null) { unlock(); return; }
				if (ansver.trim().equals("")) { unlock(); return; }

				// parse json and write
				try {
					JSONArray ja = new JSONArray(ansver);
					try {
						JSONObject jo;
						Cursor cr;
						Integer i = 0;
						SQLiteDatabase DB;
						SQLiteDatabase DB1;
						DB = openOrCreateDatabase("ssDB.db", MODE_PRIVATE, null);
						int v, vv;
						while (i < ja.length()) {
							jo = ja.getJSONObject(i);

							// Each server _id is looked up: exactly one stored row means update if
							// newer, and any other count means insert.
							cr = DB.rawQuery("SELECT local, v FROM books WHERE _id=" + jo.getInt("_id"), null);
							if (cr.getCount() == 1) {
								cr.moveToFirst();
								v = cr.getInt(cr.getColumnIndex("v"));
								vv = jo.getInt("v");
								// Only a strictly larger server v rewrites the row, e.g. stored 3
								// against server 4 updates, while 3 against 3 is skipped. A
								// locally stored book is downloaded again on this thread, and its
								// update leaves local untouched; otherwise local is reset to 0.
								if (v < vv) {
									Values = new ContentValues();
									if (cr.getInt(cr.getColumnIndex("local")) == 1) {
										loadbook(jo.getInt("_id")); // force
									} else {
										// local = 0
										Values.put("local", 0);
									}
									Values.put("name", jo.getString("name"));
									Values.put("lang", jo.getString("lang"));
									Values.put("year", jo.getInt("year"));
									Values.put("q", jo.getInt("q"));
									Values.put("k", jo.getInt("k"));
									Values.put("m", jo.getInt("m"));
									Values.put("v", jo.getInt("v"));
									// Writes go through a second handle opened and closed for each
									// row, while DB serves the lookups.
									DB1 = openOrCreateDatabase("ssDB.db", MODE_PRIVATE, null);
									DB1.update("books", Values, "_id=" + jo.getInt("_id"), null);
									Values.clear();
									DB1.close();
								}
							} else {
								Values = new ContentValues();
								Values.put("_id", jo.getInt("_id"));
								Values.put("name", jo.getString("name"));
								Values.put("lang", jo.getString("lang"));
								Values.put("year", jo.getInt("year"));
								Values.put("q", jo.getInt("q"));
								Values.put("k", jo.getInt("k"));
								Values.put("m", jo.getInt("m"));
								Values.put("v", jo.getInt("v"));
								Values.put("local", 0);
								DB1 = openOrCreateDatabase("ssDB.db", MODE_PRIVATE, null);
								DB1.insert("books", null, Values);
								Values.clear();
								DB1.close();
							}
							cr.close();
							i++;
						}
						cursor.close();
						DB.close();	
						
						// always load intro
						loadintr(0);

						// bcast
						sendBroadcast(new Intent("ru.norvanex.action.UPDATE_ListView"));
					} catch (Exception e) {
						unlock(); // bad format json
					}
				} catch (Exception e) {
					unlock(); // bad format json
				}
			}
		});
		worker.setDaemon(true);
		worker.start();
	}

	// function write book lessons to bd
	public void loadlessons(int book_id, int m) {
		// Runs on the caller's thread and is called from loadbook on worker threads. A network
		// failure or a body that does not parse as an array returns silently before any delete,
		// leaving the stored lessons unchanged.
		String ansver = null;

		try {
			// the same as loadintr
			conn = (HttpURLConnection) new URL("http://server.example/server.php?action=lessons&book=" + book_id).openConnection();
			conn.setReadTimeout(20000 /*milliseconds*/);
			conn.setConnectTimeout(30000 /* milliseconds */);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("User-Agent", "Mozilla/5.0");
			conn.setDoInput(true);
			conn.connect();
			try {
				InputStream is = conn.getInputStream();
				BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				StringBuilder sb = new StringBuilder();
				String bfr_st;
				while ((bfr_st = br.readLine()) != null) sb.append(bfr_st);
				ansver = sb.toString();
				// delete extra symbols
				ansver = ansver.substring(0, ansver.indexOf("]") + 1);
				is.close();
				br.close();
			} catch (Exception ex) {
				; // no data
			} finally {
				conn.disconnect();
			}
		} catch (Exception e) {
			conn.disconnect();
		}

		if (ansver == null) return;
		if (ansver.trim().equals("")) return;

		// parse json and write
		try {
			JSONArray ja = new JSONArray(ansver);
			try {
				JSONObject jo;
				Integer j = 0;
				SQLiteDatabase DB;
				DB = openOrCreateDatabase("ssDB.db", MODE_PRIVATE, null);
				// cleanup
				DB.delete("lessons", "book_id=" + book_id, null);
				while (j < ja.length()) {
					jo = ja.getJSONObject(j);

					Values = new ContentValues();
					Values.put("_id", jo.getInt("_id"));
					Values.put("name", jo.getString("name"));
					Values.put("book_id", jo.getInt("book_id"));
					Values.put("n", jo.getInt("n"));

					DB.insert("lessons", null, Values);
					Values.clear();

					j++;
				}
				DB.close();
				
				// if this not intro, load intro
				if (m > 0) loadintr(book_id);
			} catch (Exception e) {
				; // bad format json
			}
		} catch (Exception e) {
			; // bad format json
		}
	}

	// function write intros to bd
	// the same as loadlessons
	public void loadintr(int book_id) {
		// Fills the intr table; loadbooks calls it with 0 and loadlessons calls it with a book's
		// _id.
		String ansver = null;

		try {
			conn = (HttpURLConnection) new URL("http://server.example/server.php?action=intr&book=" + book_id).openConnection();
			conn.setReadTimeout(20000 /*milliseconds*/);
			conn.setConnectTimeout(30000 /* milliseconds */);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("User-Agent", "Mozilla/5.0");
			conn.setDoInput(true);
			conn.connect();
			try {
				InputStream is = conn.getInputStream();
				BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				StringBuilder sb = new StringBuilder();
				String bfr_st;
				while ((bfr_st = br.readLine()) != null) sb.append(bfr_st);
				ansver = sb.toString();
				// delete extra symbols
				ansver = ansver.substring(0, ansver.indexOf("]") + 1);
				is.close();
				br.close();
			} catch (Exception ex) {
				; // no data
			} finally {
				conn.disconnect();
			}
		} catch (Exception e) {
			conn.disconnect();
		}

		if (ansver == null) return;
		if (ansver.trim().equals("")) return;

		// parse json and write
		try {
			JSONArray ja = new JSONArray(ansver);
			try {
				JSONObject jo;
				Integer j = 0;
				SQLiteDatabase DB;
				DB = openOrCreateDatabase("ssDB.db", MODE_PRIVATE, null);
				// cleanup
				DB.delete("intr", "book_id=" + book_id, null);
				while (j < ja.length()) {
					jo = ja.getJSONObject(j);

					Values = new ContentValues();
					Values.put("_id", jo.getInt("_id"));
					Values.put("txt", jo.getString("txt"));
					Values.put("book_id", jo.getInt("book_id"));
					Values.put("n", jo.getInt("n"));

					DB.insert("intr", null, Values);
					Values.clear();

					j++;
				}
				DB.close();
			} catch (Exception e) {
				; // bad format json
			}
		} catch (Exception e) {
			; // bad format json
		}
	}

	// function read names, keys and writes listview
	public void create_lv() {
		SQLiteDatabase DB;
		DB = openOrCreateDatabase("ssDB.db", MODE_PRIVATE, null);
		String loc;
		int nr = 0;

		try {
			// order by local asc, year desc
			cursor = DB.rawQuery("SELECT _id, year, q, name, lang, local FROM books ORDER BY local ASC, year DESC, q DESC, lang ASC", null);
			nr = cursor.getCount();
		} catch(Exception e) {
			; // database is empty
		}
		if (nr > 0) {
			// One extra slot holds the load-all entry, e.g. 3 books give lv_arr length 4 and
			// id_arr and loc_arr length 3.
			lv_arr = new String[nr + 1];
			id_arr = new int[nr];
			loc_arr = new Boolean[nr];

			lv_arr[0] = getResources().getString(R.string.load_all);

			// After the increment the loop runs i from 1 to the book count, filling display row i
			// from cursor row i-1.
			nr++;
			cursor.moveToFirst();
			for (int i = 1; i < nr; i++) {
				if (cursor.getInt(cursor.getColumnIndex("local")) == 1) {
					loc = "+";
					loc_arr[i - 1] = true;
				} else {
					loc = "-";
					loc_arr[i - 1] = false;
				}

				id_arr[i - 1] = cursor.getInt(cursor.getColumnIndex("_id"));
				// Row text is '+' or '-', lang, year-q, then name, e.g. '- en 2020-2. Title'.
				lv_arr[i] = loc + " " + cursor.getString(cursor.getColumnIndex("lang")) + " " + cursor.getInt(cursor.getColumnIndex("year")) + "-" + cursor.getInt(cursor.getColumnIndex("q")) + ". " + cursor.getString(cursor.getColumnIndex("name"));
				cursor.moveToNext();
			}
		} else {
			lv_arr = new String[1];
			lv_arr[0] = getResources().getString(R.string.load_all);			
		}
		if (cursor != null) cursor.close();
		DB.close();

		bookListView = findViewById(R.id.listView);
		bookListView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, lv_arr));
		bookListView.setTextFilterEnabled(true);
		bookListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// loadbooks
				if (!Lock) { 
					switch (position) {
					case 0: // load all
						loadallbooks();
						break;
					default: 
						// position_i is saved because the dialog's Yes handler runs after this
						// click returns.
						if (loc_arr[position - 1]) { // check local
							// delete ?
							position_i = position;
							showdialog(getResources().getString(R.string.del_book), lv_arr[position] + "?");
						} else {
							// load xml of selected book
							loadbook_thread(id_arr[position - 1]);
						}
						break;
					}
				}
			}
		});
	}

	// call AlertDialog
	public void showdialog(String t, String m) {
		// Yes deletes id_arr[position_i - 1] on the UI thread between lock and unlock and then
		// rebuilds the list; No only closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));

		builder.setTitle(t)
		.setMessage(m)
		.setCancelable(true)
		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				lock();
				delbook(id_arr[position_i - 1]);
				unlock();
				create_lv();
				dialog.cancel();
			}
		})
		.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	// function delete xml for selected book
	public void delbook(int book_id) {
		String filename;
		SQLiteDatabase DB;
		DB = openOrCreateDatabase("ssDB.db", MODE_PRIVATE, null);

		try {
			cursor = DB.rawQuery("SELECT year, q, lang FROM books WHERE _id=" + book_id, null);
		} catch(Exception e) {
			; // error
		}
		if (cursor.getCount() == 1) {
			cursor.moveToFirst();

			filename = "s" + book_id + ".xml";
			deleteFile(filename);

			Values = new ContentValues();
			Values.put("local", 0); // not loaded
			DB.update("books", Values, "_id=" + book_id, null);
			Values.clear();

			DB.delete("lessons", "book_id=" + book_id, null); // lessons
			DB.delete("intr", "book_id=" + book_id, null); // intros
		}
		cursor.close();

		DB.close();
	}

	// function load all not loaded book
	public void loadallbooks() {
		worker = new Thread(new Runnable() {
			public void run() {
				lock();
				SQLiteDatabase DB;
				DB = openOrCreateDatabase("ssDB.db", MODE_PRIVATE, null);
				Cursor cr = null;
				try {
					cr = DB.rawQuery("SELECT _id FROM books WHERE local=0", null);
				} catch(Exception e) {
					; // error
				}
				int n = 0;
				if (cr != null) n = cr.getCount();
				if (n > 0) {
					cr.moveToFirst();
					for (int i = 0; i < n; i++) {
						loadbook(cr.getInt(cr.getColumnIndex("_id")));
						cr.moveToNext();
					}
					// update listview
					sendBroadcast(new Intent("ru.norvanex.action.UPDATE_ListView"));
				} else unlock();
				if (cr != null) cr.close();
				DB.close();
			}
		});
		worker.setDaemon(true);
		worker.start();
	}

	// function init thread for downloading selected book
	public void loadbook_thread(int book_id) {
		this.bookToLoad = book_id; // book for downloading
		worker = new Thread(new Runnable() {
			public void run() {
				lock();
				// On success the UPDATE receiver clears Lock; on failure it is cleared here.
				if (loadbook(bookToLoad)) {
					// update listview
					sendBroadcast(new Intent("ru.norvanex.action.UPDATE_ListView"));
				} else unlock();
			}
		});
		worker.setDaemon(true);
		worker.start(); // run thread
	}

	// not use UI thread
	public boolean loadbook(int book_id) {
		String fn; // filename
		SQLiteDatabase DB;
		int m;
		DB = openOrCreateDatabase("ssDB.db", MODE_PRIVATE, null);
		Cursor cr = null;
		try {
			cr = DB.rawQuery("SELECT year, q, lang, m FROM books WHERE _id=" + book_id, null);
		} catch(Exception e) {
			; // error
		}
		if (cr.getCount() == 1) {
			cr.moveToFirst();

			// E.g. lang 'EN', year 2021 and q 3 give 'en20213'.
			fn = 
					cr.getString(cr.getColumnIndex("lang")).toLowerCase() +
					cr.getInt(cr.getColumnIndex("year")) + 
					cr.getInt(cr.getColumnIndex("q"));
			m = cr.getInt(cr.getColumnIndex("m"));
			cr.close();
			// The handle is closed here and reopened below only for the local=1 update.
			DB.close();

	        String ansver = null;

	        try {
	        	// the same as loadintr
				conn = (HttpURLConnection) new URL("http://server.example/xml/" + fn + ".xml").openConnection();
				conn.setReadTimeout(10000 /*milliseconds*/);
				conn.setConnectTimeout(15000 /* milliseconds */);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("User-Agent", "Mozilla/5.0");
				conn.setDoInput(true);
				conn.connect();
				try {
					InputStream is = conn.getInputStream();
					BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
					StringBuilder sb = new StringBuilder();
					String bfr_st;
					while ((bfr_st = br.readLine()) != null) sb.append(bfr_st);
					ansver = sb.toString();
					is.close();
					br.close();
				} catch (Exception ex) {
					; // no data
				} finally {
					conn.disconnect();
				}

				// An empty or failed body returns false without marking the book local; unlike the
				// JSON replies, the XML is saved whole with no ']' trimming.
				if (ansver != null && !ansver.trim().equals("")) {
					// write xml
					String filename = "s" + book_id + ".xml";
					try {
						BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(openFileOutput(filename, MODE_PRIVATE)));
						bw.write(ansver);
						bw.close();
					} catch (FileNotFoundException e) {
						return false; // open file error
					} catch (IOException e) {
						return false; // write error
					}
				} else return false; // no data

				// update database for this book: local = 1
				DB = openOrCreateDatabase("ssDB.db", MODE_PRIVATE, null);
				Values = new ContentValues();
				Values.put("local", 1);
				DB.update("books", Values, "_id=" + book_id, null);
				Values.clear();
				DB.close();

				// loading lessons
				loadlessons(book_id, m); // compose loadintr
				return true;
			} catch (Exception e) {
				conn.disconnect();
				sendBroadcast(new Intent("ru.norvanex.action.NO_CONNECT"));
			}
		} else {
			cr.close();
			DB.close();
		}
		return false;
	}
}
