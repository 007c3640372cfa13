/*
 * Holds the per-car tables and runs a car-selection screen. The constructor builds a CarModel for
 * each of the first five car names, picks the first unlocked car and sets up a Renderer camera.
 * cycleSelection moves the selection with wrap-around, and spin and paint turn the shown car
 * through the shared angle field. Each paint call saves the camera pose, builds the car's
 * placement matrix and a tilted camera base, draws only the selected car and then puts the saved
 * pose back.
 */
import javax.microedition.lcdui.Graphics;

final class CarMenu
{
    public static final int[][]     ICON_RECTS = { { 26, 42, 8, 7 }, { 100, 24, 6, 6 }, { 146, 18, 6, 8 }, { 38, 35, 4, 6 }, { 146, 0, 6, 8 }, { 54, 12, 0, 0 }, { 24, 14, 0, 0 }, { 102, 8, 0, 0 }, { 49, 27, 0, 0 } };
    public static int               CLASS_RACER  = 0;
    public static int               CLASS_SALEEN = 1;
    public static int               CLASS_SKYLINE = 2;
    public static int               CLASS_FORD   = 3;
    public static int               CLASS_TRUCK  = 4;
    public static final int[][]     CAR_STATS = {   {12, 650,357,310,1100}, {4, 192,237,520,875}, {8, 558,330,390,1250}, {6, 280,269,540,1666}, {8, 500,320,390,1545} };
    public static final int[]       CAR_GEARS = { 0, 2, 3, 1, 3 };
    public static final int[]       CAMERA_ANGLES = { 128, 129, 130, 125 };
    public static final String[]    CAR_NAMES = { "rgt", "exige", "saleen", "skyline", "fordgt", "classic", "van", "police", "truck" };
    /**
     * Rows line up by index with CAR_NAMES and ICON_RECTS. The literals here are the values before
     * the static block below rescales them.
     */
    public static final int[][]     CAR_PHYSICS = { { 39, 5, 71, -28, 23, 112, -33, 28, -91, 0, 0, 0, 115, 100, 40 }, { 38, 10, 64, -27, 25, 105, -29, 38, -105, 0, 0, 0, 107, 107, 40 },
                                                    { 36, 10, 58, -27, 24, 90, -35, 33, -103, 0, 0, 0, 112, 110, 40 }, { 36, 8, 73, -31, 30, 95, -32, 40, -108, 0, 0, 0, 110, 112, 40 },
                                                    { 42, 13, 64, -30, 31, 110, -33, 38, -114, 0, 0, 0, 110, 112, 40 }, { 0, 0, 0, -30, 28, -120, -25, 30, 120, 0, 0, 0, 135, 120, 40 },
                                                    { 0, 0, 0, -36, 60, -105, -28, 23, 120, 0, 0, 0, 135, 120, 40 }, { 0, 0, 0, -30, 32, -100, -25, 23, 120, 0, 0, 0, 130, 115, 40 },
                                                    { 0, 0, 0, -36, 60, -280, -28, 23, 120, 0, 0, 0, 480, 470, 60} };
    private Renderer                renderer;
    private CarModel[]              cars;
    public int                      selected;
    private int                     carCount;
    private int                     angle;
    private boolean                 spinning;
    private boolean[]               unlocked;
    Matrix                          tmpMatrix;
    Matrix                          worldMatrix;
    Matrix                          savedMatrix;

    /**
     * Runs once when the class loads, before any code can read the table. Integer math truncates
     * toward zero, so 39 becomes 31 and -28 becomes -22.
     */
    static
    {
        // Scale all physics values to 80%
        for (int row = 0; row < CAR_PHYSICS.length; row++)
            for (int col = 0; col < CAR_PHYSICS[row].length; col++)
                CAR_PHYSICS[row][col] = CAR_PHYSICS[row][col] * 80 / 100;
    }

    /**
     * Linear exact-match search that returns the first matching index, or -1 when nothing matches.
     * A null name throws NullPointerException, because compareTo is called on it.
     */
    public static final int indexOfCar(String carName)
    {
        int found = -1;
        for (int idx = ((0)); idx < CAR_NAMES.length; idx++)
        {
            if (carName.compareTo(CAR_NAMES[idx]) == 0)
            {
                found = idx;
                break;
            }
        }
        return found;
    }

    /**
     * Returns the table row itself, so writing into the result changes the values every later
     * caller sees. Returns null for an unknown name.
     */
    public static final int[] statsFor(String carName)
    {
        int i;
        if ((i = indexOfCar(carName)) < ((0)))
            return null;
        return CAR_PHYSICS[i];
    }

