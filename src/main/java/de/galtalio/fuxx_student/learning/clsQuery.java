/*
 * Builds SQLite query strings that draw a random set of questions from the fragenkatalog table for
 * practice sheets and exams. Each string is one outer SELECT whose WHERE clause ORs together many
 * "id IN (subquery)" terms, and each subquery picks a fixed number of random ids for one
 * combination of k_nr pattern, klasse, picture presence (bild) and punkte. Exercise is the entry
 * point for practice sheets and hands off to one of four private builders by klasse and the
 * erweiterung flag. Exam builds only the 2_*_? section. Some builders also make fresh Random draws
 * between alternative subquery groups; each alternative yields the same question count and point
 * total. No state is kept between calls, and the strings are only returned, never run here.
 */
package de.galtalio.fuxx_student.learning;

import java.util.Random;

/**
 * All members are static and there are no fields, so calls do not affect each other and the class
 * needs no instance.
 */
public class clsQuery {

	/**
	 * Builds the default practice sheet for classes other than C, C1, CE, D, D1 and Mofa. At most
	 * 30 questions worth 107 points are drawn: 8 from 1_1 (32 points), 6 from 1_2 (21), 3 from 1_3
	 * (15), 2 from 1_4 (6), 1 from 1_5 (3) and 10 from 2_* (30).
	 */
	private static String Aersterwert(String klasse){
		// In GLOB the underscore is literal, ? matches exactly one character, * matches any run,
		// and matching is case sensitive. So '1_1_?' accepts 1_1_7 but not 1_1_12. The klasse
		// pattern '*'+klasse+',*' only requires klasse followed directly by a comma somewhere in
		// the column. A row whose bild is NULL matches neither bild = '' nor bild != '', so only
		// subqueries without a bild filter can pick it.
		String sQuery = "SELECT * FROM fragenkatalog WHERE "
	               + "    id IN (SELECT id FROM fragenkatalog where k_nr GLOB '1_1_?' and klasse GLOB '*"+klasse+",*' and bild != '' and punkte = 4  and textantwort = 0 ORDER BY random() limit 2)"
	               + " OR id IN (SELECT id FROM fragenkatalog where k_nr GLOB '1_1_?' and klasse GLOB '*"+klasse+",*' and bild !='' and punkte = 5  and textantwort = 0 ORDER BY random() limit 1)"
	               + " OR id IN (SELECT id FROM fragenkatalog where k_nr GLOB '1_1_?' and klasse GLOB '*"+klasse+",*' and bild !='' and punkte = 3  and textantwort = 0 ORDER BY random() limit 1)"
	               + " OR id IN (SELECT id FROM fragenkatalog where k_nr GLOB '1_1_?' and klasse GLOB '*"+klasse+",*' and bild ='' and punkte = 4  and textantwort = 0 ORDER BY random() limit 2 )"
	               + " OR id IN (SELECT id FROM fragenkatalog where k_nr GLOB '1_1_?' and klasse GLOB '*"+klasse+",*' and bild ='' and punkte = 5  and textantwort = 0 ORDER BY random() limit 1)"
	               + " OR id IN (SELECT id FROM fragenkatalog where k_nr GLOB '1_1_?' and klasse GLOB '*"+klasse+",*' and bild ='' and punkte = 3  and textantwort = 0 ORDER BY random() limit 1)"
	               + " OR id IN (SELECT id FROM fragenkatalog where k_nr GLOB '1_2_?' and klasse GLOB '*"+klasse+",*' and bild !='' and punkte = 3  and textantwort = 0 ORDER BY random()  limit 1)"
	               + " OR id IN (SELECT id FROM fragenkatalog where k_nr GLOB '1_2_?' and klasse GLOB '*"+klasse+",*' and bild ='' and punkte = 3  and textantwort = 0 ORDER BY random() limit 1)"
	               + " OR id IN (SELECT id FROM fragenkatalog where k_nr GLOB '1_2_?' and klasse GLOB '*"+klasse+",*' and bild ='' and punkte = 2  and textantwort = 0 ORDER BY random() limit 1)"
	               + " OR id IN (SELECT id FROM fragenkatalog where k_nr GLOB '1_2_?' and klasse GLOB '*"+klasse+",*' and bild ='' and punkte = 4  and textantwort = 0 ORDER BY random() limit 2)"
	               + " OR id IN (SELECT id FROM fragenkatalog where k_nr GLOB '1_2_?' and klasse GLOB '*"+klasse+",*' and bild ='' and punkte = 5  and textantwort = 0 ORDER BY random() limit 1)"
	               + " OR id IN (SELECT id FROM fragenkatalog where k_nr GLOB '1_3_?' and klasse GLOB '*"+klasse+",*' and bild !='' and punkte = 5  and textantwort = 0 ORDER BY random() limit 1)"
	               + " OR id IN (SELECT id FROM fragenkatalog where k_nr GLOB '1_3_?' and klasse GLOB '*"+klasse+",*' and bild ='' and punkte = 5  and textantwort = 0 ORDER BY random() limit 2)";
					
		// A new unseeded Random is created on every call, so two calls normally produce different
		// query strings.
		Random rn = new Random();
		// nextInt(2) yields 0 or 1. Both branches add two 1_4 questions worth 6 points (2+4 or
		// 3+3), so the sheet total does not depend on the draw.
		int answer = rn.nextInt(2);
		if (answer == 0){
			// These terms, like all later ones, start with " OR" because the WHERE clause already
			// holds the 1_1 to 1_3 terms.
			sQuery += " OR id IN (SELECT id FROM fragenkatalog where k_nr GLOB '1_4_?' and klasse GLOB '*"+klasse+",*' and punkte = 2  and textantwort = 0 ORDER BY random() limit 1)"
					+ " OR id IN (SELECT id FROM fragenkatalog where k_nr GLOB '1_4_?' and klasse GLOB '*"+klasse+",*' and punkte = 4  and textantwort = 0 ORDER BY random() limit 1)";
		}else{
			sQuery += " OR id IN (SELECT id FROM fragenkatalog where k_nr GLOB '1_4_?' and klasse GLOB '*"+klasse+",*' and punkte = 3  and textantwort = 0 ORDER BY random() limit 2)";
		}			                    	
				
		// The trailing space after the last term does not change the SQL. The 1_4, 1_5 and 2_*
		// subqueries have no bild filter, so rows with any bild value, including NULL, can be
		// picked.
		sQuery += " OR id IN (SELECT id FROM fragenkatalog where k_nr GLOB '1_5_?' and klasse GLOB '*"+klasse+",*' and punkte = 3  and textantwort = 0 ORDER BY random() limit 1)"
				+ " OR id IN (SELECT id FROM fragenkatalog where k_nr GLOB '2_*_?' and klasse GLOB '*"+klasse+",*' and punkte = 2  and textantwort = 0 ORDER BY random() limit 3)"
				+ " OR id IN (SELECT id FROM fragenkatalog where k_nr GLOB '2_*_?' and klasse GLOB '*"+klasse+",*' and punkte = 3  and textantwort = 0 ORDER BY random() limit 4)"
				+ " OR id IN (SELECT id FROM fragenkatalog where k_nr GLOB '2_*_?' and klasse GLOB '*"+klasse+",*' and punkte = 4  and textantwort = 0 ORDER BY random() limit 3) ";
		
		// LIMIT only caps each subquery, so with too few matching rows the query returns fewer
		// questions instead of failing. The outer SELECT has no ORDER BY, so ORDER BY random()
		// only decides which ids are picked, not the order of the returned rows.
		return sQuery;
	}
	
