/*
 * Checks how ServiceTask turns parameter blocks into listener calls and how RequestScheduler times
 * out the pending request. offerExtras, PrizeClient.instance and NetworkClient.sequence are static
 * and shared by all the tests. The time-out fires only for the request whose sequence is still
 * current; cancelling, a newer schedule or a bumped sequence stop it, and flushQueue and
 * resumeQueue pause and restart its clock. Each test cancels its pending time-out afterwards so it
 * cannot fire into the next one.
 */
package garletix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import garletix.ResponseBlocksTest.Recorder;

/** The answers a request task hands on, and the time-out of the pending request. */
public class ServiceTaskTest {

    /**
     * Reads arguments as key, value pairs; an odd count throws on the last key.
     */
    static ParamMap block(String... keyValues) {
        ParamMap p = new ParamMap();
        for (int i = 0; i < keyValues.length; i += 2) {
            p.put(keyValues[i], keyValues[i + 1]);
        }
        return p;
    }

    @After
    public void clearPending() {
        // Cancels whatever time-out is still pending for the current sequence, so it cannot call a
        // later test's listener.
        RequestScheduler.cancel(NetworkClient.sequence);
    }

    @Test
    public void offerListIsSplitIntoOffers() {
        Recorder r = new Recorder();
        new ServiceTask(r, 0, (byte) 0, 0, null).onParams(block("syset", "8", "result", "0", "txnid", "T9",
                "offer", "|p1|id1|5 tokens|881|BUY|2|msg one^p2|id2|9 tokens|882|BUY2|1|msg two^"));
        assertEquals("[params]", r.calls.toString());
        ParamMap offers = r.maps.get(0);
        // Offers are split on '^' and fields on '|'; in "p1|id1|5 tokens|881|BUY|2|msg one" the
        // title p1 maps to "5 tokens", and id1, 881 and BUY go to offerid1, offersrc1 and
        // offerkey1 in offerExtras.
        assertEquals("5 tokens", offers.get("p1"));
        assertEquals("9 tokens", offers.get("p2"));
        assertEquals("2", offers.get("smscountp1"));
        assertEquals("msg two", offers.get("msmsmsgp2"));
        assertEquals("id2", ServiceTask.offerExtras.get("offerid2"));
        assertEquals("882", ServiceTask.offerExtras.get("offersrc2"));
        assertEquals("BUY", ServiceTask.offerExtras.get("offerkey1"));
        assertEquals("T9", ServiceTask.offerExtras.get("txnid"));
    }

    @Test
    public void aPromotionWithSixOffersKeepsFive() {
        PrizeClient shown = PrizeClient.instance;
        // A fresh instance keeps the test apart from the shown one, and the finally block puts the
        // shown one back.
        PrizeClient.instance = new PrizeClient();
        try {
            StringBuilder rows = new StringBuilder();
            for (int i = 1; i <= 6; i++) {
                rows.append(i == 1 ? "" : "^").append("P" + i + "|50 tokens|0|2|300|40980|snri|1|50");
            }
            PrizeClient.instance.onParams(block("syset", "38", "result", "0", "msgcat", "P", "msgtitle", "Deal",
                    "offers", rows.toString()));
            // A sixth offer is dropped: five are kept, and offers[4] is row P5 split into its nine
            // fields.
            assertEquals(5, PrizeClient.offerCount);
            assertEquals("[P5, 50 tokens, 0, 2, 300, 40980, snri, 1, 50]", java.util.Arrays.toString(PrizeClient.offers[4]));
        } finally {
            PrizeClient.instance = shown;
        }
    }

    @Test
    public void errorResultsAreReportedOnceAndBadBlocksAs433() {
        Recorder r = new Recorder();
        ServiceTask task = new ServiceTask(r, 0, (byte) 0, 0, null);
        task.onParams(block("syset", "10", "result", "601"));
        task.onParams(block("syset", "10", "result", "0"));
        task.onResult(408, null);
        // Only the first error result reaches the listener; the later result-0 block and the 408
        // produce no call.
        assertEquals("[result 601]", r.calls.toString());
        Recorder bad = new Recorder();
        new ServiceTask(bad, 0, (byte) 0, 0, null).onParams(block("syset", "10", "result", "x"));
        // A result that is not a number is reported as 433.
        assertEquals("[result 433]", bad.calls.toString());
    }

