/*
 * One piece of track geometry drawn through M3G. TileMap fills the raw position and texture
 * arrays, then buildMesh makes each triangle a separate three-vertex strip, builds a Mesh on the
 * static Appearance from setupAppearance, sets a placement translation and drops the raw arrays.
 * render combines the camera's view transform with that placement each frame, so buildMesh must
 * have run first.
 */
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Fog;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

final class Tile
{
  public short posX, posY, posZ, depth;
  public static int offsetX = 128, offsetY = 0;
  public int width, height;
  public short vertexCount;
  public short[] texCoords;
  public short[] positions;
  public Transform placement, worldTransform = new Transform();
  public Mesh mesh = null;
  public float scaleX, scaleY;
  public static Appearance appearance = new Appearance();
  
  /**
   * Every Tile mesh shares this one Appearance object, so calling this again changes the look of
   * all tiles at once.
   */
  public static final void setupAppearance(Texture2D tex)
  {
    CompositingMode cm = new CompositingMode();
    PolygonMode pm = new PolygonMode();
    Fog fog = new Fog();
    
    cm.setBlending(CompositingMode.ALPHA);
    
    pm.setPerspectiveCorrectionEnable(true);
    // No culling, so triangles show whichever way they wind.
    pm.setCulling(PolygonMode.CULL_NONE);
    pm.setTwoSidedLightingEnable(false);
    
    fog.setColor(0xFF0000);
    fog.setMode(Fog.LINEAR);
    fog.setLinear(2000f, 20000f);
    
    appearance.setCompositingMode(cm);
    appearance.setPolygonMode(pm);
    appearance.setMaterial(null);
    appearance.setFog(null);
    
    tex.setWrapping(Texture2D.WRAP_REPEAT, Texture2D.WRAP_REPEAT);
    appearance.setTexture(0, tex);
  }
  
  public final void buildMesh(int w, int h)
  {
    try
    {
      VertexArray vA;
      VertexArray vT;
      VertexBuffer vB;
      
      TriangleStripArray tsA = null;
      
      int[] indexBuffer = null;
      int[] stripLengths = null;
      
      float[] vertPosScale = null;
      
      // vertexCount counts triangles: indices 0 to 3n-1 in order, with every strip three long,
      // give one triangle per strip; vertexCount 2 makes strips 0,1,2 and 3,4,5.
      indexBuffer = new int[vertexCount * 3];
      stripLengths = new int[vertexCount];
                                            vertPosScale = new float[3];
      vB = new VertexBuffer();
      
      computeScale(w, h);
      
      // vertex pos bias
      for (int i = 0; i < vertPosScale.length; i++)
        vertPosScale[i] = 0f;
      
      // index buffer
      for (int i = 0; i < indexBuffer.length; i++)
        indexBuffer[i] = (i);
      
      // strip lengths (each strip has 3 verts)
      for (int i = 0; i < stripLengths.length; i++)
        stripLengths[i] = 3;
      
      // set up strips
      tsA = new TriangleStripArray(indexBuffer, stripLengths);
      
      // create vertex and texture coord buffers
      vA = new VertexArray(vertexCount * 3, 3, 2);
      vT = new VertexArray(vertexCount * 3, 2, 2);
      
      // store positions
      vA.set(0, vertexCount * 3, positions);
      
      // Texture coordinates are changed in place: u gains offsetX and both axes take the aspect
      // scale; at 256 by 256 both scales are 1, so u 10 becomes 138.
      for (int i = 0; i < texCoords.length; i += 2) // scale tex coords
      {
        texCoords[i]     = (short)((texCoords[i]     + offsetX) * scaleX);
        texCoords[i + 1] = (short)((texCoords[i + 1] + offsetY) * scaleY);
      }
      
      vT.set(0, vertexCount * 3, texCoords);
      
      // set all vertex data
      vB.setPositions(vA, 1.01f, vertPosScale);
      // Scaling by 1 over the larger side makes that many units span one texture width; with 256,
      // u 138 maps to about 0.54.
      vB.setTexCoords(0, vT, (w > h) ? (1f / w) : (1f / h), vertPosScale);
      vB.setColors(null);
      vB.setNormals(null);
      
      // everything set up
      mesh = new Mesh(vB, tsA, appearance);
      
      System.gc();
      
      // transformation
      placement = new Transform();
      placement.setIdentity();
      
      // Placement is four times the stored position, so posX 10 translates by 40.
      placement.postTranslate(4.0f * posX, 4.0f * posY, 4.0f * posZ);
      
      // release source data
      texCoords = null;
      // The raw arrays are dropped once the mesh holds the data, so buildMesh works only once per
      // tile.
      positions = null;
      System.gc();
    }
    
    catch (Exception ex)
    {
      System.out.println("eroare la creearea obiectelor bknd "+ex);
    }
  }
  
  /**
   * Calls r.render() before reading r.camera.viewTransform, then draws with view times placement;
   * any exception, such as from a tile without a mesh, is printed and skipped.
   */
  public final void render(Renderer r)
  {
    // object with transformation included in the world transform gets rendered here
    try
    {
      r.render();
      
      worldTransform.set(r.camera.viewTransform);
      worldTransform.postMultiply(placement);
      
      r.graphics3D.render(mesh, worldTransform);
    }
    
    catch(Exception ex)
    {
      System.out.println("exxxceptie la randarea bknd-ului"+ex);
    }
  }
  
  /**
   * Stretches the shorter side by the aspect ratio: 512 by 256 gives scaleX 1 and scaleY 2; a
   * square gives 1 and 1.
   */
  public final void computeScale(int wdth, int hght)
  {
    width = wdth;
    height = hght;
    
    scaleX = 1.0f;
    scaleY = 1.0f;
    
    if (width > height)
      scaleY = width / (float)height;
    else
      scaleX = height / (float)width;
  }
}
