/*
 * Exam builds question lists for practice and exams from the question catalogue table and records
 * and reports a student's exam, exercise and per-question practice results. initExam must run
 * first, because every other method reads the shared static mDb. Catalogue rows are read into
 * Question objects by getQuestionList, which the exam and exercise generators and getQuestionByID
 * feed with different queries. Practice progress is stored as repeated PracticeStatus rows per
 * question, which the status methods then count and group by the leading characters of ClassNr.
 */
package de.galtalio.fuxx_student.learning;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Exam {

	/**
	 * Shared by every method below; it stays null until initExam runs, and any query before that
	 * fails.
	 */
	static DatabaseHelper mDb;
	
	/**
	 * Only the first call creates the helper, from the application context rather than the
	 * caller's own context; later calls keep the existing instance.
	 */
	public static void initExam(Context context) {
		if (mDb == null)
			mDb = DatabaseHelper.getInstance(context.getApplicationContext()); 
	}
	
	/**
	 * Generiert eine Liste mit Fragenummern
	 * @param stdClass Klasse in der die Frage auftreten soll
	 * @param stdClassNumber Fragenkatalog
	 * @return Zufällig sortierte Liste von Fragen-IDs
	 */
	public static List<Integer> GenerateListofQuestionIDs(String stdClass, String stdClassNumber) {
		
		String query;
		String[] args;
		// A null or empty class filters by catalogue number only. Otherwise the Klasse column must
		// contain the class followed by a comma, so with class "B" the pattern is '*B,*'. A null
		// number becomes the text "null" through String.valueOf.
		if (stdClass == null || stdClass.equals("")) {
			query = "SELECT id FROM fragenkatalog WHERE K_Nr GLOB ? || '*' ORDER BY RANDOM()";
			args = new String[] { String.valueOf(stdClassNumber) };
		}
		else {
			query = "SELECT id FROM fragenkatalog WHERE Klasse GLOB '*' || ? || ',*' AND K_Nr GLOB ? || '*' ORDER BY RANDOM()";
			args = new String[] { stdClass, String.valueOf(stdClassNumber) };
		}

		List<Integer> list = new ArrayList<Integer>();
		Cursor c = mDb.rawQuery(query, args);
		// The cursor starts before the first row, so move(1) steps to each row in turn and returns
		// false once past the last one.
		while (c.move(1)) {
			list.add(c.getInt(0));
		}
		c.close();
		return list;
	}
	
	/**
	 * Liefert die Punktgrenze zum Bestehen
	 * @param studentclass Klassen des Schülers
	 * @param questionClass Klasse der Fragen
	 * @param specialPoints erweiterte Auswahl
	 * @return Punktgrenze
	 */
	public static int getPassPoints(String studentclass, String questionClass, boolean specialPoints) {
		// The result is 10 unless one of the cases below applies. For question class "C", a
		// student class containing "B" and no special points, it is 13, and with special points it
		// stays 10. For "Mofa" it is 7, and for any other class with special points it is 6.
		// questionClass must not be null.
		int points = 10;
		if (
				questionClass.equals("C") || 
				questionClass.equals("C1") || 
				questionClass.equals("CE") || 
				questionClass.equals("D") 
			||
				questionClass.equals("D1")
			) {
			if (studentclass.contains("B") && !specialPoints)
				points = 13;
		}
		else if (questionClass.equals("Mofa"))
			points = 7;
		else if (specialPoints)
			points = 6;
		return points;
	}
	
	public static int getPassPointsExam(String studentClass) {
		// "C", "CE" or "D1" give 10, "Mofa" gives 7, and anything else, such as "B", gives 6.
		int points = 6;
		
		if (studentClass.equals("C") || 
			studentClass.equals("C1") || 
			studentClass.equals("CE") || 
			studentClass.equals("D") || 
			studentClass.equals("D1"))
			points = 10;
		else if (studentClass.equals("Mofa"))
			points = 7;
		return points;
	}	
	
	/**
	 * Generiert eine Prüfung aus den Fragen aller angegebenen Klassen
	 * @param stdClass Kommagetrennte Liste von Klassen
	 * @param specialPoints Wird für die erste Klasse an die Fragenauswahl übergeben
	 * @return Liste von Fragen
	 */
	public static Answer[] GenerateExam(String stdClass, boolean specialPoints) {
		// For "B, C", class "B" is filled by generateListOfQuestions with specialPoints, and class
		// "C" is filled by generateListOfExamQuestions. The lists are joined in that order.
		String[] stdClasses = stdClass.split(",");
		ArrayList<Answer> questions = new ArrayList<>();
		Answer[] questions_temp = generateListOfQuestions(stdClasses[0].trim(), specialPoints);
		for (Answer element : questions_temp)
			questions.add(element);
		
		for (int j = 1; j < stdClasses.length; j++) {
			questions_temp = generateListOfExamQuestions(stdClasses[j].trim());

			for (Answer element : questions_temp)
				questions.add(element);
		}
		
		Answer[] result = new Answer[questions.size()];
		questions.toArray(result);
		return result;
	}
	
	/**
	 * The array is sized from getCount, and one Answer is made per row. The second Answer argument
	 * counts from 1 within this list only, so in GenerateExam it restarts for each class.
	 */
	private static Answer[] getQuestionList(String query, String studentClass) {
		Cursor c = mDb.rawQuery(query, null);
		
		Answer[] results = new Answer[c.getCount()];
		int j = 0;
		while (c.moveToNext()) {
			int id = c.getInt(c.getColumnIndex("id"));
			String klasse = c.getString(c.getColumnIndex("Klasse"));
			int number = c.getInt(c.getColumnIndex("F_Nr"));
			String catnr = c.getString(c.getColumnIndex("K_Nr"));
			String frage = c.getString(c.getColumnIndex("Frage"));
			String bild = c.getString(c.getColumnIndex("Bild"));
			String vortext = c.getString(c.getColumnIndex("Vortext"));
			
			boolean rf1;
			// A correct flag is true only when the column holds exactly 1, while the picture and
			// video flags below accept any non-zero value.
			if (c.getInt(c.getColumnIndex("R_F_1")) == 1)
				rf1 = true;
			else
				rf1 = false;
			
			String antwort1 = c.getString(c.getColumnIndex("Antwort_1"));
			
			boolean rf2;
			if (c.getInt(c.getColumnIndex("R_F_2")) == 1)
				rf2 = true;
			else
				rf2 = false;			
			
			String antwort2 = c.getString(c.getColumnIndex("Antwort_2"));
			
			boolean rf3;
			if (c.getInt(c.getColumnIndex("R_F_3")) == 1)
				rf3 = true;
			else
				rf3 = false;			
			
			String antwort3 = c.getString(c.getColumnIndex("Antwort_3"));
			int punkte = c.getInt(c.getColumnIndex("Punkte"));
			
			boolean textantwort;
			if (c.getInt(c.getColumnIndex("Textantwort")) == 1)
				textantwort = true;
			else
				textantwort = false;			
			
			String vordertext = c.getString(c.getColumnIndex("Vordertext"));
			String textwert1 = c.getString(c.getColumnIndex("Textwert1"));
			String mitteltext = c.getString(c.getColumnIndex("Mitteltext"));
			String textwert2 = c.getString(c.getColumnIndex("Textwert2"));
			String hintertext = c.getString(c.getColumnIndex("Hintertext"));
			String pictureText = c.getString(c.getColumnIndex("Bilduntertext"));
			
			boolean pictureExists;
			if (c.getInt(c.getColumnIndex("Bildvorhanden")) != 0)
				pictureExists = true;
			else
				pictureExists = false;
			
			boolean videoExists;
			if (c.getInt(c.getColumnIndex("Filmvorhanden")) != 0)
				videoExists = true;
			else
				videoExists = false;
			
			// A non-null studentClass replaces the row's Klasse column as the question's class.
			Question question = new Question(id, catnr, studentClass != null ? studentClass : klasse, number, frage, bild, vortext, rf1, antwort1, rf2, antwort2, rf3, antwort3, textantwort, vordertext, textwert1, mitteltext, textwert2, hintertext, punkte, pictureText, pictureExists, videoExists);
			results[j] = new Answer(question, j + 1);
			j++;
		}
		c.close();		
		
		return results;
	}
	
	/**
	 * Generiert eine Liste mit Fragen
	 * @param stdClass Klasse in der die Frage auftreten soll
	 * @param specialPoints Wird an die Fragenauswahl übergeben
	 * @return Liste von Fragen
	 */
	public static Answer[] generateListOfQuestions(String stdClass, boolean specialPoints) {
		// clsQuery.Exercise supplies the SQL, and getQuestionList runs it and tags each question
		// with stdClass.
		String query = clsQuery.Exercise(stdClass, specialPoints);
		return getQuestionList(query, stdClass);
	}	
	
	/**
	 * Generiert eine Liste mit Fragen
	 * @param stdClass Klasse in der die Frage auftreten soll
	 * @return Liste von Fragen
	 */
	public static Answer[] generateListOfExamQuestions(String stdClass) {
		String query = clsQuery.Exam(stdClass);
		return getQuestionList(query, stdClass);
	}
	
	/**
	 * Liest eine Frage aus der Datenbank
	 * @param questionID Nummer der Frage
	 * @return Frage
	 */
	public static Question getQuestionByID(int questionID) {
		String query = "SELECT * FROM fragenkatalog WHERE id = " + questionID;
		// A null class keeps each row's own Klasse. With no matching id the array is empty and
		// null is returned.
		Answer[] result = getQuestionList(query, null);
		if (result != null && result.length > 0)
			return result[0].question;
		return null;
	}
	
	public static class ProgressStatus {
		public int numCorrect;
		public int numTried;
		
		public ProgressStatus(int numCorrect, int numTried) {
			this.numCorrect = numCorrect;
			this.numTried = numTried;
		}
		
		@Override
		public String toString() {
			// For example, 7 correct of 12 tries prints "7/12".
			return String.format("%d/%d", numCorrect, numTried);
		}
	}

	public static class ExerciseResult {
		public int StudentID;
		public String ExerciseClass;
		public boolean Correct;
		public int FailPoints;
		public int AllowedFailPoints;
		public int TotalPoints;
		public Date ExerciseDate;
		
		public ExerciseResult(int StudentID, String ExerciseClass, boolean Correct, int FailPoints, int AllowedFailPoints, int TotalPoints, Date ExerciseDate) {
			this.StudentID = StudentID;
			this.ExerciseClass = ExerciseClass;
			this.Correct = Correct;
			this.FailPoints = FailPoints;
			this.AllowedFailPoints = AllowedFailPoints;
			this.TotalPoints = TotalPoints;
			// A null date is replaced by the current time.
			this.ExerciseDate = ExerciseDate == null ? new Date() : ExerciseDate;
		}
		
		public int getCorrectPoints() {
			// For TotalPoints 110 and FailPoints 8, this gives 102.
			return this.TotalPoints - this.FailPoints;
		}
		
		public int getAdjustedFailPoints() {
			// This adds FailPoints back to TotalPoints minus FailPoints, so with 110 and 8 it
			// returns 110, the same as TotalPoints.
			return this.FailPoints + getCorrectPoints();
		}
		
		public int getAdjustedCorrectPoints() {
			return this.FailPoints + getCorrectPoints();
		}
		
		public int getNeededPoints() {
			// For TotalPoints 110 and AllowedFailPoints 10, this gives 100.
			return this.TotalPoints - this.AllowedFailPoints;
		}
	}
	
	public static ProgressStatus getExamStatus(int studentID) {
		
		// Because of GROUP BY, a student with no exam rows gets no result row, and the method then
		// returns 0/0.
		String query = "SELECT SUM(Correct) AS numCorrect, COUNT(*) AS numTried FROM ExamStatus WHERE StudentID = ? GROUP BY StudentID";
		
		Cursor c = null;
		try {
			c = mDb.rawQuery(query, new String[] { "" + studentID });
			if(c.moveToFirst()) {
				return new ProgressStatus(c.getInt(0), c.getInt(1));
			}
		}
		finally {
			if (c != null)
				c.close();
		}
		return new ProgressStatus(0, 0);
	}
	
	public static void saveExamResult(ExerciseResult eResult) {
		// Correct is stored as 1 or 0, and no Date value is passed with the insert.
		mDb.execSQL("INSERT INTO ExamStatus (StudentID, Correct, TotalPoints, FailPoints, AllowedFailPoints) VALUES (?, ?, ?, ?, ?)", 
					new Object[] { 
						eResult.StudentID,							
						(eResult.Correct ? 1 : 0),
						eResult.TotalPoints,
						eResult.FailPoints,
						eResult.AllowedFailPoints
				});
	}

	public static List<ExerciseResult> getExamStatistics(int studentID) {
		
		String query = "SELECT Correct, TotalPoints, FailPoints, AllowedFailPoints, Date FROM ExamStatus WHERE StudentID = ? ORDER BY Date DESC";
		Cursor c = null;
		List<ExerciseResult> results = new ArrayList<>();
		try {
			c = mDb.rawQuery(query, new String[] { "" + studentID });
			// A row whose Date text does not parse as "yyyy-MM-dd HH:mm:ss" is printed and left
			// out, so the list can be shorter than the table. ExerciseClass is set to "".
			while (c.move(1)) {
				try {
					results.add(new ExerciseResult(
									studentID,
									"",
									((c.getInt(c.getColumnIndex("Correct")) != 0) ? true : false),
									c.getInt(c.getColumnIndex("FailPoints")),
									c.getInt(c.getColumnIndex("AllowedFailPoints")),
									c.getInt(c.getColumnIndex("TotalPoints")), 
									new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(c.getString(c.getColumnIndex("Date")))
								)
							);
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}
		finally {
			if (c != null) { 
				c.close();
			}
		}
		return results;
	}
	
	public static int getBrokenPracticeStatusForClass(int studentID, String studentClass) {
		// Each topic's percentage is the count of questions practised at least twice, times 100,
		// divided by that topic's catalogue count, capped at 100. The sum is divided by the number
		// of catalogue topics, so topics never practised count as 0. For example, 10 of 20 gives
		// 50, plus 0 for a second topic, and 50 / 2 gives 25.
		Map<String, Integer> s = getPracticeStatusForClasses(studentID, studentClass, false);
		Map<String, Integer> totalQs = Exam.getNumberOfQuestionsPerClass(studentClass);
		
		int numTopics = totalQs.size();
				
		int totalProgress = 0;
		for (String topicNr : s.keySet()) {
			int p = 0;
			Integer denom = totalQs.get(topicNr);
			// A topic with no catalogue count, or a count of 0, adds 0.
			if (denom != null && denom != 0)
				p = (s.get(topicNr) * 100) / denom;
			
			if (p > 100)
				p = 100;
			
			totalProgress += p;
		}
		
		return numTopics == 0 ? 0 : totalProgress / numTopics;
	}
	
	public static Map<String, Integer> getPracticeStatusForClasses(int studentID, String studentClasses, boolean countBasis) {
		
		StringBuilder classesSql = new StringBuilder();
		List<String> args = new ArrayList<>();
		args.add("" + studentID);
		
		if (studentClasses == null)
			studentClasses = "";
		
		// There is one placeholder and one argument per comma-separated class. Splitting "" yields
		// one empty entry, so the IN list always holds at least one "?". For example, "B, C" gives
		// "?,?" with arguments id, "B" and "C".
		String[] scArray = studentClasses.split(",");
		
		for (String scClass : scArray) {
			classesSql.append("?").append(",");
			args.add(scClass.trim());
		}
		
		if (classesSql.length() > 0)
			classesSql.deleteCharAt(classesSql.length() - 1);

		Hashtable<String, Integer> result = new Hashtable<String, Integer>();
		
		String query = "SELECT SUBSTR(ClassNr, 1, 4) AS K_Nr, COUNT(*) AS Cnt FROM (SELECT ClassNr, COUNT(*) AS Cnt FROM PracticeStatus WHERE StudentID = ? AND ";
		// countBasis also counts rows stored with an empty Class, which the save methods write
		// when the class is null.
		if (countBasis)
			query += "(Class = '' OR Class IN (" + classesSql + "))";
		else
			query += "Class IN (" + classesSql + ")";
		
		// The inner query keeps only questions with at least two PracticeStatus rows. The outer
		// query counts those questions per first four characters of ClassNr.
		query += " GROUP BY QuestionID HAVING Cnt >= 2)";
		query += " GROUP BY K_Nr";

		Cursor c = null;
		try {
			c = mDb.rawQuery(query, args.toArray(new String[0]));

			while (c.move(1))
				result.put(c.getString(0), c.getInt(1));
		}
		finally {
			if (c != null) {
				c.close();
			}
		}
		
		return result;
	}
	
	public static JSONObject getStudyProgressForClass(int studentID, String studentClass) {
		JSONObject result = new JSONObject();
		
		if (studentClass == null)
			studentClass = "";
		
		// The third character of ClassNr is the category. For a row saved with ClassNr "2_5_" it
		// is "5". The result has the shape {category: {questionID: count}}, and a null class
		// matches rows stored with "".
		String query = "SELECT SUBSTR(ClassNr, 3, 1) AS ClassNr, COUNT(*) AS Cnt, QuestionID FROM PracticeStatus WHERE StudentID = ? AND Class = ? GROUP BY QuestionID";

		Cursor c = null;
		Map<String, JSONObject> catProgress = new Hashtable<>();
		try {
			c = mDb.rawQuery(query, new String[] { "" + studentID, studentClass });

			while (c.move(1)) {
				String cat = c.getString(0);
				Integer count = c.getInt(1);
				Integer questionID = c.getInt(2);
				if (!catProgress.containsKey(cat))
					catProgress.put(cat, new JSONObject());
				catProgress.get(cat).put("" + questionID, count);
			}
			
			for (String key : catProgress.keySet())
				result.put(key, catProgress.get(key));
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		finally {
			if (c != null) 
				c.close();
		}
		return result;
	}
	
	public static Map<String, Integer> getNumberOfQuestionsPerClass(String studentClass) {
		String query = "SELECT SUBSTR(K_Nr, 1, 4) AS K_Nr, COUNT(*) AS Cnt FROM fragenkatalog ";
		String[] args = null;
		// Without a class, every catalogue number starting with "1_" is counted. With a class,
		// only numbers matching "2_*_*" whose Klasse lists that class followed by a comma are
		// counted. Keys are the first four characters, the same form as
		// getPracticeStatusForClasses uses.
		if (studentClass == null || studentClass.equals(""))
			query += "WHERE K_Nr GLOB '1_*' GROUP BY K_Nr";
		else {
			query += "WHERE K_Nr GLOB '2_*_*' AND Klasse GLOB '*' || ? || ',*' GROUP BY K_Nr";
			args = new String[] { studentClass };
		}
		
		Map<String, Integer> result = new Hashtable<>();
		Cursor c = null;
		try {
			c = mDb.rawQuery(query, args);		

			while (c.move(1)) {
				result.put(c.getString(0), c.getInt(1));
			}		
		}
		finally {
			if (c != null) 
				c.close();
		}
		return result;
	}
	
	static int getNumberOfCorrectPracticeAnswers(int studentID, String studentClass, String studentClassNumber) {
		
		Map<String, Integer> practiceResult = getPracticeStatusForClasses(studentID, studentClass, false);

		// studentClassNumber must be in that four-character key form; a topic with no questions
		// practised twice returns 0.
		Integer result = practiceResult.get(studentClassNumber);
		
		return result != null ? result : 0;
	}
	
	public static void saveExerciseResult(ExerciseResult eResult) {
		mDb.execSQL("INSERT INTO ExerciseStatus (StudentID, Class, Correct, TotalPoints, FailPoints, AllowedFailPoints) VALUES (?, ?, ?, ?, ?, ?)", 
					new Object[] { 
						eResult.StudentID,
						eResult.ExerciseClass,
						(!eResult.Correct ? 0 : 1),
						eResult.TotalPoints,
						eResult.FailPoints,
						eResult.AllowedFailPoints
				});
	}

	/**
	 * studentClasses must not be null. Both branches build one placeholder per class, for example
	 * "B" gives "?" and "B,C" gives "?, ?".
	 */
	public static ProgressStatus getExerciseStatus(int studentID, String studentClasses) {
		
		StringBuilder classesSql = new StringBuilder();
		List<String> args = new ArrayList<>();
		args.add(String.valueOf(studentID));
		if (!studentClasses.contains(",")) {
			classesSql.append("?");
			args.add(studentClasses.trim());
		}
		else {
			String[] scArray = studentClasses.split(",");
			
			classesSql.append("?");
			args.add(scArray[0].trim());
			for (int i = 1; i < scArray.length; i++) {
				classesSql.append(", ?");
				args.add(scArray[i].trim());
			}
		}
		
		// Without GROUP BY, the aggregate returns one row even when nothing matches, and SUM is
		// then NULL.
		String query = "SELECT SUM(Correct) AS numCorrect, COUNT(*) AS numTried FROM ExerciseStatus WHERE StudentID = ? AND Class IN ("+ classesSql +")";
		Cursor c = null;
		try {
			c = mDb.rawQuery(query, args.toArray(new String[0]));
			if (c.moveToFirst()) {
				return new ProgressStatus(c.getInt(0), c.getInt(1));
			}
		}
		finally {
			if (c != null) { 
				c.close();
			}
		}
		
		return new ProgressStatus(0, 0);
	}
		
	public static List<ExerciseResult> getExerciseStatistics(int studentID, String className) {
		
		StringBuilder sbQuery = new StringBuilder("SELECT Correct, TotalPoints, FailPoints, AllowedFailPoints, Date FROM ExerciseStatus WHERE StudentID = ? ");
		String[] args;
		// A null className reads every class, and each result then carries a null ExerciseClass.
		if (className != null) {
			sbQuery.append(" AND Class = ?");
			args = new String[] { String.valueOf(studentID), className };
		}
		else
			args = new String[] { String.valueOf(studentID) };
		
		sbQuery.append(" ORDER BY Date DESC");
		String query = sbQuery.toString();
		
		Cursor c = null;
		List<ExerciseResult> exerciseResults = new ArrayList<>();
		try {
			c = mDb.rawQuery(query, args);
			while (c.move(1)) {
				try {
					exerciseResults.add(new ExerciseResult(
							studentID,
							className,
							((c.getInt(c.getColumnIndex("Correct")) != 0) ? true : false),
							c.getInt(c.getColumnIndex("FailPoints")),
							c.getInt(c.getColumnIndex("AllowedFailPoints")),
							c.getInt(c.getColumnIndex("TotalPoints")), 
							new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(c.getString(c.getColumnIndex("Date")))));
					} catch (ParseException e) {
						e.printStackTrace();
					}
			}
		}
		finally {
			if (c != null) { 
				c.close();
			}
		}

		return exerciseResults;
	}

	public static void saveExerciseProgress(int studentID, String studentClass, String studentCategoryNr, JSONObject jsonObject) {
		// A null class gives the prefix "1_", otherwise "2_", so class "B" with category "3" gives
		// "2_3_".
		String classNr = ((studentClass == null) ? "1_" : "2_") + studentCategoryNr + "_";

		if (studentClass == null)
			studentClass = "";
		
		SQLiteDatabase d = mDb.getWritableDatabase();

		try {
			// The object must hold "q", mapping question-ID strings to times answered. A missing
			// "q" is printed, and nothing is written. A key that is not a number throws
			// NumberFormatException.
			JSONObject q = jsonObject.getJSONObject("q");
			
			mDb.getWritableDatabase().beginTransaction();
			Iterator<String> keys = q.keys();
			while (keys.hasNext()) {
				String k = keys.next();
				int questionID = Integer.parseInt(k); 
				int times = q.getInt(k);
				
				// Existing rows are deleted first so the stored count becomes exactly times. A
				// count of 0 only deletes.
				d.execSQL("DELETE FROM PracticeStatus WHERE StudentID = ? AND QuestionID = ? AND Class = ? AND ClassNr = ?", new Object[] { studentID, questionID, studentClass, classNr } );
				for (int i = 0; i < times; i++) {
					d.execSQL("INSERT INTO PracticeStatus (StudentID, QuestionID, Class, ClassNr) VALUES (?, ?, ?, ?)", new Object[] { studentID, questionID, studentClass, classNr } );
				}					
			}
			d.setTransactionSuccessful();
			d.endTransaction();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public static void savePracticeResult(int studentID, int questionID, String studentClass, String studentCategoryNr, boolean answerCorrect) {
		
		if (studentClass == null)
			studentClass = "";
				
		String sql = "";
		
		// A correct answer adds one row, raising the question's count by one. A wrong answer
		// deletes all matching rows, resetting the count to zero. studentCategoryNr is written and
		// matched as ClassNr unchanged.
		if (answerCorrect)
			sql = "INSERT INTO PracticeStatus (StudentID, QuestionID, Class, ClassNr) VALUES (?, ?, ?, ?)";
		else
			sql = "DELETE FROM PracticeStatus WHERE StudentID = ? AND QuestionID = ? AND Class = ? AND ClassNr = ?";

		mDb.execSQL(sql, new Object[] { studentID, questionID, studentClass, studentCategoryNr });
	}	
}
