/*
 * Holds the team table, shared through the lazily created GameData singleton; Reload replaces it,
 * rereading the tables and redoing the shuffle. The constructor reads full names from the locale
 * folder picked by persistent option 1 and per-team stats from /custom/td, pairing the two tables
 * by row index. Teams whose initial position is not a multiple of 4 have their positions shuffled
 * at random. Logos are cut from one sheet on first request and can be dropped again with
 * UnloadTeamLogos.
 */
package Util;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CustomDataKeeper {
	private Image[] iTeamLogos;

	private int iTeamNum;

	private String[] iTeamNamesFull;

	private String[] iTeamNamesShort;

	private int[] iTeamRating;

	private int[] iTeamInitialPosition;

	private int[] iTeamRace;

	private int[] iTeamColorSet;

	private Random randomNumberGenerator;

	private int[] unseededTeams;

	private int unseededPos;

	public static CustomDataKeeper iInstance;

	public static CustomDataKeeper GameData() {
		if (iInstance == null) {
			iInstance = new CustomDataKeeper();
		}
		return iInstance;
	}

	public static void Reload() {
		iInstance = new CustomDataKeeper();
	}

	private CustomDataKeeper() {
		// Seeded from the clock, so each construction, including each Reload, gives a different
		// shuffle.
		randomNumberGenerator = new Random(System.currentTimeMillis());
		unseededTeams = new int[24];
		unseededPos = 0;
		int var = RPersistentDataKeeper.PersistentData().OptionValue(1);
		String name[][] = RDataReader
				.ReadTable("/custom/loc/" + var + "/tn", '\t', '\n');
		String data[][] = RDataReader.ReadTable("/custom/td", '\t', '\n'); // team
		// stats
		iTeamNum = data.length;
		iTeamNamesFull = new String[iTeamNum];
		iTeamNamesShort = new String[iTeamNum];
		iTeamRating = new int[iTeamNum];
		iTeamInitialPosition = new int[iTeamNum];
		iTeamRace = new int[iTeamNum];
		iTeamColorSet = new int[iTeamNum];

		// The stats columns are colour set, race, initial position, rating and short name. At most
		// 24 teams may be unseeded, since a 25th would overflow unseededTeams.
		for (int i = 0; i < iTeamNum; i++) {
			iTeamColorSet[i] = Integer.parseInt(data[i][0]);
			iTeamRace[i] = Integer.parseInt(data[i][1]);
			iTeamInitialPosition[i] = Integer.parseInt(data[i][2]);
			iTeamRating[i] = Integer.parseInt(data[i][3]);
			iTeamNamesShort[i] = data[i][4];
			iTeamNamesFull[i] = name[i][0];

			//is this team unseeded? If so save it!
			if (Integer.parseInt(data[i][2]) % 4 != 0)
				unseededTeams[unseededPos++] = i;

		}

		shuffleUnseededTeams();
	}

	//shuffle unseeded teams (those that have position %4!=0)
	private void shuffleUnseededTeams() {
		int i, team1, team2, tempTeamInitialPosition;

		// Each of 200 rounds swaps the initial positions of two entries picked at random from
		// unseededTeams. Picking the same team twice leaves it unchanged.
		for (i = 0; i < 200; i++) {
			team1 = unseededTeams[randomNumberGenerator.nextInt(unseededTeams.length)];
			team2 = unseededTeams[randomNumberGenerator.nextInt(unseededTeams.length)];

			tempTeamInitialPosition = iTeamInitialPosition[team1];
			iTeamInitialPosition[team1] = iTeamInitialPosition[team2];
			iTeamInitialPosition[team2] = tempTeamInitialPosition;

		}
	}

	public void UnloadTeamLogos() {
		iTeamLogos = null;
		System.gc();
	}

	public void LoadTeamLogos() {
		if (iTeamLogos != null)
			return;
		// The sheet is one column of 32 cells, each as wide as the sheet and a 32nd of its height.
		// With a 24 by 768 sheet, team 3 is drawn at y -72 into a 24 by 24 image.
		int numX = 1, numY = 32;

		iTeamLogos = new Image[iTeamNum];
		Image full = null;
		try {
			full = Image.createImage("/logos.png");
		} catch (Exception e) {
		}
		int logoCount = iTeamLogos.length;
		Image temp2 = Image.createImage(full.getWidth() / numX, full
				.getHeight()
				/ numY);
		Graphics temp3 = temp2
				.getGraphics();
		for (int i = 0; i < logoCount; i++) {

			temp3.drawImage(full, (int) (-(full.getWidth() / numX) * (i
					% numX)), (int) (-(full.getHeight() / numY) * (i / numX)),
					Graphics.TOP | Graphics.LEFT);
			if (i == 0)
				temp3.drawString("", 0, 0, Graphics.TOP | Graphics.LEFT);
			// An immutable copy is kept and a fresh mutable cell is made for the next logo, so
			// logos never share a drawing surface.
			iTeamLogos[i] = Image.createImage(temp2);
			temp2 = Image.createImage(full.getWidth() / numX, full.getHeight()
					/ numY);
			temp3 = temp2.getGraphics();
		}
		full = null;
		temp2 = null;
		System.gc();
	}

	public int TeamRace(int aTeamIndex) {
		return iTeamRace[aTeamIndex];
	}

	public int TeamColorSet(int aTeamIndex) {
		return iTeamColorSet[aTeamIndex];
	}

	public int TeamRating(int aTeamIndex) {
		return iTeamRating[aTeamIndex];
	}

	public int TeamInitialPosition(int aTeamIndex) {
		return iTeamInitialPosition[aTeamIndex];
	}

	/**
	 * These getters return the internal arrays themselves, so a caller that changes one changes
	 * the shared data.
	 */
	public String[] TeamNamesShort() {
		return iTeamNamesShort;
	}

	public String[] TeamNamesFull() {
		return iTeamNamesFull;
	}

	public Image[] TeamLogos() {
		if (iTeamLogos == null)
			LoadTeamLogos();
		return iTeamLogos;
	}

}
