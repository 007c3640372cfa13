/*
 * Draws a progress bar 100 pixels wide and one font height plus 2 tall, centred horizontally in
 * the object's width, with an optional caption shortened to fit. setProgress clamps its value to
 * 0..100, so the value maps one to one onto filled pixels. setCaption stores the text and clears
 * the cached shortened form, which OnPaint rebuilds the next time it paints. When the position is
 * fixed, OnPaint clips to the object's bounds and then restores the caller's clip. Every key
 * handler returns false.
 */
package TalvaRix.gui.objects;

import TalvaRix.KCCanvas;
import TalvaRix.KCDisplayObject;
import TalvaRix.KCUtilities;

import javax.microedition.lcdui.Graphics;

public class ProgressBar extends KCDisplayObject
{
   /**
    * Percent complete, kept in 0..100; it equals the filled width in pixels because the box is 100
    * pixels wide.
    */
   private int progress = 0;
   private String caption;
   /**
    * Caption as actually drawn; null means OnPaint must recompute it.
    */
   private char []displayCaption;

   public ProgressBar( KCCanvas _canvas, int _width, int _flags, byte _nFont )
   {
      super( _canvas, _width, _flags, _nFont );
      super.setFocusable( false );
      super.setPositionMode( true );
   }

   public void setProgress( int _progress )
   {
      // Clamps to 0..100: for example, 130 becomes 100 and -5 becomes 0.
      progress= Math.min( 100, _progress );
      progress= Math.max( 0, progress );
   }

   public void setCaption( String _caption )
   {
      caption= _caption;
      // Clears the cached shortened caption so the next paint recomputes it from the new text.
      displayCaption= null;
   }

   public void OnPaint( Graphics g )
   {
      // Left edge of the 100-pixel box, centred in the object's width: with m_x 0 and m_iWidth
      // 176, the edge is 88 - 50 = 38, so the box spans 38..138.
      int progressBoxX= m_x + m_iWidth / 2 - 50;
      int progressBoxY= m_y + 1;
      int origColor= g.getColor();

      // Saves the caller's clip so it can be restored after clipping to this object's bounds.
      int cx= g.getClipX();
      int cy= g.getClipY();
      int cw= g.getClipWidth();
      int ch= g.getClipHeight();
      
      if( this.isPositionFixed() )
         g.setClip( m_x, m_y, this.GetWidth(), this.GetHeight() );
      
      // clear full bar
      g.setColor( 0xffffff );
      g.fillRect( progressBoxX, progressBoxY, 100, g.getFont().getHeight() + 2 );

      // fill in progress
      g.setColor( 0x0000ff );
      // Blue fill as wide as progress: a value of 40 fills 40 of the 100 pixels.
      g.fillRect( progressBoxX, progressBoxY, progress, g.getFont().getHeight() + 2 );

      g.setColor( 0xaaaaaa );
      g.drawRect( progressBoxX, progressBoxY, 100, g.getFont().getHeight() + 2 );

      // draw caption, just a difficult.. Figure out how much we can fit inside and append ..
      if( caption != null )
      {
         if( displayCaption == null )
         {
            // Number of leading caption characters that fit in 100 pixels; the sign and size of
            // the result pick one of the three cases below.
            int stringLength= KCUtilities.OptimumStringCharacters( g, 100, caption );
            if( stringLength < 0 ) // we have no clue.. Just insert it .. 
            {
               // Negative count: the whole caption is copied unshortened.
               displayCaption= new char[caption.length()];
               caption.getChars( 0, caption.length(), displayCaption, 0 );
            }
            else if( stringLength == 0 ) // we can't paint one character, don't even bother .. 
            {
               // Zero: a single space is stored, so drawChars still gets a non-empty array.
               displayCaption= new char[]
               { ' '
               };
            }
            else
            {
               // Keeps stringLength characters and appends "..": for "Downloading" with 6 fitting,
               // the result is "Downlo..", which is 8 characters.
               displayCaption= new char[stringLength + 2];
               String temp= caption.substring( 0, stringLength ) + "..";
               temp.getChars( 0, stringLength + 2, displayCaption, 0 );
            }
         }
         // Centred on the box's midpoint (left edge + 50), one pixel below its top edge.
         g.drawChars( displayCaption, 0, displayCaption.length, progressBoxX + 50, progressBoxY + 1, Graphics.HCENTER | Graphics.TOP );
      }
      g.setColor( origColor );

      // Puts back the clip saved before painting, matching the earlier conditional setClip.
      if( this.isPositionFixed() )
         g.setClip( cx, cy, cw, ch );

   }

