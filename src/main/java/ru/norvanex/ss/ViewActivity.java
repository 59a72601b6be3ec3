/*
 * Shows one lesson as seven swipeable day pages. onCreate reads the intent extras lesson, day, id
 * and lang, parses the private file s<id>.xml with a pull parser, and builds one HTML string per
 * day from the matching lesson's day0..day6 elements. It then wraps each string in CSS taken from
 * the "mySettings" preferences and loads it into one of seven WebViews inside a ViewFlipper. The
 * displayed child is tracked in sday, which swipes, the buttons and state restore all move in step
 * with the flipper. A settings result reruns onCreate, and pages can open a dialog through the
 * "btext" JavaScript bridge.
 */
package ru.norvanex.ss;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ViewFlipper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ViewActivity extends Activity {

	/**
	 * Index of the flipper child on screen, kept in 0..6; every showNext or showPrevious call is
	 * paired with a matching change here.
	 */
	private int sday;
	/**
	 * Touch-down coordinates, compared on ACTION_UP to decide whether a gesture was a horizontal
	 * swipe.
	 */
	private float fromPositionX;
	private float fromPositionY;
	private ViewFlipper flipper = null;
	private static final int REQUEST_SETTINGS = 0;
	/**
	 * Display width in pixels, used as the image width when swiping is enabled.
	 */
	int width;
	/**
	 * Kept so onActivityResult can rerun onCreate with the same bundle.
	 */
	Bundle savedState;
	private WebView myWebView;
	 SharedPreferences mSet;
	int[] page_load;
	/**
	 * Opened by createParser as a side effect and closed by onCreate once parsing finishes
	 * normally.
	 */
	InputStreamReader xmlReader;

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean b;
		switch (item.getItemId()) {
		
		 case R.id.action_settings:
		Intent setingsIntent = new Intent(this, set.class);
		// Opened for a result so that returning with RESULT_OK rebuilds every page under the new
		// settings.
		startActivityForResult(setingsIntent, REQUEST_SETTINGS);
		 b=true;	
		break;
		 default:
		 b=super.onOptionsItemSelected(item);
		
		}return b;
	}		
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	   super.onActivityResult(requestCode, resultCode, data);
	   if (requestCode == REQUEST_SETTINGS && resultCode == RESULT_OK) {
		 
		   // Rerunning onCreate inflates the layout again, rereads the preferences and resets sday
		   // from the intent's day.
		   onCreate(savedState);
	   }
	};


	@SuppressWarnings("deprecation")
	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	@Override

	protected void onCreate(Bundle savedInstanceState) {
		savedState=savedInstanceState;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fview);
		Display display = this.getWindow().getWindowManager().getDefaultDisplay();
		width = display.getWidth();
		flipper = findViewById(R.id.flipper);

		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		
		// Seven day layouts whose order must match the webview id array, since pages[i] is loaded
		// into webview[i].
		int[] layouts={R.layout.view, R.layout.view1,R.layout.view2,R.layout.view3,R.layout.view4,R.layout.view5,R.layout.view6};
		for (int tmpLayout : layouts) {flipper.addView(inflater.inflate(tmpLayout, null)); }
		 getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
	             WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 

		
		mSet= getSharedPreferences ( "mySettings", MODE_PRIVATE ) ;
		// The launching intent must carry these extras, because getExtras is dereferenced without
		// a check.
		int lesson=this.getIntent().getExtras().getInt("lesson");
		int day=this.getIntent().getExtras().getInt("day");
		int id=this.getIntent().getExtras().getInt("id");
		String lang=this.getIntent().getExtras().getString("lang");
		// Keeps only the first two characters, so "UA..." becomes "UA"; a value shorter than two
		// characters makes this throw.
		lang=String.copyValueOf(lang.toCharArray(), 0, 2);
		// Day 7 rolls over to day 0 of the next lesson; for example, lesson 3 day 7 becomes lesson
		// 4 day 0.
		if(day==7){day=0; lesson++;} 	

		String[] pages= {"","","","","","",""};
		
		Resources res1 = getResources();
		Configuration conf = new Configuration(res1.getConfiguration());
		if(lang.equals("UA"))
		{
			Locale locale = new Locale("ua");
			conf.locale = locale;
		}
		else if(lang.equals("RO"))
		{
			Locale locale = new Locale("ro");
			conf.locale = locale;
		}
		// Only UA and RO change the locale. These resources serve only the heading text and
		// weekday names, and the activity's own resources stay untouched.
		Resources langResources = new Resources(res1.getAssets(), res1.getDisplayMetrics(), conf);
		
		
		String lessonText=langResources.getString(R.string.lesson_text);
		// Indexed by day 0..6, so the array needs at least seven entries.
		String[] day_of_week=langResources.getStringArray(R.array.day_of_week);
		String title="";
		boolean dayStarted=false;
		// set once the closing tag of the current day has been reached
		boolean dayEnd=false;
		String date="",lessonNumber="";
		int[] webview={R.id.webView,R.id.webView1,R.id.webView2,R.id.webView3,R.id.webView4,R.id.webView5,R.id.webView6}; 

		try {
		// When the file is missing this is null. Every page then stays empty but is still styled
		// and loaded.
		XmlPullParser xp= createParser(id);
		if(xp!=null){
		while(xp.getEventType()!=XmlPullParser.END_DOCUMENT)
		{ 
			if(xp.getEventType()==XmlPullParser.START_TAG)
			{if(xp.getName().equals("lesson")){ 
				// Matches only the first attribute against the lesson number, so that number must
				// be the lesson element's first attribute.
				if(xp.getAttributeValue(0).equals(""+lesson)){
					for(int i1=0; i1<xp.getAttributeCount();i1++){
						
						if(xp.getAttributeName(i1).equals("title")){ title=xp.getAttributeValue(i1);	}
						if(xp.getAttributeName(i1).equals("n")){ lessonNumber=xp.getAttributeValue(i1);}
						if(xp.getAttributeName(i1).equals("date")){ date=xp.getAttributeValue(i1); 
							}
					}	
					// Days are read in order. The inner loop stops only at the end tag of the
					// current day<n> element, so day0..day6 must appear in sequence.
					for (int iday=0;iday<7;iday++)		
					{ String cday="day"+iday;
						// Steps past the lesson start tag or the previous day's end tag before the
						// search for the next day element.
						xp.next();
						dayStarted=false;
						dayEnd=false;
					while(!dayEnd){
						if (xp.getEventType()==XmlPullParser.START_TAG) {
							if (xp.getName().equals(cday)) {
								if(iday>0){for(int i1=0; i1<xp.getAttributeCount();i1++){
									if(xp.getAttributeName(i1).equals("title")){ title=xp.getAttributeValue(i1);	}
									if(xp.getAttributeName(i1).equals("date")){ date=xp.getAttributeValue(i1);  }}
									// From the second day on, the day element's own title and date
									// replace the lesson values. Day 0 instead gets the lesson
									// heading and number, the title, then the weekday and date.
									pages[iday]=pages[iday]+"<h3>"+day_of_week[iday]+" "+date+"</h3>"+"<h1>"+title+"</h1>";}
								else{pages[iday]=pages[iday]+"<h1>"+lessonText+" "+lessonNumber+"</h1><h1>"+title+"</h1>"; pages[iday]=pages[iday]+"<h3>"+day_of_week[iday]+" "+date+"</h3>";}
								dayStarted=true;
							}}
						
					if ((dayStarted)&&(xp.getEventType()==XmlPullParser.START_TAG)) {
						if(xp.getName().equals("p")){
							String style="";
						// The first attribute becomes an HTML id, which the stylesheet targets as
						// #b, #bt, #i, #memory or #for.
						if(xp.getAttributeCount()>0){ style=" id='"+xp.getAttributeValue(0)+"'" ;}
						pages[iday]=pages[iday]+"<p"+style+">";
						
					}}
					if ((dayStarted)&&(xp.getEventType()==XmlPullParser.END_TAG)) {
						if(xp.getName().equals("p")){
						pages[iday]=pages[iday]+"</p>";
					}}
					if ((dayStarted)&&(xp.getEventType()==XmlPullParser.START_TAG)) {
						if(xp.getName().equals("a")){
							String style="";
						// The first attribute becomes the link target.
						if(xp.getAttributeCount()>0){ style=" href='"+xp.getAttributeValue(0)+"'" ;}
						pages[iday]=pages[iday]+"<a"+style+">";
						
					}}
					if ((dayStarted)&&(xp.getEventType()==XmlPullParser.END_TAG)) {
						if(xp.getName().equals("a")){
						pages[iday]=pages[iday]+"</a>";
					}}
					if ((dayStarted)&&(xp.getEventType()==XmlPullParser.TEXT)) {
						pages[iday]=pages[iday]+""+xp.getText();
					}
						// Every event passes through both check groups: after this advance it
						// meets the img, table, tr, td and day-end checks, then in the next pass
						// it meets the checks above before the parser moves again.
						xp.next();
					if ((dayStarted) && (xp.getEventType()==XmlPullParser.START_TAG)) {
						if (xp.getName().equals("img")) {
							if(xp.getAttributeCount()>0){
								String widthAttr="";
							if(mSet.getBoolean("fliper", true)){widthAttr=" width='"+width+"px'";} 
							int imgw=mSet.getInt("imgw", 0);
							// A positive imgw overrides the display width. For example, with width
							// 720 and imgw 0 the image gets width='720px', and with imgw 500 it
							// gets '500px'.
							if(imgw>0){widthAttr=" width='"+imgw+"px'";}
 							// The first attribute names a drawable resource, loaded through the
 							// android_res file URL.
 							pages[iday]=pages[iday]+"<img src='file:///android_res/drawable/"+xp.getAttributeValue(0)+"'" +widthAttr+" alt='"+"Здесь должно быть изображение!'"+">";}}}
					if ((dayStarted)&&(xp.getEventType()==XmlPullParser.START_TAG)) {
						if(xp.getName().equals("table")){
						pages[iday]=pages[iday]+"<table>";
					}}
					if ((dayStarted)&&(xp.getEventType()==XmlPullParser.END_TAG)) {
						if(xp.getName().equals("table")){
						pages[iday]=pages[iday]+"</table>";
					}}
					if ((dayStarted)&&(xp.getEventType()==XmlPullParser.START_TAG)) {
						if(xp.getName().equals("tr")){
						pages[iday]=pages[iday]+"<tr>";
					}}
					if ((dayStarted)&&(xp.getEventType()==XmlPullParser.END_TAG)) {
						if(xp.getName().equals("tr")){
						pages[iday]=pages[iday]+"</tr>";
					}}
					if ((dayStarted)&&(xp.getEventType()==XmlPullParser.START_TAG)) {
						if(xp.getName().equals("td")){
						pages[iday]=pages[iday]+"<td>";
					}}
					if ((dayStarted)&&(xp.getEventType()==XmlPullParser.END_TAG)) {
						if(xp.getName().equals("td")){
						pages[iday]=pages[iday]+"</td>";
					}}
					if(xp.getEventType()==XmlPullParser.END_TAG){if (xp.getName().equals(cday)) {dayEnd=true;}}
				}
					}
		} }}
		// dayEnd stays true only after the requested lesson's last day closes, which stops the
		// scan and skips the rest of the document.
		if(dayEnd){break;}
		xp.next();}
		// Reached only when parsing ends without an exception.
		xmlReader.close();
		}	} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}

		// The stored value is offset by 8, so the default of 6 gives 14px text.
		int fontSize=mSet.getInt("font_size", 6)+8;
		Boolean night=mSet.getBoolean("night", false);
		int align=mSet.getInt("align", 0);
		String a="";
		String colorStyle="";
		if(night){ colorStyle="body {"+"color:#ccc;"+"background:#000;"
				+ "} h1,h2,#for {"+"color:#00D894;} a {"+ "color:#57f;"+"}";} 
			else {	
				a ="#fff";
				int bgPic= mSet.getInt("bgPic", 0);	
				if(bgPic>0){		
				a = "url(file:///android_res/drawable/i"+bgPic +".jpg"+") "+a;
					}
				colorStyle ="body {"+"background: "+a+"; "+"color:#000;"
						+ "} h1,h2,#for {"+"color:#007A53;"+"}"+" ";}
		// Background colour and picture have already been written into colorStyle, so a can be reused for
		// the paragraph alignment. Values 1..3 pick left, center or right, and anything else picks
		// justify.
		switch (align) {
		case 1:
			a="left";
			break;
		case 2:
			a="center";
			break;
		case 3:
			a="right";
			break;
		default:
			a="justify";
			break;
		}
			
		 for(int i=0;i<7;i++)
		 {
		// colorStyle comes after the base rules, so its body colour and background override the
		// earlier body rule.
		pages[i]="<!Doctype html><html><head><STYLE type='text/css'>"+
		"body {"
				+ "font-family:Calibry,Arial; "+ "font-size:" + fontSize+"px;"+"}" 
				+ "h1,h2,h3,#for {"+"font-family:Cambria,Times New Roman;"+"}"+" h1,#for {"+"font-size:150%; text-align: center;} "
				+ "h2 {font-size:130%; text-align: left;} "
				+ "h3 {font-size:110%; text-align: right;} "
				+ "p {font-size:100%; text-align: "+a+";} "
				+"#b, #bt, #memory {"+"font-weight:bold;"+"} "
				+ "#i {"+"font-style:italic;"+"} "
				+ "#memory {"+"color:#00BF82; font-style:italic;"+"}"
+	 colorStyle+""
				+ "" + "</STYLE>" + "<meta charset=utf-8>" + "</head>"
				+ "<body>" + pages[i] + "</body>" + "</html>";
		 
		 // The same field is reassigned on each pass and ends up holding the last WebView.
		 myWebView = findViewById(webview[i]);
		 myWebView.getSettings().setJavaScriptEnabled(true);
		 // Exposes MyJavaInterface to page scripts as btext, so a page can call btext.show(title,
		 // text).
		 myWebView.addJavascriptInterface(new MyJavaInterface(), "btext");
		 myWebView.setWebViewClient(new WebViewClient() {});
		 myWebView.getSettings().setDefaultTextEncodingName("utf-8");
		 myWebView.loadDataWithBaseURL(null, pages[i], "text/html", "utf-8", null);
	
		 myWebView.setOnTouchListener(new View.OnTouchListener() {
		 
		 @Override
		 public boolean onTouch(View v, MotionEvent event) {
		 // Passes the event to the WebView first so scrolling and links still work, then consumes
		 // it.
		 v.onTouchEvent(event);
		 switch (event.getAction()) {
		 case MotionEvent.ACTION_DOWN:
		 fromPositionX = event.getX();
		 fromPositionY = event.getY();
		 break;
		
		 case MotionEvent.ACTION_UP:
		 if(mSet.getBoolean("fliper", true)){
         float toPositionX = event.getX();
         float toPositionY = event.getY();
         // Squared distances avoid a square root. n1<n2 means the move was more horizontal than
         // vertical; for example, dx 120 and dy 50 give n2=14400 and n1=2500, which flips the
         // page.
         float n1=(fromPositionY-toPositionY)*(fromPositionY-toPositionY);
         float n2=(fromPositionX-toPositionX)*(fromPositionX-toPositionX);
		 // horizontal swipe longer than 100px flips the day
		 if((n1<n2)&&(n2>10000))
		 {
		 // A right-to-left swipe goes forward and a left-to-right swipe goes back, bounded by the
		 // first and last day.
		 if ((fromPositionX>toPositionX)&&(sday<6)){
		flipper.showNext();
		sday++;
		 }else
		 if ((fromPositionX<toPositionX)&&(sday>0)){flipper.showPrevious();
		sday--;
		 }
		  }
		 }}
		 return true;
		 }
		 });
		 }
		 
		sday=day;
		// Advances from child 0 to the requested day; after the rollover above, day is at most 6
		// if the intent carried 0..7.
		for(int i=0; i<sday; i++){flipper.showNext();}
		
		ImageButton bp = findViewById(R.id.prev);
		bp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Same bounds as the swipe handler, so sday never leaves 0..6.
				if(sday>0){flipper.showPrevious();
				sday--;}
					}});
		ImageButton bn = findViewById(R.id.next);
		bn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(sday<6){flipper.showNext();
				sday++;}
				}});
		ImageButton bc = findViewById(R.id.bc);
		bc.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				}});
		
		
		}
		XmlPullParser createParser(int id) throws XmlPullParserException {
		
		// The name is built from id, so id 5 opens s5.xml in the app's private files directory.
		String filename = "s"+id+".xml";
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance(); 
	  factory.setNamespaceAware(true);
	 XmlPullParser xpp = factory.newPullParser(); 
	 
			try {
 				xpp.setInput(xmlReader = new InputStreamReader((openFileInput(filename))));
				} catch (FileNotFoundException e) {
		// A missing file yields null, which the caller takes as the signal to skip parsing.
		xpp=null;
		}
  return xpp;

}

