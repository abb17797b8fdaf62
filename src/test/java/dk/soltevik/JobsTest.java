/*
 * Plays the game through its real Swing window. Before each test, SudokuMain.main opens a window,
 * and look finds the board view, the difficulty box and the time and message labels. It reads the
 * view's private board by reflection and solves it once, keeping that first solution as the answer
 * key. Tests then act as a player by dispatching clicks, typed keys and arrow presses on the EDT
 * and pressing buttons found by tooltip. They check cells, label texts and the timer, and each
 * window is disposed afterwards.
 */
package dk.soltevik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** One test a job of the game, run through the real SudokuMain window (and SudokuApplet) under Xvfb. */
public class JobsTest {
	private JFrame frame;
	private BoardComponent view;
	private Board board;
	/**
	 * Set only when look sees a board with a given, so it keeps its earlier value when a later
	 * look finds an empty board.
	 */
	private Board solution;
	private JLabel time;
	private JLabel message;
	private JComboBox<?> difficulty;

	@BeforeClass
	public static void loadMouseEvent() throws Exception {
		// Loaded before any window shows, so the EDT and the X11 thread never both load it at once.
		Class.forName(MouseEvent.class.getName());
	}

	@Before
	public void openWindow() throws Exception {
		// Any frame absent before main ran is taken as the game window; if several appear, the
		// last one listed wins.
		List<Frame> before = Arrays.asList(Frame.getFrames());
		SudokuMain.main(new String[0]);
		for (Frame f : Frame.getFrames()) {
			if (!before.contains(f)) {
				frame = (JFrame) f;
			}
		}
		look(frame.getContentPane());
	}

	@After
	public void closeWindow() throws Exception {
		// Disposed on the EDT, where Swing components are meant to be touched.
		SwingUtilities.invokeAndWait(frame::dispose);
	}

	@Test
	public void desktopStartOpensWindowWithEasyGameAndRunningTimer() throws Exception {
		assertEquals(new Dimension(705, 675), frame.getSize());
		assertEquals(Difficulty.EASY, difficulty.getSelectedItem());
		assertEquals(36, board.countEmpty());
		waitFor(time, "Tid:  0:01");
	}

	@Test
	public void appletStartsAGameStopsTheTimerAndKeepsTheGameOnRestart() throws Exception {
		SudokuApplet applet = new SudokuApplet();
		SwingUtilities.invokeAndWait(applet::init);
		look(applet);
		// After init the board is still all empty; start deals the easy game.
		assertEquals(81, board.countEmpty());
		SwingUtilities.invokeAndWait(applet::start);
		assertEquals(36, board.countEmpty());
		waitFor(time, "Tid:  0:01");
		SwingUtilities.invokeAndWait(applet::stop);
		assertTimerStopped();
		byte[][] cells = new Board(board).cells;
		SwingUtilities.invokeAndWait(applet::start);
		// A second start must leave the cells exactly as they were when the game was stopped.
		assertArrayEquals(cells, board.cells);
	}

	@Test
	public void newGameUsesPickedDifficultyRestartsTimerAndClearsMessage() throws Exception {
		// A cleared board has too many solutions to solve, which sets a message for the new game
		// to clear.
		board.clear();
		press("L\u00f8s Sudoku");
		assertEquals("For mange l\u00f8sninger!", message.getText());
		SwingUtilities.invokeAndWait(() -> difficulty.setSelectedItem(Difficulty.MEDIUM));
		press("Nyt spil");
		assertEquals(45, board.countEmpty());
		assertEquals(1, board.countSolutions());
		assertEquals("", message.getText());
		waitFor(time, "Tid:  0:01");
	}

