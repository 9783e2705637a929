/*
 * Lists the stored student's exam fee items in a table. onCreate loads them once from the server
 * script, and processResult rebuilds the rows when the reply arrives. Each record becomes a row
 * with a read-only check box followed by its first three fields.
 */
package de.galtalio.fuxx_student.general;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import de.galtalio.fuxx_student.R;

import java.util.regex.Pattern;

import util.AppSettings;
import util.HttpAsyncGet;
import util.ResultsListener;

public class frmPruefungsgebuehr extends Activity implements ResultsListener {

    int stdID;
    TableLayout tblayout;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frmpruefungsgebuehr);

        tblayout = (TableLayout) findViewById(R.id.frmpruefungsgebuehr_tlInfo);
        stdID = AppSettings.getStudent().id;
        LoadData();
    }

    private void LoadData() {
        String parString = ("pruefungsgeb.php?student_id=" + stdID);
        new HttpAsyncGet().setOnResultsListener(this).execute(parString);
    }

    @Override
    public void processResult(String result) {
        String[] zeile;
        // Keeps the header row at index 0 and drops the rows from any earlier reply.
        tblayout.removeViews(1, tblayout.getChildCount() - 1);
        String[] dataarray = result.trim().split("#");
        if (dataarray.length > 0) {
            for (int i = 0; i < dataarray.length; i++) {
                // The -1 limit keeps trailing empty fields, so 'a|b|c|' still has four parts and
                // is shown with an unchecked box.
                zeile = dataarray[i].split(Pattern.quote("|"), -1);
                if (zeile.length >= 4) {
                    AddNewTableRow(zeile);
                }
            }
        }
    }

    private void AddNewTableRow(String[] data) {
        TableRow tbrow = new TableRow(this);
        tbrow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tbrow.setBackgroundColor(getResources().getColor(R.color.fuxx_gray));

        CheckBox chk1 = new CheckBox(this);
        // Only the exact text '1' ticks the box; '0', blank or anything else leaves it clear. It
        // is not clickable, so the user cannot change the shown state.
        chk1.setChecked(data[3].equals("1") ? true : false);
        chk1.setClickable(false);

        TextView tv1 = new TextView(this);
        tv1.setText(data[0]);
        TextView tv2 = new TextView(this);
        tv2.setText(data[1]);
        TextView tv3 = new TextView(this);
        tv3.setText(data[2]);

        // The check box comes first, so the screen shows the fourth field, then the first three.
        tbrow.addView(chk1);
        tbrow.addView(tv1);
        tbrow.addView(tv2);
        tbrow.addView(tv3);

        tblayout.addView(tbrow);
    }

    @Override
    public Context getContext() {
        return this;
    }
}
