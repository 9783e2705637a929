/*
 * Shows the stored student's payment summary. One request in onCreate fetches a '|'-separated
 * record, and processResult puts its fourth and fifth fields on two buttons and their difference
 * below them. The two buttons open frmStudentInfo in items or payments mode, and a third button
 * opens frmPruefungsgebuehr.
 */
package de.galtalio.fuxx_student.general;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import de.galtalio.fuxx_student.R;

import java.text.DecimalFormat;
import java.util.regex.Pattern;

import util.AppSettings;
import util.HttpAsyncGet;
import util.ResultsListener;

public class frmZahlungsverkehr extends Activity implements View.OnClickListener, ResultsListener {

    private Button btnLeistungen;
    private Button btnGezahlt;
    private TextView tvDifferenz;
    int stdID;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frmzahlungsverkehr);

        stdID = AppSettings.getStudent().id;

        btnGezahlt = (Button) findViewById(R.id.frmZahlungsverkehr_btnGezahlt);
        btnLeistungen = (Button) findViewById(R.id.frmZahlungsverkehr_btnLeistungen);
        tvDifferenz = (TextView) findViewById(R.id.frmZahlungsverkehr_tvDifferenz);

        findViewById(R.id.frmZahlungsverkehr_btnPruefungsgebuehr).setOnClickListener(this);
        btnLeistungen.setOnClickListener(this);
        btnGezahlt.setOnClickListener(this);
        tvDifferenz.setOnClickListener(this);

        LoadData();
    }

    private void LoadData() {
        String parString = ("zahlungen.php?student_id=" + stdID);
        new HttpAsyncGet().setOnResultsListener(this).execute(parString);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            // A result with request code 1 and RESULT_OK reloads the summary; every other result
            // is ignored.
            case 1: {
                if (resultCode == RESULT_OK) {
                    LoadData();
                }
                break;
            }
        }
    }

    @Override
    public void processResult(String result) {
        String[] data;
        // The reply is a single record with no '#' separators.
        data = result.trim().split(Pattern.quote("|"));
        // With fewer than seven fields the layout texts stay unchanged; only the fields at index 3
        // and 4 are read.
        if (data.length >= 7) {
            btnLeistungen.setText(String.format("%s: %s €", getString(R.string.leistungen), data[3]));
            btnGezahlt.setText(String.format("%s: %s €", getString(R.string.gezahlt), data[4]));

            double differenz;
            // Spaces are removed before parsing: a fourth field of '1 200.50' and a fifth of '1
            // 000.00' give 1000.00 - 1200.50 = -200.50, so a negative value means the items exceed
            // the payments. A comma decimal separator makes parseDouble throw.
            differenz = Double.parseDouble(data[4].replace(" ", "")) - Double.parseDouble(data[3].replace(" ", ""));
            // DecimalFormat uses the device locale's symbols, so -200.50 may be shown as -200,50.
            String sdiffer = new DecimalFormat ("0.00").format(differenz);
            tvDifferenz.setText(String.format("%s: %s €", getString(R.string.differenz), sdiffer));
        }
    }

    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.frmZahlungsverkehr_btnLeistungen:
                intent = new Intent(this, frmStudentInfo.class);
                // The extra is the resource text itself; frmStudentInfo compares it with the paid
                // string to choose its script and header.
                intent.putExtra("module", getString(R.string.leistungen));
                startActivity(intent);
                break;
            case R.id.frmZahlungsverkehr_btnGezahlt:
                intent = new Intent(this, frmStudentInfo.class);
                intent.putExtra("module", getString(R.string.gezahlt));
                startActivity(intent);
                break;
            case R.id.frmZahlungsverkehr_btnPruefungsgebuehr:
                startActivity(new Intent(this, frmPruefungsgebuehr.class));
                break;
        }
    }

    @Override
    public Context getContext() {
        return this;
    }
}
