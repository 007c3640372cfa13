/*
 * Holds one queued key: its code and its kind, 0 for press or repeat and 1 for release.
 */
package Menu;

class TKeyEvent
{
    public int iKeyCode;
    public int iEvent;

    public TKeyEvent(int aKeyCode, int aEvent)
    {
        iKeyCode = aKeyCode;
        iEvent = aEvent;
    }
}