	/**
	 * Builds the practice sheet used when erweiterung is true for classes outside the C/D group
	 * and Mofa. It draws at most 20 questions worth 69 points: 2+2 from 1_1 (16), 3 from 1_2 (10),
	 * 2 from 1_3 (10), 1 from 1_4 (3) and 10 from 2_* (30).
	 */
	private static String Aerwiterung(String klasse){
       // The WHERE clause is still empty here, so the first term appended below must not start
       // with OR, while every later term must.
       String sQuery = "SELECT * FROM fragenkatalog WHERE ";


       Random rn = new Random();
       // nextInt(2)+3 yields 3 or 4. Either branch gives two 1_1 picture questions worth 8 points
       // (4+4 or 5+3).
       int answer = rn.nextInt(2) + 3;
       if(answer == 3){
               sQuery += " id IN (SELECT id FROM fragenkatalog where k_nr GLOB '1_1_?' and klasse GLOB '*"+klasse+",*' and bild !='' and punkte = 4 and textantwort = 0 ORDER BY random() limit 2)";
       } else {
               sQuery += " id IN (SELECT id FROM fragenkatalog where k_nr GLOB '1_1_?' and klasse GLOB '*"+klasse+",*' and bild !='' and punkte = 5  and textantwort = 0 ORDER BY random() limit 1)"
                               + " OR id IN (SELECT id FROM fragenkatalog where k_nr GLOB '1_1_?' and klasse GLOB '*"+klasse+",*' and bild !='' and punkte = 3  and textantwort = 0 ORDER BY random() limit 1)";
       }

       // The second draw reuses the same Random and repeats the choice for 1_1 questions without a
       // picture, again two questions worth 8 points.
       answer = rn.nextInt(2) + 3;
       if(answer == 3){
               sQuery += " OR id IN (SELECT id FROM fragenkatalog where k_nr GLOB '1_1_?' and klasse GLOB '*"+klasse+",*' and bild ='' and punkte = 4 and textantwort = 0 ORDER BY random() limit 2)";
       } else {
               sQuery += " OR id IN (SELECT id FROM fragenkatalog where k_nr GLOB '1_1_?' and klasse GLOB '*"+klasse+",*' and bild ='' and punkte = 5  and textantwort = 0 ORDER BY random() limit 1)"
                               + " OR id IN (SELECT id FROM fragenkatalog where k_nr GLOB '1_1_?' and klasse GLOB '*"+klasse+",*' and bild ='' and punkte = 3  and textantwort = 0 ORDER BY random() limit 1)";
       }

       // nextInt(3)+1 yields 1, 2 or 3, so the else-if chain always adds one branch. Each branch
       // picks three 1_2 questions worth 10 points: 5+3+2, 4+4+2 or 3+4+3.
       answer = rn.nextInt(3) + 1;
       if(answer == 1){
               sQuery += " OR id IN (SELECT id FROM fragenkatalog where k_nr GLOB '1_2_?' and klasse GLOB '*"+klasse+",*' and bild !='' and punkte = 5  and textantwort = 0 ORDER BY random() limit 1)"
                               + " OR id IN (SELECT id FROM fragenkatalog where k_nr GLOB '1_2_?' and klasse GLOB '*"+klasse+",*' and bild ='' and punkte = 3  and textantwort = 0 ORDER BY random() limit 1)"
                               + " OR id IN (SELECT id FROM fragenkatalog where k_nr GLOB '1_2_?' and klasse GLOB '*"+klasse+",*' and bild ='' and punkte = 2  and textantwort = 0 ORDER BY random() limit 1)";
       } else if (answer == 2) {
               sQuery += " OR id IN (SELECT id FROM fragenkatalog where k_nr GLOB '1_2_?' and klasse GLOB '*"+klasse+",*' and bild !='' and punkte = 4  and textantwort = 0 ORDER BY random() limit 1)"
                               + " OR id IN (SELECT id FROM fragenkatalog where k_nr GLOB '1_2_?' and klasse GLOB '*"+klasse+",*' and bild ='' and punkte = 4  and textantwort = 0 ORDER BY random() limit 1)"
                               + " OR id IN (SELECT id FROM fragenkatalog where k_nr GLOB '1_2_?' and klasse GLOB '*"+klasse+",*' and bild ='' and punkte = 2  and textantwort = 0 ORDER BY random() limit 1)";
       } else if (answer == 3) {
               sQuery += " OR id IN (SELECT id FROM fragenkatalog where k_nr GLOB '1_2_?' and klasse GLOB '*"+klasse+",*' and bild !='' and punkte = 3  and textantwort = 0 ORDER BY random() limit 1)"
                               + " OR id IN (SELECT id FROM fragenkatalog where k_nr GLOB '1_2_?' and klasse GLOB '*"+klasse+",*' and bild ='' and punkte = 4  and textantwort = 0 ORDER BY random() limit 1)"
                               + " OR id IN (SELECT id FROM fragenkatalog where k_nr GLOB '1_2_?' and klasse GLOB '*"+klasse+",*' and bild ='' and punkte = 3  and textantwort = 0 ORDER BY random() limit 1)";
       }

       // This fixed tail differs from the default sheet: 1_3 and 1_4 have no bild filter, and 1_3
       // gives two 5-point questions.
       sQuery += " OR id IN (SELECT id FROM fragenkatalog where k_nr GLOB '1_3_?' and klasse GLOB '*"+klasse+",*' and punkte = 5  and textantwort = 0 ORDER BY random() limit 2)"
                       + " OR id IN (SELECT id FROM fragenkatalog where k_nr GLOB '1_4_?' and klasse GLOB '*"+klasse+",*' and punkte = 3 and textantwort = 0 ORDER BY random() limit 1)"
                       + " OR id IN (SELECT id FROM fragenkatalog where k_nr GLOB '2_*_?' and klasse GLOB '*"+klasse+",*' and punkte = 2 and textantwort = 0 ORDER BY random() limit 3)"
                       + " OR id IN (SELECT id FROM fragenkatalog where k_nr GLOB '2_*_?' and klasse GLOB '*"+klasse+",*' and punkte = 3 and textantwort = 0 ORDER BY random() limit 4)"
                       + " OR id IN (SELECT id FROM fragenkatalog where k_nr GLOB '2_*_?' and klasse GLOB '*"+klasse+",*' and punkte = 4 and textantwort = 0 ORDER BY random() limit 3)";

       return sQuery;
	}
	
