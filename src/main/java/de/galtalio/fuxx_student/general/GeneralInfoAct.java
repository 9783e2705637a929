/*
 * Runs the start screen that logs a student in from a scanned code plus a typed password, and
 * shows the navigation buttons once a valid student is stored. A scan result goes from
 * onActivityResult into processScanResult, which sets the server and asks for the password.
 * loadStudentData then starts an HTTP GET whose reply reaches processResult, where the student and
 * feature flags are saved to AppSettings and updateInterface switches the layout. The fields
 * password, studentID, alternativeURL and startupCheck carry state from the scan or startup into
 * that asynchronous reply, including one retry against an alternative server.
 */
package de.galtalio.fuxx_student.general;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.nfc.FormatException;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import de.galtalio.fuxx_student.R;
import de.galtalio.fuxx_student.learning.StudyAct;

import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import util.AppSettings;
import util.HttpAsyncGet;
import util.ReadData;
import util.ResultsListener;
import util.Student;

public class GeneralInfoAct extends Activity implements View.OnClickListener, ResultsListener {

    /**
     * Password of the current login attempt; processResult copies it into the saved Student, so it
     * must be set before loadStudentData is called.
     */
    String password;
    /**
     * Second server base derived from the scanned URL; processResult clears it when it retries, so
     * each scan allows at most one retry.
     */
    private String alternativeURL;
    /**
     * Student number from the last scan, kept so the retry in processResult can repeat the same
     * request.
     */
    private int studentID;

