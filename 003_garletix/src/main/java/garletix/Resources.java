/*
 * Keeps a registry of resource paths indexed by id, plus per-id frame sizes. Ids from
 * FIRST_FILE_RESOURCE on are read from FileStorage when save flag 8 is set, and from the jar
 * otherwise. saveResource fetches a path through PrizeClient and stores the bytes under the same
 * "file"-prefixed key that openStream reads.
 */
package garletix;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public class Resources {
  static Vector resourceNames = new Vector();
  public static int[] frameWidths;
  public static int[] frameHeights;
  public static int idCounter;
  public static final int LOGO;
  public static final int FIRST_FILE_RESOURCE;
  public static final int BUTTONS;
  public static final int MI_BACKGROUND;
  public static final int SCROLL_ARROWS;
  public static final int MENU_MIDI;
  public static final int TEXT;
  public static int resourceCount;

  static {
    // Ids are handed out in order, LOGO 0 through TEXT 5, and register must be called in that same
    // order.
    idCounter = 0;
    LOGO = idCounter++;
    // file-backed resources start with the buttons image
    FIRST_FILE_RESOURCE = idCounter;
    BUTTONS = idCounter++;
    MI_BACKGROUND = idCounter++;
    SCROLL_ARROWS = idCounter++;
    MENU_MIDI = idCounter++;
    TEXT = idCounter++;
  }

  /**
   * count sizes the frame arrays and must exceed TEXT, otherwise registerFrame(BUTTONS) or later
   * lookups index past the end. Ids without a frame keep 1x1.
   */
  public static void init(int j, int count) {
    resourceCount = count;
    frameWidths = new int[resourceCount];
    frameHeights = new int[resourceCount];

    int t;
    for (t = 0; t < resourceCount; ++t) {
      frameWidths[t] = 1;
      frameHeights[t] = 1;
    }

    register(LOGO, "garletix/logo.png");
    registerFrame(BUTTONS, "garletix/buttons.png", true, 7, 1);
    register(MI_BACKGROUND, "garletix/mibg.png");
    register(SCROLL_ARROWS, "garletix/scroll_arrows.png");
    register(MENU_MIDI, "garletix/menu.mid");
    register(TEXT, "garletix/text.txt");
  }

  public static boolean isFileBacked(int resourceId) {
    boolean result = resourceId >= FIRST_FILE_RESOURCE ? true : false;
    
    // With flag 8 clear, every resource comes from the jar.
    if (result && !GameUtil.hasFlag(GameScreen.saveFlags, 8)) {
      result = false;
    }
    
    return result;
  }

  /**
   * Returns null if anything throws, including a missing stored file, so callers must check.
   */
  public static InputStream openStream(int id) {
    InputStream s = null;
    String path = (String)resourceNames.elementAt(id);
   
    try {
      if (isFileBacked(id)) {
        byte[] runningGameBytes = FileStorage.load("file" + path);
        s = new ByteArrayInputStream(runningGameBytes);       
        return s;
      }
      return path.getClass().getResourceAsStream("/" + path);
    } catch (Exception ex) {
    }
    
    return s;
  }

  public static SoundPlayer createPlayer(int id, int mimeType) {
    SoundPlayer player = null;
    try {
      player = new SoundPlayer(id, mimeType);
    } catch (Exception ex) {}
    return player;
  }

  /**
   * Blocks the calling thread, polling every 50 ms until PrizeClient.dataKey equals this url. It
   * returns 0 when no bytes arrived, 1 when they were saved, and −1 when FileStorage.save returned
   * false.
   */
  public static int saveResource(int resourceId) {
    String path = (String)resourceNames.elementAt(resourceId);
    String url = GameScreen.game.getBasePath() + path;

    PrizeClient.loadData(url);
    
    // wait until the client has fetched this url
    while (!url.equals(PrizeClient.dataKey)) {
      try {
        Thread.sleep(50L);
      }
      catch (Exception ex) {
      }
    }

    byte[] data = PrizeClient.bytes;
    int res;
    if (data == null) {
      res = 0;
    } else if (FileStorage.save("file" + path, data)) {
      res = 1;
    } else {
      res = -1;
    }

    return res;
  }

  /**
   * Returns null on any failure. A file-backed id goes through openStream, and the others are
   * loaded from the jar root.
   */
  public static Image loadImage(int id) {
    System.gc();
    String path = (String)resourceNames.elementAt(id);
    Image image = null;

    try {
      if (isFileBacked(id)) {
        InputStream is = openStream(id);
        image = Image.createImage(is);       
      } else {
        image = Image.createImage("/" + path);
      }
    } catch (Exception ex) {
    }
    return image;
  }

  public static void register(int resourceId, String path) {    
    // An out-of-order id only prints a message; the path is still appended at the next index, so
    // ids and paths drift apart.
    if (resourceId != resourceNames.size()) {
      System.out.println("error m: " + path);
    }

    resourceNames.addElement(path);
  }

  public static void registerFrame(int resourceId, String path, boolean flipFrames, int width, int height) {
    frameWidths[resourceId] = width;
    frameHeights[resourceId] = height;
    register(resourceId, path);
  }
}
