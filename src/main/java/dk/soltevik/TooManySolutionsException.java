/*
 * Carries the list of solutions collected before a search gave up because there were too many.
 */
package dk.soltevik;

import java.util.ArrayList;

public class TooManySolutionsException extends Exception {
	private ArrayList solutions;

	public TooManySolutionsException(ArrayList s) {
		solutions = s;
	}
	public ArrayList getSolutions() {
		return solutions;
	}
}
