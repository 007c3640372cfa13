/*
 * Gives every image, tile, MIDI file and sound a consecutive integer id, and maps each id to a
 * file name when loadResources runs. The ids come from the inherited idCounter in declaration
 * order as the class initializes. resourceCount is therefore one past the last id assigned here,
 * and it sizes the table passed to Resources.init. loadResources chooses the sound files according
 * to Board.soundFormat.
 */
package unnamed;

import garletix.Resources;

public final class GameResources extends Resources {
   public static final int imageGarleTix = idCounter++;
   public static final int imageChannelLogo = idCounter++;
   public static final int imageAsterisk = idCounter++;
   public static final int imageBlank = idCounter++;
   public static final int imageDragon = idCounter++;
   public static final int imagePoundKey = idCounter++;
   public static final int imageBling = idCounter++;
   // 43 consecutive ids are reserved for the tile images
   public static final int firstTileId = idCounter;
   /**
    * The += makes tileEndId an exclusive end: if firstTileId is n, the tiles take n to n+42 and
    * the MIDI ids start at n+43.
    */
   public static final int tileEndId = idCounter += 43;
   public static final int midGameComplete = idCounter++;
   public static final int midHint = idCounter++;
   public static final int midLevelComplete = idCounter++;
   public static final int midMatch = idCounter++;
   public static final int midShuffle = idCounter++;
   public static final int midTimeUp = idCounter++;
   public static final int soundSelect = idCounter++;
   public static final int soundFire = idCounter++;
   public static final int soundFreeze = idCounter++;
   public static final int soundHourglass = idCounter++;
   public static final int soundInstantBank = idCounter++;
   public static final int soundSelectIv = idCounter++;
   public static final int soundTimeLow = idCounter++;
   public static final int resourceCount = idCounter;

   public static void loadResources() {
      // Runs ahead of every register call and receives resourceCount, so every id declared above
      // fits.
      Resources.init(50, resourceCount);
      register(imageGarleTix, "GarleTix.png");
      register(imageChannelLogo, "Channel1_Logo.png");
      register(imageAsterisk, "asterisk_key.png");
      register(imageBlank, "blank.png");
      register(imageDragon, "dragon.png");
      register(imagePoundKey, "pound_key.png");
      register(imageBling, "bling.png");
      // tile files are numbered with three digits: 000, 001, ... 010, ...
      String prefix = "00";
      int number = 0;

      for(int id = firstTileId; id < tileEndId; ++id) {
         register(id, new StringBuffer().append("tiles/").append(prefix).append(number).append(".png").toString());
         // The increment happens before the test, so the prefix changes right after "009" is
         // registered. Number 10 then becomes "010", and the last of the 43 tiles is "042".
         if (++number > 9) {
            prefix = "0";
         }
      }

      register(midGameComplete, "MJ_GameComplete_1v2.mid");
      register(midHint, "MJ_Hint_1.mid");
      register(midLevelComplete, "MJ_LevelComplete_1.mid");
      register(midMatch, "MJ_Match_1.mid");
      register(midShuffle, "MJ_Shuffle_1v2.mid");
      register(midTimeUp, "MJ_TimeUP_1.mid");
      // Format 0 selects the .amr files. Any other value uses .wav files, and the select sound
      // becomes a MIDI file instead.
      if (Board.soundFormat == 0) {
         register(soundSelect, "woodhit1.amr");
         register(soundFire, "fire.amr");
         register(soundFreeze, "freeze.amr");
         register(soundHourglass, "Hourglass2.amr");
         register(soundInstantBank, "InstantBank.amr");
         register(soundSelectIv, "Select_iv.amr");
         register(soundTimeLow, "time_low.amr");
      } else {
         register(soundSelect, "MJ_Select_1.mid");
         register(soundFire, "fire.wav");
         register(soundFreeze, "freeze.wav");
         register(soundHourglass, "Hourglass2.wav");
         register(soundInstantBank, "InstantBank.wav");
         register(soundSelectIv, "Select_iv.wav");
         register(soundTimeLow, "time_low.wav");
      }

   }
}
