/*
 * Holds one answer record for a Question: its number, three answer flags, two texts, and
 * answered/correct flags, all starting false or empty.
 */
package de.galtalio.fuxx_student.learning;

public class Answer
{
	public Question question;
	public int Number;
	public Boolean[] Answer;
	public String[] Text;
	public Boolean Answered;
	public Boolean Correct;
	
	public Answer(Question question, int number)
	{
		this.question = question;
		this.Number = number;
		Answer = new Boolean[3];
		for (int i = 0; i < 3; i++)
		{
			Answer[i] = false;	
		}
		Text = new String[2];
		Text[0] = "";
		Text[1] = "";
		Answered = false;
		Correct = false;
	}
}
