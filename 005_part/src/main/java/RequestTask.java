import java.util.Hashtable;

public final class RequestTask implements EventSink, Runnable
{
    private static Hashtable offerTable = null;
    public static Hashtable offerExtras = null;
    public static DataMap offerResponse = null;
    public EventSink listener;
    protected boolean done = false;
    public int resultCode;
    protected int requestType;
    protected byte subType;
    protected int extra;
    public DataMap params;

    public RequestTask(EventSink sink, int type, byte subType, int extra, DataMap params)
    {
        listener = sink;
        requestType = type;
        this.subType = subType;
        this.extra = extra;
        this.params = params;
    }

    public final void onEventAt(int type, DataMap params)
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
        if(requestType == 0)
        {
            listener.onEventAt(type, params);
            return;
        }
        return;
    }

    public final void onNamedEvent(int type, String name)
    {
        listener.onNamedEvent(type, name);
    }

    public final void onEvent(DataMap params)
    {
        synchronized(this)
        {
            if(!done)
            {
                done = true;
                resultCode = 0;
                if(requestType == 1)
                {
                    RequestDispatcher.ready = true;
                    RequestDispatcher.lastType = subType;
                    notify();
                    return;
                }
                if(requestType == 2)
                {
                    notify();
                    listener.onEvent(params);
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
            DataMap response = params;
            int result;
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
                            if((ch = offer.charAt(pos)) == '|' || ch == '^')
                            {
                                if(first)
                                {
                                    start = pos;
                                    first = false;
                                } else
                                {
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
                        String txnid = params.getString("txnid");
                        offerExtras.put("txnid", txnid);
                    }
                    offerResponse = new DataMap(offerTable);
                    offerResponse.put("syset", "8");
                    offerResponse.put("numoff", "" + count);
                    response = offerResponse;
                }
                listener.onEvent(response);
            } else
            {
                listener.onEventAt(result, params);
            }
        }
        catch(Exception ignore)
        {
            RequestDispatcher.errorLog += "--" + params.getString("result");
            listener.onEventAt(433, params);
        }
    }

    public final void run()
    {
        try
        {
            if(requestType == 1)
                RequestDispatcher.send(this, subType, extra);
            else
            if(requestType == 7)
                RequestDispatcher.send(params, this);
            else
            if(requestType == 2)
            {
                if(subType == 9)
                    RequestDispatcher.send(Account.userName, Account.zipCode, "registered", this, extra);
                else
                if(subType == 8)
                    RequestDispatcher.send(Account.userName, null, "register", this, extra);
                else
                if(subType == 7)
                    RequestDispatcher.send(null, null, "sms_register", this, extra);
                else
                    RequestDispatcher.send(params, this, extra);
            } else
            if(requestType == 5)
            	Account.refreshBalance(listener);
            else
            if(requestType == 3)
            	Account.loadOffers(listener);
            else
            if(requestType == 4)
                RequestDispatcher.send(params, listener, subType);
            else
            if(requestType == 6)
            	Account.startPurchase(listener, subType);
            else
            if(requestType == 8)
            	Account.sendTransaction(params, listener);
        }
        catch(Throwable throwable) { }
    }
}
