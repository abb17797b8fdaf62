package dk.soltevik;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A Sudoku board is a table of numbers between 1 and 9.
 * Some cells are filled (they are displayed in black and cannot be changed).
 * Some cells are filled in by the player (these are displayed in blue). 
 * The remaining cells are empty.
 * 
 * The rule of the game is to fill all empty cells such that no number occurs more
 * than once per row, per column and within each "box" of 3x3 cells.
 * 
 * Player-filled cells are stored internally with negative values.
 * 
 */
public class Board {
	public static final int SIZE = 9;
	static final byte EMPTY = 0;

	/**
	 * Values 1 to 9 are givens, -1 to -9 are player entries, and 0 is empty. valueAt returns the
	 * absolute value.
	 */
	public byte[][] cells = new byte[SIZE][SIZE];
	private BoardListener listener;

	/**
	 * Constructs an empty board.
	 */
	public Board() {
	}

	/**
	 * Constructs a board that is a copy of another board.
	 */
	public Board(Board other) {
		copyCells(other, this);
	}

	/**
	 * Fills the board, starting from an empty board, with a random complete
	 * solution picked among the solutions found.
	 */
	public void solve() {
		// Retries until one random start can be completed; each attempt begins from a cleared
		// board.
		boolean solved = false;
		while (!solved) {
			solved = solveStep();
		}
	}

	private boolean solveStep() {
		clear();
		// Only the first 5 rows are filled at random, each pick drawn from the cell's current
		// candidates. A cell can run out of candidates, which abandons the attempt.
		final int limit = 5;
		for (int row = 0; row < limit; row++) {
			for (int col = 0; col < SIZE; col++) {
				if (cells[row][col] == EMPTY) {
					byte[] candidates = candidates(row, col);
					if (candidates.length == 0) {
						return false;
					}
					cells[row][col] = RandomUtil.pickRandom(candidates);
				}
			}
		}
		List solutions;
		try {
			solutions = findSolutions();
		} catch (TooManySolutionsException e) {
			// The search stops after more than 10 solutions; those found so far are still used.
			solutions = e.getSolutions();
		}
		if (solutions.size() == 0) {
			return false;
		}
		copyCells((Board) solutions.get(RandomUtil.nextInt(solutions.size())), this);
		// The solutions were built with setCell as negative player values, so they are turned into
		// positive givens here.
		normalizeCells();
		return true;
	}

	private void normalizeCells() {
		for (byte row = 0; row < SIZE; row++) {
			for (byte col = 0; col < SIZE; col++) {
				cells[row][col] = valueAt(row, col);
			}
		}
	}

	private void copyCells(Board from, Board to) {
		for (int i = 0; i < SIZE; i++) {
			// Each row is cloned so the two boards never share row arrays.
			to.cells[i] = from.cells[i].clone();
		}
	}

	private byte[] candidates(int row, int col) {
		// Index k-1 holds digit k. eliminate zeroes used digits and nonZero compacts the rest:
		// with 1 and 5 used, the result is {2,3,4,6,7,8,9}.
		byte[] result = {1, 2, 3, 4, 5, 6, 7, 8, 9};
		for (int hPos = 0; hPos < SIZE; hPos++) {
			eliminate(valueAt(row, hPos), result);
		}
		for (int vPos = 0; vPos < SIZE; vPos++) {
			eliminate(valueAt(vPos, col), result);
		}
		int startRow = (row / 3) * 3;
		int startCol = (col / 3) * 3;
		for (int r = startRow; r < startRow + 3; r++) {
			for (int c = startCol; c < startCol + 3; c++) {
				eliminate(valueAt(r, c), result);
			}
		}
		return nonZero(result);
	}

	public ArrayList findSolutions() throws TooManySolutionsException {
		// The search runs on a copy with player entries removed, so only givens constrain it and
		// this board stays unchanged.
		final Board board = new Board(this);
		board.clearGuesses();
		final ArrayList found = new ArrayList();
		board.search(found);
		return found;
	}

	private void clearGuesses() {
		for (byte row = 0; row < SIZE; row++) {
			for (byte col = 0; col < SIZE; col++) {
				if (cells[row][col] < 0) {
					cells[row][col] = EMPTY;
				}
			}
		}
	}

	/**
	 * Fills the most constrained cell and tries each candidate recursively, adding every completed
	 * grid. The cell is reset to empty before returning, which restores the board for the caller.
	 */
	private boolean search(ArrayList found) throws TooManySolutionsException {
		Position pos = new Position();
		Position cell = pickCell(pos);
		if (cell == null) {
			addSolution(found);
			return true;
		}
		byte[] candidates = candidates(cell.row, cell.col);
		if (candidates.length == 0) {
			return false;
		}
		for (int i = 0; i < candidates.length; i++) {
			setCell(cell, candidates[i]);
			search(found);
		}
		cells[cell.row][cell.col] = EMPTY;
		return false;
	}

	private boolean addSolution(ArrayList found) throws TooManySolutionsException {
		// This throws on the 12th solution, so the exception carries the 11 already found.
		if (found.size() > 10) {
			throw new TooManySolutionsException(found);
		}
		return found.add(new Board(this));
	}

	int countSolutions() {
		try {
			return findSolutions().size();
		} catch (TooManySolutionsException e) {
			// -1 means more than 10 solutions.
			return -1;
		}
	}

