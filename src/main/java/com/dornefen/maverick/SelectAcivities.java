/*
 * Shows a screen of 29 activity checkboxes and hands the user's choice back to the screen that
 * opened it. The caller passes a boolean array ("activities") and a label string ("activitiesD")
 * in the intent extras, and every true entry checks the box with the same index. When the back key
 * arrives, Close rebuilds both values from the boxes and returns them as a RESULT_OK result. The
 * array and the checkboxes are indexed in parallel throughout.
 */
package com.dornefen.maverick;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.CheckBox;

public class SelectAcivities extends Activity {
	private String activDisplay;
	/**
	 * One flag per checkbox index, taken from the caller's extras; Close overwrites it in place,
	 * so the caller must have passed an array of at least 29 entries.
	 */
	private boolean[] aActivities;
	private CheckBox[] activityCheckBoxes;
	
	/**
	 * Close picks the labels through each checkbox's tag, parsed as an integer index, so the tags
	 * in the layout must run from 0 to 28.
	 */
	private final String[] actsDisplay = {"hiking" ,"walking" ,"running" ,"skating" ,"cross skating" ,"handcycle" ,"cycling" ,"racing bike" ,"mountainbiking" ,"motorbiking" ,"enduro/quad" ,"cabriolet" ,"car" ,"nordic skiing" ,"alpine skiing" ,"randonnee skiing" ,"snowshoering" ,"wintersports" ,"riding" ,"canoeing" ,"sailing" ,"boating" ,"motorboat" ,"climbing" ,"flying" ,"train" ,"sightseeing" ,"geocaching" ,"miscellaneous"};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // The window feature has to be requested before setContentView, or the platform throws.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setTheme(android.R.style.Theme_Light_NoTitleBar);
	    	   	    
	    setContentView(R.layout.activities);
	    // Slot i holds the box with layout id acb i, so it lines up with entry i of aActivities.
	    activityCheckBoxes = new CheckBox[29];
	    activityCheckBoxes[0] = (CheckBox) findViewById(R.id.acb0);
	    activityCheckBoxes[1] = (CheckBox) findViewById(R.id.acb1);
        activityCheckBoxes[2] = (CheckBox) findViewById(R.id.acb2);
        activityCheckBoxes[3] = (CheckBox) findViewById(R.id.acb3);
        activityCheckBoxes[4] = (CheckBox) findViewById(R.id.acb4);
        activityCheckBoxes[5] = (CheckBox) findViewById(R.id.acb5);
        activityCheckBoxes[6] = (CheckBox) findViewById(R.id.acb6);
        activityCheckBoxes[7] = (CheckBox) findViewById(R.id.acb7);
        activityCheckBoxes[8] = (CheckBox) findViewById(R.id.acb8);
        activityCheckBoxes[9] = (CheckBox) findViewById(R.id.acb9);
        activityCheckBoxes[10] = (CheckBox) findViewById(R.id.acb10);
        activityCheckBoxes[11] = (CheckBox) findViewById(R.id.acb11);
        activityCheckBoxes[12] = (CheckBox) findViewById(R.id.acb12);
        activityCheckBoxes[13] = (CheckBox) findViewById(R.id.acb13);
        activityCheckBoxes[14] = (CheckBox) findViewById(R.id.acb14);
        activityCheckBoxes[15] = (CheckBox) findViewById(R.id.acb15);
        activityCheckBoxes[16] = (CheckBox) findViewById(R.id.acb16);
        activityCheckBoxes[17] = (CheckBox) findViewById(R.id.acb17);
        activityCheckBoxes[18] = (CheckBox) findViewById(R.id.acb18);
        activityCheckBoxes[19] = (CheckBox) findViewById(R.id.acb19);
        activityCheckBoxes[20] = (CheckBox) findViewById(R.id.acb20);
        activityCheckBoxes[21] = (CheckBox) findViewById(R.id.acb21);
        activityCheckBoxes[22] = (CheckBox) findViewById(R.id.acb22);
        activityCheckBoxes[23] = (CheckBox) findViewById(R.id.acb23);
        activityCheckBoxes[24] = (CheckBox) findViewById(R.id.acb24);
        activityCheckBoxes[25] = (CheckBox) findViewById(R.id.acb25);
        activityCheckBoxes[26] = (CheckBox) findViewById(R.id.acb26);
        activityCheckBoxes[27] = (CheckBox) findViewById(R.id.acb27);
        activityCheckBoxes[28] = (CheckBox) findViewById(R.id.acb28);
	     
	    //Get values
        Bundle mBundle = getIntent().getExtras();
	    // Without extras, nothing is pre-checked and aActivities stays null.
	    if (mBundle != null)
	       {
	    	activDisplay = mBundle.getString("activitiesD");
	    	aActivities = mBundle.getBooleanArray("activities");
	    	// The loop follows the incoming array's length, so an array longer than 29 would run
	    	// past the checkbox array and throw.
	    	for (int i=0; i<aActivities.length; i++){
	    		if (aActivities[i]) {
	    			activityCheckBoxes[i].setChecked(true);	
	    		}
	    	} 
	       }
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The back key saves and finishes through Close and then still goes to the default
		// handling.
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_BACK: 
			{
				Close();
				break;
			}
		}
		return super.dispatchKeyEvent(event);
	}
	
	private void Close() {
	    activDisplay = "";
		for (int i=0; i<29; i++) {
	    	// The separator is added only once the string is non-empty, so checked boxes tagged 0
	    	// and 6 give "hiking, cycling".
	    	if (activityCheckBoxes[i].isChecked()) activDisplay = (activDisplay + (activDisplay.equals("") ? "" : ", ") + actsDisplay[Integer.parseInt(activityCheckBoxes[i].getTag().toString())]);
			aActivities[i] = activityCheckBoxes[i].isChecked();
		}
       Bundle res = new Bundle();
       res.putBooleanArray("activities", aActivities);
       res.putString("activitiesD", activDisplay);
       Intent mIntent2 = new Intent();
       mIntent2.putExtras(res);
       // The result has to be set before finish() so the calling activity receives it.
       setResult(RESULT_OK, mIntent2);
       finish();
	}

}
