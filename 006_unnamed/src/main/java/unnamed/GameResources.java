package unnamed;

import garletix.ResourceTable;

public final class GameResources extends ResourceTable {
   public static final int imageGarleTix = nextId++;
   public static final int imageChannelLogo = nextId++;
   public static final int imageAsterisk = nextId++;
   public static final int imageBlank = nextId++;
   public static final int imageDragon = nextId++;
   public static final int imagePoundKey = nextId++;
   public static final int imageBling = nextId++;
   // 43 consecutive ids are reserved for the tile images
   public static final int firstTileId = nextId;
   public static final int tileEndId = nextId += 43;
   public static final int midGameComplete = nextId++;
   public static final int midHint = nextId++;
   public static final int midLevelComplete = nextId++;
   public static final int midMatch = nextId++;
   public static final int midShuffle = nextId++;
   public static final int midTimeUp = nextId++;
   public static final int soundSelect = nextId++;
   public static final int soundFire = nextId++;
   public static final int soundFreeze = nextId++;
   public static final int soundHourglass = nextId++;
   public static final int soundInstantBank = nextId++;
   public static final int soundSelectIv = nextId++;
   public static final int soundTimeLow = nextId++;
   public static final int resourceCount = nextId;

   public static void loadResources() {
      ResourceTable.init(50, resourceCount);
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
