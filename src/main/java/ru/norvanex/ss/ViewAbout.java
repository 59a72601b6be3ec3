/*
 * Shows an HTML text page in a WebView, styled from the saved settings. onCreate takes a book id
 * and position from the launching intent, reads the matching text from the intr table and, for id
 * 0, puts an app header in front of it. It then wraps the text in a style block built from the
 * font size, night mode and background picture settings and loads it. Settings opened from the
 * menu return through onActivityResult, which builds the page again.
 */
package ru.norvanex.ss;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class ViewAbout extends Activity {
	SQLiteDatabase database;
	private WebView myWebView;
	Cursor cursor;
	SharedPreferences settings;
	private static final int REQUEST_SETTINGS = 0;
	Bundle savedState;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean consumed = false;
		Intent intenti;
		switch (item.getItemId()) {
		case R.id.action_settings:
			intenti = new Intent(this, set.class);
			startActivityForResult(intenti, REQUEST_SETTINGS);			
			consumed = true;
			break;

		default:
			consumed = super.onOptionsItemSelected(item);
			break;
		}
		return consumed;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    
	    if(requestCode == REQUEST_SETTINGS) {
	        if (resultCode == Activity.RESULT_OK) {
		    	// Running onCreate again rebuilds the page with the new font size, colours and
		    	// background.
		    	onCreate(savedState);
	        }
	    }
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		savedState = savedInstanceState;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view90);
		settings = getSharedPreferences("mySettings", MODE_PRIVATE);
		

		// The intent must carry extras, otherwise getExtras returns null and this throws; a
		// missing key reads as 0.
		int pos = getIntent().getExtras().getInt("pos");
		int id = getIntent().getExtras().getInt("id");
		
		String tx = "";
		// An id of 0 is the app's own about page and gets a fixed header first.
		if (id==0) {
			tx = "<h1>Субботняя школа АСД под Android</h1><p>Версия 3.1</p>" +
					"<p>Для загрузки уроков зайдите в раздел 'Субботняя школа'.</p>" +
					"<p>Официальный сайт: <a href='http://school.example'>school.example</a>.</p><p>---------------------</p>";
		}
		database = this.openOrCreateDatabase("ssDB.db", MODE_PRIVATE, null);
		cursor = database.rawQuery("SELECT txt FROM intr WHERE book_id=" + id + " AND n=" + pos, null);		
		// Exactly one row is used; zero or several rows fall back to the resource message chosen
		// by whether a book id was given.
		if (cursor.getCount()== 1) {
			cursor.moveToFirst();
			tx = tx + cursor.getString(cursor.getColumnIndex("txt"));
		} else {
			if (id > 0) {
				tx = tx + getResources().getString(R.string.no_ab_book);
			} else {
				tx = tx + getResources().getString(R.string.no_about);
			}
		}
		cursor.close();
		database.close();

		int bs = settings.getInt("bgPic", 0);
		// The stored value is an offset from 8 pixels; the default 6 gives 14px.
		int fs = settings.getInt("font_size", 6) + 8;
		String bgs;
		final Boolean night = settings.getBoolean("night", false);
		if (night) {
			bgs="body {background-color:#000; color:#ccc;} h1,h2 {color:#00D894;} ";
		} else {
			bgs = "#fff";
			if (bs>0) {
				// For example bs=3 puts a reference to the i3 drawable before the white colour, so
				// white shows if the picture is not loaded.
				bgs="url(file:///android_res/drawable/i" + bs + ".jpg) " + bgs;
			}
			bgs = "body {background: " + bgs + "; color:#000;} h1,h2 {color:#007A53;} ";
		}

		tx = "<!Doctype html><html><head><STYLE type='text/css'>" +
				"body {font-family:Calibry,Arial; font-size:"
			+ fs
			+ "px;}" +
				"h1,h2,h3 {font-family:Cambria,Times New Roman;} h1 {font-size:150%; text-align: center;} " +
				"h2 {font-size:130%; text-align: left;} h3 {font-size:110%; text-align: right;} " +
				"p {font-size:100%; text-align: justify;} #b, #bt, #memory {font-weight:bold;} #memory {color:#00BF82; font-style:italic;}" +
				bgs +
				"</STYLE><meta charset=utf-8></head><body>" + tx + "</body></html>";
		myWebView = findViewById(R.id.webView90);
		WebSettings ws = myWebView.getSettings();
		ws.setDefaultTextEncodingName("utf-8");
		// With a null base URL the page has no origin of its own; the text is decoded as UTF-8.
		myWebView.loadDataWithBaseURL(null, tx, "text/html", "utf-8", null);
	}
}
