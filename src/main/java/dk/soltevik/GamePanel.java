/*
 * Builds the game screen inside a given container: the board view, a row with new-game and solve
 * buttons, and an info column with the elapsed time, the difficulty choice and a message.
 * buildLayout creates messageLabel and boardComponent, so it must run before anything that shows a
 * message or repaints. A new game makes the board accept the chosen Difficulty and starts a fresh
 * TimerThread after cancelling the old one. The board's solved callback and the solve button both
 * report through the message label.
 */
package dk.soltevik;

import java.awt.Color;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class GamePanel {
	private static final long version = 1;
	private Board board;
	BoardComponent boardComponent;
	private JLabel timeLabel;
	private TimerThread timer;
	private JComboBox<Difficulty> difficultyBox;
	private JLabel messageLabel;
	private Container container;

	public GamePanel(Container f) {
		container = f;
		board = new Board();
		// onSolved writes to messageLabel, so the board must not report a solve before buildLayout
		// has created that label.
		board.setListener(new Board.BoardListener() {
			public void onSolved(Board b) {
				GamePanel.this.onSolved();
			}
		});
	}

	protected void onSolved() {
		setMessage("Tillykke !");
	}

	private void setMessage(String message) {
		messageLabel.setText(message);
	}

	public void buildLayout() {
		GridBagLayout layout = new GridBagLayout();
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.insets = new Insets(1, 1, 1, 1);
		container.setLayout(layout);
		{
			// The board takes cell (0,0) and all extra space, the buttons sit below it at natural
			// size, and the info column goes to its right, growing only in width.
			constraints.gridx = 0;
			constraints.gridy = 0;
			constraints.fill = GridBagConstraints.BOTH;
			constraints.weightx = 1;
			constraints.weighty = 1;
			// createBoardComponent also stores the component in the field used by the key listener
			// and solve; this local only feeds container.add.
			JComponent boardComponent = createBoardComponent();
			container.add(boardComponent, constraints);
		}
		{
			JPanel buttonPanel = createButtonPanel();
			constraints.gridx = 0;
			constraints.gridy = 1;
			constraints.fill = GridBagConstraints.NONE;
			constraints.weightx = 0;
			constraints.weighty = 0;
			container.add(buttonPanel, constraints);
		}
		{
			JPanel infoPanel = createInfoPanel();
			constraints.gridx = 1;
			constraints.gridy = 0;
			constraints.fill = GridBagConstraints.BOTH;
			constraints.weightx = 1;
			constraints.weighty = 0;
			container.add(infoPanel, constraints);
		}
		// Typed keys that reach the container are forwarded to the board view.
		container.addKeyListener(new KeyAdapter() {
			public void keyTyped(KeyEvent e) {
				boardComponent.handleKeyTyped(e);
			}
		});
		// messageLabel exists here because createInfoPanel ran in the block above.
		container.setBackground(messageLabel.getBackground());
	}

	private JPanel createButtonPanel() {
		// The blank label fills the middle of three equal cells, which keeps the two buttons
		// apart.
		JPanel buttonPanel = new JPanel(new GridLayout(1, 3));
		{
			AbstractButton button = createButton("b2", "Nyt spil");
			button.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					startNewGame();
				}
			});
			buttonPanel.add(button);
		}
		{
			JLabel spacer = new JLabel();
			buttonPanel.add(spacer);
		}
		{
			AbstractButton button = createButton("b1", "L\u00f8s Sudoku");
			button.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					solve();
				}
			});
			buttonPanel.add(button);
		}
		return buttonPanel;
	}

	private JPanel createInfoPanel() {
		GridBagLayout layout = new GridBagLayout();
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.insets = new Insets(1, 1, 1, 1);
		constraints.anchor = GridBagConstraints.CENTER;
		JPanel infoPanel = new JPanel();
		infoPanel.setLayout(layout);
		{
			// One constraints object is reused for all three rows. The weighty of 1 set here
			// carries over to the combo and message rows, because they do not reset it.
			constraints.weighty = 1;
			constraints.weightx = 1;
			constraints.gridx = 0;
			constraints.gridy = 0;
			constraints.fill = GridBagConstraints.BOTH;
			constraints.anchor = GridBagConstraints.CENTER;
			timeLabel = new JLabel("Tid: 0:00");
			timeLabel.setHorizontalAlignment(JLabel.CENTER);
			Font labelFont = timeLabel.getFont();
			Font derivedFont = labelFont.deriveFont(20f);
			timeLabel.setFont(derivedFont);
			infoPanel.add(timeLabel, constraints);

		}
		{
			constraints.weightx = 0;
			constraints.gridx = 0;
			constraints.gridy = 1;
			constraints.fill = GridBagConstraints.NONE;
			constraints.anchor = GridBagConstraints.CENTER;
			Difficulty[] options = new Difficulty[] { Difficulty.EASY, Difficulty.MEDIUM, Difficulty.HARD, };
			difficultyBox = new JComboBox<Difficulty>(options);
			JComponent comboPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
			comboPanel.add(difficultyBox);
			infoPanel.add(comboPanel, constraints);
		}
		{
			constraints.gridx = 0;
			constraints.gridy = 2;
			constraints.fill = GridBagConstraints.BOTH;
			constraints.anchor = GridBagConstraints.CENTER;
			messageLabel = new JLabel("Velkommen");
			// The size comes from the time label's font, so both labels show the same 20-point
			// text.
			Font labelFont = timeLabel.getFont();
			Font derivedFont = labelFont.deriveFont(20f);
			messageLabel.setFont(derivedFont);
			messageLabel.setForeground(Color.BLUE);
			infoPanel.add(messageLabel, constraints);
		}
		return infoPanel;
	}

	private JButton createButton(String iconRoot, String text) {
		// For the root "b2" the normal, pressed and rollover images are b2.gif, b2p.gif and
		// b2r.gif.
		JButton button = new JButton(loadIcon(iconRoot + ".gif", text));
		button.setPressedIcon(loadIcon(iconRoot + "p.gif", text));
		button.setRolloverIcon(loadIcon(iconRoot + "r.gif", text));
		button.setBorderPainted(false);
		button.setFocusPainted(false);
		button.setToolTipText(text);
		button.setContentAreaFilled(false);
		return button;
	}

	private ImageIcon loadIcon(String name, String description) {
		String path = "/resources/images/" + name;
		return new ImageIcon(getClass().getResource(path), description);
	}

	protected void solve() {
		// The clock stops before solving, so the time shown freezes.
		if (timer != null)
			timer.cancel();
		try {
			// findSolutions either returns the list or throws TooManySolutionsException, and each
			// outcome becomes a message.
			ArrayList<Board> solutions = board.findSolutions();
			if (solutions.size() == 0)
				setMessage("Ingen l\u00f8sninger!");
			else {
				Board solution = solutions.get(0);
				board.copyFrom(solution);
				boardComponent.repaint();
				// The first solution fills the board, and the count is shown only when there are
				// more than one, e.g. three gives "3 løsninger!".
				if (solutions.size() > 1)
					setMessage("" + solutions.size() + " l\u00f8sninger!");
			}
		} catch (TooManySolutionsException e) {
			setMessage("For mange l\u00f8sninger!");
		}
	}

	private void startNewGame() {
		board.accept((Difficulty) difficultyBox.getSelectedItem());
		// Passing the board again after accept lets the view show the new puzzle.
		boardComponent.setBoard(board);
		if (timer != null)
			timer.cancel();
		// A fresh thread is needed each time because a Java Thread cannot be started twice.
		timer = new TimerThread(this);
		timer.start();
		setMessage("");
	}

	private JComponent createBoardComponent() {
		boardComponent = new BoardComponent();
		boardComponent.setBoard(board);
		return boardComponent;
	}

	/**
	 * A game must have started first, because timer stays null until startNewGame runs.
	 */
	public void stopTimer() {
		timer.cancel();
	}

	public void refresh() {
		// 81 empty cells means no puzzle has been generated on this 9×9 board yet, so a game
		// starts; otherwise the current one continues.
		if (board.countEmpty() == 81)
			startNewGame();

		boardComponent.requestFocus();

	}

	static class TimerThread extends Thread {
		// Set before the thread starts, so a cancel that comes first is kept.
		volatile boolean running = true;
		/**
		 * This is set inside run, so the time counts from when the thread begins.
		 */
		private long startTime;
		final GamePanel gamePanel;

		public TimerThread(GamePanel gamePanel) {
			this.gamePanel = gamePanel;
			// As a daemon thread it does not keep the JVM alive after the window closes.
			setDaemon(true);
		}

		public void cancel() {
			this.running = false;
		}

		public void run() {
			startTime = System.currentTimeMillis();
			// Stops when cancelled or when the board is complete; countEmpty does not notify the
			// listener again, as isComplete would.
			while (running && gamePanel.board.countEmpty() > 0) {
				sleepOneSecond();
				updateTimeLabel();

			}
		}

		private void updateTimeLabel() {
			// The check repeats after the sleep, so a cancel that arrives during that second skips
			// the last update.
			if (running) {
				long now = System.currentTimeMillis();
				long dt = now - startTime;
				// For example, dt = 75400 ms gives 75 seconds, then minute 1 and second 15, shown
				// as "Tid:  1:15". Minutes are padded with a space and seconds with a zero.
				long second = dt / 1000;
				long minute = second / 60;
				second = second % 60;
				String s = "" + second;
				if (s.length() < 2)
					s = "0" + s;
				String m = "" + minute;
				if (m.length() < 2)
					m = " " + m;

				final String text = "Tid: " + m + ":" + s;
				// The label is changed on the event dispatch thread.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						gamePanel.timeLabel.setText(text);
					}
				});
			}
		}

		private void sleepOneSecond() {
			try {
				// An interrupt only ends the sleep early; the loop then goes on as usual.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
		}
	}
}
