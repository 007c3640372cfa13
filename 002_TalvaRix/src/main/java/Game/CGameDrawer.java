/*
 * Draws one frame of a football match onto a MIDP Graphics. Draw asks GameControl for ball and
 * player state, moves the shared CCamera, then paints layers back to front: grass, border strips,
 * pitch markings and goals, the ball, both teams, selection markers, a message panel and the
 * score. The static initializer builds the pitch marking points once in world units. The first
 * drawMark call converts them to screen units, and after that each frame only shifts them by the
 * camera. The call order is the constructor, SetTeam for both sides, Create, then repeated Process
 * and Draw calls; Process only advances the counters that time the marker animation and the score
 * display.
 */
package Game;

import Football.Stadium;

import GameController.GameControl;
import GameController.TBallState;
import GameController.TPlayerState;

import Util.CTextFormatter;
import Util.CTileset;
import Util.CustomDataKeeper;
import Util.GraphicsUtil;
import Util.LocalizationDataKeeper;
import Util.RPersistentDataKeeper;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Per-match drawing state (team tilesets, logos, per-player path counters, the camera) lives in
 * instance fields, while the pitch geometry, animation tables and shared images are static and so
 * common to every instance.
 */
public class CGameDrawer 
{
    /**
     * Indexed by side, 0 or 1. SetTeam fills both entries and Create reads iTeamIndex, so both
     * SetTeam calls must come before Create.
     */
    private Image[] iTeamLogo = new Image[2]; 
    private int[] iTeamIndex = new int[2];
    /**
     * A growing distance figure per side and player, added from the player's speed each frame in
     * DrawTeam; DrawPlayer derives the running animation frame from it.
     */
    private int[][] iPlayerPathCounter;
    private int[][] iPlayerCurrPosX;
    private int[][] iPlayerCurrPosY;
    /**
     * Sprite sheets for each side, loaded in Create; side 1 may use a race palette instead of its
     * own when both teams share a color set.
     */
    private CTileset[] iPlayerTileset = new CTileset[2];
    private Image iPlayerShadow = GraphicsUtil.LoadImage("/splayer.png");
    private Image iBallShadow = GraphicsUtil.LoadImage("/sball.png");
    /**
     * Grass tile that DrawField repeats in a grid on a 111 by 74 pixel step.
     */
    private static Image iGrass = GraphicsUtil.LoadImage("/field.png");
    /**
     * Border strips for the pitch edges; DrawField alternates the K and M variants of each
     * direction by the parity of the step index.
     */
    private static Image iBVM = GraphicsUtil.LoadImage("/bvm.png");
    private static Image iBHM = GraphicsUtil.LoadImage("/bhm.png");
    private static Image iBVK = GraphicsUtil.LoadImage("/bvk.png");
    private static Image iBHK = GraphicsUtil.LoadImage("/bhk.png");
    /**
     * Background of the message panel, anchored to the bottom-left corner of the screen by
     * DrawMessage.
     */
    private static Image iPanel = GraphicsUtil.LoadImage("/panel.png");
    /**
     * Goal images: iTopGate is drawn in drawMark beneath the players, iBottomGate in
     * DrawFieldUpperLayer above them.
     */
    private static Image iTopGate = GraphicsUtil.LoadImage("/tg.png");
    private static Image iBottomGate = GraphicsUtil.LoadImage("/bg.png");
    private CTileset iBallTileset;
    /**
     * Process increments it, and DrawCommentIfNeeded resets it to 0 whenever PlayState is nonzero;
     * DrawScoreIfNeeded shows the score only while bits 4 to 7 are zero.
     */
    private int iCommentCounter;
    /**
     * Free-running tick counter whose low three bits pick the selection star frame and the bobbing
     * height of the markers.
     */
    private int iCounter;  
    /**
     * Single camera, moved by UpdateCamera and used for every projection in a frame.
     */
    private CCamera iCamera = new CCamera();
    
    private CTileset iPlayerMarks;
    private CTileset iPassMarks;
    private CTileset iSelectionStar;

    /**
     * Indexed by TPlayerState.iState, 0 to 33, with every slot filled. Each entry is a list of
     * index pairs for CTileset.Draw: element 0 is the standing pose and the rest are cycled while
     * moving.
     */
    private static int[][][] iPlayerAnimation = new int[34][][];
    private static int[][][] iBallAnimation = new int[8][][];
    /**
     * Pitch marking points addressed by the EField constants. They hold world units until the
     * first drawMark call replaces both arrays with screen positions for a default camera.
     */
    private static int[] iFieldPointsX = new int[22];
    private static int[] iFieldPointsY = new int[22];
    private static int[] iGatePointsX = new int[8];
    private static int[] iGatePointsY = new int[8];
    private static int[] iGatePointsZ = new int[8];
    /**
     * Slots in iFieldPointsX/Y: four pitch corners, four corners for each penalty box, four for
     * each goal area, then the two penalty spots. Side 1 is at the smaller Y goal line and side 2
     * at the larger.
     */
    private static final int EFieldTL = 0;
    private static final int EFieldTR = 1;
    private static final int EFieldBL = 2;
    private static final int EFieldBR = 3;
    private static final int EFieldPenalty1TL = 4;
    private static final int EFieldPenalty1TR = 5;
    private static final int EFieldPenalty1BL = 6;
    private static final int EFieldPenalty1BR = 7;
    private static final int EFieldPenalty2TL = 8;
    private static final int EFieldPenalty2TR = 9;
    private static final int EFieldPenalty2BL = 10;
    private static final int EFieldPenalty2BR = 11;
    private static final int EFieldGate1TL = 12;
    private static final int EFieldGate1TR = 13;
    private static final int EFieldGate1BL = 14;
    private static final int EFieldGate1BR = 15;
    private static final int EFieldGate2TL = 16;
    private static final int EFieldGate2TR = 17;
    private static final int EFieldGate2BL = 18;
    private static final int EFieldGate2BR = 19;
    private static final int EFieldPenalty1 = 20;
    private static final int EFieldPenalty2 = 21;
    /**
     * Starts false; drawMark converts the static point arrays only while it is false and then sets
     * it true, so the conversion runs once for all instances.
     */
    private static boolean iFirstFieldDrawingNeedToPrecalculatePositions;
    
    private GameControl iGame;

