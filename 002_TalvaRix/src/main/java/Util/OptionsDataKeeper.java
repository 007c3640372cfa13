/*
 * Lazily created singleton reached through OptionsData; the public EOption fields give the indices
 * of the sound, difficulty and game duration options.
 */
package Util;

public final class OptionsDataKeeper {
	public static int EOptionSound = 0;

	public static int EOptionDifficulty = 1;

	public static int EOptionGameDuration = 2;

	private static OptionsDataKeeper iInstance = null;

	public static OptionsDataKeeper OptionsData() {
		if (iInstance == null)
			iInstance = new OptionsDataKeeper();
		return iInstance;
	}

	private OptionsDataKeeper() {
	}

	public void SetOptionValue(int aOptionIndex, int aOptionValue) {

	}

}
