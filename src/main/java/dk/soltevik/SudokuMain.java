/*
 * Opens a 705x675 window centred on the screen, builds the GamePanel in its content pane,
 * refreshes it, and exits the program when the window closes.
 */
package dk.soltevik;

import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.JFrame;

public class SudokuMain {
	
	private void createWindow() {
		JFrame frame = new JFrame("Free Sudoku");
		frame.setSize(705, 675);
        Dimension dim = Toolkit.getDefaultToolkit().getScreenSize(); 
        frame.setLocation((dim.width-frame.getWidth())/2, (dim.height-frame.getHeight())/2);
		GamePanel gui = new GamePanel(frame.getContentPane());
		gui.buildLayout();
		gui.refresh();
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setVisible(true);
	}
	
	public static void main(String[] args) {
		new SudokuMain().createWindow();
	}
}