    static
    {
       // States 0 to 7 are eight directions with seven frames each. States 10 to 33 repeat one
       // pose twice because DrawPlayer takes the frame modulo length minus 1, and a one-element
       // list would divide by zero while moving.
       iPlayerAnimation[0] = new int[][]{{0,0},{0,1},{0,2},{0,3},{0,4},{0,5},{0,6}};
       iPlayerAnimation[1] = new int[][]{{7,0},{7,1},{7,2},{7,3},{7,4},{7,5},{7,6}};
       iPlayerAnimation[2] = new int[][]{{6,0},{6,1},{6,2},{6,3},{6,4},{6,5},{6,6}};
       iPlayerAnimation[3] = new int[][]{{5,0},{5,1},{5,2},{5,3},{5,4},{5,5},{5,6}};
       iPlayerAnimation[4] = new int[][]{{4,0},{4,1},{4,2},{4,3},{4,4},{4,5},{4,6}}; 
       iPlayerAnimation[5] = new int[][]{{3,0},{3,1},{3,2},{3,3},{3,4},{3,5},{3,6}};
       iPlayerAnimation[6] = new int[][]{{2,0},{2,1},{2,2},{2,3},{2,4},{2,5},{2,6}};
       iPlayerAnimation[7] = new int[][]{{1,0},{1,1},{1,2},{1,3},{1,4},{1,5},{1,6}};
       iPlayerAnimation[8] = new int[][]{{0,0},{8,0},{8,0},{8,1},{8,1}};
       iPlayerAnimation[9] = new int[][]{{4,0},{9,0},{9,0},{9,1},{9,1}};
       iPlayerAnimation[10] = new int[][]{{8,5},{8,5}};
       iPlayerAnimation[11] = new int[][]{{8,2},{8,2}};
       iPlayerAnimation[12] = new int[][]{{9,2},{9,2}};
       iPlayerAnimation[13] = new int[][]{{9,5},{9,5}};
       iPlayerAnimation[16] = new int[][]{{8,4},{8,4}};
       iPlayerAnimation[17] = new int[][]{{8,3},{8,3}};
       iPlayerAnimation[15] = new int[][]{{9,3},{9,3}};
       iPlayerAnimation[14] = new int[][]{{9,4},{9,4}};
       iPlayerAnimation[30] = new int[][]{{4,7},{4,7}};
       iPlayerAnimation[31] = new int[][]{{3,7},{3,7}}; 
       iPlayerAnimation[32] = new int[][]{{2,7},{2,7}};
       iPlayerAnimation[33] = new int[][]{{1,7},{1,7}};
       iPlayerAnimation[26] = new int[][]{{0,7},{0,7}};
       iPlayerAnimation[27] = new int[][]{{7,7},{7,7}};
       iPlayerAnimation[28] = new int[][]{{6,7},{6,7}};
       iPlayerAnimation[29] = new int[][]{{5,7},{5,7}};
       iPlayerAnimation[22] = new int[][]{{4,8},{4,8}};
       iPlayerAnimation[23] = new int[][]{{3,8},{3,8}}; 
       iPlayerAnimation[24] = new int[][]{{2,8},{2,8}};
       iPlayerAnimation[25] = new int[][]{{1,8},{1,8}};
       iPlayerAnimation[18] = new int[][]{{0,8},{0,8}};
       iPlayerAnimation[19] = new int[][]{{7,8},{7,8}};
       iPlayerAnimation[20] = new int[][]{{6,8},{6,8}};
       iPlayerAnimation[21] = new int[][]{{5,8},{5,8}};
       
       {
           int centerX = 0;
           int centerY = 0;
           int lateralLine1X = 0;
           int lateralLine1Y = 0;
           int lateralLine2X = 0;
           int lateralLine2Y = 0;
           int gateLine1Y = 0;
           int gateLine2Y = 0;
           int circleX = 0;
           int circleY = 0;
           int circleWidth = 0;
           int circleHeight = 0;
           int gateAreaWidth = 0;
           int gateAreaHeight = 0;
           int penaltyLineX = 0;
           int penaltyLineHeight = 0;
           int penaltyLineWidth = 0;
           
           int meterScaleX = 0;
           int meterScaleY = 0;
           int penaltyArc1Y = 0;
           int penaltyArc2Y = 0;
           int penaltyPointDistance = 0;
           // World units are 512 per meter: the 77 by 120 pitch is shifted by scale-2 and then by
           // 7, so fieldWidth = 308 << 7 = 39424 and fieldHeight = 480 << 7 = 61440.
           int scale = 4;
           int realFieldWidth = 77 << (scale - 2);
           int realFieldHeight = 120 << (scale - 2);
           int fieldWidth = realFieldWidth << 7;
           int fieldHeight = realFieldHeight << 7;
           meterScaleX = 512;
           meterScaleY = 512;
           lateralLine1X = 2 * meterScaleX;
           gateLine1Y = 5 * meterScaleY;
           lateralLine2X = fieldWidth - 2 * meterScaleX;
           gateLine2Y = fieldHeight - 5 * meterScaleY;
           centerY = fieldHeight >> 1;
           centerX = fieldWidth >> 1;
           // Lengths are written in centimetres and scaled by meterScale/100. For example, the
           // 9.15 m circle radius is 915*512/100 = 4684, so circleX = 19712 - 4684 = 15028.
           circleX = centerX - 915 * meterScaleX / 100;
           circleY = centerY - 915 * meterScaleY / 100;
           circleWidth = 1830 * meterScaleX / 100;
           circleHeight = 1830 * meterScaleY / 100;
           gateAreaWidth = 1832 * meterScaleX / 100;
           gateAreaHeight = 550 * meterScaleY / 100;
           penaltyLineX = centerX - 2016 * meterScaleX / 100;
           penaltyLineWidth = 4032 * meterScaleX / 100;
           penaltyLineHeight = 1650 * meterScaleY / 100;
           penaltyPointDistance = 11 * meterScaleY;
           penaltyArc1Y = gateLine1Y + penaltyPointDistance - 915 * meterScaleY / 100;
           penaltyArc2Y = gateLine2Y - penaltyPointDistance - 915 * meterScaleY / 100;
           iFieldPointsX[EFieldTL] = lateralLine1X;
           iFieldPointsY[EFieldTL] = gateLine1Y;
           iFieldPointsX[EFieldTR] = lateralLine2X;
           iFieldPointsY[EFieldTR] = gateLine1Y;
           iFieldPointsX[EFieldBL] = lateralLine1X;
           iFieldPointsY[EFieldBL] = gateLine2Y;
           iFieldPointsX[EFieldBR] = lateralLine2X;
           iFieldPointsY[EFieldBR] = gateLine2Y;
           iFieldPointsX[EFieldPenalty1TL] = penaltyLineX;
           iFieldPointsY[EFieldPenalty1TL] = gateLine1Y;
           iFieldPointsX[EFieldPenalty1TR] = penaltyLineX + penaltyLineWidth;
           iFieldPointsY[EFieldPenalty1TR] = gateLine1Y;
           iFieldPointsX[EFieldPenalty1BL] = penaltyLineX;
           iFieldPointsY[EFieldPenalty1BL] = gateLine1Y + penaltyLineHeight;
           iFieldPointsX[EFieldPenalty1BR] = penaltyLineX + penaltyLineWidth;
           iFieldPointsY[EFieldPenalty1BR] = gateLine1Y + penaltyLineHeight;
           iFieldPointsX[EFieldPenalty2BL] = penaltyLineX;
           iFieldPointsY[EFieldPenalty2BL] = gateLine2Y;
           iFieldPointsX[EFieldPenalty2BR] = penaltyLineX + penaltyLineWidth;
           iFieldPointsY[EFieldPenalty2BR] = gateLine2Y;
           iFieldPointsX[EFieldPenalty2TL] = penaltyLineX;
           iFieldPointsY[EFieldPenalty2TL] = gateLine2Y - penaltyLineHeight;
           iFieldPointsX[EFieldPenalty2TR] = penaltyLineX + penaltyLineWidth;
           iFieldPointsY[EFieldPenalty2TR] = gateLine2Y - penaltyLineHeight;
           // The goal areas take their left edge from circleX, 15028, and run gateAreaWidth 9379
           // to 24407, which puts them about centred on centerX 19712.
           iFieldPointsX[EFieldGate1TL] = circleX;
           iFieldPointsY[EFieldGate1TL] = gateLine1Y;
           iFieldPointsX[EFieldGate1TR] = circleX + gateAreaWidth;
           iFieldPointsY[EFieldGate1TR] = gateLine1Y;
           iFieldPointsX[EFieldGate1BL] = circleX;
           iFieldPointsY[EFieldGate1BL] = gateLine1Y + gateAreaHeight;
           iFieldPointsX[EFieldGate1BR] = circleX + gateAreaWidth;
           iFieldPointsY[EFieldGate1BR] = gateLine1Y + gateAreaHeight;
           iFieldPointsX[EFieldGate2BL] = circleX;
           iFieldPointsY[EFieldGate2BL] = gateLine2Y;
           iFieldPointsX[EFieldGate2BR] = circleX + gateAreaWidth;
           iFieldPointsY[EFieldGate2BR] = gateLine2Y;
           iFieldPointsX[EFieldGate2TL] = circleX;
           iFieldPointsY[EFieldGate2TL] = gateLine2Y - gateAreaHeight;
           iFieldPointsX[EFieldGate2TR] = circleX + gateAreaWidth;
           iFieldPointsY[EFieldGate2TR] = gateLine2Y - gateAreaHeight;
           // The penalty spots lie halfway between the touchlines, 11 m (5632 units) inside each
           // goal line.
           iFieldPointsX[EFieldPenalty1] = (lateralLine1X + lateralLine2X) >> 1;
           iFieldPointsY[EFieldPenalty1] = gateLine1Y + penaltyPointDistance;
           iFieldPointsX[EFieldPenalty2] = (lateralLine1X + lateralLine2X) >> 1;
           iFieldPointsY[EFieldPenalty2] = gateLine2Y - penaltyPointDistance;
           // The goal is 7.30 m by 2.40 m, which gives 3737 and 1228 units, so the posts sit at x
           // 17843 and 21580.
           int gateWidth = 730 * meterScaleX / 100;
           int gateHeight = 240 * meterScaleX / 100;
           iGatePointsX[0] = (lateralLine1X + lateralLine2X - gateWidth) >> 1;
           iGatePointsY[0] = gateLine1Y;
           iGatePointsZ[0] = 0;
           iGatePointsX[1] = (lateralLine1X + lateralLine2X - gateWidth) >> 1;
           iGatePointsY[1] = gateLine1Y;
           iGatePointsZ[1] = gateHeight;
           iGatePointsX[2] = (lateralLine1X + lateralLine2X + gateWidth) >> 1;
           iGatePointsY[2] = gateLine1Y;
           iGatePointsZ[2] = gateHeight;
           iGatePointsX[3] = (lateralLine1X + lateralLine2X + gateWidth) >> 1;
           iGatePointsY[3] = gateLine1Y;
           iGatePointsZ[3] = 0;
           iGatePointsX[4] = (lateralLine1X + lateralLine2X - gateWidth) >> 1;
           iGatePointsY[4] = gateLine2Y;
           iGatePointsZ[4] = 0;
           iGatePointsX[5] = (lateralLine1X + lateralLine2X - gateWidth) >> 1;
           iGatePointsY[5] = gateLine2Y;
           iGatePointsZ[5] = gateHeight;
           iGatePointsX[6] = (lateralLine1X + lateralLine2X + gateWidth) >> 1;
           iGatePointsY[6] = gateLine2Y;
           iGatePointsZ[6] = gateHeight;
           iGatePointsX[7] = (lateralLine1X + lateralLine2X + gateWidth) >> 1;
           iGatePointsY[7] = gateLine2Y;
           iGatePointsZ[7] = 0;
           
           iFirstFieldDrawingNeedToPrecalculatePositions = false;
       }
    }

    
    /**
     * Stores the game that every draw method queries; Create must still run before Draw.
     */
    public CGameDrawer(GameControl aGame)
    {
        iGame = aGame;
    }
    
