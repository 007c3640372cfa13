/*
 * Loads one track's tiles from a binary resource, orders them by depth and draws the nearby ones.
 * The constructor runs loadImages, loadTiles and sortAndIndex in that order, because loadTiles
 * passes the fetched texture to Tile.setupAppearance and indexing needs the loaded tiles. After
 * sorting, the negative-depth tiles, the only ones given meshes, form the front block that
 * renderVisible walks.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.m3g.Texture2D;

final class TileMap
{
  private int size, tileCount, hiddenCount;
  public Tile[] tiles;
  
  private Texture2D texture = null;
  private short[][] sortIndices; // start. position, chunk count, vert. count
  private Image background;
  private int fogColour;
  
  private int levelNo;
  
  public static final int[][] viewDistances =
  {
    {10000},
    
    {5000, 10000, 2000, 10000},
    
    {10000}
  };
  
  /**
   * size is the number of depth slots and the modulus for depths; any failure is rethrown as a
   * RuntimeException holding only its text.
   */
  public TileMap(int s)
  {
    try
    {
      size = s;
      
      loadImages();
      
      loadTiles();
      
      sortAndIndex();
    }
    
    catch(Exception ex)
    {
      throw new RuntimeException(ex.toString());
      
    }
  }
  
  private void loadTiles()
  {
    levelNo = TrackConfig.trackNumber - 1;
    
                  String fileName = TrackConfig.getGeometryPath((byte)2);
    
    int off = 0, a = 0, b = 0;
    
    InputStream is;
    
    byte[] cbuff = new byte[20];
    
    short[] vI = new short[768];
    
    try
    {
      // read int (header)
      is = fileName.getClass().getResourceAsStream(fileName);
      
      is.read(cbuff, 0, 4);
      off = 0;
      tileCount = TrackConfig.readShortAt(cbuff, off, (byte)1);
      tiles = new Tile[tileCount];
      
      Tile.setupAppearance(texture);
      
      // read each tile
      for (int i = 0; i < tileCount; i++)
      {
        // Integer progress from loadProgressStart towards loadProgressEnd; with 20 and 80, tile 5
        // of 10 gives 20 + 60*5/10 = 50.
        GloftAU3D.getCanvas().setLoadProgress(MainCanvas.loadProgressStart + (MainCanvas.loadProgressEnd - MainCanvas.loadProgressStart)*i / tileCount);
        
        // A tile record is 20 bytes: shorts at 0 (table vertex count), 2 (triangle count), 4 to 8
        // (position) and 16 (depth).
        is.read(cbuff, 0, 20);
        
        tiles[i] = new Tile();
        
        off = 0;
        
        int vertIndexCount = (int)TrackConfig.readShortAt(cbuff, off, (byte)1);
        tiles[i].vertexCount = TrackConfig.readShortAt(cbuff, off = (off + 2), (byte)1);
        
        tiles[i].posX = TrackConfig.readShortAt(cbuff, off = (off + 2), (byte)1);
        tiles[i].posY = TrackConfig.readShortAt(cbuff, off = (off + 2), (byte)1);
        tiles[i].posZ = TrackConfig.readShortAt(cbuff, off = (off + 2), (byte)1);
        
        tiles[i].depth = TrackConfig.readShortAt(cbuff, off + 8, (byte)1);
        
        // Times three for x, y and z; vI holds 768 shorts, so a table of more than 256 vertices
        // overflows it and aborts loading.
        vertIndexCount += vertIndexCount << 1;
        
        for (int j = 0; j < vertIndexCount; j++)
          {
            is.read(cbuff, 0, 2);
            
            vI[j] = TrackConfig.readShortAt(cbuff, 0, (byte)1);
          }
        
        a = (int)tiles[i].vertexCount;
        
        tiles[i].texCoords = new short[a*6];
        tiles[i].positions = new short[a*9];
        
        // struct de dupa indexii din vI
        for (int j = 0; j < tiles[i].vertexCount; j++)
          {
            is.read(cbuff, 0, 10);
            
            // pozitiile "absolute"
            for (int k = 0; k < 3; k++)
              {
                off = (cbuff[k] < 0) ? (cbuff[k] + 256) : cbuff[k];
                
                tiles[i].positions[(j * 9) + (k * 3)]     = (short)(vI[off * 3]     << 2);
                tiles[i].positions[(j * 9) + (k * 3) + 1] = (short)(vI[(off * 3)+1] << 2);
                tiles[i].positions[(j * 9) + (k * 3) + 2] = (short)(vI[(off * 3)+2] << 2);
              }
            
            off = (int)cbuff[3];
            
            // coordonate de textura
            
            for (int k = 0; k < 6; k++)
              {
                a = (int)cbuff[4 + k];
                a >>= 1;
                
                a = a > 31 ? 31 : a;
                
                // Each byte is halved, capped at 31 and offset into a 32-unit cell, four cells per
                // row: cell 5 with byte 20 gives 1*32 + 10 = 42 on both axes.
                b = (k & 1) == 0 ? ((off % 4) << 5) + a : ((off / 4) << 5) + a;
                
                tiles[i].texCoords[j * 6 + k] = (short)(b);
              }
          }
        
        // Only negative-depth tiles get a mesh; 256 by 256 leaves both scales at 1.
        if (tiles[i].depth < 0)
          tiles[i].buildMesh(256, 256);
      }
          
      is.close();
    }
    
    catch(Exception ex2)
    {
      throw new RuntimeException(ex2.toString());
    }
                
    System.gc();
  }
  
  private void sortAndIndex()
  {
    int off = 0, a = 0;
    
    // sort tiles by depth - bubble sort
    for (int i = 0; i < tileCount; i++)
      for (int j = i+1; j < tileCount; j++)
        if (tiles[i].depth > tiles[j].depth)
        {
          Tile temp = tiles[i];
          tiles[i] = tiles[j];
          tiles[j] = temp;
        }
    
    sortIndices = new short[size][3];
    
    a = 0;      // number of visible tiles that wrap around to the end
    
    for (int i = 0; i < size; i++)
      sortIndices[i][0] = -1;
    
    hiddenCount = 0;
    
    // Java's % keeps the sign, so only negative depths count as hidden, and the sort has put them
    // at indices 0 to hiddenCount-1.
    for (int i = 0; i < tileCount; i++)
      if ((off = tiles[i].depth % size) < 0)
        hiddenCount++;
      else
      {
        // Slot off and the nine before it, clipped at 0, each gain the tile; [0] keeps the first
        // index to arrive, the shallowest tile.
        for (int j = (off >= 9) ? (off - 9) : 0; j <= off; j++)
        {
          if (sortIndices[j][0] < 0)
            sortIndices[j][0] = (short)i;
          
          sortIndices[j][1]++;
          sortIndices[j][2] += tiles[i].vertexCount;
        }
        
        if (off < 9)
          a++;
      }
    
    // The a clipped tiles come right after the hidden block; each also covers slots depth-9+size
    // to size-1, so with size 100 a depth of 3 adds slots 94 to 99.
    for (int i = hiddenCount; i < (hiddenCount + a); i++)
    {
      off = tiles[i].depth - 9 + size;
      for (int j = off; j < size; j++)
      {
        if (sortIndices[j][0] < 0)
          sortIndices[j][0] = (short)i;
        
        sortIndices[j][1]++;
        sortIndices[j][2] += tiles[i].vertexCount;
      }
    }
  }
  
  private void loadImages()
  {
    try
    {
         try
          {
            texture = RaceScreen.roadTexture;
          }
         
        catch(Exception ex)
          {
            System.out.println("eroare loadTexture() "+ex);
          }
        
        background = Image.createImage(TrackConfig.getGeometryPath((byte)6));
      }
    
    catch(Exception ex)
      {
        throw new RuntimeException(ex.toString());
      }
  }
  
  public final void drawBackground(Graphics g, int posY, int rotation)
  {
    int x = 0;
    
    rotation = rotation % 360;
    
    x = -20 + posY / 2 + 20;
    // posY is reused as a scroll offset over 240 pixels at three times the rotation: rotation 50
    // gives 150, then 100, so columns 0 to 139 draw at x 100 and columns 140 to 239 wrap to x 0.
    posY = rotation * 3;
    posY = posY % 360;
    
    posY = 240 * posY / 360;
    
    g.drawRegion(background, 0, 0, 240 - posY, background.getHeight(), Sprite.TRANS_NONE, posY, x,  20);
    g.drawRegion(background, 240 - posY, 0, posY, background.getHeight(), Sprite.TRANS_NONE, 0, x,  20);
    
    x += 180;
    g.setColor(fogColour);
    g.fillRect(0, x, 240, 300 - x);
  }
  
  public final void renderVisible(Renderer r, Game g, int frame)
  {
    int a, b, c, d;
    
    // Car coordinates are shifted right by two into tile position units before the squared
    // distance check.
    a = g.carPosition.x >> 2;
    b = g.carPosition.z >> 2;
    
    // only the tiles without a mesh slot are checked against the per-level view distance
    for (int i = 0; i < hiddenCount; i++)
     {
      c = (tiles[i].posX - a);
      c = c*c;
      d = (tiles[i].posZ - b);
      c += d*d;
      
      d = viewDistances[levelNo][Math.min(i, viewDistances[levelNo].length - 1)]; // a row shorter than the hidden tiles: its last distance
      // Squared distances are compared, so in row 1 tile 2 draws within 2000 units and tile 5
      // within 10000.
      if (c <= d * d)
        tiles[i].render(r);
    }
  }
}
