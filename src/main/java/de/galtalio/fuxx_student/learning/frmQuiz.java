/*
 * Runs one question session as an Activity in practice, exercise or exam mode, taken from the
 * intent extras together with the class list and class number. onCreate wires the listeners and
 * calls LoadExercise, which builds the question set (question IDs in practice, an Answer array
 * otherwise); LoadQuestion then draws the entry at question_index. Continue, back, mark and
 * class-jump clicks move question_index, and outside practice the question being left is graded
 * first through CheckAnswerCorrect. In exercise and exam the checkbox listener and text watcher
 * keep currentanswer and numOfAnswers in step with the inputs. The end button, the back key or the
 * exam timer grades the whole set with checkExercise or checkExam, saves it through Exam, and
 * redraws the current question in review mode.
 */
package de.galtalio.fuxx_student.learning;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import de.galtalio.fuxx_student.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import util.AppSettings;
import util.Student;

/**
 * Acts as the click listener for its own buttons and the picture view; checkboxes and text fields
 * use the separate listener fields below.
 */
public class frmQuiz extends Activity implements View.OnClickListener {

    /**
     * Read back in onCreate by casting the "mode" extra, so the sender must put a Mode value into
     * the intent.
     */
    enum Mode {
        PRACTICE, EXERCISE, EXAM
    }

