/*
 * Draws a 9x9 Sudoku board in a Swing panel and lets the player move a red focus box with mouse
 * clicks or arrow keys and type digits into editable cells. Each paint recomputes the cell size
 * from the panel size, then draws grid lines, numbers, conflict highlights and the focus box, in
 * that order. A typed digit 1 to 9 is checked against the board: with no conflict it is stored as
 * a player entry, otherwise a FlashThread flashes the conflicting cells in red by swapping
 * highlightCells. setBoard must be called before any key is typed, since key handling reads the
 * board.
 */
package dk.soltevik;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;

/** A GUI component that displays a Sudoku board. */
public class BoardComponent extends JPanel {
	private static final long serialVersionUID = 1L;
	
	private static final int GRID_SIZE = 9;
	private static final int STROKE_WIDTH = 2;

	private static final int LAST_INDEX = 8;
	private static final Position[] NO_CELLS = new Position[0];

	private int deltaX;
	private int deltaY;
	private Dimension size;
	private Board board;
	private Position focusPoint = new Position();
	private Position[] highlightCells = NO_CELLS;
	private boolean completed;
	/**
	 * Shared by every focus box draw so a new stroke is not built on each paint.
	 */
	private BasicStroke lineWidthStroke = new BasicStroke(STROKE_WIDTH);	// stroke for a line that is STROKE_WIDTH pixels thick
	private FlashThread flashThread;