	/**
	 * Builds the practice sheet for C, C1, CE, D and D1. The 1_x part matches Aerwiterung draw for
	 * draw, giving 10 questions worth 39 points. A class-specific 2_* block follows instead of the
	 * fixed 3/4/3 block.
	 */
	private static String CD(String klasse){
       String sQuery = "SELECT * FROM fragenkatalog WHERE ";


       Random rn = new Random();
       // Same 3-or-4 draw as in Aerwiterung: two 1_1 picture questions worth 8 points either way.
       int answer = rn.nextInt(2) + 3;
       if(answer == 3){
               sQuery += " id IN (SELECT id FROM fragenkatalog where k_nr GLOB '1_1_?' and klasse GLOB '*"+klasse+",*' and bild !='' and punkte = 4  and textantwort = 0 ORDER BY random() limit 2)";
       } else {
               sQuery += " id IN (SELECT id FROM fragenkatalog where k_nr GLOB '1_1_?' and klasse GLOB '*"+klasse+",*' and bild !='' and punkte = 5  and textantwort = 0 ORDER BY random() limit 1)"
                               + " OR id IN (SELECT id FROM fragenkatalog where k_nr GLOB '1_1_?' and klasse GLOB '*"+klasse+",*' and bild !='' and punkte = 3  and textantwort = 0 ORDER BY random() limit 1)";
       }

       // Two 1_1 questions without a picture, worth 8 points either way. The space before the
       // closing parenthesis in the else branch does not change the SQL.
       answer = rn.nextInt(2) + 3;
       if(answer == 3){
               sQuery += " OR id IN (SELECT id FROM fragenkatalog where k_nr GLOB '1_1_?' and klasse GLOB '*"+klasse+",*' and bild ='' and punkte = 4  and textantwort = 0 ORDER BY random() limit 2)";
       } else {
               sQuery += " OR id IN (SELECT id FROM fragenkatalog where k_nr GLOB '1_1_?' and klasse GLOB '*"+klasse+",*' and bild ='' and punkte = 5  and textantwort = 0 ORDER BY random() limit 1)"
                               + " OR id IN (SELECT id FROM fragenkatalog where k_nr GLOB '1_1_?' and klasse GLOB '*"+klasse+",*' and bild ='' and punkte = 3  and textantwort = 0 ORDER BY random() limit 1 )";
       }

       // All three outcomes of nextInt(3)+1 are covered, and each adds three 1_2 questions worth
       // 10 points.
       answer = rn.nextInt(3) + 1;
       if(answer == 1){
               sQuery += " OR id IN (SELECT id FROM fragenkatalog where k_nr GLOB '1_2_?' and klasse GLOB '*"+klasse+",*' and bild !='' and punkte = 5  and textantwort = 0 ORDER BY random() limit 1)"
                               + " OR id IN (SELECT id FROM fragenkatalog where k_nr GLOB '1_2_?' and klasse GLOB '*"+klasse+",*' and bild ='' and punkte = 3  and textantwort = 0 ORDER BY random() limit 1)"
                               + " OR id IN (SELECT id FROM fragenkatalog where k_nr GLOB '1_2_?' and klasse GLOB '*"+klasse+",*' and bild ='' and punkte = 2  and textantwort = 0 ORDER BY random() limit 1)";
       } else if (answer == 2) {
               sQuery += " OR id IN (SELECT id FROM fragenkatalog where k_nr GLOB '1_2_?' and klasse GLOB '*"+klasse+",*' and bild !='' and punkte = 4  and textantwort = 0 ORDER BY random() limit 1)"
                               + " OR id IN (SELECT id FROM fragenkatalog where k_nr GLOB '1_2_?' and klasse GLOB '*"+klasse+",*' and bild ='' and punkte = 4  and textantwort = 0 ORDER BY random() limit 1)"
                               + " OR id IN (SELECT id FROM fragenkatalog where k_nr GLOB '1_2_?' and klasse GLOB '*"+klasse+",*' and bild ='' and punkte = 2  and textantwort = 0 ORDER BY random() limit 1)";
       } else if (answer == 3) {
               sQuery += " OR id IN (SELECT id FROM fragenkatalog where k_nr GLOB '1_2_?' and klasse GLOB '*"+klasse+",*' and bild !='' and punkte = 3  and textantwort = 0 ORDER BY random() limit 1)"
                               + " OR id IN (SELECT id FROM fragenkatalog where k_nr GLOB '1_2_?' and klasse GLOB '*"+klasse+",*' and bild ='' and punkte = 4  and textantwort = 0 ORDER BY random() limit 1)"
                               + " OR id IN (SELECT id FROM fragenkatalog where k_nr GLOB '1_2_?' and klasse GLOB '*"+klasse+",*' and bild ='' and punkte = 3  and textantwort = 0 ORDER BY random() limit 1)";
       }

       // This is the last term that is always added. If klasse matches none of the five names
       // below, the query ends here with no 2_* questions.
       sQuery += " OR id IN (SELECT id FROM fragenkatalog where k_nr GLOB '1_3_?' and klasse GLOB '*"+klasse+",*' and punkte = 5 and textantwort = 0  ORDER BY random() limit 2)"
                       + " OR id IN (SELECT id FROM fragenkatalog where k_nr GLOB '1_4_?' and klasse GLOB '*"+klasse+",*' and punkte = 3 and textantwort = 0  ORDER BY random() limit 1)";

       // The 2_* counts per class equal those in Exam. For example, C gets 4+11+12 = 27 questions
       // worth 8+33+48 = 89 points, D gets 3+15+12 = 30 worth 99, and C1 and CE each get 3+8+9 =
       // 20 worth 66.
       if (klasse.equals("C")) {
    	   sQuery += " OR id IN (SELECT id FROM fragenkatalog where k_nr GLOB '2_*_?' and klasse GLOB '*"+klasse+",*' and punkte = 2 and textantwort = 0  ORDER BY random() limit 4)"
                   + " OR id IN (SELECT id FROM fragenkatalog where k_nr GLOB '2_*_?' and klasse GLOB '*"+klasse+",*' and punkte = 3 and textantwort = 0  ORDER BY random() limit 11)"
                   + " OR id IN (SELECT id FROM fragenkatalog where k_nr GLOB '2_*_?' and klasse GLOB '*"+klasse+",*' and punkte = 4 and textantwort = 0  ORDER BY random() limit 12)";
       } else if (klasse.equals("C1")) {
    	   sQuery += " OR id IN (SELECT id FROM fragenkatalog where k_nr GLOB '2_*_?' and klasse GLOB '*"+klasse+",*' and punkte = 2  and textantwort = 0 ORDER BY random() limit 3)"
    			   + " OR id IN (SELECT id FROM fragenkatalog where k_nr GLOB '2_*_?' and klasse GLOB '*"+klasse+",*' and punkte = 3  and textantwort = 0 ORDER BY random() limit 8)"
    			   + " OR id IN (SELECT id FROM fragenkatalog where k_nr GLOB '2_*_?' and klasse GLOB '*"+klasse+",*' and punkte = 4  and textantwort = 0 ORDER BY random() limit 9)";
       } else if (klasse.equals("CE")) {
       	   sQuery += " OR id IN (SELECT id FROM fragenkatalog where k_nr GLOB '2_*_?' and klasse GLOB '*"+klasse+",*' and punkte = 2 and textantwort = 0  ORDER BY random() limit 3)"
       			   + " OR id IN (SELECT id FROM fragenkatalog where k_nr GLOB '2_*_?' and klasse GLOB '*"+klasse+",*' and punkte = 3 and textantwort = 0  ORDER BY random() limit 8)"
       			   + " OR id IN (SELECT id FROM fragenkatalog where k_nr GLOB '2_*_?' and klasse GLOB '*"+klasse+",*' and punkte = 4 and textantwort = 0  ORDER BY random() limit 9)";
       } else if (klasse.equals("D")) {
       	   sQuery += " OR id IN (SELECT id FROM fragenkatalog where k_nr GLOB '2_*_?' and klasse GLOB '*"+klasse+",*' and punkte = 2 and textantwort = 0  ORDER BY random() limit 3)"
       			   + " OR id IN (SELECT id FROM fragenkatalog where k_nr GLOB '2_*_?' and klasse GLOB '*"+klasse+",*' and punkte = 3 and textantwort = 0  ORDER BY random() limit 15)"
       			   + " OR id IN (SELECT id FROM fragenkatalog where k_nr GLOB '2_*_?' and klasse GLOB '*"+klasse+",*' and punkte = 4 and textantwort = 0  ORDER BY random() limit 12)";
       } else if (klasse.equals("D1")) {
       	   sQuery += " OR id IN (SELECT id FROM fragenkatalog where k_nr GLOB '2_*_?' and klasse GLOB '*"+klasse+",*' and punkte = 2 and textantwort = 0  ORDER BY random() limit 4)"
       			   + " OR id IN (SELECT id FROM fragenkatalog where k_nr GLOB '2_*_?' and klasse GLOB '*"+klasse+",*' and punkte = 3 and textantwort = 0  ORDER BY random() limit 10)"
       			   + " OR id IN (SELECT id FROM fragenkatalog where k_nr GLOB '2_*_?' and klasse GLOB '*"+klasse+",*' and punkte = 4 and textantwort = 0  ORDER BY random() limit 11)";
       }       

       
       // For C the whole sheet holds at most 10+27 = 37 questions worth 39+89 = 128 points.
       return sQuery;
	}	

