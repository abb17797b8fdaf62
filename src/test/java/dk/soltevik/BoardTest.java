/*
 * Tests Board without any window. Feeding each Difficulty to accept must leave a puzzle with the
 * expected number of empty cells and exactly one solution. findConflicts must report clashing
 * cells in the column and the box, and print and printSolutions must write the expected console
 * text. The console helper captures System.out so that the printed text can be compared.
 */
package dk.soltevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

/** The rules the game's jobs rest on, and the console print. */
public class BoardTest {

	@Test
	public void everyDifficultyLeavesExactlyOneSolution() {
		Board board = new Board();
		board.accept(Difficulty.EASY);
		assertEquals(36, board.countEmpty());
		assertEquals(1, board.countSolutions());
		board.accept(Difficulty.MEDIUM);
		assertEquals(45, board.countEmpty());
		assertEquals(1, board.countSolutions());
		board.accept(Difficulty.HARD);
		assertTrue(board.countEmpty() > 36);
		assertEquals(1, board.countSolutions());
		// Svær clears every cell it can, so clearing any given left opens more solutions.
		for (int row = 0; row < 9; row++) {
			for (int col = 0; col < 9; col++) {
				byte given = board.cells[row][col];
				if (given != 0) {
					board.cells[row][col] = 0;
					assertNotEquals(1, board.countSolutions());
					board.cells[row][col] = given;
				}
			}
		}
	}

	@Test
	public void conflictsAreGivensAndPlayerEntriesInColumnAndBox() {
		Board board = new Board();
		board.setCell(new Position((byte) 8, (byte) 4), (byte) 7);
		board.cells[3][3] = 7;
		board.cells[4][0] = 2;
		// The entry at (8,4) shares column 4 with (4,4), and the 7 at (3,3) shares its box, while
		// the 2 at (4,0) is in the row but is another digit; so two conflicts, and the test
		// expects the column hit before the box hit.
		Position[] conflicts = board.findConflicts(new Position((byte) 4, (byte) 4), (byte) 7);
		assertEquals(2, conflicts.length);
		assertEquals(8, conflicts[0].row);
		assertEquals(4, conflicts[0].col);
		assertEquals(3, conflicts[1].row);
		assertEquals(3, conflicts[1].col);
		assertEquals(0, board.findConflicts(new Position((byte) 4, (byte) 4), (byte) 5).length);
	}

	@Test
	public void printWritesBoardsAndNumberedSolutions() {
		Board board = new Board();
		board.cells[0][0] = 5;
		// Each cell prints as two characters, an empty one as two spaces, so row 0 is "5 " plus 16
		// spaces and the other eight rows are 18 spaces each.
		String printed = "\n5 " + "  ".repeat(8) + "\n" + ("  ".repeat(9) + "\n").repeat(8);
		assertEquals(printed, console(() -> board.print()));
		assertEquals("Solutions 1\n" + printed + "Solutions 2\n" + printed,
				console(() -> board.printSolutions(Arrays.asList(board, board))));
		// An empty list prints only the "No solutions" line and no board.
		assertEquals("No solutions\n", console(() -> board.printSolutions(new ArrayList())));
	}

	/**
	 * Swaps System.out for a byte buffer while print runs and restores it in finally, so a failing
	 * print cannot leave later output redirected.
	 */
	private static String console(Runnable print) {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes));
		try {
			print.run();
		} finally {
			System.setOut(out);
		}
		return bytes.toString();
	}
}