    /**
     * Loads the tilesets and sizes the per-player arrays from iGame.TeamSize(). If a load throws,
     * the stack trace is printed and the fields after the failing step stay null.
     */
    public void Create()
    { 
        try
        {
            String path = "/form/";
            iPlayerTileset[0] = new CTileset(9, 10, path + iTeamIndex[0], 22);
            CustomDataKeeper cdk = CustomDataKeeper.GameData();
            String palette;
            // When both teams share a color set, side 1 loads "r" plus its race so the teams look
            // different; otherwise it loads its own index. For example, teams 3 and 5 with equal
            // sets give "/form/3" and "/form/r" plus the race of team 5.
            if(cdk.TeamColorSet(iTeamIndex[0]) == cdk.TeamColorSet(iTeamIndex[1]))
                palette = "r" + cdk.TeamRace(iTeamIndex[1]);
            else
                palette = "" + iTeamIndex[1];
            iPlayerTileset[1] = new CTileset(9, 10, path + palette, 22);
            iBallTileset = new CTileset("/ball.png", 5, 5);
            iPlayerMarks = new CTileset("/marks1.png", 8, 8);
            iPassMarks = new CTileset("/marks2.png", 8, 8);
            iSelectionStar = new CTileset("/se.png", 22, 16);
            
            iPlayerPathCounter = new int[2][iGame.TeamSize()];
            iPlayerCurrPosX = new int[2][iGame.TeamSize()];
            iPlayerCurrPosY = new int[2][iGame.TeamSize()];

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Side aTeam, 0 or 1, gets the logo at aTeamIndex from the game data; the score line and the
     * foul panel draw these logos.
     */
    protected void SetTeam(int aTeam, int aTeamIndex)
    {
        iTeamLogo[aTeam] = CustomDataKeeper.GameData().TeamLogos()[aTeamIndex];
        iTeamIndex[aTeam] = aTeamIndex;
    }
    
    /**
     * Draw reads both counters, so the marker bob and the score blinking advance at the rate
     * Process is called, not at the frame rate.
     */
    public void Process()
    {
        iCommentCounter++;
        iCounter++;
    }
    
    /**
     * The ball's height decides its layer. On the ground it is drawn before the players so they
     * cover it; in the air it is drawn after the players and the upper goal. DrawField must run
     * before DrawFieldUpperLayer, because drawMark converts the goal points that the upper layer
     * reads.
     */
    public void Draw(Graphics g, int aWidth, int aHeight)
    {
        TBallState bs = new TBallState();
        iGame.BallState(bs);
        
        UpdateCamera();
        DrawField(g, aWidth, aHeight, iCamera);
        DrawSelections(g, aWidth, aHeight, iCamera, 0);
        if(bs.iZ == 0)
            DrawBall(g, aWidth, aHeight, iCamera);
        DrawPlayers(g, aWidth, aHeight, iCamera);
        DrawFieldUpperLayer(g, aWidth, aHeight, iCamera);
        if(bs.iZ != 0)
            DrawBall(g, aWidth, aHeight, iCamera);
        DrawSelections(g, aWidth, aHeight, iCamera, 1);
        
        DrawCommentIfNeeded(g, aWidth, aHeight);
        DrawScoreIfNeeded(g, aWidth, aHeight);
    }
    
    /**
     * Draws the aiming triangle only when PlayerGateKickState returns true. The triangle's base
     * spans 640 world units either side of the slider point along X, and its apex is the player's
     * ground position.
     */
    private void DrawPlayerKickState(Graphics g, int aWidth, int aHeight, TScreenPosition aCurrentPlayerPosition, CCamera aCamera)
    {
        int[] sliders = new int[3];
        if(iGame.PlayerGateKickState(sliders))
        {
            g.setColor(0x55ee55);
            TScreenPosition sp1 = new TScreenPosition(0, 0);
            TScreenPosition sp2 = new TScreenPosition(0, 0);
            iCamera.ToScreenPosition(new TWorldPosition(sliders[0] + 640, sliders[1]), sp1, aWidth, aHeight);
            iCamera.ToScreenPosition(new TWorldPosition(sliders[0] - 640, sliders[1]), sp2, aWidth, aHeight);
            g.fillTriangle(aCurrentPlayerPosition.iX,  aCurrentPlayerPosition.iY, sp1.iX, sp1.iY, sp2.iX, sp2.iY); 
        }
    }
    
    /**
     * Leaves the camera where it was when no player or ball state is available.
     */
    private void UpdateCamera()
    {
        TBallState bs = new TBallState();
        switch(iGame.PlayState())
        {
            // set pieces: follow the pass receiver, otherwise the current player
            case 1:
            case 2:
            case 3:
            case 6:
            case 10:
            case 14:
            {
                TPlayerState ps = new TPlayerState();
                if(iGame.PlayerForPass(ps))
                {
                    iCamera.SetPosition(new TWorldPosition(ps.iX, ps.iY));
                }
                else if(iGame.CurrentPlayer(ps))
                {
                    iCamera.SetPosition(new TWorldPosition(ps.iX, ps.iY));
                }
                break;
            }
            default:
            {
                if(iGame.BallState(bs))
                    iCamera.SetPosition(new TWorldPosition(bs.iX, bs.iY));
                break;
            }
        }
    }
    
    
    private void DrawField(Graphics g, int aWidth, int aHeight, CCamera aCamera)
    {
        g.setColor(0x7700);
        TScreenPosition sp = new TScreenPosition(0, 0);
        aCamera.ToScreenPosition(new TWorldPosition(0, 0), sp, aWidth, aHeight);
        // sp is where the world origin lands on screen; taking it modulo the tile size and
        // stepping back one tile aligns the grid with the origin. Java % keeps the sign, so sp.iX
        // = -250 gives -28 - 111 = -139.
        int sx = sp.iX % 111 - 111;
        int sy = sp.iY % 74 - 74;
        for(int j = 0; j < 5; j++)
        {
            for(int i = 0; i < 4; i++)
            {
                int x = sx + 111*i-9;
                int y = sy + 2+ 74*j;
                // Tiles wholly outside the screen are skipped.
                if(x < aWidth && y < aHeight && x + iGrass.getWidth() > 0 && y + iGrass.getHeight() > 0)
                    g.drawImage(iGrass, x, y, Graphics.TOP|Graphics.LEFT);
            }
        }
        // Draws the two goal-line strips. Each step moves 111 right and 74/3 down, and the second
        // copy is shifted by the cached distance from corner TL to corner BL. Integer division of
        // the negative product 74*(j-3) truncates toward zero.
        for(int j = -1; j < 5; j++)
        {
            Image im = (j&1) == 0 ? iBHK : iBHM; 
            int x = -3 + 111*(j-1) + sp.iX;
            int y = 3+ 74*(j - 3)/3 + sp.iY;
            if(x < aWidth && y < aHeight && x + im.getWidth() > 0 && y + im.getHeight() > 0)
                g.drawImage(im, x, y, Graphics.TOP|Graphics.LEFT);
            
            x = 3 + 111*j + sp.iX + iFieldPointsX[EFieldBL] - iFieldPointsX[EFieldTL];
            y = -1+ 74*(j  + 2)/3 + sp.iY + iFieldPointsY[EFieldBL] - iFieldPointsY[EFieldTL];
            if(x < aWidth && y < aHeight && x + im.getWidth() > 0 && y + im.getHeight() > 0)
                g.drawImage(im, x, y, Graphics.TOP|Graphics.LEFT);
        }

        // Touchline strips step 37 left and 74 down per piece; the second copy is shifted by the
        // cached distance from TL to TR and is drawn without the visibility test.
        for(int j = -1; j < 5; j++)
        {
            Image im = (j&1) == 0 ? iBVK : iBVM;
            int x = (-j-3)*37 + sp.iX;
            int y = 74*j + sp.iY;
            if(x < aWidth && y < aHeight && x + im.getWidth() > 0 && y + im.getHeight() > 0)
                g.drawImage(im, x, y, Graphics.TOP|Graphics.LEFT);

            x = -j*37 + sp.iX + iFieldPointsX[EFieldTR] - iFieldPointsX[EFieldTL];
            y = 74*j + sp.iY + iFieldPointsY[EFieldTR] - iFieldPointsY[EFieldTL];
            g.drawImage(im, x, y, Graphics.TOP|Graphics.LEFT); 
        }

        
        // Runs last so the lines lie over the grass and strips, and it performs the one-time
        // conversion that DrawFieldUpperLayer relies on.
        drawMark(g, aWidth, aHeight, aCamera);
           
    }
    
    /**
     * Draws the goal on the second goal line after the players so it covers them. It reads
     * iGatePointsX/Y[4] as screen values, which holds because DrawField has already run drawMark
     * this frame.
     */
    private void DrawFieldUpperLayer(Graphics g, int aWidth, int aHeight, CCamera aCamera)
    {
        TScreenPosition sp = new TScreenPosition(0, 0);
        aCamera.ToScreenPosition(new TWorldPosition(0, 0), sp, aWidth, aHeight);
        g.drawImage(iBottomGate, 
                   iGatePointsX[4] - 14+ sp.iX - (aWidth >> 1), 
                   iGatePointsY[4] + 23+ sp.iY - (aHeight >> 1),
                   Graphics.BOTTOM|Graphics.LEFT);
    }
    
    /**
     * Makes a 3-pixel-wide line: four copies shifted one pixel left, right, up and down in darker
     * green, then the centre line in light green.
     */
    private void DrawMarkLine(Graphics g, int aWidth, int aHeight, int aX1, int aY1, int aX2, int aY2)
    {
        g.setColor(0x57bb57);
        g.drawLine(aX1 + 1, aY1, aX2 + 1, aY2);
        g.drawLine(aX1 - 1, aY1, aX2 - 1, aY2);
        g.drawLine(aX1, aY1 + 1, aX2, aY2 + 1);
        g.drawLine(aX1, aY1 - 1, aX2, aY2 - 1);
        g.setColor(0x89f789); 
        g.drawLine(aX1, aY1, aX2, aY2);
    }
    /**
     * Outlines ellipse arcs the same way: one arc a pixel larger all round, one a pixel smaller,
     * then the centre arc. Angles are in degrees counterclockwise from 3 o'clock, as in MIDP.
     */
    private void DrawMarkArc(Graphics g, int aWidth, int aHeight, int aL, int aT, int aW, int aH, int aS, int aE)
    {
        g.setColor(0x61cf61);
        g.drawArc(aL - 1, aT - 1, aW + 2, aH + 2, aS, aE);
        g.drawArc(aL + 1, aT + 1, aW - 2, aH - 2, aS, aE);
        g.setColor(0x89f789);
        g.drawArc(aL, aT, aW, aH, aS, aE);

    }
    private void drawMark(Graphics g, int aWidth, int aHeight, CCamera aCamera)
    {
        // The conversion uses a fresh CCamera and the aWidth/aHeight of this first call; later
        // frames at another screen size still use these cached positions.
        if(!iFirstFieldDrawingNeedToPrecalculatePositions)
        {
            int[] sx = new int[iFieldPointsX.length];
            int[] sy = new int[iFieldPointsX.length];
            iFirstFieldDrawingNeedToPrecalculatePositions = true;
            int[] fieldZ = new int[iFieldPointsX.length];
            CCamera c = new CCamera();
            c.ToScreenPosition(iFieldPointsX, iFieldPointsY, fieldZ, sx, sy, aWidth, aHeight);
            iFieldPointsX = sx;
            iFieldPointsY = sy;
            sx = new int[iGatePointsX.length];
            sy = new int[iGatePointsX.length];
            c.ToScreenPosition(iGatePointsX, iGatePointsY, iGatePointsZ, sx, sy, aWidth, aHeight);
            iGatePointsX = sx;
            iGatePointsY = sy;
        }
        
        // Each frame adds the origin's current screen position and removes half the screen size,
        // so camera movement is applied as a plain shift of the cached layout.
        int[] sx = new int[iFieldPointsX.length];
        int[] sy = new int[iFieldPointsX.length];
        TScreenPosition sp = new TScreenPosition(0, 0);
        aCamera.ToScreenPosition(new TWorldPosition(0, 0), sp, aWidth, aHeight);
        for(int i = 0; i < iFieldPointsX.length; i++)
        {
            sx[i] = iFieldPointsX[i] + sp.iX - (aWidth >> 1);
            sy[i] =  iFieldPointsY[i] + sp.iY - (aHeight >> 1);
        }
            
        // The pitch centre is the midpoint of the opposite corners TL and BR.
        int cx = (sx[EFieldTL] + sx[EFieldBR]) >> 1;
        int cy = (sy[EFieldTL] + sy[EFieldBR]) >> 1;
        // The centre circle (80 by 52) and the spots (4 by 2) are fixed pixel ellipses, not
        // projected from the 9.15 m radius.
        DrawMarkArc(g, aWidth, aHeight, cx - 40, cy - 27, 80, 52, 0, 360);
        DrawMarkArc(g, aWidth, aHeight, cx - 2, cy - 1, 4, 2, 0, 360);
        DrawMarkArc(g, aWidth, aHeight, sx[EFieldPenalty1] - 2, sy[EFieldPenalty1] - 1, 4, 2, 0, 360);
        // An arc from 198 degrees spanning 112 is centred on 254, just left of straight down, so
        // the first box's arc bulges down the screen. The second starts at 18, centred on 74, and
        // faces up.
        DrawMarkArc(g, aWidth, aHeight, sx[EFieldPenalty1] - 40, sy[EFieldPenalty1] - 30, 80, 60, 198, 112);
        DrawMarkArc(g, aWidth, aHeight, sx[EFieldPenalty2] - 2, sy[EFieldPenalty2] - 1, 4, 2, 0, 360);
        DrawMarkArc(g, aWidth, aHeight, sx[EFieldPenalty2] - 40, sy[EFieldPenalty2] - 30, 80, 60, 18, 112);
        
        // Draws the four outer lines, then the halfway line joining the midpoints of the left and
        // right edges.
        DrawMarkLine(g, aWidth, aHeight, sx[EFieldTL], sy[EFieldTL],
                                         sx[EFieldTR], sy[EFieldTR]);
        DrawMarkLine(g, aWidth, aHeight, sx[EFieldTR], sy[EFieldTR],
                                         sx[EFieldBR], sy[EFieldBR]);
        DrawMarkLine(g, aWidth, aHeight, sx[EFieldBR], sy[EFieldBR],
                                         sx[EFieldBL], sy[EFieldBL]);
        DrawMarkLine(g, aWidth, aHeight, sx[EFieldBL], sy[EFieldBL],
                                         sx[EFieldTL], sy[EFieldTL]);
        DrawMarkLine(g, aWidth, aHeight, (sx[EFieldBL] + sx[EFieldTL]) >> 1,
                                         (sy[EFieldBL] + sy[EFieldTL]) >> 1,
                     (sx[EFieldBR] + sx[EFieldTR]) >> 1, (sy[EFieldBR] + sy[EFieldTR]) >> 1);
        
        
        // Each box gets only three sides, because its side on the goal line is already part of the
        // outline.
        DrawMarkLine(g, aWidth, aHeight, sx[EFieldPenalty1TR], sy[EFieldPenalty1TR],
                                         sx[EFieldPenalty1BR], sy[EFieldPenalty1BR]);
        DrawMarkLine(g, aWidth, aHeight, sx[EFieldPenalty1BR], sy[EFieldPenalty1BR],
                                         sx[EFieldPenalty1BL], sy[EFieldPenalty1BL]);
        DrawMarkLine(g, aWidth, aHeight, sx[EFieldPenalty1BL], sy[EFieldPenalty1BL],
                                         sx[EFieldPenalty1TL], sy[EFieldPenalty1TL]);
         
        DrawMarkLine(g, aWidth, aHeight, sx[EFieldPenalty2TL], sy[EFieldPenalty2TL],
                                         sx[EFieldPenalty2TR], sy[EFieldPenalty2TR]);
        DrawMarkLine(g, aWidth, aHeight, sx[EFieldPenalty2TR], sy[EFieldPenalty2TR],
                                         sx[EFieldPenalty2BR], sy[EFieldPenalty2BR]);
        DrawMarkLine(g, aWidth, aHeight, sx[EFieldPenalty2BL], sy[EFieldPenalty2BL],
                                         sx[EFieldPenalty2TL], sy[EFieldPenalty2TL]);
        
        DrawMarkLine(g, aWidth, aHeight, sx[EFieldGate1TR], sy[EFieldGate1TR],
                                         sx[EFieldGate1BR], sy[EFieldGate1BR]);
        DrawMarkLine(g, aWidth, aHeight, sx[EFieldGate1BR], sy[EFieldGate1BR],
                                         sx[EFieldGate1BL], sy[EFieldGate1BL]);
        DrawMarkLine(g, aWidth, aHeight, sx[EFieldGate1BL], sy[EFieldGate1BL],
                                         sx[EFieldGate1TL], sy[EFieldGate1TL]);
         
        DrawMarkLine(g, aWidth, aHeight, sx[EFieldGate2TL], sy[EFieldGate2TL],
                                         sx[EFieldGate2TR], sy[EFieldGate2TR]);
        DrawMarkLine(g, aWidth, aHeight, sx[EFieldGate2TR], sy[EFieldGate2TR],
                                         sx[EFieldGate2BR], sy[EFieldGate2BR]);
        DrawMarkLine(g, aWidth, aHeight, sx[EFieldGate2BL], sy[EFieldGate2BL],
                                         sx[EFieldGate2TL], sy[EFieldGate2TL]);
        
        // Draws the goal on the first goal line here, beneath the players, anchored by its
        // bottom-left corner near the cached screen position of post 0.
        g.drawImage(iTopGate, 
                iGatePointsX[0]-7+ sp.iX - (aWidth >> 1), 
                iGatePointsY[0] + 10 + sp.iY - (aHeight >> 1),
                Graphics.BOTTOM|Graphics.LEFT);
    }
    
    /**
     * The shadow is projected at height 0 and the ball at bs.iZ, so a higher ball is drawn further
     * from its shadow.
     */
    private void DrawBall(Graphics g, int aWidth, int aHeight, CCamera aCamera)
    {
        TBallState bs = new TBallState();
        if(iGame.BallState(bs))
        {
            if(iBallShadow != null)
            {
                TWorldPosition sball = new TWorldPosition(bs.iX, bs.iY, 0);
                TScreenPosition ssp = new TScreenPosition(0, 0);
                iCamera.ToScreenPosition(sball, ssp, aWidth, aHeight);
                int scrX = ssp.iX + 1;
                int scrY = ssp.iY + 4;
                g.drawImage(iBallShadow, scrX, scrY, Graphics.TOP|Graphics.LEFT); 
            }
            
            TWorldPosition ball = new TWorldPosition(bs.iX, bs.iY, bs.iZ);
            TScreenPosition sp = new TScreenPosition(0, 0);
            iCamera.ToScreenPosition(ball, sp, aWidth, aHeight);
            int sx =  sp.iX;
            int sy =  sp.iY + 2;
            // + binds tighter than &, so the column is ((iX>>5)+(iY>>7))&3 and the frame changes
            // every 32 world units of travel. For example, iX 96 and iY 256 give column (3+2)&3 =
            // 1 and row (8-0)&3 = 0.
            iBallTileset.Draw( (bs.iX>>5)+(bs.iY>>7)&3, 
                               (bs.iY>>5)-(bs.iX>>7)&3, 
                                sx, sy, g);
        } 
    }
    

    /**
     * Team 1 is drawn first, so team 0 players overlap team 1 where they meet.
     */
    private void DrawPlayers(Graphics g, int aWidth, int aHeight, CCamera aCamera)
    {
        DrawTeam(g, aWidth, aHeight, 1, aCamera);
        DrawTeam(g, aWidth, aHeight, 0, aCamera); 
    }
    

    /**
     * The current player uses marker type 0 and the pass receiver type 1. Draw calls this twice
     * per frame: layer 0 beneath the ball and players, layer 1 above everything but the HUD.
     */
    private void DrawSelections(Graphics g, int aWidth, int aHeight, CCamera aCamera, int aLayer)
    {
        TPlayerState ps = new TPlayerState();
        if(iGame.CurrentPlayer(ps))
            DrawPlayerSelection(g, aWidth, aHeight, ps, aCamera, 0, aLayer);
        if(iGame.PlayerForPass(ps))
            DrawPlayerSelection(g, aWidth, aHeight, ps, aCamera, 1, aLayer);
    }
    
    private void DrawPlayerSelection(Graphics g, int aWidth, int aHeight, TPlayerState aPlayerState, CCamera aCamera, int aType
            , int aLayer)
    {
        // The marker height bobs with iCounter: abs((iCounter&7)-3) runs 3,2,1,0,1,2,3,4, giving z
        // from 1340 down to 1100 and up to 1420. rp is the ground point used for the star and the
        // triangle.
        TWorldPosition p = new TWorldPosition(aPlayerState.iX, aPlayerState.iY, Math.abs((iCounter&7) - 3)*80 + 1100);
        TWorldPosition rp = new TWorldPosition(aPlayerState.iX, aPlayerState.iY, 0);
        TScreenPosition sp = new TScreenPosition(0, 0);
        TScreenPosition rsp = new TScreenPosition(0, 0);
        iCamera.ToScreenPosition(p, sp, aWidth, aHeight);
        iCamera.ToScreenPosition(rp, rsp, aWidth, aHeight);
        int sx = sp.iX;
        int sy = sp.iY;
        int UP = 0;
        int RIGHT = 2;
        int DOWN = 4;
        int LEFT = 6;
        int x = sx;
        int y = sy;
        int dir = -1;
        // When the raised marker projects off screen, it is clamped to an edge and dir picks the
        // arrow. UP, RIGHT, DOWN and LEFT are even, so dir>>1 gives frames 0 to 3.
        if(sx < 0) 
        {
            x = 0;
            dir = LEFT;
        }
        if(sx > aWidth) 
        {
            x = aWidth - 10;
            dir = RIGHT;
        }
        // At a corner the larger overshoot wins: sx = -20 and sy = -50 first set LEFT, then 50 >
        // 20 switches to UP.
        if(sy < 0)
        {
            y = 0;
            if(dir != -1)
            {
                if(dir == RIGHT)
                {
                    if(-sy >  sx - aWidth)
                        dir = UP;
                }
                else
                {
                    if(-sy > -sx)
                        dir = UP;
                }
            }
            else dir = UP;
        }
        if(sy > aHeight) 
        {
            y = Stadium.screenHeight - 10;
            if(dir != -1)
            {
                if(dir == RIGHT)
                {
                    if(sy >  sx - aWidth)
                        dir = DOWN;
                }
                else
                {
                    if(sy >  -sx)
                        dir = DOWN;
                }
            }
            else dir = DOWN;
        }
        // A marker that stays on screen points DOWN, toward the player.
        if(dir == -1)
            dir = DOWN;
        // The pass receiver draws only its arrow, on layer 1. The current player draws the aim
        // triangle and star on layer 0 and its arrow on layer 1.
        if(aType == 1)
        {
            if(aLayer == 1)
                iPassMarks.Draw(0, dir >> 1, x, y, g); 
        }
        else
        {
            if(aLayer == 0)
            {
                DrawPlayerKickState(g, aWidth, aHeight, rsp, aCamera);
                // The star frame cycles with iCounter&7 and sits on the player's ground point, not
                // the raised marker point.
                iSelectionStar.Draw(0, iCounter&7, rsp.iX - 11, rsp.iY - 2, g);
            }
            else iPlayerMarks.Draw(0, dir >> 1, x, y, g);
        }
    }

    private void DrawTeam(Graphics g, int aWidth, int aHeight, int aTeam, CCamera aCamera)
    {
        TPlayerState ps = new TPlayerState(); 
        // Iterating from the last index down draws lower-indexed players later, so they appear in
        // front.
        for(int i = iGame.TeamSize() - 1; i >= 0 ; i--)
        {
            if(iGame.PlayerState(aTeam, i, ps))
            {
                int sx = Math.abs(ps.iSpeedX);
                int sy = Math.abs(ps.iSpeedY);
                // Adds an estimate of speed magnitude, (|vx|+|vy|+max)/2: speed (30, 40) gives
                // (70+40)>>1 = 55 against an exact 50. A standing player adds 0, which holds its
                // animation phase.
                iPlayerPathCounter[aTeam][i] += ((sx + sy) + (sx > sy ? sx : sy)) >> 1; 
                DrawPlayer(g, aWidth, aHeight, ps, aCamera, iPlayerTileset[aTeam], iPlayerPathCounter[aTeam][i]);
            }
        }
    }
    
    private void DrawPlayer(Graphics g, int aWidth, int aHeight, TPlayerState aPlayerState, CCamera aCamera, CTileset aTileset, int aPathCounter)
    {
        TWorldPosition p = new TWorldPosition(aPlayerState.iX, aPlayerState.iY);
        TScreenPosition sp = new TScreenPosition(0, 0);
        iCamera.ToScreenPosition(p, sp, aWidth, aHeight); 
        int sx =  sp.iX;
        int sy =  sp.iY;
        int scrX = sx - 4;
        int scrY = sy + 2;
        // The shadow goes first so the sprite is drawn over it.
        g.drawImage(iPlayerShadow, scrX, scrY, Graphics.TOP|Graphics.LEFT);
        int[][] sts = iPlayerAnimation[aPlayerState.iState];
        // Standing uses frame 0, while moving cycles frames 1 to length-1 at one step per about
        // 341 path units. For example, a 7-frame state at counter 2390 gives (7170>>10)%6+1 = 2.
        int pos = aPlayerState.iMoving ? ((aPathCounter*3)>>10)%(sts.length - 1) + 1 : 0;
        int[] st = sts[pos];
        int d = (aPathCounter >> 8)&3;
        if(d > 2)
            d = 4 - d;
        d = 0;
        // Poses whose second index is 8 (states 18 to 25) are drawn 5 pixels right and 10 down:
        // with d = -10, d>>1 is -5.
        if(st[1] == 8)
        {
            d -= 10;
        }
        aTileset.Draw( st[0], st[1], sx - (d>>1), sy - d, g);
    }
    
    private void DrawCommentIfNeeded(Graphics g, int aWidth, int aHeight)
    {
        // Persistent option 1 selects the language table used for every message.
        int language = RPersistentDataKeeper.PersistentData().OptionValue(1);
        LocalizationDataKeeper loc = LocalizationDataKeeper.iLocalization[language];
        g.setColor(0xffffff);
        // Any nonzero play state resets iCommentCounter, so DrawScoreIfNeeded, which runs next in
        // Draw, sees 0 and shows the score.
        if(iGame.PlayState() != 0)
        {
            iCommentCounter = 0;
            // Each play state with a message maps to one localized string index; states without a
            // case draw no message here.
            switch(iGame.PlayState())
            {
                case 1:
                    DrawMessage(g, loc.GetString(0), aWidth, aHeight);
                    break;
                case 2:
                    DrawMessage(g, loc.GetString(1), aWidth, aHeight);
                    break;
                case 3:
                case 14:
                    DrawMessage(g, loc.GetString(6), aWidth, aHeight);
                    break;
                case 4:
                    DrawMessage(g, loc.GetString(2), aWidth, aHeight);
                    break;
                case 6:
                case 7:
                    DrawMessage(g, loc.GetString(3), aWidth, aHeight);
                    break;
                case 9:
                    DrawMessage(g, loc.GetString(4), aWidth, aHeight);
                    break;
                case 10:
                    DrawMessage(g, loc.GetString(5), aWidth, aHeight);
                    break;
                    
                case 11:
                    if(iGame.CurrentGameRound() == 2)
                        DrawMessage(g, loc.GetString(8), aWidth, aHeight);
                    else
                        DrawMessage(g, loc.GetString(7), aWidth, aHeight);
                    break;
                    
                case 12:
                    DrawMessage(g, loc.GetString(9), aWidth, aHeight);
                    break;
                    
                case 15:
                {
                    // The state 15 message depends on the round: rounds 0 and 2 have fixed
                    // strings. Other rounds pick string 13, 14 or 15 by comparing goals: side 0
                    // ahead, side 1 ahead, or level.
                    if(iGame.CurrentGameRound() == 0)
                    {
                        DrawMessage(g, loc.GetString(10), aWidth, aHeight);
                    }
                    else if(iGame.CurrentGameRound() == 2)
                        DrawMessage(g, loc.GetString(12), aWidth, aHeight);
                    else
                    {
                        String win = "";
                        int[] goals = iGame.TeamGoals();
                        if(goals[0] > goals[1])
                            win = loc.GetString(13);
                        else if(goals[0] < goals[1])
                            win = loc.GetString(14);
                        else if(iGame.CurrentGameRound() != 2)
                            win = loc.GetString(15);
                        if(iGame.CurrentGameRound() == 1)
                        {
                            DrawMessage(g, win, aWidth, aHeight);
                        }
                        else
                        {
                            DrawMessage(g, win, aWidth, aHeight);
                        }
                    }
                    break;
                }
            }
        }
        // State 16 shows string 40, the logo at LastFouledTeamOwnerIndex, and string 39 followed
        // by the player index, then calls DrawFoul.
        if(iGame.PlayState() == 16)
        {
            Image img = iTeamLogo[iGame.LastFouledTeamOwnerIndex()];
            String str = " " + loc.GetString(39);
            str  += " " + iGame.LastFouledPlayerIndex(iGame.LastFouledTeamOwnerIndex());
            DrawMessage(g, loc.GetString(40), iTeamLogo[iGame.LastFouledTeamOwnerIndex()], str, aWidth, aHeight);
            DrawFoul(g, aWidth, aHeight);
        }
        
    }
    
    private void DrawMessage(Graphics g, String aMessage1, Image aTeamLogo, String aMessage2, int aWidth, int aHeight)
    {
        // The panel is anchored to the bottom-left corner, and the text is then laid out 12 pixels
        // higher.
        g.drawImage(iPanel, 0, aHeight, Graphics.BOTTOM|Graphics.LEFT);
        int dx = 0;
        aHeight -= 12;
        dx += 20;
        String[] strs = CTextFormatter.FormattedText(aMessage1, g.getFont(), aWidth - 28);
        // If the text wraps in the current font, it switches to the small system font and rewraps.
        // The font stays set on g for the rest of the frame, including the score.
        if(strs.length > 1)
        {
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            strs = null;
            strs = CTextFormatter.FormattedText(aMessage1, g.getFont(), aWidth - 28);
        }
        // h is the font height less 2, for tighter lines, and the baselines are centred on aHeight
        // - 19 + h/2. For h 12 and two lines, they land 6 above and 6 below that point.
        int h = g.getFont().getHeight() - 2;
        int l = strs.length;
        for(int i = 0; i < l; i++)
        {
            g.drawString(strs[i], 25 + dx, aHeight - 19 + h/2  - h*(l - 1)/2 + i*h, Graphics.BASELINE | Graphics.LEFT);
        }
        // The logo's x position comes from stringWidth of the whole aMessage1, measured in the
        // font now set on g; the second message follows 4 pixels after the logo.
        if(aTeamLogo != null)
        {
            Font f = g.getFont();
            dx += f.stringWidth(aMessage1) + 4;
            g.drawImage(aTeamLogo, 25 + dx, aHeight - 19 + h/2, Graphics.BOTTOM | Graphics.LEFT);
            dx += aTeamLogo.getWidth() + 4;
            g.drawString(aMessage2, 25 + dx , aHeight - 19 + h/2, Graphics.BASELINE | Graphics.LEFT);
        }
    }
    
    /**
     * Single-message form: no logo and no second string.
     */
    private void DrawMessage(Graphics g, String mes, int aWidth, int aHeight)
    {
        DrawMessage(g, mes, null, null, aWidth, aHeight);
    }
    
    /**
     * Picks a colour from the fouled player's yellow-card count (1 gives yellow, 2 gives red, any
     * other count keeps white) and leaves it set on g.
     */
    private void DrawFoul(Graphics g, int aWidth, int aHeight)
    {
        int cardWidth = 20;
        int cardHeight = 40;
        int YellowCards = iGame.PlayerYellowCards(iGame.LastFouledTeamOwnerIndex(), iGame.LastFouledPlayerIndex(iGame.LastFouledTeamOwnerIndex()));
        g.setColor(0xffffff);
        switch(YellowCards)
        {
            case 1:
                g.setColor(0xfafa00);
                break;
            case 2:
                g.setColor(0xfa0000);
                break;
        }
        
    }
    
    private void DrawScoreIfNeeded(Graphics g, int aWidth, int aHeight)
    {
        // Shown while bits 4 to 7 of the counter are zero: counts 0 to 15 show it, 16 to 255 hide
        // it, and the cycle repeats every 256 ticks.
        if(((iCommentCounter >> 4)&15) == 0)
        {
            g.setColor(0xffffff);
            int w = iTeamLogo[0].getWidth();
            g.drawImage(iTeamLogo[0], 2, 6, Graphics.TOP|Graphics.LEFT);
            // The second logo starts 36 pixels after the first logo's width. Anchor 17 is
            // TOP|HCENTER, which centres the score text in the gap between the two logos.
            g.drawImage(iTeamLogo[1], w + 36 + 2, 6, Graphics.TOP|Graphics.LEFT);
            int[] goals = iGame.TeamGoals();
            g.drawString(" " + goals[0] + ":" + goals[1] , 2+w+15, 2, 17);
            g.drawString(GameTimeToString(), aWidth - 4 , 0, Graphics.TOP | Graphics.RIGHT);
        }
    }
    
    /**
     * Pads single-digit minutes: 7 gives "07", while 45 stays "45".
     */
    private String GameTimeToString()
    {
        int m = iGame.CurrentGameMinute();
        return m < 10 ? "0" + m : "" + m;
    }
}
