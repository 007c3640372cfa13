/**
 * Keeps only the first exception passed to recordError; every later exception and every reason is
 * ignored.
 */
final class ErrorHolder
{
    private static Exception error = null;
    final static void recordError(Exception e, String reason)
    {
        if (error == null)
        {
            error = e;
            return;
        }
        else
        {
            return;
        }
    }
}
