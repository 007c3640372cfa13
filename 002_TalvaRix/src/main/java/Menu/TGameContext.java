/*
 * Plain data holder for two team indices and a draw flag, with no behaviour.
 */
package Menu;

class TGameContext
{
    int iPlayerTeamIndex;
    int iOtherTeamIndex;
    boolean iDrawPossible;
}
