/**
 * Three int constants offset from MainCanvas.ID_BASE; MESSAGE_TEXT_Y sits six past MESSAGE_BOX_Y.
 */
interface GameConstants
{
  int MESSAGE_BOX_Y         = MainCanvas.ID_BASE + 0x002B;
  
  int MESSAGE_TEXT_Y        = MESSAGE_BOX_Y + 0x0006;
  
  int ANIM_FRAMES           = MainCanvas.ID_BASE + 0x0005;
}
