/*
 * Holds ten independent public boolean flags that can be set to one value together, tested
 * together, inverted together or copied field by field from another instance.
 */
package app.fileio;

public class FlagSet2 {
	public boolean flag1;
	public boolean flag2;
	public boolean flag3;
	public boolean flag4;
	public boolean flag5;
	public boolean flag6;
	public boolean flag7;
	public boolean flag8;
	public boolean flag9;
	public boolean flag10;

	public FlagSet2() {
		this(false);
	}

	/**
	 * Sets every flag to f; the no-argument constructor passes false, so a fresh default instance
	 * has all flags cleared.
	 */
	public FlagSet2(boolean f) {
		flag1 = f;
		flag2 = f;
		flag3 = f;
		flag4 = f;
		flag5 = f;
		flag6 = f;
		flag7 = f;
		flag8 = f;
		flag9 = f;
		flag10 = f;
	}

	/**
	 * True only when all ten flags are set, and short-circuits at the first false one.
	 */
	public boolean all() {
		return flag1 && flag2 && flag3 && flag4 && flag5 && flag6 && flag7 && flag8 && flag9 && flag10;
	}

	public void invert() {
		flag1 = !flag1;
		flag2 = !flag2;
		flag3 = !flag3;
		flag4 = !flag4;
		flag5 = !flag5;
		flag6 = !flag6;
		flag7 = !flag7;
		flag8 = !flag8;
		flag9 = !flag9;
		flag10 = !flag10;
	}

	/**
	 * Overwrites each flag with the value from p; a null p throws NullPointerException.
	 */
	public void copyFrom(FlagSet2 p) {
		flag1 = p.flag1;
		flag2 = p.flag2;
		flag3 = p.flag3;
		flag4 = p.flag4;
		flag5 = p.flag5;
		flag6 = p.flag6;
		flag7 = p.flag7;
		flag8 = p.flag8;
		flag9 = p.flag9;
		flag10 = p.flag10;
	}
}