	public BoardComponent() {
		setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
		setFocusable(true);
		addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent event) {
				handleClick(event.getPoint());
			}
		});
		addKeyListener(new KeyAdapter() {
			public void keyTyped(KeyEvent event) {
				handleKeyTyped(event);
			}
			public void keyPressed(KeyEvent event) {
				handleArrowKey(event);
			}
		});
	}

	public Dimension getPreferredSize() {
		return new Dimension(400, 400);
	}

	public void paintComponent(Graphics graphics) {
		super.paintComponent(graphics);
		Graphics2D g2 = (Graphics2D) graphics; 
		size = getSize();
		// Rounds each side down to a multiple of nine so every cell has a whole pixel size; a 400
		// pixel width gives 396 and deltaX 44.
		size.width = (size.width / GRID_SIZE) * GRID_SIZE;
		size.height = (size.height / GRID_SIZE) * GRID_SIZE;
		deltaX = size.width / GRID_SIZE;
		deltaY = size.height / GRID_SIZE;
		drawGrid(g2);
		drawNumbers(g2);
		drawFocus(g2);
	}

	private void resetStroke(Graphics2D g, Position pos) {
		g.setStroke(new BasicStroke());
	}

	private void drawFocus(Graphics2D g) {
		int x = focusPoint.col * deltaX;
		int y = focusPoint.row * deltaY;
		g.setColor(Color.RED);
		drawHighlightBox(g, x + 1, y + 1, deltaX - 1, deltaY - 1, 2);
	}

	private void drawHighlightBox(Graphics2D g, int x, int y, int width, int height, int lineWidth) {
		Stroke stroke = g.getStroke();
		g.setStroke(lineWidthStroke);
		g.drawRect(x + 1, y + 1, width - 2, height - 2);
		g.setStroke(stroke);
	}

	private void drawNumbers(Graphics2D g) {
		// The font is ten pixels shorter than a cell, so a 44 pixel cell gives a 34 point font.
		g.setFont(g.getFont().deriveFont((float) deltaY - STROKE_WIDTH * 5));
		if (board != null) {
			for (int row = 0; row < GRID_SIZE; row++) {
				for (int col = 0; col < GRID_SIZE; col++) {
					// Negative stored values are player entries and show in blue; values given by
					// the puzzle show in black.
					Color color = (board.isGuess(row, col)) ? Color.BLUE : Color.BLACK;
					drawNumber(g, row, col, board.valueAt(row, col), color);
				}
			}
		}
		// Runs after the normal numbers so each conflicting digit is painted over in red.
		drawHighlights(g);
	}

	private void drawHighlights(Graphics2D g) {
		for (int i = 0; i < highlightCells.length; i++) {
			Position pos = highlightCells[i];
			byte row = pos.row;
			byte col = pos.col;
			drawNumber(g, row, col, board.valueAt(row, col), Color.RED);
		}
	}

	private void drawNumber(Graphics2D g, int row, int col, int value, Color color) {
		if (value != 0) {
			String s = "" + value;
			g.setColor(color);
			int ascent = g.getFontMetrics().getAscent();
			int stringWidth = g.getFontMetrics().stringWidth(s);
			// Centres the digit across the cell; the baseline sits one ascent below the cell's top
			// edge.
			g.drawString(s, col * deltaX + (deltaX - stringWidth) / 2, row * deltaY + ascent);
		}
	}

	// grid lines
	private void drawGrid(Graphics2D g) {
		g.setColor(Color.BLACK);
		for (int i = 0; i < GRID_SIZE + 1; i++) {
			if (i == 3 || i == 6) {
				// Draw thicker separator lines
				g.fillRect((i * deltaX) - 2, 0, 4, size.height);
				g.fillRect(0, (i * deltaY) - 2, size.width, 4);
			} else {
				g.drawLine(i * deltaX, 0, i * deltaX, size.height);
				g.drawLine(0, i * deltaY, size.width, i * deltaY);
			}
		}
	}

	public void setBoard(Board board) {
		this.board = board;
		// Focus starts on the first empty cell, searching row by row.
		focusPoint = board.firstEmptyCell();
		invalidate();
		repaint();
	}

	private void handleClick(Point point) {
		requestFocus();
		focusPoint = cellAt(point.x, point.y);
		repaint();
	}

	private Position cellAt(int x, int y) {
		Position pos = new Position();
		// Uses the cell sizes computed in the last paintComponent call. A click in the strip that
		// the rounding leaves right of or below the grid picks the last column or row.
		pos.col = (byte) Math.min(x / deltaX, LAST_INDEX);
		pos.row = (byte) Math.min(y / deltaY, LAST_INDEX);
		return pos;
	}

	private void handleArrowKey(KeyEvent event) {
		int dx = 0;
		int dy = 0;
		switch (event.getKeyCode()) {
			case KeyEvent.VK_LEFT:
				dx = -1;
				break;
			case KeyEvent.VK_RIGHT:
				dx = 1;
				break;
			case KeyEvent.VK_UP:
				dy = -1;
				break;
			case KeyEvent.VK_DOWN:
				dy = 1;
				break;
		}
		if (dy != 0 || dx != 0) {
			// Wraps around the grid: column 8 plus 1 gives 9 % 9 = 0, while column 0 minus 1 gives
			// -1 because Java's % keeps the sign, so the check below moves it to 8.
			focusPoint.col = (byte) ((focusPoint.col + dx) % GRID_SIZE);
			if (focusPoint.col < 0) {
				focusPoint.col = LAST_INDEX;
			}
			focusPoint.row = (byte) ((focusPoint.row + dy) % GRID_SIZE);
			if (focusPoint.row < 0) {
				focusPoint.row = LAST_INDEX;
			}
			repaint();
			event.consume();
		}
	}

	public void handleKeyTyped(KeyEvent event) {
		if (board.isEditable(focusPoint)) {
			// Any character other than '1' to '9' lands outside 1..9 and takes the clearing
			// branch, so a space or backspace empties the cell.
			byte value = (byte) (event.getKeyChar() - '0');
			if (value >= 1 && value <= 9) {
				Position[] conflicts = board.findConflicts(focusPoint, value);
				if (conflicts.length == 0) {
					board.setCell(focusPoint, value);
					// setCell has already notified the listener when this filled the board.
					completed = board.countEmpty() == 0;
					// A valid entry ends any flash still showing earlier conflicts.
					stopFlash();
				} else {
					flashCells(conflicts, Color.RED);
				}
			} else {
				board.clearCell(focusPoint.row, focusPoint.col);
				completed = false;
			}
			event.consume();
			repaint();
		}
	}

	private void stopFlash() {
		if (flashThread != null) {
			flashThread.cancel();
		}
	}

	public boolean isCompleted() {
		return completed;
	}

	private void flashCells(Position[] positions, Color color) {
		if (flashThread != null) {
			// Only the newest thread should drive highlightCells, so an earlier flash is cancelled
			// first.
			flashThread.cancel();
		}
		flashThread = new FlashThread(this, positions);
		flashThread.start();
	}

	static class FlashThread extends Thread {
		private Position[] cells;
		// Set before the thread starts, so a cancel that comes first is kept.
		private volatile boolean running = true;
		private final BoardComponent boardComponent;

		public FlashThread(BoardComponent boardComponent, Position[] c) {
			super();
			this.boardComponent = boardComponent;
			cells = c;
			// A daemon thread does not keep the program running after the window closes.
			setDaemon(true);
		}

		private void cancel() {
			running = false;
		}

		public void run() {
			int count = 0;
			// Shows the highlight for 1 second and hides it for 0.5 seconds, three times; a cancel
			// is seen only at the top of the loop, so up to 1.5 seconds may pass before it takes
			// effect.
			while (running && count++ < 3) {
				boardComponent.highlightCells = cells;
				boardComponent.repaint();
				pause(1000);
				boardComponent.highlightCells = NO_CELLS;
				boardComponent.repaint();
				pause(500);
			}
			// Needed when the thread was cancelled before its first cycle, so no highlight is left
			// on screen.
			boardComponent.highlightCells = NO_CELLS;
			boardComponent.repaint();
		}

		private void pause(int millisec) {
			try {
				Thread.sleep(millisec);
			} catch (InterruptedException e) {
				// don't care
			}
		}
	}

}
