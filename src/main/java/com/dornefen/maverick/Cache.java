/*
 * Activity showing one waypoint's details. onCreate takes the Waypoint by the index passed in the
 * intent extras, then rereads its record from its waypoint file, scanning line by line for known
 * tags. Single-line values are cut out directly. Description, logs and hints may span several
 * lines, and the func variable tracks which of them is still open. The results fill the text
 * views, the rating bars and two WebViews. The navigate and map buttons finish with the waypoint's
 * index under "id", using result codes 5 and 2.
 */
package com.dornefen.maverick;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dornefen.maverick.model.Waypoint;
import com.dornefen.maverick.util.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;

public class Cache extends Activity {

	private TextView tvName, tvID, tvBy, tvLoc, tvAddr, tvHints;
	private RatingBar rbDifficulty, rbTerrain;
    private Button bDesc, bHints, bLogs, bWeb, bNavigate, bDecryptHints, bMap;
    private ScrollView scrollView;
    private WebView webView, webViewLogs;

    /**
     * This stays empty until a url line is parsed, and the web button does nothing while it is
     * empty.
     */
    private String url = "";	// Cache website URL
    
    private Waypoint cache;		// Cache being displayed

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView, or the inflated views
        // would not use it.
        setTheme(Main.theme());
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.cache);
        
        Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			// The extra is an index into the shared Main.waypoints list.
			cache = Main.waypoints.get(extras.getInt("Waypoint"));
		}
    	
		tvName = findViewById(R.id.TextViewCacheName);
		tvID = findViewById(R.id.TextViewCacheID);
		tvBy = findViewById(R.id.TextViewCacheBy);
		tvAddr = findViewById(R.id.TextViewCacheAddr);
		tvLoc = findViewById(R.id.TextViewCacheLoc);
		tvHints = findViewById(R.id.TextViewCacheHints);
		webView = findViewById(R.id.WebView);
		webViewLogs = findViewById(R.id.WebViewLogs);
		rbDifficulty = findViewById(R.id.RatingBarDif);
		rbTerrain = findViewById(R.id.RatingBarTer);
		bHints = findViewById(R.id.ButtonCacheHints);
		bLogs = findViewById(R.id.ButtonCacheLogs);
		bDesc = findViewById(R.id.ButtonCacheDesc);
		bDecryptHints = findViewById(R.id.ButtonCacheDecrypt);
		scrollView = findViewById(R.id.ScrollViewCache);
		bNavigate = findViewById(R.id.ButtonCacheGoTo);
		bMap = findViewById(R.id.ButtonCacheMap);
		
		bNavigate.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Return the index of this cache's waypoint
				Bundle bundle = new Bundle();
				// indexOf searches the same shared list, so this is -1 if the waypoint is no
				// longer in it.
				bundle.putInt("id", Main.waypoints.indexOf(cache));
				Intent mIntent = new Intent();
				mIntent.putExtras(bundle);
				// The code 5 is what tells the caller this came from the navigate button and not
				// the map button, which returns 2.
				setResult(5, mIntent);
				finish();		}
		});
		
		bMap.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v) {

				// Return the index of this cache's waypoint
				Bundle bundle = new Bundle();
				bundle.putInt("id", Main.waypoints.indexOf(cache));
				Intent mIntent = new Intent();
				mIntent.putExtras(bundle);
				setResult(2, mIntent);
				finish();
			}

		});
		
		bDecryptHints.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Reveals the hint text set in onCreate by swapping which of the two views is
				// visible.
				bDecryptHints.setVisibility(View.GONE);
				tvHints.setVisibility(View.VISIBLE);
			}
		});
		
		bDesc.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				scrollView.scrollTo(0, 0);
			}
		});
		
		bHints.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				TextView tv = findViewById(R.id.TextViewCacheHintsHeader);
				// Scrolls so the header's top offset within its parent sits at the top of the
				// view.
				scrollView.scrollTo(0, tv.getTop());
			}
		});
		
		bLogs.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				TextView tv = findViewById(R.id.TextViewCacheLogs);
				scrollView.scrollTo(0, tv.getTop());
			}
		});
		
		bWeb = findViewById(R.id.ButtonCacheUrl);
		bWeb.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (!url.equals(""))
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
		});
		
		// One Calendar is reused for every log date: each date line sets it, and df formats it in
		// the default locale's medium style.
		Calendar cal = Calendar.getInstance();
		DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
		df.setCalendar(cal);
		
		// func is the open multi-line section: 0 is none, 1 the description, 2 logs, 3 hints.
		// Lines with no recognised tag are added to that section.
		int func = 0;
		float dif = 0, ter = 0;
		String xml = "", by = "Unknown", shortDesc = "", logs = "", cc = "", sp = "", hints = "";

		try
        {
        	// The waypoint holds its file name and the character offset of its record, so the
        	// reader skips straight to that record.
        	File file = new File(Main.root+"/Maverick/waypoints", cache.getFileString());
        	FileInputStream fIn = new FileInputStream(file);
			InputStreamReader isr = new InputStreamReader(fIn);

			BufferedReader in = new BufferedReader(isr);
			
			in.skip(cache.getPosition());
			
			String str;
        	// Reading stops at end of file, or when a line falling through to the last branch
        	// contains "</wpt". An IOException ends it silently, and the values found so far are
        	// still shown.
        	while ((str = in.readLine()) != null)
        	{
        		xml += str;
        		if (str.contains("<name>"))
        		{
        			int startIndex = str.indexOf("<name>", 0);
        			String s = str.substring(startIndex + 6, str.indexOf("</name>", (startIndex + 6)));
        		}
        		else if (str.contains("<groundspeak:placed_by>"))
        		{
        			by = str.substring(str.indexOf("<groundspeak:placed_by>", 0) + 23, str.indexOf("</groundspeak:placed_by>"));
        		}
        		else if (str.contains("<groundspeak:country>"))
        		{
        			// 21 is the length of the opening country tag, so the value starts just after
        			// it. The offsets 23, 19 and 18 used elsewhere follow the same rule.
        			cc = str.substring(str.indexOf("<groundspeak:country>", 0) + 21, str.indexOf("</groundspeak:country>"));
        		}
        		else if (str.contains("<url>"))
        		{
        			// The value starts after the first '>' on the line, so the opening tag may
        			// carry attributes.
        			url = str.substring(str.indexOf(">", 0) + 1, str.indexOf("</url>"));
        			url = Utils.decodeHTML(url);
        		}
        		else if (str.contains("<groundspeak:difficulty"))
        		{
        			// The tag is matched without its '>' to allow attributes. The text up to the
        			// first closing tag must parse as a float, or the generic catch below ends
        			// parsing.
        			dif = Float.parseFloat(str.substring(str.indexOf(">", 0) + 1, str.indexOf("</groundspeak:")));
        		}
        		else if (str.contains("<groundspeak:terrain"))
        		{
        			ter = Float.parseFloat(str.substring(str.indexOf(">", 0) + 1, str.indexOf("</groundspeak:")));
        		}
        		else if (str.contains("<groundspeak:state>") && str.contains("</groundspeak:state>"))
        		{
        			// This is only used when both tags share one line. Otherwise the line goes to
        			// the last branch and the state stays empty.
        			sp = str.substring(str.indexOf("<groundspeak:state>", 0) + 19, str.indexOf("</groundspeak:state>"));
        		}
        		else if (str.contains("<groundspeak:date>"))
        		{
        			// Date
        			String date = str.substring(str.indexOf("<groundspeak:date>", 0) + 18, str.indexOf("</groundspeak:date>"));
        			
        			// The date must begin yyyy-MM-dd, so characters 0-3, 5-6 and 8-9 hold year,
        			// month and day. Any other layout throws, and parsing stops.
        			int year = (int)Long.parseLong(date.substring(0, 4));
        			int month = (int)Long.parseLong(date.substring(5, 7));
        			int day = (int)Long.parseLong(date.substring(8, 10));
        			// Calendar months count from zero, so month 3 from the file is stored as 2.
        			cal.set(year, month - 1, day);
        			// Opens a bold header div, which the finder branch closes after adding " by "
        			// and the name.
        			logs += "<div style=\"padding-bottom: 4px; \"><b>" + df.format(cal.getTime());
        		}
        		else if (str.contains("<groundspeak:finder"))
        		{
        			int startIndex = str.indexOf(">", 0);
        			logs += " by " + Utils.decodeHTML(str.substring(startIndex + 1, str.indexOf("</groundspeak:")));
        			logs += "</b></div>";
        		}
        		else if (str.contains("<groundspeak:encoded_hints"))
        		{
        			// Keeps everything after the tag's '>'. If the closing tag is on the same line
        			// it is cut there; otherwise func 3 collects the lines that follow.
        			hints = str.substring(str.indexOf(">", 0) + 1, str.length());
        			if (hints.contains("</groundspeak:encoded_hints>"))
        			{
        				int endIndex = hints.indexOf("</groundspeak:", 0);
        				hints = hints.substring(0, endIndex);
        			}
        			else
        				func = 3;
        		}
        		else if (str.contains("<groundspeak:text"))
        		{
        			// Cache logs
        			String s = str.substring(str.indexOf(">", 0) + 1, str.length());
        			// A log that ends on its own line is cut at its closing tag and followed by
        			// two line breaks. Otherwise func 2 gathers the rest of it.
        			if (s.contains("</groundspeak:text>"))
        			{
        				int lIndex = s.indexOf("</groundspeak:", 0);
        				s = s.substring(0,  lIndex);
        				s += "<br /><br />";
        			}
        			else
        				func = 2;
        			// The text is added even when the log is unfinished. The closing line later
        			// trims the whole logs string.
        			logs += s;
        		}
        		else if (str.contains("<groundspeak:short_description"))
        		{
        			shortDesc = str.substring(str.indexOf(">", 0) + 1, str.length());
        			if (shortDesc.contains("</groundspeak:short_description>"))
        			{
        				int lIndex = shortDesc.indexOf("</groundspeak:", 0);
        				shortDesc = shortDesc.substring(0,  lIndex);
        			}
        			else
        				func = 1;
        		}
        		else if (str.contains("<groundspeak:long_description"))
        		{
        			// Text description
        			if (!shortDesc.startsWith("<p>"))
        				shortDesc = "<p>" + shortDesc + "</p>";
        			// The short description is first wrapped in a paragraph if needed, then the
        			// long description is added after it, so both appear in one WebView.
        			int tagEnd = str.indexOf(">", 0);
        			shortDesc += str.substring(tagEnd + 1, str.length());
        			if (shortDesc.contains("</groundspeak:long_description>"))
        			{
        				int lIndex = shortDesc.indexOf("</groundspeak:", 0);
        				shortDesc = shortDesc.substring(0,  lIndex);
        			}
        			else
        				func = 1;
        		}
        		else
        		{
        			// Get other body text
        			switch (func)
        			{
        			case 1:
        				// Continuation lines are trimmed and joined with single spaces, so the
        				// file's own line breaks are lost.
        				shortDesc += str.trim() + " ";
        				break;
        			case 2:
        				logs += str.trim() + " ";
        				break;
        			case 3:
        				hints += str.trim() + " ";
        				break;
        			}
        		
        			// Close a section that spans several lines
        			if (str.contains("</groundspeak:long_description>") || str.contains("</groundspeak:short_description>"))
        			{
        				// Text that is already finished has had its closing tags removed, so the
        				// first closing tag found is the one just added.
        				int lIndex = shortDesc.indexOf("</groundspeak:", 0);
    					shortDesc = shortDesc.substring(0,  lIndex);
        				func = 0;
        			}
        			if (str.contains("</groundspeak:text>"))
        			{
        				// Finished log entries have had their closing tag removed, so the first
        				// one found belongs to the current entry.
        				int lIndex = logs.indexOf("</groundspeak:", 0);
        				logs = logs.substring(0,  lIndex);
        				logs += "<br /><br />";
        				func = 0;
        			}
        			if (str.contains("</groundspeak:encoded_hints>"))
        			{
        				int endIndex = hints.indexOf("</groundspeak:", 0);
    					hints = hints.substring(0, endIndex);
        				func = 0;
        			}
        			// Stops at the end of this waypoint's element, so later records in the file
        			// are never read.
        			if (str.contains("</wpt"))
        				break;
        		}
        	}
        	in.close();
        }
        catch (IOException e) { }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        
        // Every <img tag gets width="100%" so images scale to the WebView's width.
        shortDesc = Utils.decodeHTML(shortDesc).replaceAll("<img", "<img width=\"100%\"");
        shortDesc = "<html><head><meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\" /></head><body>" + shortDesc + "</body></html>";
        
        try
        {
			// loadData reads its data as URL-encoded, so the page is percent-encoded first.
			// URLEncoder writes spaces as '+', and these are turned back into spaces; a real '+'
			// was already encoded as %2B.
			shortDesc = URLEncoder.encode(shortDesc, "utf-8");
			shortDesc = shortDesc.replaceAll("\\+", " ");
		}
        catch (UnsupportedEncodingException e) { e.printStackTrace(); }
        
        webView.loadData(shortDesc, "text/html", "utf-8");
        
        tvID.setText(cache.getName());
		tvBy.setText("By " + Utils.decodeHTML(by));
		tvLoc.setText(Utils.getNiceLocation(cache.getLatitude(), cache.getLongitude(), ", ", Main.unitLoc));
		tvName.setText(cache.getDescription());
		// With no state this gives "In " plus the country; with both it gives "In " plus state,
		// comma, country.
		tvAddr.setText("In " + sp + (!sp.equals("") ? ", " : "") + cc);
		// With no hints there is nothing to reveal, so the reveal button is hidden and a
		// placeholder is shown instead.
		if (hints.equals(""))
		{
			bDecryptHints.setVisibility(View.GONE);
			tvHints.setVisibility(View.VISIBLE);
			tvHints.setText("No hints available.");
		}
		else
			tvHints.setText(hints);
		// Both ratings stay 0 if their tags were never found.
		rbDifficulty.setRating(dif);
		rbTerrain.setRating(ter);
		
		if (logs.equals(""))
			logs = "No logs available.";
        logs = "<html><head><meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\" /></head><body>" + logs + "</body></html>";
        
        try {
        	logs = URLEncoder.encode(logs, "utf-8");
        	logs = logs.replaceAll("\\+", " ");
        }
        catch (UnsupportedEncodingException e) { e.printStackTrace(); }
		
		webViewLogs.loadData(logs, "text/html", "utf-8");
    }
    
}
