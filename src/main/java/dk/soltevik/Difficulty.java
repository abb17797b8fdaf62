/*
 * Turns a filled Board into a puzzle by clearing cells. Three shared instances exist, and their
 * toString gives the label the user picks. Each generate calls removeCells, which keeps a cleared
 * cell only when tryRemove still finds countSolutions equal to 1. Hard then also tries every cell
 * that is still filled.
 */
package dk.soltevik;

public abstract class Difficulty {
	public static final Difficulty EASY=new Easy("Let");
	public static final Difficulty MEDIUM=new Medium("Mellem");
	public static final Difficulty HARD=new Hard("Svær");
	private String label;

	public Difficulty(String label) {
		super();
		this.label = label;
	}
	public String toString() {
		return label;
	}

	public abstract void generate(Board board) ;

	// Clears the cell only if the puzzle still has exactly one solution.
	protected boolean tryRemove(Board board, int row, int col) {
		byte oldValue = board.valueAt(row, col);
		
		board.cells[row][col]=Board.EMPTY;
		boolean ok=false;
		if (board.countSolutions() == 1)
			ok=true;
		else 
			board.cells[row][col]=oldValue;
		return ok;
	}
	 // Tries random cells until count are removed or 200 attempts are used.
	 void removeCells(Board b, int count) {
		 int removed=0;
		 int k=0;
		 // The 200-attempt cap ends the loop even when few cells can still be cleared, so fewer
		 // than count may go. Attempts that land on an empty cell count toward the cap too.
		 while(removed<count && k<200) {
			 k++;
			 int col = RandomUtil.nextInt(Board.SIZE);
			 int row = RandomUtil.nextInt(Board.SIZE);
			if (b.valueAt(row, col) != Board.EMPTY) {
				if (tryRemove(b, row, col)) {
					removed++;
				}
			}
		}
	}

	 static class Easy extends Difficulty{
		public Easy(String label) {
			super(label);
		}
		public void generate(Board board) {
			removeCells(board,36);
		}

	 }
	 static class Medium extends Difficulty{
		public Medium(String label) {
			super(label);
		}
		public void generate(Board board) {
			removeCells(board,45);
		}


	 }
	 static class Hard extends Difficulty{
		 public Hard(String label) {
			 super(label);
		 }
		 public void generate(Board board) {
			 removeCells(board,36);
			 removeAll(board);
		 }
		private void removeAll(Board board) {
			byte[] rowOrder=RandomUtil.shuffledIndices();
			byte[] colOrder=RandomUtil.shuffledIndices();
			// Crossing a shuffled row order with a shuffled column order visits all 81 positions
			// once each; a cell whose removal fails stays filled.
			for(byte i=0; i<rowOrder.length; i++)
				for(byte j=0; j<colOrder.length; j++) {
					byte row=rowOrder[i];
					byte col=colOrder[j];
					if (board.valueAt(row, col) != Board.EMPTY) 
					tryRemove(board,row,col);
				}
		}


	 }
}
