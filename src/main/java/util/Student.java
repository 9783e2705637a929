/*
 * Holds a student's profile fields and runs a confirmation loop for calendar events the instructor
 * changed. checkForChangedEvents fetches the changed events for the stored student and shows a
 * non-cancelable dialog for the first one. The dialog's buttons call confirmEvent, which posts the
 * choice and then calls checkForChangedEvents again. The loop repeats until the server returns an
 * empty list or the response fails to parse, and only then is onFinished run.
 */
package util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import de.galtalio.fuxx_student.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Student {
    public int id = -1;
    public String firstName;
    public String lastName;
    public String drivingLicense;
    public String password;
    public String classes;
    public int teacherId;

    /**
     * With firstName "Jane" and lastName "Doe", true gives "Jane Doe" and false gives "Doe, Jane".
     */
    public String getFullName(boolean firstNameFirst) {
        return firstNameFirst ? (firstName + " " + lastName) : (lastName + ", " + firstName);
    }

    /**
     * Expects the "Last, First" form made by getFullName(false), so "Doe, Jane" sets lastName
     * "Doe" and firstName "Jane"; input without ", " throws ArrayIndexOutOfBoundsException.
     */
    public void setFullName(String value) {
        lastName = value.split(", ")[0];
        firstName = value.split(", ")[1];
    }

    /**
     * Null or empty licenses are false. Otherwise, more than one comma-separated entry, or no
     * "Mofa" text, gives true: "Mofa" is false, while "B" and "Mofa,B" are true.
     */
    public boolean isExtended() {
        return drivingLicense != null && !drivingLicense.equals("")
                && (drivingLicense.split(",").length > 1 || drivingLicense.indexOf("Mofa") < 0);
    }

    public boolean isValid() {
        // id starts at -1, so an instance whose id was never assigned counts as invalid.
        return id != -1;
    }

    public static void checkForChangedEvents(final Activity context,
                                             final Callback onFinished) {
        // Reads the id from AppSettings.getStudent(), not from this instance, since the method is
        // static.
        String url = String.format("calendar_changed_events.php?student_id=%d",
                AppSettings.getStudent().id);

        new HttpAsyncGet().setOnResultsListener(new ResultsListener() {
            @Override
            public void processResult(String result) {
                boolean error = false;

                try {
                    JSONArray events = new JSONArray(result);
                    // An empty list ends the loop and is the normal way onFinished is reached.
                    if (events.length() == 0) {
                        if (onFinished != null) onFinished.exec();

                        return;
                    }

                    SimpleDateFormat dbFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String message = context.getString(R.string.der_foldende_termin_wurde_vom_fahrlehrer_angepasst);

                    // Only the first event is shown; any others come back on the next call made
                    // after confirmEvent.
                    JSONObject event = events.getJSONObject(0);
                    String eventID;
                    Date start = dbFormat.parse(event.getString("start"));
                    Date end = dbFormat.parse(event.getString("end"));
                    eventID = event.getString("id");
                    String meetingPlace = event.getString("meetingPlace");

                    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
                    String date = new SimpleDateFormat("EEE, dd. MMM @ ").format(start);
                    String time = timeFormat.format(start) + " – " + timeFormat.format(end);
                    message += "\n\n• " + date + time + "\n• " + meetingPlace;

                    new AlertDialog.Builder(context)
                            .setTitle(R.string.app_name)
                            .setMessage(message)
                            .setPositiveButton(R.string.best_tigen, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    confirmEvent(context, eventID, true, onFinished);
                                }
                            })
                            .setNegativeButton(R.string.absagen, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    confirmEvent(context, eventID, false, onFinished);
                                }
                            })
                            .setCancelable(false)
                            .show();
                } catch (JSONException | ParseException e) {
                    // A parse failure shows no dialog, so no button will continue the loop and
                    // onFinished must run here.
                    error = true;
                }

                if (error && onFinished != null) onFinished.exec();
            }

            @Override
            public Context getContext() {
                return context;
            }
        }).execute(url);
    }

    private static void confirmEvent(final Activity context,
                                     String eventID, boolean accept, final Callback onFinished) {
        String url = String.format("calendar_confirm_event.php");
        // accept is sent as confirm=1 for the confirm button and confirm=0 for the decline button.
        String data = String.format("eventId=%s&confirm=%d", eventID, accept ? 1 : 0);

        new HttpAsyncPost().setOnResultsListener(new ResultsListener() {
            @Override
            public void processResult(String result) {
                // check for more events
                checkForChangedEvents(context, onFinished);
            }

            @Override
            public Context getContext() {
                return context;
            }
        }).execute(url, data);
    }


    public interface Callback { void exec(); }
}
