/*
 * Lets the user pick a traffic-sign entry in two steps and hands the choice back to the screen
 * that started it. onCreate builds four groups of entries, dims the window behind, and shows a
 * layout with four group buttons. Pressing a group button sets the shared category title and
 * replaces the screen with a generated, scrolling list of entry buttons. That list has a back
 * button to return to the group choice. Pressing an entry puts its text, icon name and the group
 * title into the launching intent as extras and finishes with RESULT_OK.
 */
package de.galtalio.fuxx_student.gps;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import de.galtalio.fuxx_student.R;

public class frmCategoryChoice extends Activity implements View.OnClickListener{

	/**
	 * Pairs a drawable resource name with its display text; the name is used both to look up the
	 * button icon and as the value returned to the caller.
	 */
	private static class CategoryEntry
	{
		private final String drawableName;
		public final String description;
		
		public CategoryEntry(String drawableName,String description)
		{
			this.drawableName = drawableName;
			this.description = description;
		}
	}
	
	private CategoryEntry arrGeschwindigkeit[];
	private CategoryEntry arrVorfahrt[];
	private CategoryEntry arrVerkehrsverbot[];
	private CategoryEntry arrSonstiges[];
	protected String category;
	
	
	/**
	 * Uses getString, so it needs a live Activity context and is called from onCreate; array order
	 * is the order the buttons appear in.
	 */
	void initCategories() 
	{
		arrGeschwindigkeit = new CategoryEntry[] {
				new CategoryEntry("rs274_53",getString(R.string.zul_ssige_h_chstgeschwindigkeit)),
				new CategoryEntry("rs274_1_50",getString(R.string._30_zone)),
				new CategoryEntry("rs275",getString(R.string.mindestgeschwindigkeit)),
				new CategoryEntry("rs380_54",getString(R.string.autobahn_richtgeschwindigkeit)),
				new CategoryEntry("rs325",getString(R.string.verkehrsberuhigter_bereich)),
				new CategoryEntry("rs_schulbus",getString(R.string.schulbus))
		};
		
		// The same drawable name can sit in more than one group, e.g. rs325 is in both the speed
		// and the priority list.
		arrVorfahrt = new CategoryEntry[]{
				new CategoryEntry("rs102",getString(R.string.rechts_vor_links)),
				new CategoryEntry("rs205",getString(R.string.vorfahrt_gew_hren)),
				new CategoryEntry("rs206",getString(R.string.halt_vorfahrt_gew_hren_)),
				new CategoryEntry("rs325",getString(R.string.verkehrsberuhigter_bereich)),
				new CategoryEntry("rs131",getString(R.string.ampel)),
				new CategoryEntry("rs208",getString(R.string.gegenverkehr)),
				new CategoryEntry("rs531_10",getString(R.string.fahrstreifenwechsel_einordnen_)),
				new CategoryEntry("rs306",getString(R.string.vorfahrt))
		};
		
		arrVerkehrsverbot = new CategoryEntry[]{
				new CategoryEntry("rs209_31",getString(R.string.vorgeschriebene_fahrtrichtung)),
				new CategoryEntry("rs250",getString(R.string.verbot_f_r_fahrzeuge)),
				new CategoryEntry("rs267",getString(R.string.verbot_der_einfahrt)),
				new CategoryEntry("rs245",getString(R.string.sonderwege)),
				new CategoryEntry("rs265",getString(R.string.h_he)),
				new CategoryEntry("rs264",getString(R.string.breite)),
				new CategoryEntry("rs262",getString(R.string.tats_chliches_gewicht)),
				new CategoryEntry("rs357",getString(R.string.sackgasse))
		};
		
		arrSonstiges = new CategoryEntry[]{
				new CategoryEntry("rs276",getString(R.string._berholverbot)),
				new CategoryEntry("rs1031",getString(R.string.umweltschutz)),
				new CategoryEntry("rs133_10",getString(R.string.fusg_nger_kinder_ltere)),
				new CategoryEntry("rs124",getString(R.string.abstand_bremsbereitschaft)),
				new CategoryEntry("rs440",getString(R.string.orientierung)),
				new CategoryEntry("rs359",getString(R.string.abfahrtkontrolle)),
				new CategoryEntry("rs101",getString(R.string.gef_hrdung_blinker)),
				new CategoryEntry("rs220_20",getString(R.string.einordnen_fahrtrichtung)),
				new CategoryEntry("rs1006_36",getString(R.string.verkehrsbeobachtung)),
				new CategoryEntry("rs_eye",getString(R.string.spiegel_spiegel_schulterblick))

		};
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{	
		super.onCreate(savedInstanceState);
		initCategories();
    	// Dims whatever lies behind this activity's window.
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    	setupCategoryView();
	}
	
	void setupCategoryView()
	{
		// Clears any title from an earlier group; onClick sets it again when a group button is
		// pressed.
		category=null;
    	// The layout is inflated anew, so the four group buttons are fresh views and their
    	// listeners must be attached again each time.
    	setContentView(R.layout.category_choice);
    	findViewById(R.id.btnCategoryGeschwindigkeit).setOnClickListener(this);
    	findViewById(R.id.btnCategorySonstiges).setOnClickListener(this);
    	findViewById(R.id.btnCategoryVorfahrt).setOnClickListener(this);
    	findViewById(R.id.btnCategoryVerkehrsverbot).setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		CategoryEntry[] src = null;
		// Each group button selects one array and one title; category must be set here because
		// btnCategory_onClick reads it after the list is shown.
		switch (v.getId()) {
		case R.id.btnCategoryVorfahrt:
			src = arrVorfahrt;
			category = getString(R.string.vorfahrt);
			break;
		
		case R.id.btnCategoryVerkehrsverbot:
			src = arrVerkehrsverbot;
			category = getString(R.string.verkehrsverbot);
			break;
			
		case R.id.btnCategorySonstiges:
			src = arrSonstiges;
			category = getString(R.string.sonstiges);
			break;
		
		case R.id.btnCategoryGeschwindigkeit:
			src = arrGeschwindigkeit;
			category = getString(R.string.geschwindigkeit);
			break;
			
		default:
			break;
		}
		// This discards the group buttons and shows the back button followed by one button per
		// entry of the chosen group.
		setContentView(getCategoryView(src));
	}
	/**
	 * Shared by all entry buttons: the description comes from the button text, the drawable name
	 * from its tag, and the title from the category field.
	 */
	final View.OnClickListener btnCategory_onClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			Intent originalIntent = getIntent();
			originalIntent.putExtra("description", ((Button)v).getText().toString());
			originalIntent.putExtra("title",category);
			originalIntent.putExtra("drawableName", (String)v.getTag());
			// Setting the result before finish lets the caller receive RESULT_OK together with the
			// three extras.
			setResult(RESULT_OK,originalIntent);
			finish();
		}
	};
	private View getCategoryView(CategoryEntry[] source) 
	{
		ScrollView scrollView = new ScrollView(this);
		
		LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        Button btnCategories = new Button(this);
        btnCategories.setText(R.string._kategorieauswahl);
        btnCategories.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
				setupCategoryView();
			}
		});
        linearLayout.addView(btnCategories);
        
		for (CategoryEntry e : source) 
		{
			Button btn = new Button(this);
			btn.setText(e.description);
			// The icon goes on the left; if no drawable has this name, getIdentifier returns 0 and
			// the button shows no icon.
			btn.setCompoundDrawablesWithIntrinsicBounds(getResources().getIdentifier(e.drawableName, "drawable", getPackageName()), 0,0,0);
			btn.setOnClickListener(btnCategory_onClick);
			// The tag keeps the drawable name on the view, so the shared listener can read it
			// without a reference to the entry.
			btn.setTag(e.drawableName);
			linearLayout.addView(btn);
		}
		
		scrollView.addView(linearLayout);
		return scrollView;
	}
}