    /**
     * True while the automatic refresh from onCreate is pending; processResult then fails silently
     * instead of showing an error dialog.
     */
    boolean startupCheck;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_gen_info);

        findViewById(R.id.act_gen_info_btnScan).setOnClickListener(this);
        findViewById(R.id.act_gen_info_btnTheory).setOnClickListener(this);
        findViewById(R.id.act_gen_info_btnPractice).setOnClickListener(this);
        findViewById(R.id.act_gen_info_btnPayment).setOnClickListener(this);

        // A stored valid student triggers a silent refresh with the saved password; the reply
        // updates settings through processResult.
        Student student = AppSettings.getStudent();
        if (student.isValid()) {
            password = student.password;

            startupCheck = true;
            loadStudentData(student.id, password);
        }

        // Runs before any reply arrives, so the layout reflects the stored student at once.
        updateInterface();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, but only when the last successful login enabled the calendar.
        if (AppSettings.getCalendarEnabled())
            Student.checkForChangedEvents(this, null);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.act_gen_info_btnScan:
                // The scan result comes back through onActivityResult.
                IntentIntegrator integrator = new IntentIntegrator(this);
                integrator.initiateScan();
                break;
            case R.id.act_gen_info_btnTheory:
                Intent intent = new Intent(this, frmPruefungInfo.class);
                // frmPruefungInfo compares this extra against the same string resources to pick
                // its headers and request.
                intent.putExtra("mode", getString(R.string.theorie));
                startActivity(intent);
                break;
            case R.id.act_gen_info_btnPractice:
                intent = new Intent(this, frmPruefungInfo.class);
                intent.putExtra("mode", getString(R.string.praxis));
                startActivity(intent);
                break;
            case R.id.act_gen_info_btnPayment:
                intent = new Intent(this, frmZahlungsverkehr.class);
                startActivity(intent);
                break;
        }
    }

    void processScanResult(String scanText) {
        if (scanText == null)
            return;

        String decodedScanText;
        try {
            decodedScanText = new String(Base64.decode(scanText, Base64.DEFAULT), Charset.forName("utf8"));
        } catch (IllegalArgumentException ex) {
            return;
        }

        // Pattern.quote is needed because a bare '|' is regex alternation and would split between
        // every character; 'a|b|c' or 'srv|' (trailing empty part dropped) fail the length check.
        String[] scanResultParts = decodedScanText.split(Pattern.quote("|"));
        if (scanResultParts.length != 2)
            return;

        String server = scanResultParts[0];
        try {
            studentID = Integer.parseInt(scanResultParts[1]);
        } catch (NumberFormatException ex) {
            return;
        }

        alternativeURL = null;
        Pattern p = Pattern.compile("(http|https)://([^/]+/)meinfuxx/");
        Matcher m = p.matcher(server);
        if (m.matches())
            alternativeURL = m.group(1) + "://meinfuxx." + m.group(2);

        // The server is switched before the password prompt, so it stays switched even if OK is
        // never pressed.
        ReadData.setServer(server);

        final EditText etPassword = new EditText(this);
        etPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());

        new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(R.string.bitte_gib_dein_mein_fuxx_passwort_ein_)
                .setView(etPassword)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        password = etPassword.getText().toString();
                        startupCheck = false; // a login the user started reports its errors

                        loadStudentData(studentID, password);
                    }
                })
                .show();
    }

    void loadStudentData(int studentID, String password) {
        // The password is URI-encoded so characters such as '&' or '#' cannot break the query
        // string.
        String url = String.format("student_data.php?student_id=%d&passwort=%s", studentID, Uri.encode(password));
        new HttpAsyncGet().setOnResultsListener(this).execute(url);
    }

    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // parseActivityResult returns null for request codes that are not from the scanner, so
        // other results are ignored.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanResult != null)
            processScanResult(scanResult.getContents());
    }

    /**
     * Unparsable JSON, a missing required key, or a status other than 1 (thrown as FormatException
     * to reach the same handler) all end in the catch block. Optional keys fall back to empty
     * lists or 0.
     */
    @Override
    public void processResult(String result) {
        try {
            JSONObject json = new JSONObject(result);

            // The status is read as text and parsed, so a non-numeric value throws into the catch.
            int status = Integer.parseInt(json.getString("status"));

            if (status != 1) {
                throw new FormatException();
            }
            else {
                Student student = new Student();
                student.id = json.getInt("student_id");
                student.firstName = json.getString("vorname");
                student.lastName = json.getString("name");
                // Taken from the field, not the reply, so the field must still hold the password
                // that was sent.
                student.password = password;
                student.teacherId = json.getInt("fahrlehrer_id");

                ArrayList<String> tmp = new ArrayList<String>();

                String cls;
                JSONArray array = json.optJSONArray("ausbildung_klassen");
                if (array == null)
                    array = new JSONArray();
                // Subclasses are mapped but duplicates are kept: ["Abes","B96","C"] gives "A,B,C",
                // and ["A2","A"] gives "A,A".
                for (int i = 0; i < array.length(); ++i) {
                    cls = array.getString(i);

                    //Unterklassen werden auf ihre Grundklasse abgebildet
                    if (cls.equals("Abes") || cls.equals("Aunb") || cls.equals("A2")) //wird auf "A" umgewandelt
                        cls = "A";

                    if (cls.equals("AM")) //wird auf "M" umgewandelt
                        cls = "M";

                    if (cls.equals("B96")) //wird auf "B" umgewandelt
                        cls = "B";

                    tmp.add(cls);
                }
                student.classes = TextUtils.join(",", tmp);

                tmp.clear();
                array = json.optJSONArray("ausbildung_vorbesitz"); //Fehlt das Feld, wird eine leere Liste verwendet
                if (array == null)
                    array = new JSONArray();
                for (int i = 0; i < array.length(); ++i)
                    tmp.add(array.getString(i));
                student.drivingLicense = TextUtils.join(",", tmp);

                // Each flag is on only for the value 1; an absent key counts as 0 and turns the
                // feature off.
                AppSettings.setRoutesEnabled(json.optInt("online_streckenaufnahme", 0) == 1);
                AppSettings.setCalendarEnabled(json.optInt("online_kalender", 0) == 1);
                AppSettings.setLearningEnabled(json.optInt("online_elearning", 0) == 1);

                // Saved before updateInterface, which reads the student back from AppSettings to
                // choose the visible panel.
                AppSettings.saveStudent(student);
                updateInterface();

                // Attaches the student and server to crash reports as custom keys.
                Crashlytics.setInt("std_id", student.id);
                Crashlytics.setString("std_fname", student.firstName);
                Crashlytics.setString("std_lname", student.lastName);
                Crashlytics.setString("std_classes", student.classes);
                Crashlytics.setString("std_licence", student.drivingLicense);
                Crashlytics.setString("server", ReadData.getServer());

                Toast.makeText(this, MessageFormat.format(getString(R.string.hi_0_), student.firstName), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();

            // The alternative is cleared before the retry, so a second failure falls through to
            // the dialog branch.
            if (alternativeURL != null) {
                ReadData.setServer(alternativeURL);
                alternativeURL = null;
                loadStudentData(studentID, password);
            } else {
                // Only a login started from a scan shows the error; the startup refresh fails
                // quietly.
                if (!startupCheck)
                    new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(R.string.es_ist_ein_fehler_aufgetreten).setPositiveButton(android.R.string.ok, null).create().show();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_general, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.menu_login:
                // The remote totals live in the preferences file that StudyAct's getPreferences reads.
                getSharedPreferences(StudyAct.class.getName().substring(getPackageName().length() + 1), MODE_PRIVATE)
                        .edit()
                        .putInt("numRemoteExercises", 0)
                        .putInt("passedRemoteExams", 0)
                        .putInt("failedRemoteExams", 0)
                        .commit();
                // Resets the totals, then starts a scan as if the scan button were pressed; the
                // old student stays saved until a new login succeeds.
                onClick(findViewById(R.id.act_gen_info_btnScan));
                return true;
            default:
                return super.onMenuItemSelected(featureId, item);
        }
    }

    /**
     * Exactly one of the button panel and the login form is visible, chosen by whether the stored
     * student is valid.
     */
    private void updateInterface() {
        Student student = AppSettings.getStudent();
        findViewById(R.id.llButtons).setVisibility(student.isValid() ? View.VISIBLE : View.GONE);
        findViewById(R.id.llLoginForm).setVisibility(!student.isValid() ? View.VISIBLE : View.GONE);
    }

    @Override
    public Context getContext() {
        return this;
    }
}
