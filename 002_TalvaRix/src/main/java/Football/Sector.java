/*
 * Sorts the position of an enemy player relative to a friendly one into eight 45-degree sectors,
 * numbered 0 to 7, and records that sector, the next sector and the distance between the two
 * players. defineDirection stores both centre points in static fields, and the check methods read
 * those fields. The checks therefore only give meaningful results right after a defineDirection
 * call, and every Sector instance shares them.
 */
package Football;

public class Sector
{
    public int dir;
    public int dir2;
    public int distance;

    private static int enemyX;
    private static int enemyY;
    private static int friendlyX;
    private static int friendlyY;

    public void init(SoccerPlayer enemy, SoccerPlayer friendly)
    {
        dir = Sector.defineDirection(enemy, friendly);
        // Neighbouring sector, wrapping from 7 back to 0.
        dir2 = dir + 1;

        if(dir2 > 7)
        {
            dir2 = 0;
        }

        distance = Team.calcDistance(enemy, friendly);
    }

    public static int defineDirection(MoveSprite enemy, MoveSprite friendly)
    {
        enemyX    = enemy.getX()    + enemy.centerImageX;
        friendlyX = friendly.getX() + friendly.centerImageX;

        friendlyY = friendly.getY() + friendly.centerImageY;
        enemyY    = enemy.getY()    + enemy.centerImageY;

        // An enemy on the right half gives sectors 0-3 and one on the left half gives 4-7. Inside
        // each quadrant, a vertical gap at least as large as the horizontal gap picks the steep
        // sector over the shallow one. Example: enemy centre (10,0) and friendly centre (0,5) put
        // the enemy right and above, and since 5 < 10 the result is 1.
        if(enemyX >= friendlyX)
        {
            if(Sector.checkUR())
            {
                if(Sector.checkUp())
                    return 0;
                else
                    return 1;
            } else
            if(Sector.checkDown())
                return 3;
            else
                return 2;
        } else
        {
            if(Sector.checkUL())
            {
                if(Sector.checkUp())
                    return 7;
                else
                    return 6;
            } else
            if(Sector.checkDown())
                return 4;
            else
                return 5;
        }
    }

    public static boolean checkUR()
    {
        if(enemyX >= friendlyX && enemyY <= friendlyY)
            return true;
        else
            return false;
    }

    public  static boolean checkUL()
    {
        if(enemyX <= friendlyX && enemyY <= friendlyY)
            return true;
        else
            return false;
    }

    public static boolean checkUp()
    {
        if(friendlyY - enemyY >= Math.abs(friendlyX - enemyX))
            return true;
        else
            return false;
    }

    public static boolean checkDown()
    {
        if(enemyY - friendlyY >= Math.abs(friendlyX - enemyX))
            return true;
        else
            return false;
    }

}
