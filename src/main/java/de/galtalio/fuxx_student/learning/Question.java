package de.galtalio.fuxx_student.learning;

import java.util.Random;

/**
 * Built from one catalogue row, with the three answers shuffled once at construction.
 */
public class Question {
// ATTRIBUTE
	public final int ID;
	/**
	 * Führerscheinklasse
	 */
	public final String Class;
	/** 
	 * gibt an, in welcher Kategorie die Frage vorkommt
	 */
	public final String CatNr;
	/** 
	 * Frage Nr. innerhalb seiner Kategorie
	 */
	public final int QuestionNumber;
	/** 
	 * Fragentext
	 */
	public final String Text;
	/** 
	 * Bildname
	 */
	public final String Picture;
	/**
	 * Optionaler Einleitungstext
	 */
	public final String Intro;
	/** 
	 * Antworten 
	 */
	public final String[] Answer;
	/** 
	 * Antwortsstatus richtig/falsch
	 */
	public final Boolean[] Correct;
	/** 
	 * Ob es eine Textantwort ist
	 */
	public final Boolean TextAnswer;
	/** 
	 * Vortext einer Antwort
	 */
	public final String BeforeText;
	/** 
	 * Mitteltext einer Antwort
	 */
	public final String MiddleText;
	/** 
	 * Haupttext einer Antwort
	 */
	public final String[] TextValue;
	/** 
	 * Hintertext einer Antwort
	 */
	public final String AfterText;
	/** 
	 * Möglich erreichte Punkte
	 */
	public final int Point;
	/** 
	 * Bilduntertext
	 */
	public final String PictureText;
	/** 
	 * Ob die Bilddatei vorhanden ist
	 */
	public final boolean PictureExists;
	
	/** 
	 * Ob die Videodatei vorhanden ist
	 */
	public final boolean VideoExists;
	
//	KONSTRUKTOR
	/**
	 * 
	 * @param id Frage ID
	 * @param klasse Klasse Fragestellung
	 * @param kategorie Kategoriebezeichnung innerhalb einer Klasse
	 * @param nummerIKategorie Nummer der Fragestellung innerhalb der Kategorie
	 * @param frage Fragetext
	 * @param bilddatei Bildname
	 * @param einleitung Einleitungstext
	 * @param status1 Status für Antwort 1
	 * @param text1 Text für Antwort 1
	 * @param status2 Status für Antwort 2
	 * @param text2 Text für Antwort 2
	 * @param status3 Status für Antwort 3
	 * @param text3 Text für Antwort 3
	 * @param abfragetyp Abfragetyp (Textabfrage oder Auswahlabfrage)
	 * @param vortext1 Vortext
	 * @param haupttext1 Haupttext 1
	 * @param mitteltext1 Mitteltext
	 * @param haupttext2 Haupttext 2
	 * @param hintertext1 Hintertext
	 * @param fragePunkt erzielbare Punkte für Fragestellung 
	 * @param pictureText Bilduntertext
	 * @param pictureExists Existiert eine Bilddatei zu der Frage
	 * @param videoExists Existiert eine Videodatei zu der Frage
	 */
	public Question(int id, String kategorie, String klasse, int nummerIKategorie,
			   String frage, String bilddatei, String einleitung,
			   boolean status1, String text1, 
			   boolean status2, String text2, 
			   boolean status3, String text3, 
			   boolean abfragetyp, String vortext1, String haupttext1, String mitteltext1, String haupttext2 , String hintertext1,
			   int fragePunkt,
			   String pictureText,
			   boolean pictureExists, boolean videoExists
			   ) 
	{
		// ID
		this.ID = id;
		// Klasse
		this.Class = klasse;
		// Nr
		this.CatNr = kategorie;
		// F_Nr
		this.QuestionNumber = nummerIKategorie;
		// Frage
		this.Text = frage;
		// Bild
		this.Picture = bilddatei;
        // Einleitung
		this.Intro = einleitung;
		// Antworten
		this.Answer = new String[3];
		// RF
		this.Correct = new Boolean[3];
		// Holds the first and second main text, stored below.
		this.TextValue = new String[2];
		// Antworten in zufälliger Reihenfolge anordnen
		Random r = new Random();
		// index2 is redrawn until it differs from index1. Both lie in 0..2.
		int index1 = r.nextInt(3);
		int index2 = r.nextInt(3);
		while (index2 == index1)
			index2 = r.nextInt(3);
		
		Correct[index1] = status1;
		Correct[index2] = status2;
		// The three indices sum to 0+1+2 = 3, so the remaining slot is 3 - index1 - index2; e.g. 2
		// and 0 leave 1.
		Correct[3 - index1 - index2] = status3;
		
		// Uses the same indices as Correct, so each answer text keeps its own status.
		Answer[index1] = text1;
		Answer[index2] = text2;
		Answer[3 - index1 - index2] = text3;
		
		// Answer
		this.TextAnswer = abfragetyp;
		// Vortext
		this.BeforeText = vortext1;
		// MittelText
		this.MiddleText = mitteltext1;
		// Hauptext
		this.TextValue[0] = haupttext1;
		this.TextValue[1] = haupttext2;
		// Hintertext
		this.AfterText = hintertext1;
		// Punkte
		this.Point = fragePunkt;
		// Bildeschreibung
		this.PictureText = pictureText;
		// BildVorhanden
		this.PictureExists = pictureExists;
		// FilmVorhanen
		this.VideoExists = videoExists;
	}
}