   /* (non-Javadoc)
    *
    * @see TalvaRix.KCDisplayObject#OnLeftKeyPressed()
    */
   @Override
   protected boolean OnLeftKeyPressed()
   {
      return false;
   }

   /* (non-Javadoc)
    *
    * @see TalvaRix.KCDisplayObject#OnRightKeyPressed()
    */
   @Override
   protected boolean OnRightKeyPressed()
   {
      return false;
   }

   /* (non-Javadoc)
    *
    * @see TalvaRix.KCDisplayObject#OnDownKeyPressed()
    */
   @Override
   protected boolean OnDownKeyPressed()
   {
      return false;
   }

   /* (non-Javadoc)
    *
    * @see TalvaRix.KCDisplayObject#OnUpKeyPressed()
    */
   @Override
   protected boolean OnUpKeyPressed()
   {
      return false;
   }

   /* (non-Javadoc)
    *
    * @see TalvaRix.KCDisplayObject#OnFireKeyPressed()
    */
   @Override
   protected boolean OnFireKeyPressed()
   {
      return false;
   }

   /* (non-Javadoc)
    *
    * @see TalvaRix.KCDisplayObject#OnLSKPressed()
    */
   @Override
   protected boolean OnLSKPressed()
   {
      return false;
   }

   /* (non-Javadoc)
    *
    * @see TalvaRix.KCDisplayObject#OnRSKPressed()
    */
   @Override
   protected boolean OnRSKPressed()
   {
      return false;
   }

   /* (non-Javadoc)
    *
    * @see TalvaRix.KCDisplayObject#OnSpaceKeyPressed()
    */
   @Override
   protected boolean OnSpaceKeyPressed()
   {
      return false;
   }

   /* (non-Javadoc)
    *
    * @see TalvaRix.KCDisplayObject#DefaultKeyPressedHandler(int)
    */
   @Override
   protected boolean DefaultKeyPressedHandler( int iKeyCode )
   {
      return false;
   }

   /* (non-Javadoc)
    *
    * @see TalvaRix.KCDisplayObject#OnGotFocus()
    */
   @Override
   protected void OnGotFocus()
   {

   }

   /* (non-Javadoc)
    *
    * @see TalvaRix.KCDisplayObject#OnLostFocus()
    */
   @Override
   protected void OnLostFocus()
   {

   }

   /* (non-Javadoc)
    *
    * @see TalvaRix.KCDisplayObject#GetWidth()
    */
   @Override
   public int GetWidth()
   {
      return m_iWidth;
   }

   /* (non-Javadoc)
    *
    * @see TalvaRix.KCDisplayObject#GetHeight()
    */
   @Override
   public int GetHeight()
   {
      // Current font height plus 4, which is two pixels more than the drawn box height of font
      // height plus 2.
      return KCUtilities.GetCurrentFont().getHeight() + 4;
   }

   /* (non-Javadoc)
    *
    * @see TalvaRix.KCDisplayObject#Validate()
    */
   @Override
   public boolean Validate()
   {
      return false;
   }

   /* (non-Javadoc)
    *
    * @see TalvaRix.KCDisplayObject#toString()
    */
   @Override
   public String toString()
   {
      return null;
   }

}