    /**
     * Both constants are 0, but one is a managed dialog id and the other an activity request code,
     * so they never meet.
     */
    private static final int FINISH_DIALOG_ID = 0;
    private static final int VIEW_PICTURE = 0;
    /**
     * 45*60*1000 = 2,700,000 ms. Every exam starts with the full time.
     */
    private static final long examTime = 45*60*1000;
    /**
     * Field i corresponds to Text[i] of the answer and TextValue[i] of the question.
     */
    final int[] editTextIDs = {R.id.frmquiz_ed1, R.id.frmquiz_ed2};
    /**
     * Box i corresponds to Answer[i] of the answer and Answer[i] and Correct[i] of the question,
     * so a question can have at most three choices.
     */
    final int[] checkBoxIDs = {R.id.frmquiz_chk1, R.id.frmquiz_chk2,
            R.id.frmquiz_chk3};
    Question currentQuestion;
    /**
     * Set only by LoadQuestion outside practice mode; in practice it keeps no answer state.
     */
    Answer currentanswer;
    Mode mode;
    /**
     * Indexes questionIDs in practice mode and answers in the other modes.
     */
    int question_index = 0;
    List<Integer> questionIDs;
    Answer[] answers;
    int numOfQuestions;
    /**
     * Number of answers whose Answered flag is set; the status line shows numOfQuestions -
     * numOfAnswers as the count still open.
     */
    int numOfAnswers;
    /**
     * In exam mode a comma-separated class list, split again wherever the classes are needed.
     */
    String stdClass;
    String stdClassNumber;
    /**
     * Page of the class bar; each page shows three class buttons.
     */
    int currentClassIndex;
    /**
     * Path of the picture copy handed to an external viewer, deleted in onActivityResult.
     */
    String tmpPicName;
    /**
     * Question indexes marked for a later visit; created in onCreate in exam mode only, and every
     * read is guarded by exam mode or by marked_phase, which only exam mode sets.
     */
    ArrayList<Integer> markedIDs;
    CountDownTimer countdown;
    /**
     * Set once the set is graded; LoadQuestion then disables inputs and colours them, and the end
     * button only closes the activity.
     */
    Boolean finished = false;
    /**
     * True while continue walks through markedIDs instead of moving in order.
     */
    Boolean marked_phase = false;
    ScrollView sv;
    TableLayout tl1139;
    TextView tvStatus;
    TextView tvTime;
    Button btnEnd;
    private Student student;
    /**
     * Registered only outside practice mode; reads all three boxes into currentanswer.Answer on
     * each click.
     */
    private final View.OnClickListener chkOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            CheckBox chk;
            for (int i = 0; i < checkBoxIDs.length; i++) {
                chk = (CheckBox) findViewById(checkBoxIDs[i]);
                currentanswer.Answer[i] = chk.isChecked();
            }
            // Non-short-circuit OR on booleans, same truth value as ||; any checked box makes the
            // question answered, and the counter rises only on the change from unanswered.
            if (currentanswer.Answer[0] | currentanswer.Answer[1]
                    | currentanswer.Answer[2]) {
                if (!currentanswer.Answered) {
                    currentanswer.Answered = true;
                    numOfAnswers++;
                }
            } else {
                // All boxes cleared makes the question count as open again.
                currentanswer.Answered = false;
                numOfAnswers--;
            }
            // In practice tvStatus shows a percentage instead, so the open count is not written
            // there.
            if (mode != Mode.PRACTICE) {
                tvStatus.setText(getString(R.string.noch_x_aufgaben,
                        numOfQuestions - numOfAnswers));
            }
        }
    };
    /**
     * Fires after a change in either field and rereads both, so Text always mirrors the two fields
     * together.
     */
    private final TextWatcher edTextWatcher = new TextWatcher() {

        public void afterTextChanged(Editable s) {
            EditText ed;
            for (int i = 0; i < editTextIDs.length; i++) {
                ed = (EditText) findViewById(editTextIDs[i]);
                currentanswer.Text[i] = ed.getText().toString();
            }

            // Example: fields "3" and "" count as answered; "" and "" as unanswered.
            if (!currentanswer.Text[0].equals("")
                    || !currentanswer.Text[1].equals("")) {
                if (!currentanswer.Answered) {
                    currentanswer.Answered = true;
                    numOfAnswers++;
                }
            } else {
                // The guard makes the counter fall only once per change from answered to
                // unanswered.
                if (currentanswer.Answered) {
                    currentanswer.Answered = false;
                    numOfAnswers--;
                }
            }
            if (mode != Mode.PRACTICE) {
                tvStatus.setText(getString(R.string.noch_x_aufgaben,
                        numOfQuestions - numOfAnswers));
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }
    };

    /**
     * Grades the inputs on screen, not the stored answer. Text input is trimmed and '.' becomes
     * ',' before an exact match, so " 2.5 " matches "2,5". Both fields count, so a hidden one
     * matches only while it is empty like its TextValue. Boxes must match Correct one by one:
     * Correct {true,false,true} with checks {true,false,false} gives false.
     */
    private Boolean CheckAnswerCorrect() {
        Boolean correct;
        correct = true;
        if (currentQuestion.TextAnswer) {
            EditText ed;

            for (int i = 0; i < editTextIDs.length; i++) {
                ed = (EditText) findViewById(editTextIDs[i]);
                String answer = ed.getText().toString().trim().replace('.', ',');
                correct &= answer.equals(currentQuestion.TextValue[i]);
            }

        } else {
            CheckBox chk;
            for (int i = 0; i < checkBoxIDs.length; i++) {
                chk = (CheckBox) findViewById(checkBoxIDs[i]);
                correct &= chk.isChecked() == currentQuestion.Correct[i];
            }
        }
        return correct;
    }

    /**
     * Relies on each Answer.Correct having been set as its question was left. Sums points over all
     * questions and adds a failed question's points to failPoints, recording its 1-based position.
     */
    private Exam.ExerciseResult checkExercise() {


        int failPoints = 0;
        int totalPoints = 0;
        List<String> failedQues = new ArrayList<String>();
        Boolean passed = true;
        int numOfFive = 0;
        for (int i = 0; i < numOfQuestions; i++) {
            totalPoints += answers[i].question.Point;
            if (!answers[i].Correct) {
                failPoints += answers[i].question.Point;
                failedQues.add(i + 1 + "");
                if (answers[i].question.Point == 5)
                    numOfFive++;
            }

        }
        // The allowance depends on all classes the student holds, the class of this exercise and
        // the extended flag.
        int allowedFailPoints = Exam.getPassPoints(student.classes, stdClass, student.isExtended());
        // Above the allowance fails; exactly at it fails only when more than one five-point
        // question is wrong and the five rule applies (no B held, or this class is B). With
        // allowance 10, wrong 5+5 fails while 5+3+2 passes.
        if (failPoints > allowedFailPoints)
            passed = false;
        else if (failPoints == allowedFailPoints) {
            if (!student.classes.contains("B")) {
                if (numOfFive > 1)
                    passed = false;
            } else {
                if (stdClass.equals("B")) {
                    if (numOfFive > 1)
                        passed = false;
                }
            }
        }
        // The result dialog is shown before the result is returned and saved.
        showStatusMessage(passed, failedQues);

        return new Exam.ExerciseResult(student.id, stdClass, passed, failPoints,
                allowedFailPoints, totalPoints, null);
    }

    /**
     * stdClass is a comma-separated class list, graded class by class. The first class uses
     * getPassPoints, the others getPassPointsExam. Any class over its own allowance fails the
     * whole exam. The two-fives rule applies to each class as in checkExercise: when the student
     * holds no B, or the class is B. The result carries the summed points.
     */
    private Exam.ExerciseResult checkExam() {
        List<String> failedQues = new ArrayList<String>();
        // Trimmed so that "A, B" yields "B" and matches question.Class exactly.
        String[] temp = stdClass.split(",");
        int numofClass = temp.length;
        ArrayList<String> classes = new ArrayList<String>();
        for (int i = 0; i < numofClass; i++) {
            classes.add(temp[i].trim());
        }
        int[] failedPoints = new int[numofClass];
        int[] numOfFives = new int[numofClass];
        int totalPoints = 0;

        for (Answer answer : answers) {
            totalPoints += answer.question.Point;
            if (!answer.Correct) {
                // Relies on every question's Class being one of the listed classes; failed points
                // and fives are counted per class index.
                int classindex = classes.indexOf(answer.question.Class);
                failedPoints[classindex] += answer.question.Point;
                if (answer.question.Point == 5)
                    numOfFives[classindex]++;
                // Failed questions are named as class and number, for example "B.7".
                failedQues.add(answer.question.Class + "." + answer.Number);
            }
        }
        int allowedFailPointsSum = 0;
        int allowedFailPoints;
        boolean passed = true;
        for (int i = 0; i < numofClass; i++) {
            Boolean checkfive = !student.classes.contains("B") || classes.get(i).equals("B");
            if (i == 0) {
                allowedFailPoints = Exam.getPassPoints(stdClass, classes.get(i), student.isExtended());
            } else {
                allowedFailPoints = Exam.getPassPointsExam(classes.get(i));
            }
            allowedFailPointsSum += allowedFailPoints;
            if (failedPoints[i] > allowedFailPoints
                    || (failedPoints[i] == allowedFailPoints && numOfFives[i] > 1
                    && checkfive))
                passed = false;
        }
        // The summed failed points and summed allowances go into the result, while the pass
        // decision above was made class by class.
        int failPointsSum = 0;
        for (int fp : failedPoints) {
            failPointsSum += fp;
        }
        showStatusMessage(passed, failedQues);
        return new Exam.ExerciseResult(student.id, stdClass, passed, failPointsSum,
                allowedFailPointsSum, totalPoints, null);
    }

    /**
     * A pass with errors appends the failed questions comma-separated, for example "3, 7"; a fail
     * shows only the fail text.
     */
    private void showStatusMessage(boolean passed, List<String> failedQuestions) {
        StringBuilder message = new StringBuilder();
        if (passed) {
            message.append(getString(R.string.bestanden));
            if (!failedQuestions.isEmpty()) {
                message.append(" ").append(getString(R.string.die_fragen_x_fehlen)).append(failedQuestions.get(0));
                for (int i = 1; i < failedQuestions.size(); i++) {
                    message.append(", ").append(failedQuestions.get(i));
                }
            }
        } else {
            message.append(getString(R.string.nicht_bestanden));
        }

        showMessage(message.toString());
    }

    /**
     * Not cancelable, so only OK closes it.
     */
    private void showMessage(String message) {
        new AlertDialog.Builder(this).setMessage(message).
                setCancelable(false).setPositiveButton(android.R.string.ok, null).show();
    }

    /**
     * Shows the classes of page currentClassIndex on three buttons starting at page*3. With five
     * classes, page 1 shows classes 3 and 4 and hides the third button. Buttons are found by
     * resource name.
     */
    private void DrawExamButton() {
        String[] temp;
        temp = stdClass.split(",");
        int startindex = currentClassIndex * 3;
        Button btn;
        for (int i = 0; i < 3; i++) {
            btn = (Button) findViewById(getResources().getIdentifier(
                    "frmquiz.btnExamClass" + (i + 1), "id", getPackageName()));
            if ((i + startindex) < temp.length) {
                btn.setOnClickListener(this);
                btn.setText(temp[i + startindex].trim());
                btn.setVisibility(View.VISIBLE);
            }
            else
                btn.setVisibility(View.GONE);
        }
    }

    /**
     * Builds an android.resource URI for a raw resource of this package.
     */
    String getRawResourceName(String resourceName) {
        return String.format("android.resource://%s/raw/%s",
                getPackageName(), resourceName);
    }

    /**
     * Maps the picture name to a raw resource: lowercase, '.' and '-' become '_', prefixed "img_",
     * so "A-1.png" becomes "img_a_1_png".
     */
    int getCurrentPictureResourceId() {
        String resourceName = "img_" + currentQuestion.Picture.toLowerCase().replace(".", "_")
                .replace("-", "_");
        Resources res = getResources();
        return res.getIdentifier(resourceName, "raw", getPackageName());
    }

    /**
     * Same mapping as the picture but with prefix "vid_", returned as a URI for the VideoView.
     */
    private Uri getCurrentVideoUri() {
        return Uri.parse(getRawResourceName("vid_" + currentQuestion.Picture.toLowerCase().replace(".", "_")
                .replace("-", "_")));
    }

    /**
     * Resets question_index and builds the set for the mode. Practice loads question IDs and
     * closes the activity when there are none; exercise and exam load Answer arrays and reset the
     * open count.
     */
    private void LoadExercise() {
        question_index = 0;
        switch (mode) {
            case PRACTICE:
                questionIDs = Exam.GenerateListofQuestionIDs(stdClass, stdClassNumber);
                if (questionIDs.isEmpty()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(R.string.keine_fragen)
                            .setCancelable(false).setPositiveButton(R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    });
                    AlertDialog alert = builder.create();
                    // Closing the empty-list dialog by OK fires this dismiss listener, which ends
                    // the activity.
                    alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface di) {
                            finish();
                        }
                    });
                    alert.show();

                } else {
                    numOfQuestions = questionIDs.size();
                    LoadQuestion();
                }
                break;
            case EXERCISE:
                answers = Exam.generateListOfQuestions(stdClass, student.isExtended());
                numOfQuestions = answers.length;
                numOfAnswers = 0;
                tvStatus.setText(getString(R.string.noch_x_aufgaben, numOfQuestions));
                LoadQuestion();
                break;
            case EXAM:
                answers = Exam.GenerateExam(stdClass, student.isExtended());
                numOfQuestions = answers.length;
                numOfAnswers = 0;
                tvStatus.setText(getString(R.string.noch_x_aufgaben, numOfQuestions));
                LoadQuestion();
                break;
        }

    }

    /**
     * Draws currentQuestion for question_index and restores saved input; used both for navigation
     * and, once finished is set, for review.
     */
    private void LoadQuestion() {
        // Each question starts scrolled to the top.
        sv.scrollTo(0, 0);
        if (mode == Mode.PRACTICE) {
            currentQuestion = Exam.getQuestionByID(questionIDs.get(question_index));
        } else {
            currentanswer = answers[question_index];
            currentQuestion = currentanswer.question;
        }
        TextView tvQuestionNum = (TextView) findViewById(R.id.frmquiz_tvQuesNumber);
        switch (mode) {
            case PRACTICE:
                tvQuestionNum.setText(currentQuestion.CatNr.replace("_", ".") + "-"
                        + currentQuestion.QuestionNumber);
                int practiceStatus = Exam.getNumberOfCorrectPracticeAnswers(
                        student.id, stdClass, stdClassNumber);
                // Integer percentage of correct practice answers: 7 of 20 gives 35, 1 of 3 gives
                // 33.
                int percent = (practiceStatus * 100) / numOfQuestions;
                tvStatus.setText(getString(R.string.x_percent_von_y_aufgaben, percent, numOfQuestions));
                break;

            case EXERCISE:
                // Exercise numbering is the 1-based position.
                tvQuestionNum.setText(question_index + 1 + "");
                break;
            case EXAM:
                // Exam numbering is class plus the answer's Number.
                tvQuestionNum.setText(currentQuestion.Class + "."
                        + currentanswer.Number);
                break;
        }
        // Only the question with ID 1139 shows the table tl1139.
        if (currentQuestion.ID == 1139)
            tl1139.setVisibility(View.VISIBLE);
        else
            tl1139.setVisibility(View.GONE);
        TextView tvFailedPoint = (TextView) findViewById(R.id.frmquiz_tvFailedPoint);
        tvFailedPoint.setText(currentQuestion.Point + "");

        TextView tvQuestion = (TextView) findViewById(R.id.frmquiz_tvQuestion);
        // Text containing '<' is rendered as HTML.
        if (currentQuestion.Text.contains("<")) {
            tvQuestion.setText(Html.fromHtml(currentQuestion.Text));
        } else {
            tvQuestion.setText(currentQuestion.Text);
        }
        TextView tvImageText = (TextView) findViewById(R.id.frmquiz_imageText);
        if (TextUtils.isEmpty(currentQuestion.PictureText)) {
            tvImageText.setVisibility(View.GONE);
        } else {
            tvImageText.setVisibility(View.VISIBLE);
            tvImageText.setText(currentQuestion.PictureText);
        }
        ImageView imgPic = (ImageView) findViewById(R.id.frmquiz_imgPic);
        if (!currentQuestion.PictureExists)
            imgPic.setVisibility(View.GONE);
        else {
            imgPic.setVisibility(View.VISIBLE);
            // The click listener is set only after the bitmap loaded; a failed load is caught and
            // leaves the view visible.
            try {
                InputStream inputStream = getResources().openRawResource(
                        getCurrentPictureResourceId());
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
                imgPic.setImageBitmap(bitmap);
                imgPic.setOnClickListener(this);
            } catch (Resources.NotFoundException | IOException e) {

            }
        }

        VideoView videoView = (VideoView) findViewById(R.id.videoView);
        if (!currentQuestion.VideoExists) {
            videoView.setVisibility(View.GONE);
        } else {
            videoView.setVisibility(View.VISIBLE);
            // Videos get a media controller anchored to the view and start playing at once.
            MediaController mediaController = new MediaController(this);
            mediaController.setAnchorView(videoView);
            videoView.setMediaController(mediaController);
            videoView.setVideoURI(getCurrentVideoUri());
            videoView.requestFocus();
            videoView.start();
        }

        LinearLayout llCheckbox = (LinearLayout) findViewById(R.id.frmquiz_llCheckbox);
        LinearLayout llTextbox = (LinearLayout) findViewById(R.id.frmquiz_llTextbox);
        EditText editText;
        if (currentQuestion.TextAnswer) {
            llCheckbox.setVisibility(View.GONE);
            llTextbox.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.frmquiz_tvVordertext))
                    .setText(currentQuestion.BeforeText);
            ((TextView) findViewById(R.id.frmquiz_tvMitteltext))
                    .setText(currentQuestion.MiddleText);
            ((TextView) findViewById(R.id.frmquiz_tvHintertext))
                    .setText(currentQuestion.AfterText);
            // The watcher rewrites currentanswer.Text from both fields at each setText, so the
            // saved text is copied first.
            String[] savedText = mode == Mode.PRACTICE || !currentanswer.Answered
                    ? new String[] {"", ""} : currentanswer.Text.clone();
            for (int i = 0; i < editTextIDs.length; i++) {
                editText = (EditText) findViewById(editTextIDs[i]);
                editText
                        .setVisibility(currentQuestion.TextValue[i].equals("") ? View.GONE
                                : View.VISIBLE);
                // setText fires the text watcher outside practice, which rewrites
                // currentanswer.Text and the open count.
                editText.setText(savedText[i]);
                // In review mode the fields become read-only and are coloured by the same
                // comparison used for grading.
                if (finished) {
                    editText.setEnabled(false);
                    // Compared as CheckAnswerCorrect grades it.
                    editText.setTextColor(currentanswer.Text[i].trim().replace('.', ',')
                            .equals(currentQuestion.TextValue[i]) ? Color.GREEN
                            : Color.RED);
                }
            }
        } else {
            llCheckbox.setVisibility(View.VISIBLE);
            llTextbox.setVisibility(View.GONE);
            Boolean pic;
            // Choices naming a .jpg file are shown as drawables: "12.jpg" becomes drawable "p12"
            // beside an empty label.
            pic = currentQuestion.Answer[0].contains(".jpg");
            CheckBox chk;
            TextView tvVortext = (TextView) findViewById(R.id.frmquiz_tvVortext);
            if (currentQuestion.Intro == null || "".equals(currentQuestion.Intro)) {
                tvVortext.setVisibility(View.GONE);
            } else {
                tvVortext.setVisibility(View.VISIBLE);
                tvVortext.setText(currentQuestion.Intro);
            }

            for (int i = 0; i < currentQuestion.Answer.length; i++) {
                chk = (CheckBox) findViewById(checkBoxIDs[i]);
                chk.setVisibility(currentQuestion.Answer[i].equals("") ? View.GONE
                        : View.VISIBLE);
                if (pic) {
                    chk.setText("");
                    int id = this.getResources().getIdentifier(
                            "p" + currentQuestion.Answer[i].replace(".jpg", ""),
                            "drawable", getPackageName());
                    chk.setCompoundDrawablesWithIntrinsicBounds(0, 0, id, 0);
                } else {
                    chk.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    chk.setText(currentQuestion.Answer[i]);
                    // Review colours only text choices: correct choices green and wrong ones red,
                    // regardless of what was checked.
                    if (finished) {
                        chk.setEnabled(false);
                        chk.setTextColor(currentQuestion.Correct[i] ? Color.GREEN
                                : Color.RED);
                    } else
                        chk.setTextColor(Color.WHITE);
                }

                // setChecked does not fire the click listener, so restoring boxes leaves
                // numOfAnswers untouched.
                if (mode == Mode.PRACTICE) {
                    chk.setChecked(false);
                } else if (currentanswer.Answered) {
                    chk.setChecked(currentanswer.Answer[i]);
                } else
                    chk.setChecked(false);
            }

        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The temporary picture copy is deleted whatever result the viewer returns.
        if (requestCode == VIEW_PICTURE) {
            File f = new File(tmpPicName);
            f.delete();
        }
    }

    /**
     * The first call in exercise or exam grades, saves and switches to review; a later call, or
     * any call in practice, ends the activity.
     */
    private void onBtnEnd_click() {
        if (mode != Mode.PRACTICE && !finished) {
            finished = true;
            // The question on screen may not have been left through continue yet.
            currentanswer.Correct = CheckAnswerCorrect();
            Exam.ExerciseResult result = null;
            if (mode == Mode.EXERCISE) {
                result = checkExercise();
                Exam.saveExerciseResult(result);
            } else if (mode == Mode.EXAM) {
                // The timer is stopped before grading so it cannot submit a second time.
                countdown.cancel();
                result = checkExam();
                Exam.saveExamResult(result);
            }
            btnEnd.setText(R.string.beenden);
            // Redraws the current question so it shows review colours at once.
            LoadQuestion();
        } else {
            finish();
        }
    }

    /**
     * Routes every click by view id; mark falls through to continue.
     */
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.frmquiz_btnEnd:
                onBtnEnd_click();
                break;
            case R.id.frmquiz_imgPic:
                // Copies the raw picture in 1 KB chunks to the external cache as Picture plus
                // ".jpg" so an external viewer can open it.
                String resName = String.format("%s.jpg", currentQuestion.Picture);
                File outFile = null;
                try {
                    InputStream inputStream = getResources().openRawResource(
                            getCurrentPictureResourceId());
                    outFile = new File(this.getExternalCacheDir(), resName);
                    FileOutputStream os = new FileOutputStream(outFile);
                    byte[] buffer = new byte[1024];
                    int length;
                    while ((length = inputStream.read(buffer)) > 0) {
                        os.write(buffer, 0, length);
                    }
                    os.flush();
                    os.close();
                    inputStream.close();

                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Remembered so onActivityResult can delete the copy.
                tmpPicName = outFile.getPath();
                Uri newUri = Uri.fromFile(outFile);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(newUri, "image/*");
                startActivityForResult(intent, VIEW_PICTURE);
                break;
            case R.id.frmquiz_btnMark:
                // After grading no new marks are added, but the click still moves on.
                if (!finished) {
                    if (!markedIDs.contains(question_index))
                        markedIDs.add(question_index);
                }
                // marking also moves on to the next question
            case R.id.frmquiz_btnContinue:
                onBtnContinueClick();
                break;
            case R.id.frmquiz_btnBack:
                // Grades the question being left, then steps back, wrapping from the first to the
                // last: with 30 questions, index 0 goes to 29.
                if (mode != Mode.PRACTICE)
                    currentanswer.Correct = CheckAnswerCorrect();

                if (question_index > 0) {
                    question_index--;
                } else {
                    question_index = numOfQuestions - 1;
                }
                LoadQuestion();
                break;
            case R.id.frmquiz_btnLeft:
                // Stops at page 0.
                if (currentClassIndex != 0)
                {
                    currentClassIndex--;
                    DrawExamButton();
                }
                break;
            case R.id.frmquiz_btnRight:
                String[] temp;
                int numofClass;
                temp = stdClass.split(",");
                numofClass = temp.length;
                // The last page is (numofClass - 1) / 3: seven classes give pages 0 to 2, six give
                // 0 and 1.
                if (currentClassIndex != ((numofClass - 1) / 3)) {
                    currentClassIndex++;
                    DrawExamButton();
                }
                break;
            case R.id.frmquiz_btnExamClass1:
            case R.id.frmquiz_btnExamClass2:
            case R.id.frmquiz_btnExamClass3:
                // A jump leaves the question like continue does, so its answer is graded first.
                currentanswer.Correct = CheckAnswerCorrect();
                Button btn = (Button) v;
                String aclass = btn.getText().toString();
                // Jumps to the first answer in the array whose question belongs to the chosen
                // class.
                int i = 0;
                while (i < answers.length) {
                    if (answers[i].question.Class.equals(aclass))
                        break;
                    else i++;
                }
                question_index = i;
                LoadQuestion();
                break;
        }
    }

    /**
     * Practice only: after the last question the list is rebuilt by LoadExercise and starts from
     * index 0 again.
     */
    private void loadNextQuestion() {
        if (question_index == numOfQuestions - 1) {
            LoadExercise();
        } else {
            question_index++;
            LoadQuestion();
        }
    }

    /**
     * Practice saves each result, then moves on after a toast when right or after a dialog with
     * the correct answers when wrong. The other modes store the grade in currentanswer and choose
     * the next question, handling marks in exam mode.
     */
    private void onBtnContinueClick() {
        Boolean answerCorrect = CheckAnswerCorrect();
        if (mode == Mode.PRACTICE) {
            Exam.savePracticeResult(student.id, currentQuestion.ID, stdClass,
                    stdClassNumber, answerCorrect);
            if (answerCorrect) {
                Toast t = Toast.makeText(this, R.string.richtig, Toast.LENGTH_SHORT);
                t.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                t.show();
                loadNextQuestion();
            } else {
                String correctanswers = "";
                if (currentQuestion.TextAnswer) {
                    // A text answer is shown as the full sentence with the expected values between
                    // its parts.
                    correctanswers = currentQuestion.BeforeText + " "
                            + currentQuestion.TextValue[0] + " "
                            + currentQuestion.MiddleText + " "
                            + currentQuestion.TextValue[1] + " "
                            + currentQuestion.AfterText;
                } else {
                    // Picture choices are listed by 1-based number, text choices as "* text";
                    // Correct {false,true,true} gives the second and third choices.
                    Boolean pic = currentQuestion.Answer[0].contains(".jpg");
                    for (int i = 0; i < 3; i++) {
                        if (currentQuestion.Correct[i]) {
                            if (pic)
                                correctanswers += (i + 1) + "\n";
                            else
                                correctanswers += "* " + currentQuestion.Answer[i] + "\n";
                        }
                    }
                }
                String message = getString(R.string.falsch_richtige_anworten) + "\n" + correctanswers;
                new AlertDialog.Builder(frmQuiz.this).setCancelable(false)
                        .setMessage(message).setPositiveButton(getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                loadNextQuestion();
                            }
                        }).show();
            }
        } else {
            currentanswer.Correct = answerCorrect;
            // In exam mode leaving an open question marks it; during the marked phase with no
            // marks left the student is warned and stays on the question.
            if (mode == Mode.EXAM && !currentanswer.Answered) {
                if ((markedIDs.size() == 0) && marked_phase) {
                    showMessage(getString(R.string.nur_noch_1_aufgabe));
                    return;
                }

                if (!markedIDs.contains(question_index))
                    markedIDs.add(question_index);
            }
            // With no mark left but a question still open (reached by back or a class jump), the
            // quiz goes on in order.
            if (marked_phase && !finished && (markedIDs.size() > 0 || numOfAnswers == numOfQuestions)) {
                // Everything answered and no marks left ends the marked phase and offers to
                // finish.
                if ((markedIDs.size() == 0) && numOfAnswers == numOfQuestions) {
                    marked_phase = false;
                    showDialog(FINISH_DIALOG_ID);
                } else {
                    // Marks are visited in the order they were added, each removed as it is taken.
                    question_index = markedIDs.get(0);
                    markedIDs.remove(0);
                    LoadQuestion();
                }
            } else {
                // Reaching the last question in order: exercise goes on to the finish check below.
                if (question_index == numOfQuestions - 1) {
                    switch (mode) {
                        case EXERCISE:
                            break;
                        case EXAM:
                            // Exam enters the marked phase once every open question is marked: 30
                            // questions, 27 answered and 4 marks gives 3 <= 4, so it starts at the
                            // first mark; 5 open with 2 marks wraps to index 0 instead.
                            if ((markedIDs.size() > 0)
                                    && (numOfQuestions - numOfAnswers <= markedIDs.size())) {
                                marked_phase = true;
                                question_index = markedIDs.get(0);
                                markedIDs.remove(0);
                                LoadQuestion();
                                return;
                            }
                            break;
                        default:
                            return;
                    }
                    // With everything answered the finish dialog appears; otherwise the walk
                    // starts again at the first question.
                    if (numOfAnswers == numOfQuestions && !finished) {
                        showDialog(FINISH_DIALOG_ID);
                    } else {
                        question_index = 0;
                        LoadQuestion();
                    }
                } else {
                    question_index++;
                    LoadQuestion();
                }
            }
        }
    }

    /**
     * Expects extras "stdClass", "mode" and "stdClassNumber"; the student comes from AppSettings.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frmquiz);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        stdClass = extras.getString("stdClass");
        mode = (Mode) extras.get("mode");
        stdClassNumber = extras.getString("stdClassNumber");
        student = AppSettings.getStudent();

        sv = (ScrollView) findViewById(R.id.frmquiz_svForm);

        ImageView imgPic = (ImageView) findViewById(R.id.frmquiz_imgPic);
        // The picture may take at most half the display height.
        imgPic.setMaxHeight(getWindowManager().getDefaultDisplay().getHeight() / 2);

        Button btnContinue = (Button) findViewById(R.id.frmquiz_btnContinue);
        btnContinue.setOnClickListener(this);
        btnEnd = (Button) findViewById(R.id.frmquiz_btnEnd);
        btnEnd.setOnClickListener(this);
        tl1139 = (TableLayout) findViewById(R.id.frmquiz_tl1139);
        tvStatus = (TextView) findViewById(R.id.frmquiz_tvStatus);
        Button btnBack = (Button) findViewById(R.id.frmquiz_btnBack);
        // The back button and input listeners are wired only outside practice, so practice never
        // touches currentanswer or numOfAnswers.
        if (mode != Mode.PRACTICE) {
            btnBack.setOnClickListener(this);
            for (int cbxID : checkBoxIDs) {
                findViewById(cbxID).setOnClickListener(chkOnClickListener);
            }
            for (int edTextID : editTextIDs) {
                EditText edTxt = (EditText) findViewById(edTextID);
                edTxt.addTextChangedListener(edTextWatcher);
            }
        }
        tvTime = (TextView)findViewById(R.id.frmquiz_tvZeit);
        switch (mode) {
            case PRACTICE:
                btnBack.setVisibility(View.GONE);
                tvTime.setVisibility(View.GONE);
                break;
            case EXERCISE:
                btnEnd.setText(R.string.abgeben);
                tvTime.setVisibility(View.GONE);
                break;
            case EXAM:
                btnEnd.setText(R.string.abgeben);
                break;
        }
        // Runs after tvStatus and the listeners are set, since LoadExercise writes the status and
        // LoadQuestion fires the watcher.
        LoadExercise();
        LinearLayout llExam = (LinearLayout) findViewById(R.id.frmquiz_llExam);
        Button btnExam = (Button) findViewById(R.id.frmquiz_btnMark);
        if (mode != Mode.EXAM) {
            btnExam.setVisibility(View.GONE);
            llExam.setVisibility(View.GONE);
        } else {
            marked_phase = false;
            markedIDs = new ArrayList<Integer>();
            btnExam.setOnClickListener(this);
            Button btnLeft = (Button) findViewById(R.id.frmquiz_btnLeft);
            btnLeft.setOnClickListener(this);
            Button btnRight = (Button) findViewById(R.id.frmquiz_btnRight);
            btnRight.setOnClickListener(this);
            currentClassIndex = 0;
            DrawExamButton();
            // Arrows appear only with more than three classes, i.e. more than one page. A single
            // class needs no class bar at all.
            if (stdClass.split(",").length < 4) {
                btnLeft.setVisibility(View.GONE);
                btnRight.setVisibility(View.GONE);
            }
            if (stdClass.split(",").length == 1) {
                llExam.setVisibility(View.GONE);
            }
            // Ticks once a second from examTime down.
            countdown = new CountDownTimer(examTime, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                    if (!finished) {
                        long min = millisUntilFinished / 60000;
                        // Seconds left within the current minute: 125,400 ms gives min 2 and sec
                        // 5, shown as "2:05".
                        long sec = (millisUntilFinished - (60 * min * 1000)) / 1000;
                        tvTime.setText(String.format("%d:%02d", min, sec));
                    }
                }

                @Override
                public void onFinish() {
                    // On timeout the exam is submitted as by the end button: graded, saved and shown
                    // in review mode.
                    if (!finished) {
                        tvTime.setText("00:00");
                        showMessage(getString(R.string.timeout));
                        onBtnEnd_click();
                    }
                }
            }.start();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //replace the default back button listener
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            onBtnEnd_click();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        AlertDialog.Builder builder;
        switch (id) {
            case FINISH_DIALOG_ID:
                builder = new AlertDialog.Builder(this).setMessage(
                        R.string.übung_fertig).setCancelable(false).setPositiveButton(
                        R.string.ja, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        frmQuiz.this.onClick(btnEnd);
                    }
                }).setNegativeButton(R.string.nein,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                question_index = 0;
                                LoadQuestion();
                            }
                        });
                return builder.create();
            default:
                return super.onCreateDialog(id);
        }
    }
}