    public CarMenu(boolean[] carUnlocked)
    {
        String[] partNames     = { "Front Wheels", "Front Lights", "Break Lights", "Collision Size" };
        int[] partLevels     = { 255, 255, 255, 255 };
        int[] partOffsetsA     = { 0, 0, 0, 0 };
        int[] partOffsetsB     = { 0, 0, 0, 0 };
        int[] cornerPoints    = { 50, 0, 120, -50, 0, 120, -50, 0, -120, 50, 0, -120 };
        MainCanvas.index = 0;
        tmpMatrix = (new Matrix());
        worldMatrix = (new Matrix());
        savedMatrix = (new Matrix());
        unlocked = carUnlocked;
        // Only the first five of the nine names get a model and can be selected, and ICON_RECTS
        // and CAR_PHYSICS rows are taken by the same index.
        carCount = ((5));
        renderer = new Renderer();
        renderer.camera.setPerspective(((32)), ((30000)), ((682)));
        // Needs unlocked and carCount to be set first, and the array must hold at least carCount
        // entries.
        selectFirstUnlocked();
        angle = ((90));
        spinning = ((true));
        cars = new CarModel[carCount];
        for (int i = ((0)); i < carCount; i++)
        {
            cars[i] = new CarModel(CAR_NAMES[i], "no driver", CAR_PHYSICS[i], i < ((5)), ICON_RECTS[i]);
        }
        CarModel.initSprites();
    }

    /**
     * If no car is unlocked, selected keeps its earlier value, which is 0 on a new menu.
     */
    public final void selectFirstUnlocked()
    {
        for (int i = ((0)); i < carCount; i++)
        {
            if (unlocked[i])
            {
                selected = i;
                return;
            }
        }

    }

    public final void setUnlocked(boolean[] carUnlocked)
    {
        unlocked = carUnlocked;
    }

    /**
     * The bounds check uses carCount rather than the array length.
     */
    public final boolean isUnlocked(int carIndex)
    {
        if (carIndex < ((0)) || carIndex >= carCount)
            return false;
        return unlocked[carIndex];
    }

    /**
     * Wraps around without checking the unlocked state. For example, with selected 0 and going
     * backward, (0 - 1 + 5) % 5 = 4. With a single car the index would not change, so the method
     * returns early.
     */
    public final void cycleSelection(boolean forward)
    {
        int step = forward ? ((1)) : -1;
        int current;
        int newSel;
        if ((newSel = ((current = ((selected)) + step + carCount) % carCount)) == selected)
            return;
        // Each real change of car resets the display angle to 1024.
        angle = ((1024));
        selected = newSel;
    }

    public final String currentName()
    {
        return StringTable.getString(0, ((23)) + selected);
    }

    public final int getCarCount()
    {
        return carCount;
    }

    /**
     * Java's % keeps the sign, so a backward spin can go negative: from 30 it goes to -30. Values
     * stay within -4095..4095.
     */
    public final void spin(boolean forward)
    {
        if (forward)
            angle = (angle + 60) % 4096;
        else
            angle = ((angle - 60) % 4096);
    }

    public final void paint(Graphics g)
    {
        try
        {
            // The pose is saved because setBase and the += offsets below change it for this frame
            // only.
            savedMatrix.set(renderer.camera.pose);
            worldMatrix.setIdentity();
            worldMatrix.setRotX(((2035)));
            tmpMatrix.setIdentity();
            if (spinning)
                spin(false);
            tmpMatrix.setRotY(angle);
            tmpMatrix.multiplyBy(worldMatrix);
            // The translation is written after the multiply, so the car sits at (0, 40, 240)
            // whatever the rotation is.
            tmpMatrix.m03 = ((0));
            tmpMatrix.m13 = ((40));
            tmpMatrix.m23 = ((240));
            worldMatrix.setIdentity();
            worldMatrix.setRotX(((165)));
            worldMatrix.multiplyBy(renderer.camera.pose);
            renderer.camera.setBase(worldMatrix);
            renderer.camera.pose.m13 += ((30));
            renderer.camera.pose.m23 += ((10));
            renderer.bindTarget(g);
            try
            {
                // Only the selected model is drawn. Release and restore follow the draw, so the
                // next frame starts from the saved camera base.
                cars[selected].draw(renderer, tmpMatrix, ((0)), ((0)));
                renderer.release();
                renderer.camera.setBase(savedMatrix);
            }
            catch (Exception e)
            {
                System.out.println(new StringBuffer().append("EEE ").append(e).toString());
            }
        }
        catch (Exception e)
        {
        }
    }
}
