/*
 * Shows a four-column table of theory or practice entries for the stored student; the 'mode' extra
 * chooses both the headers and the server script. onCreate fills the headers, then either replays
 * a reply saved in the instance state or calls LoadData, whose asynchronous reply reaches
 * processResult and rebuilds the rows. The raw reply is kept in serverResponse, so a recreated
 * activity redraws without a new request.
 */
package de.galtalio.fuxx_student.general;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import de.galtalio.fuxx_student.R;

import java.util.regex.Pattern;

import util.AppSettings;
import util.HttpAsyncGet;
import util.ResultsListener;

public class frmPruefungInfo extends Activity implements ResultsListener {

    int stdID;
    String mode;

    TableLayout tbLayout;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frmpruefunginfo);
        Bundle b = getIntent().getExtras();
        // The caller must supply 'mode'; the equals calls below need it to be non-null.
        mode = b.getString("mode");

        stdID = AppSettings.getStudent().id;

        setTitle(mode);

        TextView tvCol1 = (TextView) findViewById(R.id.frmpruefunginfo_tvColName1);
        TextView tvCol2 = (TextView) findViewById(R.id.frmpruefunginfo_tvColName2);
        TextView tvCol3 = (TextView) findViewById(R.id.frmpruefunginfo_tvColName3);
        TextView tvCol4 = (TextView) findViewById(R.id.frmpruefunginfo_tvColName4);

        // Any mode other than the theory string gets the practice headers.
        if (mode.equals(getString(R.string.theorie))) {
            tvCol1.setText(R.string.thema);
            tvCol2.setText(R.string.klasse);
            tvCol3.setText(R.string.typ);
            tvCol4.setText(R.string.datum);
        } else {
            tvCol1.setText(R.string.klasse);
            tvCol2.setText(R.string.art);
            tvCol3.setText(R.string.zeit);
            tvCol4.setText(R.string.datum);
        }

        tbLayout = (TableLayout) findViewById(R.id.frmpruefunginfo_tbInfo);

        // Replaying the saved reply skips the network request after recreation.
        if (savedInstanceState != null && savedInstanceState.getString("serverResponse") != null) {
            processResult(savedInstanceState.getString("serverResponse"));
        } else {
            LoadData();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Null until a reply has arrived; onCreate then finds no saved response and loads again.
        outState.putString("serverResponse", serverResponse);
    }

    private void LoadData() {
        String parString;
        // Only the exact practice string selects the practice script; every other mode loads
        // theory data.
        if (mode.equals(getString(R.string.praxis)))
            parString = ("student_praxis.php?student_id=" + stdID);
        else
            parString = ("student_theorie.php?student_id=" + stdID);

        new HttpAsyncGet().setOnResultsListener(this).execute(parString);
    }

    private String serverResponse;
    @Override
    public void processResult(String result) {
        serverResponse = result;

        String[] zeile;
        // Row 0 is the header and stays; all data rows from an earlier reply are removed before
        // redrawing.
        tbLayout.removeViews(1, tbLayout.getChildCount() - 1);
        // Records are separated by '#' and fields by '|': 'a|b|c|d#bad' yields one row, and 'bad'
        // is skipped for having fewer than four fields. The -1 limit keeps trailing empty fields,
        // so 'a|b|c|' still counts four.
        String[] dataarray = result.trim().split("#");
        if (dataarray.length > 0) {
            for (int i = 0; i < dataarray.length; i++) {
                zeile = dataarray[i].split(Pattern.quote("|"), -1);
                if (zeile.length >= 4) {
                    AddNewTableRow(zeile);
                }
            }
        }
    }

    /**
     * Only the first four fields are shown; any extra fields are ignored.
     */
    private void AddNewTableRow(String[] data) {
        TableRow tbrow = new TableRow(this);
        tbrow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tbrow.setBackgroundColor(getResources().getColor(R.color.fuxx_gray));

        TextView tv1 = new TextView(this);
        tv1.setText(data[0]);
        TextView tv2 = new TextView(this);
        tv2.setText(data[1]);
        TextView tv3 = new TextView(this);
        tv3.setText(data[2]);
        TextView tv4 = new TextView(this);
        tv4.setText(data[3]);
        tbrow.addView(tv1);
        tbrow.addView(tv2);
        tbrow.addView(tv3);
        tbrow.addView(tv4);

        tbLayout.addView(tbrow);
    }

    @Override
    public Context getContext() {
        return this;
    }
}