	/**
	 * Builds a query that selects only 2_* questions. Passing null for klasse throws
	 * NullPointerException at the first equals call. Every branch starts its first term without OR
	 * because it is the first condition after WHERE.
	 */
	public static String Exam(String klasse){
		String sQuery = "SELECT * FROM fragenkatalog WHERE ";
		// The C, C1, CE, D and D1 counts here must stay in step with the matching branches of CD,
		// which repeat them.
		if (klasse.equals("C")) {
		sQuery += "  id IN (SELECT id FROM fragenkatalog where k_nr GLOB '2_*_?' and klasse GLOB '*"+klasse+",*' and punkte = 2 and textantwort = 0  ORDER BY random() limit 4)"
				+ " OR id IN (SELECT id FROM fragenkatalog where k_nr GLOB '2_*_?' and klasse GLOB '*"+klasse+",*' and punkte = 3 and textantwort = 0  ORDER BY random() limit 11)"
				+ " OR id IN (SELECT id FROM fragenkatalog where k_nr GLOB '2_*_?' and klasse GLOB '*"+klasse+",*' and punkte = 4 and textantwort = 0  ORDER BY random() limit 12)";
		} else if (klasse.equals("C1")) {
		sQuery += "  id IN (SELECT id FROM fragenkatalog where k_nr GLOB '2_*_?' and klasse GLOB '*"+klasse+",*' and punkte = 2  and textantwort = 0 ORDER BY random() limit 3)"
				+ " OR id IN (SELECT id FROM fragenkatalog where k_nr GLOB '2_*_?' and klasse GLOB '*"+klasse+",*' and punkte = 3  and textantwort = 0 ORDER BY random() limit 8)"
				+ " OR id IN (SELECT id FROM fragenkatalog where k_nr GLOB '2_*_?' and klasse GLOB '*"+klasse+",*' and punkte = 4  and textantwort = 0 ORDER BY random() limit 9)";
		} else if(klasse.equals("CE")){
		sQuery += "  id IN (SELECT id FROM fragenkatalog where k_nr GLOB '2_*_?' and klasse GLOB '*"+klasse+",*' and punkte = 2 and textantwort = 0  ORDER BY random() limit 3)"
				+ " OR id IN (SELECT id FROM fragenkatalog where k_nr GLOB '2_*_?' and klasse GLOB '*"+klasse+",*' and punkte = 3 and textantwort = 0  ORDER BY random() limit 8)"
				+ " OR id IN (SELECT id FROM fragenkatalog where k_nr GLOB '2_*_?' and klasse GLOB '*"+klasse+",*' and punkte = 4 and textantwort = 0  ORDER BY random() limit 9)";
		} else if(klasse.equals("D")){
		sQuery += "  id IN (SELECT id FROM fragenkatalog where k_nr GLOB '2_*_?' and klasse GLOB '*"+klasse+",*' and punkte = 2 and textantwort = 0  ORDER BY random() limit 3)"
				+ " OR id IN (SELECT id FROM fragenkatalog where k_nr GLOB '2_*_?' and klasse GLOB '*"+klasse+",*' and punkte = 3 and textantwort = 0  ORDER BY random() limit 15)"
				+ " OR id IN (SELECT id FROM fragenkatalog where k_nr GLOB '2_*_?' and klasse GLOB '*"+klasse+",*' and punkte = 4 and textantwort = 0  ORDER BY random() limit 12)";
		} else if(klasse.equals("D1")){
		sQuery += "  id IN (SELECT id FROM fragenkatalog where k_nr GLOB '2_*_?' and klasse GLOB '*"+klasse+",*' and punkte = 2 and textantwort = 0  ORDER BY random() limit 4)"
				+ " OR id IN (SELECT id FROM fragenkatalog where k_nr GLOB '2_*_?' and klasse GLOB '*"+klasse+",*' and punkte = 3 and textantwort = 0  ORDER BY random() limit 10)"
				+ " OR id IN (SELECT id FROM fragenkatalog where k_nr GLOB '2_*_?' and klasse GLOB '*"+klasse+",*' and punkte = 4 and textantwort = 0  ORDER BY random() limit 11)";
		} else if(klasse.equals("Mofa")){
		// The Mofa branch does not splice in klasse. It uses LIKE '%Mofa,%', which in SQLite is
		// case-insensitive for ASCII letters, unlike GLOB. It picks 1+3+1 = 5 questions worth
		// 2+9+4 = 15 points, the same as the 2_* tail of Mofa.
		sQuery +=" id IN (SELECT id FROM fragenkatalog where k_nr GLOB '2_*_?' and klasse like '%Mofa,%' and punkte = 2 and textantwort = 0  ORDER BY random() limit 1)"
				+ " OR id IN (SELECT id FROM fragenkatalog where k_nr GLOB '2_*_?' and klasse like '%Mofa,%' and punkte = 3 and textantwort = 0  ORDER BY random() limit 3)"
				+ " OR id IN (SELECT id FROM fragenkatalog where k_nr GLOB '2_*_?' and klasse like '%Mofa,%' and punkte = 4 and textantwort = 0  ORDER BY random() limit 1)";
		} else {
			// Any other klasse, including an unknown one, falls back to 3+4+3 = 10 questions worth
			// 30 points. This is the same block that closes Aersterwert and Aerwiterung.
			sQuery += " id IN (SELECT id FROM fragenkatalog where k_nr GLOB '2_*_?' and klasse GLOB '*"+klasse+",*' and punkte = 2  and textantwort = 0 ORDER BY random() limit 3)"
					+ " OR id IN (SELECT id FROM fragenkatalog where k_nr GLOB '2_*_?' and klasse GLOB '*"+klasse+",*' and punkte = 3  and textantwort = 0 ORDER BY random() limit 4)"
					+ " OR id IN (SELECT id FROM fragenkatalog where k_nr GLOB '2_*_?' and klasse GLOB '*"+klasse+",*' and punkte = 4  and textantwort = 0 ORDER BY random() limit 3) ";
		}
		
		return sQuery;	
	}

