/*
 * Shows either the payments or the charged items of the stored student, chosen by the 'module'
 * extra that frmZahlungsverkehr passes. onCreate sets the title and first header, hides the fourth
 * column and calls LoadData. processResult then parses the reply into table rows through
 * AddNewTableRow.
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

public class frmStudentInfo extends Activity implements ResultsListener {

    TableLayout tblayout;
    int stdID;
    String module;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frmstudentinfo);
        tblayout = (TableLayout) findViewById(R.id.frmstudentinfo_tbInfo);

        Bundle b = getIntent().getExtras();
        module = b.getString("module");

        stdID = AppSettings.getStudent().id;

        setTitle(module);

        TextView tvCol1 = (TextView) findViewById(R.id.frmstudentinfo_tvColName1);
        // Any module other than the paid string gets the items header.
        if (module.equals(getString(R.string.gezahlt)))
            tvCol1.setText(R.string.zahlung);
        else
            tvCol1.setText(R.string.posten);

        // Column index 3 is collapsed, so the optional fourth field is added to each row but not
        // shown.
        tblayout.setColumnCollapsed(3, true);
        LoadData();
    }

    private void LoadData() {
        String parString;
        if (module.equalsIgnoreCase(getString(R.string.gezahlt))) {
            parString = ("student_zahlungen.php?student_id=" + stdID);
        } else {
            parString = ("student_leistungen.php?student_id=" + stdID);
        }

        new HttpAsyncGet().setOnResultsListener(this).execute(parString);
    }

    @Override
    public void processResult(String result) {
        String[] zeile;
        // Row 0 is the header and stays; older data rows are removed first.
        tblayout.removeViews(1, tblayout.getChildCount() - 1);
        String[] data = result.trim().split("#");
        if (data.length > 0) {
            for (int i = 0; i < data.length; i++) {
                zeile = data[i].split(Pattern.quote("|"), -1);
                // Three fields are enough here, unlike the other tables: 'x|y|z' shows a row with
                // an empty fourth cell, and 'x|y' is skipped.
                if (zeile.length >= 3) {
                    AddNewTableRow(zeile);
                }
            }
        }
    }

    private void AddNewTableRow(String[] data) {
        TableRow row = new TableRow(this);
        row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        row.setBackgroundColor(getResources().getColor(R.color.fuxx_gray));

        TextView tv1 = new TextView(this);
        tv1.setText(data[0]);

        TextView tv2 = new TextView(this);
        tv2.setText(data[1]);

        TextView tv3 = new TextView(this);
        tv3.setText(data[2]);

        // A fourth view is always added, left empty when the record has three fields, so every row
        // has the same column count.
        TextView tv4 = new TextView(this);
        if (data.length >= 4)
            tv4.setText(data[3]);

        row.addView(tv1);
        row.addView(tv2);
        row.addView(tv3);
        row.addView(tv4);

        tblayout.addView(row);
    }

    @Override
    public Context getContext() {
        return this;
    }
}