    @Test
    public void aWaitingSenderIsWokenWithTheResult() throws Exception {
        Recorder r = new Recorder();
        final ServiceTask task = new ServiceTask(r, 2, (byte) 0, 1, null);
        Thread sender = new Thread() {
            public void run() {
                synchronized (task) {
                    try {
                        task.wait(5000);
                    } catch (InterruptedException e) {
                    }
                }
            }
        };
        synchronized (task) {
            sender.start();
            task.wait(100); // lets the sender reach its wait, which releases the lock
        }
        // A success block marks the task done with result 0 and wakes the thread waiting on the
        // task; joining within 2 s, well before its 5 s wait ends, shows that it was woken.
        task.onParams(block("syset", "5", "result", "0"));
        sender.join(2000);
        assertFalse(sender.isAlive());
        assertTrue(task.done);
        assertEquals(0, task.resultCode);
        assertEquals("[params]", r.calls.toString());
    }

    @Test
    public void theRequestTimesOutWith408() throws Exception {
        Recorder r = new Recorder();
        byte seq = ++NetworkClient.sequence;
        // A 50 ms time-out has fired well within the 400 ms sleep, delivering 408 both as the code
        // and as the map's "result".
        RequestScheduler.schedule(50, seq, new ServiceTask(r, 0, (byte) 0, 0, null));
        Thread.sleep(400);
        assertEquals("[result 408]", r.calls.toString());
        assertEquals("408", r.maps.get(0).get("result"));
        assertEquals(seq + 1, NetworkClient.sequence); // a late reply to it is dropped
    }

    @Test
    public void noTimeOutOnceTheRequestEndedOrWasOvertaken() throws Exception {
        Recorder r = new Recorder();
        byte seq = ++NetworkClient.sequence;
        RequestScheduler.schedule(100, seq, new ServiceTask(r, 0, (byte) 0, 0, null));
        // cancel reports true while the request is still pending.
        assertTrue(RequestScheduler.cancel(seq));
        seq = ++NetworkClient.sequence;
        RequestScheduler.schedule(100, seq, new ServiceTask(r, 0, (byte) 0, 0, null));
        // Bumping the sequence after scheduling makes the second request an overtaken one, so its
        // time-out stays silent too.
        NetworkClient.sequence++;
        Thread.sleep(400);
        assertTrue(r.calls.toString(), r.calls.isEmpty());
    }

    @Test
    public void aNewerRequestReplacesThePendingTimeOut() throws Exception {
        Recorder older = new Recorder();
        Recorder newer = new Recorder();
        RequestScheduler.schedule(100, ++NetworkClient.sequence, new ServiceTask(older, 0, (byte) 0, 0, null));
        // Scheduling again replaces the pending entry, so only the newer listener gets the 408.
        RequestScheduler.schedule(100, ++NetworkClient.sequence, new ServiceTask(newer, 0, (byte) 0, 0, null));
        Thread.sleep(400);
        assertTrue(older.calls.isEmpty());
        assertEquals("[result 408]", newer.calls.toString());
    }

    @Test
    public void thePauseStopsTheClockAndResumeStartsItAgain() throws Exception {
        Recorder r = new Recorder();
        RequestScheduler.schedule(100, ++NetworkClient.sequence, new ServiceTask(r, 0, (byte) 0, 0, null));
        PromoManager.flushQueue();
        // 300 ms is more than the 100 ms time-out, so staying silent shows that flushQueue stopped
        // the clock.
        Thread.sleep(300);
        assertTrue(r.calls.isEmpty());
        PromoManager.resumeQueue();
        Thread.sleep(400);
        assertEquals("[result 408]", r.calls.toString());
    }
}
