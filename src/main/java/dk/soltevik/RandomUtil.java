/*
 * All picks share one Random, seeded from the current time, for choosing values, drawing bounded
 * ints and shuffling board indices.
 */
package dk.soltevik;

import java.util.Random;

public class RandomUtil   {
	static Random random=new Random(System.currentTimeMillis());

	/**
	 * values must not be empty.
	 */
	static byte pickRandom(byte[] values) {
		return values[random.nextInt(values.length)];
	}
	
	public static int nextInt(int range) {
		return random.nextInt(range);
	}

	// Returns the indices 0..8 in random order.
	public static byte[] shuffledIndices() {
		byte[] bytes= {0 ,1 ,2 ,3, 4, 5, 6, 7, 8}; 
		 // Each step swaps slot i with a random slot, possibly itself, so the array stays a
		 // permutation.
		 for(int i=0; i < bytes.length; i++) {
			 int slot=nextInt(bytes.length);
		 	byte s=bytes[i];
		 	bytes[i]=bytes[slot];
		 	bytes[slot]=s;
		 }
		return bytes;
	}

}
