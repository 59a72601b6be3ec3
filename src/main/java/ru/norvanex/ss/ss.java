/*
 * Shows the lessons of one book, whose _id arrives from sbs as the "book_id" extra. The book row
 * supplies k, m, q, year, name and lang, and the lessons of that book are then listed ordered by
 * n. A tap on one of the first m positions opens ViewAbout, while later positions open
 * ViewActivity with lesson number k plus the offset past those m rows. The settings menu and the
 * rebuild on RESULT_OK work the same way as in sbs.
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
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

public class ss extends Activity {
	
	private ListView listView;
	private String[] lv_arr;
	SQLiteDatabase database;
	Cursor cursor;
	/**
	 * lessonBase holds column k and aboutCount holds column m of the book row; the click handler
	 * reads them after the database is closed.
	 */
	int id, lessonBase, aboutCount, year, quarter;
	String name = "", lang = "";
	private RelativeLayout background;
	SharedPreferences mSet;
	Bundle savedState;

	private static final int REQUEST_SETTINGS = 0;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    getMenuInflater().inflate(R.menu.main, menu);
	    return true;
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean result;
	    switch (item.getItemId()) {
		    case R.id.action_settings:
		            Intent intenti = new Intent(this, set.class);
		            startActivityForResult(intenti, REQUEST_SETTINGS);
		            result = true;
		            break;
		    default:
		        result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	  super.onActivityResult(requestCode, resultCode, data);
	  if (requestCode == REQUEST_SETTINGS && resultCode == RESULT_OK) {
		  onCreate(savedState);
	  }
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {    		
    	savedState = savedInstanceState;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        
        mSet=getSharedPreferences("mySettings", MODE_PRIVATE);
        background = findViewById(R.id.sv2);  
        switch (mSet.getInt("bgPic", 0)){
        	case 1: background.setBackgroundResource(R.drawable.i1);break;
        	case 2: background.setBackgroundResource(R.drawable.i2);break;
        	case 3: background.setBackgroundResource(R.drawable.i3);break;
        	case 4: background.setBackgroundResource(R.drawable.i4);break;
        	case 5: background.setBackgroundResource(R.drawable.i5);break;
        	case 6: background.setBackgroundResource(R.drawable.i6);break;
        	case 7: background.setBackgroundResource(R.drawable.i7);break;
        	case 8: background.setBackgroundResource(R.drawable.i8);break;
        	case 9: background.setBackgroundResource(R.drawable.i9);break;
        	default:
        }
        
    	Bundle extras = getIntent().getExtras();
    	// getInt returns 0 when the bundle lacks the key, and a book with _id 0 then gets looked
    	// up.
    	id = extras.getInt("book_id");
    	database = this.openOrCreateDatabase("ssDB.db", MODE_PRIVATE, null);
        cursor =database.rawQuery("SELECT * FROM books WHERE _id=" + id, null);
        
        // Only an exact single match builds the list; with no match no adapter or click listener
        // is set, and the cursor and database are left open.
        if (cursor.getCount()==1) {
        	cursor.moveToFirst();
        	lessonBase = cursor.getInt(cursor.getColumnIndex("k"));
        	aboutCount = cursor.getInt(cursor.getColumnIndex("m"));
        	quarter = cursor.getInt(cursor.getColumnIndex("q"));
        	year = cursor.getInt(cursor.getColumnIndex("year"));
        	name = cursor.getString(cursor.getColumnIndex("name"));
        	lang = cursor.getString(cursor.getColumnIndex("lang"));
        	
        	cursor.close();
        	
        	// Ordering by n keeps list positions in lesson order, which the position arithmetic in
        	// the click handler relies on.
        	cursor =database.rawQuery("SELECT * FROM lessons WHERE book_id=" + id + " ORDER BY n ASC", null);
        	int nr = cursor.getCount();
        	
        	if (nr>0) {
        		cursor.moveToFirst();
        		lv_arr = new String[nr];

        		for (int i=0; i<nr; i++){
        			lv_arr[i] = cursor.getString(cursor.getColumnIndex("name"));
        			cursor.moveToNext();
        		}
        	}
        	else {
        		// A book with no lessons shows this single row, and a tap on it still goes through
        		// the position mapping.
        		lv_arr = new String[1];
        		lv_arr[0] = "Error!";
        	}
        		
        	cursor.close();
        	// Every value the list and the click handler need is already copied into fields and
        	// lv_arr, so the database is no longer needed.
        	database.close();
                  
        	listView = findViewById(R.id.listView);
        	listView.setAdapter(new ArrayAdapter <String>(this, android.R.layout.simple_list_item_1, lv_arr));
        	listView.setTextFilterEnabled(true);
        	listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        		public void onItemClick(AdapterView <?> listView, View view, int position, long rowId) {        			
        			// With aboutCount 2 and lessonBase 10: position 0 gives i=-2 and opens
        			// ViewAbout with pos 0, position 1 opens pos 1, position 2 gives i=0 and opens
        			// lesson 10, and position 5 opens lesson 13.
        			int i = position - aboutCount;
        			if (i<0){
        				Intent intent = new Intent(ss.this, ViewAbout.class);
        				// aboutCount + i equals the raw list position, so pos runs from 0 to
        				// aboutCount-1.
        				intent.putExtra("pos", aboutCount + i);
        				intent.putExtra("id", id);
        				startActivity(intent);
        			} else {
        				Intent intent = new Intent(ss.this, ViewActivity.class);
        				intent.putExtra("lesson", lessonBase+i);
        				// day is always 0 when a lesson is opened from this list.
        				intent.putExtra("day", 0);
        				intent.putExtra("id", id);
        				intent.putExtra("lang", lang);
        				startActivity(intent);
        			}        			
        		}
        	});
        }
    }
}
