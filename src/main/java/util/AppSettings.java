/*
 * Stores the student's profile and three feature switches in one private SharedPreferences file,
 * which it opens through the application context from FuxxStudApp. saveStudent and getStudent use
 * the same seven keys, so a saved Student reads back field for field. Every write uses commit(),
 * which blocks until the data is written to disk.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;

import de.galtalio.fuxx_student.FuxxStudApp;

public class AppSettings {
	private static final String SETTINGS_NAME = "AppSettings";
	
	public static SharedPreferences getPrefs() {
		return FuxxStudApp.getContext().getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
	}
	
	/**
	 * All seven fields go into one editor, so a single commit writes them together.
	 */
	public static void saveStudent(Student s) {
		getPrefs().edit()
			.putInt("studentID", s.id)
			.putString("firstName", s.firstName)
			.putString("lastName", s.lastName)
			.putString("classes", s.classes)
			.putString("license", s.drivingLicense)
			.putString("password", s.password)
			.putInt("teacherId", s.teacherId)
			.commit();
	}
	
	/**
	 * A new Student is built on every call. Keys that were never saved give defaults: on a fresh
	 * install this returns id -1, teacherId -1 and empty strings.
	 */
	public static Student getStudent() {
		SharedPreferences prefs = getPrefs();
		Student s = new Student();
		s.id = prefs.getInt("studentID", -1);
		s.firstName = prefs.getString("firstName", "");
		s.lastName = prefs.getString("lastName", "");
		s.classes = prefs.getString("classes", "");
		s.drivingLicense = prefs.getString("license", "");
		s.password = prefs.getString("password", "");
		s.teacherId = prefs.getInt("teacherId", -1);
		return s;
	}
	
	public static void setRoutesEnabled(boolean enabled) {
		getPrefs().edit().putBoolean("routesEnabled", enabled).commit();
	}
	
	/**
	 * Each feature flag reads as false until its setter has been called.
	 */
	public static boolean getRoutesEnabled() {
		return getPrefs().getBoolean("routesEnabled", false);
	}
	
	public static void setCalendarEnabled(boolean enabled) {
		getPrefs().edit().putBoolean("calendarEnabled", enabled).commit();
	}
	
	public static boolean getCalendarEnabled() {
		return getPrefs().getBoolean("calendarEnabled", false);
	}
	
	public static void setLearningEnabled(boolean enabled) {
		getPrefs().edit().putBoolean("learningEnabled", enabled).commit();
	}
	
	public static boolean getLearningEnabled() {
		return getPrefs().getBoolean("learningEnabled", false);
	}
}