@Override
protected void onSaveInstanceState(Bundle outState) {
	super.onSaveInstanceState(outState);
	// Saves the displayed day so the flipper position survives recreation.
	outState.putInt("sday", sday);
}

@Override
protected void onRestoreInstanceState(Bundle savedInstanceState) {
	super.onRestoreInstanceState(savedInstanceState);
 	 int y=savedInstanceState.getInt("sday");
	 // By now onCreate has moved the flipper to the intent's day, so it rewinds to child 0 and
	 // then steps forward to the saved index.
	 for(int i=0; i<sday; i++){flipper.showPrevious();}
	 for(int i=0; i<y; i++){flipper.showNext();}
	 sday=y;
 
}

/**
 * JavaScript bridge for the day pages. WebView calls its methods off the main thread, so the
 * dialog is built inside runOnUiThread.
 */
private class MyJavaInterface {

    @JavascriptInterface
    public void show(final String title, final String text) {
 
      runOnUiThread(new Runnable() {
       public void run() {
        // Shows the page-supplied title and text in a cancelable dialog that uses the custom
        // theme, with a close button that cancels it.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(ViewActivity.this, R.style.AlertDialogCustom));
        builder.setTitle(title).setMessage(text).setIcon(R.drawable.bible).setCancelable(true).setNegativeButton(R.string.close,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
        AlertDialog alert = builder.create();
        alert.show();
       }
      });
    }
}


}
