/*
 * A changeable row and column pair held as bytes.
 */
package dk.soltevik;

public class Position {
	public byte row;
	public byte col;

	public Position(byte row, byte col) {
		this.row = row;
		this.col = col;
	}

	public Position() {
	}
}