	/**
	 * Picks the empty cell with the fewest candidates, the first in row order on ties, and stops
	 * early at one. An empty cell with no candidates is picked too, and search then backtracks.
	 * Returns null when no cell is empty.
	 */
	private Position pickCell(Position pos) {
		boolean foundEmpty = false;
		int minsize = 10;
		for (byte row = 0; row < SIZE; row++) {
			for (byte col = 0; col < SIZE; col++) {
				if (cells[row][col] == EMPTY) {
					final byte[] candidates = candidates(row, col);
					if (candidates.length < minsize) {
						foundEmpty = true;
						minsize = candidates.length;
						pos.row = row;
						pos.col = col;
						if (minsize == 1) {
							return pos;
						}
					}
				}
			}
		}
		if (!foundEmpty) {
			pos = null;
		}
		return pos;
	}

	private String bytesToString(byte[] array) {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < array.length; i++) {
			b.append(array[i] + " ");
		}
		return b.toString();
	}

	private byte[] nonZero(byte[] array) {
		int counter = 0;
		for (int i = 0; i < array.length; i++) {
			if (array[i] != 0) {
				counter++;
			}
		}
		byte[] result = new byte[counter];
		int j = 0;
		for (int i = 0; i < array.length; i++) {
			if (array[i] != 0) {
				result[j++] = array[i];
			}
		}
		return result;
	}

	private void eliminate(byte k, byte[] array) {
		if (k != 0) {
			array[k - 1] = 0;
		}
	}

	public void accept(Difficulty difficulty) {
		// The difficulty always receives a fully solved grid.
		solve();
		difficulty.generate(this);
	}

	public void clear() {
		for (int i = 0; i < SIZE; i++) {
			for (int j = 0; j < SIZE; j++) {
				cells[i][j] = EMPTY;
			}
		}
	}

	public void printSolutions(List aListOfSolutions) {
		if (aListOfSolutions == null || aListOfSolutions.size() == 0) {
			System.out.println("No solutions");
			return;
		}
		int count = 0;
		for (final Iterator iter = aListOfSolutions.iterator(); iter.hasNext();) {
			count++;
			System.out.println("Solutions " + count);
			Board g = (Board) iter.next();
			g.print();
		}
	}

	public void print() {
		System.out.println();
		for (int row = 0; row < SIZE; row++) {
			for (int col = 0; col < SIZE; col++) {
				byte in = cells[row][col];
				if (in == EMPTY) {
					System.out.print("  ");
				} else {
					System.out.print(in + " ");
				}
			}
			System.out.println();
		}
	}

	public int countEmpty() {
		int count = 0;
		for (int i = 0; i < SIZE; i++) {
			for (int j = 0; j < SIZE; j++) {
				if (cells[i][j] == EMPTY) {
					count++;
				}
			}
		}
		return count;
	}

	public static interface BoardListener {
		void onSolved(Board board);
	}

	public byte valueAt(int row, int col) {
		byte value = cells[row][col];
		if (value < 0) {
			value = (byte) (0 - value);
		}
		return value;
	}

	public Position firstEmptyCell() {
		Position pos = new Position();
		for (byte row = 0; row < SIZE; row++) {
			for (byte col = 0; col < SIZE; col++) {
				if (cells[row][col] == EMPTY) {
					pos.row = row;
					pos.col = col;
					return pos;
				}
			}
		}
		return pos;
	}

	/** Set a cell as filled in by player (negative value). */
	public void setCell(Position pos, byte byteValue) {
		cells[pos.row][pos.col] = (byte) (0 - byteValue);
		// Filling the last empty cell notifies the listener through isComplete.
		isComplete();
	}

	public boolean isGuess(int row, int col) {
		if (cells[row][col] < 0) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the cells that contain the same value in the same
	 * row, column or box as the cell identified by <code>position</code>.
	 * @param position the cell
	 * @param value the value of the cell
	 * @return the conflicting cells
	 */
	public Position[] findConflicts(Position position, byte value) {
		ArrayList found = new ArrayList();
		byte row = position.row;
		byte col = position.col;

		for (byte k = 0; k < SIZE; k++) {
			// A cell in both the row and the box is added twice.
			if (valueAt(row, k) == value) {
				found.add(new Position(row, k));
			}
			if (valueAt(k, col) == value) {
				found.add(new Position(k, col));
			}
		}
		byte startRow = (byte) ((row / 3) * 3);
		byte startCol = (byte) ((col / 3) * 3);
		for (byte r = startRow; r < startRow + 3; r++) {
			for (byte c = startCol; c < startCol + 3; c++) {
				if (valueAt(r, c) == value) {
					found.add(new Position(r, c));
				}
			}
		}
		return (Position[]) found.toArray(new Position[found.size()]);
	}

	/**
	 * Determines if all cells are filled, thus making the board solved by the player.
	 * @return true if all cells are filled
	 */
	public boolean isComplete() {
		for (byte row = 0; row < SIZE; row++) {
			for (byte col = 0; col < SIZE; col++) {
				// Only emptiness is checked here, not the row, column and box rule. A full board
				// also notifies the listener.
				if (cells[row][col] == EMPTY) {
					return false;
				}
			}
		}
		notifyListener();
		return true;
	}

	private void notifyListener() {
		if (listener != null) {
			listener.onSolved(this);
		}
	}

	public void setListener(BoardListener listener) {
		this.listener = listener;
	}

	public void copyFrom(Board other) {
		copyCells(other, this);
	}

	/** Clear the cell at <code>row</code> and <code>col</code>. */
	public void clearCell(byte row, byte col) {
		cells[row][col] = EMPTY;
	}

	/** Clear the cell at <code>position</code>. */
	public void clearCellAt(Position position) {
		clearCell(position.row, position.col);
	}

	public boolean isEditable(Position focusPoint) {
		final byte value = cells[focusPoint.row][focusPoint.col];
		// Empty and player-filled cells are editable; positive givens are not.
		if (value == EMPTY || value < 0) {
			return true;
		} else {
			return false;
		}
	}

}