	/**
	 * Builds the Mofa practice sheet. Matching on klasse always uses LIKE '%Mofa,%', so no class
	 * name is passed in. Every path yields at most 20 questions worth 69 points: 3 from 1_1 (11),
	 * 4 from 1_2 (13), 3 from 1_3 (15), 3 from 1_4 (9), one each from 1_5 and 1_8 (6) and 5 from
	 * 2_* (15).
	 */
	private static String Mofa(){
		String sQuery = "SELECT * FROM fragenkatalog WHERE ";
		
		Random rn = new Random();
		
		// nextInt(4)+1 yields 1 to 4. Each branch picks three 1_1 questions worth 11 points:
		// 4+4+3, 5+3+3, 4+3+4 or 3+3+5.
		int answer = rn.nextInt(4)+1;	
		
		if (answer == 1){
			sQuery += " id IN (SELECT id FROM fragenkatalog where k_nr GLOB '1_1_?' and klasse like '%Mofa,%' and bild !='' and punkte = 4 and textantwort = 0  ORDER BY random() limit 2)"
					+ " OR id IN (SELECT id FROM fragenkatalog where k_nr GLOB '1_1_?' and klasse like '%Mofa,%' and bild ='' and punkte = 3 and textantwort = 0  ORDER BY random() limit 1)";	
		} else if (answer == 2) {
			sQuery += " id IN (SELECT id FROM fragenkatalog where k_nr GLOB '1_1_?' and klasse like '%Mofa,%' and bild !='' and punkte = 5 and textantwort = 0  ORDER BY random() limit 1)"
					+ " OR id IN (SELECT id FROM fragenkatalog where k_nr GLOB '1_1_?' and klasse like '%Mofa,%' and bild ='' and punkte = 3 and textantwort = 0  ORDER BY random() limit 2)";
		} else if (answer == 3) {
			sQuery += " id IN (SELECT id FROM fragenkatalog where k_nr GLOB '1_1_?' and klasse like '%Mofa,%' and bild !='' and punkte = 4 and textantwort = 0  ORDER BY random() limit 1)"
					+ " OR id IN (SELECT id FROM fragenkatalog where k_nr GLOB '1_1_?' and klasse like '%Mofa,%' and bild ='' and punkte = 3 and textantwort = 0  ORDER BY random() limit 1)"
					+ " OR id IN (SELECT id FROM fragenkatalog where k_nr GLOB '1_1_?' and klasse like '%Mofa,%' and bild ='' and punkte = 4 and textantwort = 0  ORDER BY random() limit 1)";
		} else if (answer == 4 ){
			sQuery += " id IN (SELECT id FROM fragenkatalog where k_nr GLOB '1_1_?' and klasse like '%Mofa,%' and bild !='' and punkte = 3 and textantwort = 0  ORDER BY random() limit 2)"
					+ " OR id IN (SELECT id FROM fragenkatalog where k_nr GLOB '1_1_?' and klasse like '%Mofa,%' and bild ='' and punkte = 5 and textantwort = 0  ORDER BY random() limit 1)";
		}
		
		// nextInt(2)+3 yields 3 or 4. Branch 3 adds four 1_2 questions worth 8+2+3 = 13 points in
		// one go.
		answer = rn.nextInt(2)+3;
		if (answer == 3){
			sQuery += " OR id IN (SELECT id FROM fragenkatalog where k_nr GLOB '1_2_?' and klasse like '%Mofa,%' and bild !='' and punkte = 4 and textantwort = 0  ORDER BY random() limit 2)"
					+ " OR id IN (SELECT id FROM fragenkatalog where k_nr GLOB '1_2_?' and klasse like '%Mofa,%' and bild ='' and punkte = 2 and textantwort = 0  ORDER BY random() limit 1)"
					+ " OR id IN (SELECT id FROM fragenkatalog where k_nr GLOB '1_2_?' and klasse like '%Mofa,%' and bild ='' and punkte = 3 and textantwort = 0  ORDER BY random() limit 1)";
		} else if (answer == 4) {
			// Branch 4 adds only two picture questions worth 7 points. The second draw below is
			// nested inside this branch and fills up the rest.
			sQuery += " OR id IN (SELECT id FROM fragenkatalog where k_nr GLOB '1_2_?' and klasse like '%Mofa,%' and bild !='' and punkte = 4 and textantwort = 0  ORDER BY random() limit 1)"
					+ " OR id IN (SELECT id FROM fragenkatalog where k_nr GLOB '1_2_?' and klasse like '%Mofa,%' and bild !='' and punkte = 3 and textantwort = 0  ORDER BY random() limit 1)";
		
		// This draw happens only in branch 4 and adds two more 1_2 questions without a picture
		// worth 6 points (3+3 or 4+2). Branch 4 thereby also reaches four questions worth 13
		// points.
		answer = rn.nextInt(2);
		if (answer==0){
			sQuery += " OR id IN (SELECT id FROM fragenkatalog where k_nr GLOB '1_2_?' and klasse like '%Mofa,%' and bild ='' and punkte = 3 and textantwort = 0  ORDER BY random() limit 2)";
		} else if (answer==1) {
			sQuery += " OR id IN (SELECT id FROM fragenkatalog where k_nr GLOB '1_2_?' and klasse like '%Mofa,%' and bild ='' and punkte = 4 and textantwort = 0  ORDER BY random() limit 1)"
					+ " OR id IN (SELECT id FROM fragenkatalog where k_nr GLOB '1_2_?' and klasse like '%Mofa,%' and bild ='' and punkte = 2 and textantwort = 0  ORDER BY random() limit 1)";
		}		
		
		}
		
		// Always adds three 1_3 questions worth 15 points: two with a picture and one without.
		sQuery += " OR id IN (SELECT id FROM fragenkatalog where k_nr GLOB '1_3_?' and klasse like '%Mofa,%' and bild !='' and punkte = 5 and textantwort = 0  ORDER BY random() limit 2)"
				+ " OR id IN (SELECT id FROM fragenkatalog where k_nr GLOB '1_3_?' and klasse like '%Mofa,%' and bild ='' and punkte = 5 and textantwort = 0  ORDER BY random() limit 1)";
		
	// nextInt(2) again. Either branch adds three 1_4 questions worth 9 points (3+3+3 or 2+3+4),
	// with no bild filter.
	answer = rn.nextInt(2);
		if (answer == 0){
			sQuery += " OR id IN (SELECT id FROM fragenkatalog where k_nr GLOB '1_4_?' and klasse like '%Mofa,%' and punkte = 3 and textantwort = 0  ORDER BY random() limit 3)";
		} else {
			sQuery += " OR id IN (SELECT id FROM fragenkatalog where k_nr GLOB '1_4_?' and klasse like '%Mofa,%' and punkte = 2 and textantwort = 0  ORDER BY random() limit 1)"
					+ " OR id IN (SELECT id FROM fragenkatalog where k_nr GLOB '1_4_?' and klasse like '%Mofa,%' and punkte = 3 and textantwort = 0  ORDER BY random() limit 1)"
					+ " OR id IN (SELECT id FROM fragenkatalog where k_nr GLOB '1_4_?' and klasse like '%Mofa,%' and punkte = 4 and textantwort = 0  ORDER BY random() limit 1)";
		}
		
		// The fixed tail adds one 1_5 and one 1_8 question worth 3 points each. It also adds the
		// same 1/3/1 split of 2_* questions that Exam uses for Mofa.
		sQuery += " OR id IN (SELECT id FROM fragenkatalog where k_nr GLOB '1_5_?' and klasse like '%Mofa,%' and punkte = 3 and textantwort = 0  ORDER BY random() limit 1)"
				+ " OR id IN (SELECT id FROM fragenkatalog where k_nr GLOB '1_8_?' and klasse like '%Mofa,%' and punkte = 3 and textantwort = 0  ORDER BY random() limit 1)"
				+ " OR id IN (SELECT id FROM fragenkatalog where k_nr GLOB '2_*_?' and klasse like '%Mofa,%' and punkte = 2 and textantwort = 0  ORDER BY random() limit 1)"
				+ " OR id IN (SELECT id FROM fragenkatalog where k_nr GLOB '2_*_?' and klasse like '%Mofa,%' and punkte = 3 and textantwort = 0  ORDER BY random() limit 3)"
				+ " OR id IN (SELECT id FROM fragenkatalog where k_nr GLOB '2_*_?' and klasse like '%Mofa,%' and punkte = 4 and textantwort = 0  ORDER BY random() limit 1)";
		
		// As elsewhere, the subquery limits are upper bounds, and the rows come back in no
		// particular order.
		return sQuery;	
	}
	
	/**
	 * Entry point for practice sheets: picks the builder by klasse first and looks at erweiterung
	 * only afterwards. Passing null for klasse throws NullPointerException at the first equals.
	 */
	public static String Exercise(String klasse, Boolean erweiterung){

		// The five C/D classes always get the CD sheet, whatever erweiterung holds.
		if (klasse.equals("C") || klasse.equals("C1") || klasse.equals("CE") || klasse.equals("D") || klasse.equals("D1")){
			return CD(klasse);
		}  else if (klasse.equals("Mofa")){
			// Mofa takes no argument because its subqueries match the fixed text Mofa, and
			// erweiterung is ignored here too.
			return Mofa();
		} else if (erweiterung){
			return Aerwiterung(klasse);
		} else {
			// With erweiterung false, the remaining classes get the default sheet, which has the
			// single 1_4 draw and the fixed 2_* tail.
			return Aersterwert(klasse);
		}	
	}
	
}
