/*
 * Carries one request and receives its reply. run dispatches on requestType, and for type 2 on
 * subType, to NetworkClient or PromoManager; it passes this task as the listener for types 1, 2
 * and 7 and the caller's listener otherwise. The first onResult or onParams to arrive marks the
 * task done and records a result code; onResult also notifies a thread waiting on the task.
 * onParams settles types 1, 2 and 7 under the lock. For other types it parses the reply, splitting
 * syset 8 offers into the static offer tables, and passes it on.
 */
package garletix;

import java.util.Hashtable;

public final class ServiceTask implements ResponseListener, Runnable
{
    /**
     * Offer data keyed by each record's first field: that record's third field, plus "smscount"
     * and "msmsmsg" entries named after the same first field.
     */
    private static Hashtable offerTable = null;
    /**
     * Per-offer fields under numbered keys such as offerid1 and offersrc1, counted from 1, plus
     * the reply's txnid.
     */
    public static Hashtable offerExtras = null;
    public static ParamMap offerResponse = null;
    public ResponseListener listener;
    /**
     * Set by the first reply under the object's lock; any later onResult or onParams returns
     * without effect.
     */
    protected boolean done = false;
    public int resultCode;
    protected int requestType;
    protected byte subType;
    protected int extra;
    public ParamMap params;

    /**
     * params is kept as given until onResult replaces it with the reply's params.
     */
    public ServiceTask(ResponseListener sink, int type, byte subType, int extra, ParamMap params)
    {
        listener = sink;
        requestType = type;
        this.subType = subType;
        this.extra = extra;
        this.params = params;
    }

    public final void onResult(int type, ParamMap params)
    {
        synchronized(this)
        {
            if(!done)
            {
                done = true;
                this.params = params;
                resultCode = type;
                notify();
            } else
            {
                return;
            }
        }
        // Only type 0 passes the result on to the listener; other types just keep it in resultCode
        // and params.
        if(requestType == 0)
        {
            listener.onResult(type, params);
            return;
        }
        return;
    }

    public final void onError(int type, String name)
    {
        listener.onError(type, name);
    }

    public final void onParams(ParamMap params)
    {
        synchronized(this)
        {
            if(!done)
            {
                done = true;
                resultCode = 0;
                // Type 1 marks NetworkClient initialised and stores subType as its protocol. Types
                // 1, 2 and 7 notify and stop here; other types fall through and parse the reply
                // outside the lock.
                if(requestType == 1)
                {
                    NetworkClient.initialized = true;
                    NetworkClient.protocol = subType;
                    notify();
                    return;
                }
                if(requestType == 2)
                {
                    notify();
                    listener.onParams(params);
                    return;
                }
                if(requestType == 7)
                {
                    notify();
                    return;
                }
            } else
            {
                return;
            }
        }
        try
        {
            String syset = params.getString("syset");
            ParamMap response = params;
            int result;
            // A missing or non-numeric result makes parseInt throw, as does a zero result without
            // syset; both end in the 433 report below.
            if((result = Integer.parseInt(params.getString("result"))) == 0)
            {
                if(syset.equals("8"))
                {
                    String offer = params.getString("offer");
                    offerTable = new Hashtable();
                    offerExtras = new Hashtable();
                    String[] tokens = new String[8];
                    int len = offer.length();
                    byte count = 1;
                    if(len > 0)
                    {
                        int start = -1;
                        byte index = 0;
                        boolean first = true;
                        // Fields are separated by '|', each offer record ends with '^'
                        for(int pos = 0; pos < len; pos++)
                        {
                            char ch;
                            // In |A|B|C^ the first '|' only marks a start. A becomes tokens[0], B
                            // is stored as offerid1 and C as offerTable A to C. The '^' resets the
                            // field index and moves count to 2 for the next record, which begins
                            // right after the '^'.
                            if((ch = offer.charAt(pos)) == '|' || ch == '^')
                            {
                                if(first)
                                {
                                    start = pos;
                                    first = false;
                                } else
                                {
                                    // tokens holds eight fields, so a ninth field in one record
                                    // throws and ends in the 433 report.
                                    tokens[index] = offer.substring(start + 1, pos);
                                    if(index == 1)
                                        offerExtras.put("offerid" + count, tokens[1]);
                                    else
                                    if(index == 2)
                                        offerTable.put(tokens[0], tokens[2]);
                                    else
                                    if(index == 3)
                                        offerExtras.put("offersrc" + count, tokens[3]);
                                    else
                                    if(index == 4)
                                        offerExtras.put("offerkey" + count, tokens[4]);
                                    else
                                    if(index == 5)
                                    {
                                        offerExtras.put("smscount" + count, tokens[5]);
                                        offerTable.put("smscount" + tokens[0], tokens[5]);
                                    } else
                                    if(index == 6)
                                    {
                                        offerTable.put("msmsmsg" + tokens[0], tokens[6]);
                                    }
                                    if(ch != '^')
                                    {
                                        index++;
                                    } else
                                    {
                                        index = 0;
                                        count++;
                                    }
                                    start = pos;
                                }
                            }
                        }
                        // txnid is recorded only when the offer string is non-empty.
                        String txnid = params.getString("txnid");
                        offerExtras.put("txnid", txnid);
                    }
                    // offerResponse copies offerTable, adds syset and numoff (the final count) and
                    // is what the listener receives instead of the raw reply.
                    offerResponse = new ParamMap(offerTable);
                    offerResponse.put("syset", "8");
                    offerResponse.put("numoff", "" + count);
                    response = offerResponse;
                }
                listener.onParams(response);
            } else
            {
                listener.onResult(result, params);
            }
        }
        catch(Exception ignore)
        {
            // Any exception, in parsing or in the listener call, appends the result text to
            // NetworkClient.errorLog and reports 433 with the original params.
            NetworkClient.errorLog += "--" + params.getString("result");
            listener.onResult(433, params);
        }
    }

    public final void run()
    {
        // Every Throwable from the dispatched call is caught and dropped here.
        try
        {
            if(requestType == 1)
                NetworkClient.sendHello(this, subType, extra);
            else
            if(requestType == 7)
                NetworkClient.requestSession(params, this);
            else
            if(requestType == 2)
            {
                // subType 9 logs in with the stored number and key, 8 with the number alone and 7
                // with neither; any other subType publishes params.
                if(subType == 9)
                    NetworkClient.sendLogin(PromoManager.mobileNumber, PromoManager.userKey, "registered", this, extra);
                else
                if(subType == 8)
                    NetworkClient.sendLogin(PromoManager.mobileNumber, null, "register", this, extra);
                else
                if(subType == 7)
                    NetworkClient.sendLogin(null, null, "sms_register", this, extra);
                else
                    NetworkClient.publish(params, this, extra);
            } else
            if(requestType == 5)
            	PromoManager.sendRegistrationSms(listener);
            else
            if(requestType == 3)
            	PromoManager.runConnectionCheck(listener);
            else
            if(requestType == 4)
                NetworkClient.sendWithRetry(params, listener, subType);
            else
            if(requestType == 6)
            	PromoManager.processOffer(listener, subType);
            else
            if(requestType == 8)
            	PromoManager.processTransaction(params, listener);
        }
        catch(Throwable throwable) { }
    }
}
