interface GameConstants
{
  int NO_SUNLIGHT           = MainCanvas.ID_BASE + 0x002B;
  
  int MAX_RALPOINTS         = NO_SUNLIGHT + 0x0006;
  
  int ANIM_FRAMES           = MainCanvas.ID_BASE + 0x0005;
}