	@Test
	public void clickAndWrappingArrowsPickTheCell() throws Exception {
		board.cells[0][0] = 0;
		board.cells[4][5] = 0;
		board.cells[8][8] = 0;
		click(4, 5);
		type(answer(4, 5));
		// Player entries are stored as the negated digit, which is how these tests tell them from
		// givens.
		assertEquals(-solution.valueAt(4, 5), board.cells[4][5]);
		click(0, 0);
		// From (0,0), left wraps to (0,8) and up wraps to (8,8).
		arrow(KeyEvent.VK_LEFT);
		arrow(KeyEvent.VK_UP);
		type(answer(8, 8));
		assertEquals(-solution.valueAt(8, 8), board.cells[8][8]);
		// From (8,8), right wraps to (8,0) and down wraps back to (0,0).
		arrow(KeyEvent.VK_RIGHT);
		arrow(KeyEvent.VK_DOWN);
		type(answer(0, 0));
		assertEquals(-solution.valueAt(0, 0), board.cells[0][0]);
		// The strip that rounding the cell size leaves right of and below the grid picks the last cell.
		SwingUtilities.invokeAndWait(() -> view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_CLICKED,
				System.currentTimeMillis(), 0, view.getWidth() - 1, view.getHeight() - 1, 1, false)));
		// The '0' clears whatever cell is focused, so an empty (8,8) shows the corner click picked
		// it.
		type('0');
		assertEquals(0, board.cells[8][8]);
	}

	@Test
	public void typedDigitIsStoredUnlessItClashesAndGivensStay() throws Exception {
		// The focus starts on the first empty cell; the next cell in its row is emptied, the one after is a given.
		Position cell = board.firstEmptyCell();
		// The modulo wraps within the row; with the first empty cell in column 7, next is column 8
		// and given is column 0.
		int next = (cell.col + 1) % 9;
		int given = (cell.col + 2) % 9;
		board.cells[cell.row][next] = 0;
		board.cells[cell.row][given] = solution.valueAt(cell.row, given);
		// The given's own digit clashes in the row, so nothing is stored and the given is
		// highlighted.
		type(answer(cell.row, given));
		assertEquals(0, board.cells[cell.row][cell.col]);
		assertFlashes(new Position(cell.row, (byte) given));
		type(answer(cell.row, cell.col));
		assertTrue(board.isGuess(cell.row, cell.col));
		assertEquals(solution.valueAt(cell.row, cell.col), board.valueAt(cell.row, cell.col));
		// The player's own entry clashes too.
		click(cell.row, next);
		type(answer(cell.row, cell.col));
		assertEquals(0, board.cells[cell.row][next]);
		assertFlashes(cell);
		// A '0' and a digit typed on a given must leave its value untouched.
		click(cell.row, given);
		type('0');
		type(answer(cell.row, cell.col));
		assertEquals(solution.valueAt(cell.row, given), board.cells[cell.row][given]);
	}

	@Test
	public void otherKeysClearAPlayerEntry() throws Exception {
		Position cell = board.firstEmptyCell();
		type(answer(cell.row, cell.col));
		// Both '0' and a space count as keys that empty a player's cell.
		type('0');
		assertEquals(0, board.cells[cell.row][cell.col]);
		type(answer(cell.row, cell.col));
		type(' ');
		assertEquals(0, board.cells[cell.row][cell.col]);
	}

	@Test
	public void fillingTheLastCellCongratulatesAndStopsTheTimer() throws Exception {
		for (int row = 0; row < 9; row++) {
			for (int col = 0; col < 9; col++) {
				if (board.valueAt(row, col) == 0) {
					// The message must stay empty until the very last cell is filled.
					assertEquals("", message.getText());
					click(row, col);
					type(answer(row, col));
				}
			}
		}
		assertEquals("Tillykke !", message.getText());
		assertTimerStopped();
	}

	@Test
	public void solveIgnoresWrongPlayerEntriesAndStopsTheTimer() throws Exception {
		// A clash-free digit that is not the answer, in the first empty cell that has one.
		byte row = 0;
		byte col = 0;
		char wrong = 0;
		// The inner loop runs only while the cell is empty and keeps the largest wrong clash-free
		// digit it meets; the outer loop stops at the first cell where one was found.
		for (int i = 0; i < 81 && wrong == 0; i++) {
			row = (byte) (i / 9);
			col = (byte) (i % 9);
			for (byte d = 1; d <= 9 && board.valueAt(row, col) == 0; d++) {
				if (d != solution.valueAt(row, col) && board.findConflicts(new Position(row, col), d).length == 0) {
					wrong = (char) ('0' + d);
				}
			}
		}
		click(row, col);
		type(wrong);
		assertEquals(wrong - '0', -board.cells[row][col]);
		press("L\u00f8s Sudoku");
		// Solving must succeed silently and replace the wrong entry, since every cell must then
		// match the answer key.
		assertEquals("", message.getText());
		for (int r = 0; r < 9; r++) {
			for (int c = 0; c < 9; c++) {
				assertEquals(solution.valueAt(r, c), board.valueAt(r, c));
			}
		}
		assertTimerStopped();
	}

	@Test
	public void solveReportsTooManyNoneOrSeveralSolutions() throws Exception {
		board.clear();
		press("L\u00f8s Sudoku");
		assertEquals("For mange l\u00f8sninger!", message.getText());
		assertEquals(81, board.countEmpty());
		// Row 0 holds 1 to 8 and column 8 a 9, so no digit fits at row 0, column 8.
		for (byte col = 0; col < 8; col++) {
			board.cells[0][col] = (byte) (col + 1);
		}
		board.cells[1][8] = 9;
		// Kept to show that a failed solve leaves the grid as it was.
		byte[][] unsolvable = new Board(board).cells;
		press("L\u00f8s Sudoku");
		assertEquals("Ingen l\u00f8sninger!", message.getText());
		assertArrayEquals(unsolvable, board.cells);
		// A full grid with its first two rows emptied can be finished in 8 ways.
		for (int r = 0; r < 9; r++) {
			for (int c = 0; c < 9; c++) {
				// Row 2 starts at (6 + 0 + c) % 9 + 1 = 7 and row 3 at (9 + 1 + c) % 9 + 1 = 2,
				// each row counting up from there and wrapping past 9.
				board.cells[r][c] = (byte) (r < 2 ? 0 : (r * 3 + r / 3 + c) % 9 + 1);
			}
		}
		press("L\u00f8s Sudoku");
		assertEquals("8 l\u00f8sninger!", message.getText());
		// With several solutions the board is still left completely filled in.
		assertEquals(0, board.countEmpty());
	}

	@Test
	public void timerCountsTheSecondsOfTheGame() throws Exception {
		waitFor(time, "Tid:  0:01");
		long first = System.currentTimeMillis();
		waitFor(time, "Tid:  0:02");
		// The two ticks must be most of a second apart, with the rest left for the 10 ms polling
		// in waitFor.
		assertTrue(System.currentTimeMillis() - first > 800);
	}

	/**
	 * If several labels match a test, the last one in tree order wins; the message label is
	 * recognised by its blue text.
	 */
	private void look(Container pane) throws Exception {
		view = find(pane, BoardComponent.class).get(0);
		difficulty = find(pane, JComboBox.class).get(0);
		for (JLabel label : find(pane, JLabel.class)) {
			if (label.getText().startsWith("Tid")) {
				time = label;
			} else if (Color.BLUE.equals(label.getForeground())) {
				message = label;
			}
		}
		board = (Board) field("board");
		if (board.countEmpty() < 81) {
			solution = (Board) board.findSolutions().get(0);
		}
	}

	/**
	 * Walks the tree depth first, adding a matching container before any matches inside it.
	 */
	private static <T> List<T> find(Container pane, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component child : pane.getComponents()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Container) {
				found.addAll(find((Container) child, type));
			}
		}
		return found;
	}

	/** Reads a private field of the board view. */
	private Object field(String name) throws Exception {
		// Only fields declared on BoardComponent itself are found; setAccessible opens the private
		// ones.
		Field field = BoardComponent.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(view);
	}

	/**
	 * The key the player would type for that cell, such as '7' for a solution value of 7.
	 */
	private char answer(int row, int col) {
		return (char) ('0' + solution.valueAt(row, col));
	}

	/**
	 * Clicks every button with that tooltip and waits for each to finish; if no tooltip matches,
	 * nothing happens.
	 */
	private void press(String tip) throws Exception {
		for (JButton button : find(frame.getContentPane(), JButton.class)) {
			if (tip.equals(button.getToolTipText())) {
				SwingUtilities.invokeAndWait(button::doClick);
			}
		}
	}

	private void type(char key) throws Exception {
		// AWT requires VK_UNDEFINED as the key code of a KEY_TYPED event, so the character carries
		// the key.
		SwingUtilities.invokeAndWait(() -> view.dispatchEvent(
				new KeyEvent(view, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, key)));
	}

	private void arrow(int code) throws Exception {
		SwingUtilities.invokeAndWait(() -> view.dispatchEvent(
				new KeyEvent(view, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, code, KeyEvent.CHAR_UNDEFINED)));
	}

	private void click(int row, int col) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// The view learns its cell size when it paints.
			view.paintImmediately(view.getVisibleRect());
			// With a view 630 pixels wide, each cell is 70 wide, so column 5 is clicked at 5 * 70
			// + 35 = 385.
			int width = view.getWidth() / 9;
			int height = view.getHeight() / 9;
			view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
					col * width + width / 2, row * height + height / 2, 1, false));
		});
	}

	private void assertFlashes(Position cell) throws Exception {
		boolean found = false;
		// Reads the highlighted cells again every 5 ms for up to 2 seconds and stops as soon as
		// the cell appears.
		for (long end = System.currentTimeMillis() + 2000; !found && System.currentTimeMillis() < end; Thread.sleep(5)) {
			for (Position p : (Position[]) field("highlightCells")) {
				found |= p.row == cell.row && p.col == cell.col;
			}
		}
		assertTrue(found);
	}

	private void assertTimerStopped() throws InterruptedException {
		// The first wait lets any tick already due happen; a running timer would change the text
		// during the second, longer than one second.
		Thread.sleep(1100);
		String shown = time.getText();
		Thread.sleep(1100);
		assertEquals(shown, time.getText());
	}

	private static void waitFor(JLabel label, String text) throws InterruptedException {
		// Polls every 10 ms for up to 4 seconds; the final assert then fails with both texts shown
		// if it never matched.
		long end = System.currentTimeMillis() + 4000;
		while (!text.equals(label.getText()) && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		assertEquals(text, label.getText());
	}
}
