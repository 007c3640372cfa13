package garletix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Offline Promo Manager class.
 */
public final class PromoManager
{
    /** Message code for user data update. */
    private static final String USER_INFO = "2";
    /** Message code for install registration. */
    private static final String INSTALL_REGISTER = "5";
    /** Message code for transaction response. */
    private static final String TRANS_RESP = "6";
    /** Message code for offer list. */
    private static final String OFFER_LIST = "8";
    /** Message code for game launch request. */
    private static final String LAUNCHGAME = "32";
    /** Message code to start game. */
    private static final String STARTGAME = "31";
    /** Message code for score submission. */
    private static final String SUBMITSCORE = "10";
    
    /** Request message code for catalog request. */
    private static final String CATALOG_REQUEST = "21";
    /** Request message code for catalog request filtered by category. */
    private static final String CATALOG_REQUEST_BYCAT = "22";
    /** Request message code for catalog request by item id. */
    private static final String CATALOG_REQUEST_BYITEM = "23";
    /** Request message code for catalog request by search string. */
    private static final String CATALOG_REQUEST_BYSEARCH = "24";
    /** Request message code for catalog page request. */
    private static final String CATALOG_PAGE_REQUEST = "25";

    /** Unique client device id. */
    public static String deviceId;
    /** Connection used for sending SMS. */
    private static javax.wireless.messaging.MessageConnection smsConnection = null;
    /** Unique user mobile number. */
    public static String mobileNumber;
    /** User key read from the record store. */
    public static String userKey;
    /** Currently active client session. */
    public static String session;
    /** Carrier code. */
    public static String carrier;
    /** Carrier code that replaces the stored one when set. */
    public static String carrierOverride;
    /** Number of connection checks run. */
    public static long requestCount = 0;
    /** Global persistent storage name. */
    public static String storeName;
    /** TMS Enablement. */
    public static boolean tmsEnabled = false;
    /** Fixed identification key. */
    public static String appKey;
    /** Build identifier. */
    public static long buildId;
    /** Set once a game session has been opened. */
    public static boolean gameStarted = false; 
    /** Flag to indicate if offers are enabled. */
    public static boolean offersEnabled = false;
    /** Application tag; the part after its second dash is the handset code. */
    public static String appInfo = "";
    /** Promo Code. */
    public static String promoCode = null;
    /** Listener for game session requests. */
    private static ResponseListener currentCallback = null;
    /** Handset code taken from the application tag. */
    private static String hsKey = null;
    /** Host name of server. */
    public static String serverHost = null;
    /** Host port for server connections. */
    public static String serverPort = null;

    /** TMS ID for current session. */
    public static String tmsId = null;
    /** Device model code. */
    public static String deviceModel = null;
    /** Flag to indicate an SMS should be sent or not. */
    public static boolean smsDisabled = false;
    /** Flag to send SMS to an alternate port. */
    public static boolean altSmsPort = false;
    /** Flag to indicate the phone requires a longer HTTP timeout. */
    public static boolean longTimeout = false;
    /** Flag to block HTTP access for O2 UK. */
    public static boolean o2Blocked = false;
    /** Flag to enable HTTP for a set of TMUK phones. */
    public static boolean tmEnabled = false;
    /** Flag used to force a different handling of TMUK. */
    public static boolean tmFlag = false;
    /** Flag when set to TRUE uses IMEI for building up digital signature. */
    public static boolean useImei = false;
    /** Language code sent to the server as lang. */
    public static String language = null;
    /** Flag to indicate the server has accepted the current language. */
    public static boolean languageSent = false;
    /** IMEI of the device. */
    public static String imei = null;
    /** Accepted characters, besides numbers and letters from encoding. */
    private static String unreservedChars = "-_.~*'()\"";

    /**
     * Determines appropriate parameters for data exchange over HTTP.
     */
    private static void applyCarrierSettings()
    {
        detectDeviceModel();
        if (carrier.toUpperCase().equals("VFUK"))
        {
            NetworkClient.protocol = 2;
            serverHost   = "212.183.137.12";
            serverPort   = "8799";
            return;
        }
        if (carrier.toUpperCase().equals("TMUK") && tmEnabled)
        {
            NetworkClient.protocol = 2;
            serverHost   = "149.254.201.132";
            serverPort   = "8080";
            return;
        }
        if (carrier.toUpperCase().equals("O2UK") && (! o2Blocked))
        {
            NetworkClient.protocol = 2;
            serverHost   = "193.113.200.195";
            serverPort   = "8080";
            return;
        }
        
        NetworkClient.protocol  = 0;
    }
    
    /**
     * Sets the language code, to be sent again when it differs
     * from the current one.
     * @param newLanguage
     *             The language code to send.
     */
    public static void setLanguage(String newLanguage)
    {
        if (language == null || ! language.equals(newLanguage))
        {
            language     = newLanguage;
            languageSent = false;
        }
    }
    
    /**
     * Determines the model of the current device.
     */
    private static void detectDeviceModel()
    {
        String[] tmUnblocked = { "MOV300", "MOV500", "MOV525", "MOV547", 
                                 "MOV550", "MOV3",   "MOV3i",  "MOV3x", 
                                 "MOV600", "MOV635", "MOV80",  "MOE550",
                                 "MOE398", "MOV980", "MOL6",   "MOE1" };
        String[] lateMoto   = { "NK6020", "NK6230", "NK5140", "NK3220", 
                                "NK7260", "NK6101" };                      
        String[] tmBlocked  = { "SAD500", "SAD600", "SAE720", "SAZ500", 
                                "SAZ140v", "SAE350", "SAE710", "SAE810" };
        String[] tmUk       = { "MYC52",  "MYV55",  "MYV56",  "MYV65", 
                                "MYV75",  "MYX52" };
        String[] blocked    = { "SAD600", "SAE720", "MOV300", "MOV500", 
                                "MOV525", "MOV547", "MOV550", "MOV3",   
                                "MOV3I",  "MOV3X",  "MOV600", "MOV635", 
                                "MOV80",  "MOE550", "MOE398", "MOV980",
                                "MOL6",   "MOE1" };
        String[] o2Models   = { "SEK750I", "SEK700I" };
        String[] eightBit   = { "SHGX25",  "SHGX17",  "SHGX15" };
        String[] shortCodes = { "NK6230",  "NK5140",  "NK3220", "NK7260", 
                                "MOV300",  "MOV500", "MOV525",  "MOV547", 
                                "MOV550",  "MOV3",   "MOV3X",  "MOV600", 
                                "MOV635",  "MOV80",  "MOE550", "MOE398",
                                "MOV980" };
        String[] alternatePort = { "MYC52",  "MYV55",  "MYV56",  "MYV65", 
                                   "MYV75",  "MYX52",  "SAD500", "SAD600", 
                                   "SAE720", "SAZ500", "SAZ140V",  "SAE350", 
                                   "SAE710", "SAE810" };
        int i;
        deviceModel = extractProductCode();
        // Framework for checking for blocked/unblocked handsets by model
        if (carrier.toUpperCase().equals("TMUK"))
        {
            for (i = 0; i < blocked.length; i++)
            {
                if (deviceModel.toUpperCase().equals(blocked[i]))
                {
                    tmEnabled = true;
                    break;
                }
            }
        }
        else if (carrier.toUpperCase().equals("O2UK"))
        {
            for (i = 0; i < o2Models.length; i++)
            {
                if (deviceModel.toUpperCase().equals(o2Models[i]))
                {
                    o2Blocked = true;
                    break;
                }
            }
        }
        if (carrier.toUpperCase().equals("TMUK"))
        {
            for (i = 0; i < blocked.length; i++)
            {
                if (deviceModel.toUpperCase().equals(blocked[i]))
                {
                    tmFlag = true;
                    break;
                }
            }
        }
        // Framework for checking for 8-bit encoding handsets by model
        for (i = 0; i < eightBit.length; i++)
        {
            if (deviceModel.toUpperCase().equals(eightBit[i]))
            {
                smsDisabled = true;
                break;
            }
        }
        // Framework for checking for phones that need an alternate SMS port
        for (i = 0; i < alternatePort.length; i++)
        {
            if (deviceModel.toUpperCase().equals(alternatePort[i]))
            {
                altSmsPort = true;
                break;
            }
        }
        // Framework for checking for phones that need a longer timeout
        for (i = 0; i < shortCodes.length; i++)
        {
            if (deviceModel.toUpperCase().equals(shortCodes[i]))
            {
                longTimeout = true;
                break;
            }
        }
    }

    /**
     * Stores the application settings and applies the carrier settings.
     */
    private static void init(final String appCarrier, 
                             final String promoStoreName,
                             final String appIdentifier,
                             final long otaUpdateTime,
                             final String appTag)
    {
        carrier   = appCarrier;
        storeName = promoStoreName;
        appKey    = appIdentifier;
        buildId   = otaUpdateTime;
        appInfo   = appTag;

        applyCarrierSettings();
    }
    
    /**
     * Configures the Promo Manager.
     */
    public static void configure(final String appCarrier, 
                                 final String promoStoreName,
                                 final String appIdentifier,
                                 final long otaUpdateTime,
                                 final String programInfo,
                                 final String code,
                                 final String language,
                                 final boolean imeiEnabled)
    {
        promoCode = code;
        PromoManager.language = language;
        useImei   = imeiEnabled;
        init(appCarrier, promoStoreName, appIdentifier, otaUpdateTime, programInfo);
    }
    
    /**
     * Loads the saved connection type from the record store.
     * 
     * @return the status code for the load operation.
     */
    public static int loadSession()
    {
        ByteArrayInputStream bais     = null;
        DataInputStream inputDataStream = null;

        RecordStore db                = null;
        RecordEnumeration re          = null;
        try
        {
            db = RecordStore.openRecordStore(storeName + "Con", false);
            int NumOfRecords = db.getNumRecords();
            re = db.enumerateRecords(null, null, true);
            re.keepUpdated(true);
            if (0 == NumOfRecords)
            {
                re.destroy();
                closeStreams(null, null, null, null, db);
                return 409;
            }
            for (int i = NumOfRecords; i >= 0; i--)
            {
                byte[] data = re.nextRecord();
                bais = new ByteArrayInputStream(data);
                inputDataStream = new DataInputStream(bais);
                String endian = inputDataStream.readUTF();
                if (endian != null)
                {
                    NetworkClient.initialized = true;
                    NetworkClient.protocol = (byte) Integer.parseInt(endian);
                    break;
                }
            }
            closeStreams(bais, null, inputDataStream, null, db);
            return 0;
        }
        catch (RecordStoreNotFoundException e)
        {
            return 651;
        }
        catch (RecordStoreFullException e)
        {
            return 652;
        }
        catch (RecordStoreException e)
        {
            return 651;            
        }
        catch(IOException e)
        {
            return 651;
        }
    }

    /**
     * Flushes the request queue.
     */
    public static void flushQueue()
    {
        RequestScheduler.flush();
    }

    /**
     * Resumes the request queue.
     */
    public static void resumeQueue()
    {
        RequestScheduler.resume();
    }    

    /**
     * Sends a text message to another user through the server.
     * @param recipient Recipient of the message
     * @param text Message text
     * @param sender Sender of the message
     * @param token Request token
     * @param listener The listener that is notified when the data is
     *        available.
     * @return the status code of the request.
     */
    public static int sendMessage(final String recipient, final String text, final String sender,
                                  final int token, final ResponseListener listener)
    {
        int response = 0;
        if (listener == null)
        {
            return 406;
        }

        ParamMap paramMap = new ParamMap();
        addCommonParams(paramMap, "37", "msg", 0);
        paramMap.put("recp", recipient);
        paramMap.put("sendr", sender);
        paramMap.put("msgtxt", text);
        paramMap.put("token", "" + token);

        response = NetworkClient.sendAsync(paramMap, listener, false);
        return response;
    }

    /**
     * Starts a background task that processes a billing transaction.
     * @param paramMap Transaction parameters
     * @param listener The listener that is notified when the data is
     *        available.
     */
    public static int startTransaction(final ParamMap paramMap, final ResponseListener listener)
    {
        if (listener == null)
        {
            return 406;
        }

        // Create Service Task
        ServiceTask task = new ServiceTask(listener, 8, (byte) 0, 0, paramMap);
        new Thread(task).start();
        return 0;
    }

    /**
     * Processes a billing transaction according to its bill mode.
     * @param paramMap Transaction parameters
     * @param listener The listener that is notified when the data is
     *        available.
     */
    public static void processTransaction(final ParamMap paramMap, final ResponseListener listener)
    {
        boolean approved = false;
        int result       = 404;
        String billMode  = paramMap.get("billmode");
        String billSpec1 = paramMap.get("billspec1");
        String billSpec2 = paramMap.get("billspec2");
        String offerId   = paramMap.get("offerid");
        String price     = paramMap.get("price");
        try
        {
            if (billMode != null && !billMode.equals(""))
            {
                addCommonParams(paramMap, "9", "/tx", 0);
                if (Integer.parseInt(billMode.trim()) == 0)
                {
                    // Only free offers pass in this mode
                    if (Integer.parseInt(price.trim()) == 0)
                    {
                        approved = true;
                    }
                    else
                    {
                        result = 450;
                    }
                }
                else if (Integer.parseInt(billMode.trim()) == 1)
                {
                    approved = true;
                }
                else if (Integer.parseInt(billMode.trim()) == 2)
                {
                    // Billing by SMS
                    String transId = paramMap.get("txnid");
                    int smsCount = Integer.parseInt(paramMap.get("smscount"));
                    if (billSpec1 != null && billSpec2 != null && offerId != null)
                    {
                        if (offersEnabled && !smsDisabled)
                        {
                            result = sendBuySms(billSpec1, billSpec2, offerId, transId, smsCount);
                        }
                        else
                        {
                            result = 0;
                        }
                    }
                    else
                    {
                        result = 451;
                    }
                    billSpec1 = null;
                    billSpec2 = null;
                    offerId   = null;
                    if (result == 0)
                    {
                        approved = true;
                    }
                }
                else if (Integer.parseInt(billMode.trim()) == 3)
                {
                    // Billing by TMS ID
                    result = 452;
                    if (carrier.toUpperCase().equals("TMUK") && (result = requestTmsId()) == 0)
                    {
                        paramMap.put("tmsid", tmsId);
                        approved = true;
                    }
                }
            }
        }
        catch (Exception e)
        {
            NetworkClient.errorLog = "1-E-Promo-BM" + billMode + "-P" + price + "-A" + billSpec1
                    + "-OK" + billSpec2 + "-OID" + offerId;
            listener.onResult(434, null);
            return;
        }
        if (approved)
        {
            NetworkClient.sendWithRetry(paramMap, listener, (byte) 99);
            return;
        }
        listener.onResult(result, null);
    }

    /**
     * Sets the default listener of the network client.
     * @param listener The listener to set
     */
    public static void setDefaultListener(final ResponseListener listener)
    {
        NetworkClient.fallbackCallback = listener;
    }

    /**
     * Sends the last request of the network client again.
     */
    public static void resendLastRequest()
    {
        NetworkClient.sendAsync(NetworkClient.currentParams, NetworkClient.currentCallback, true);
    }

    /**
     * Generates a device id from memory figures and the current time
     * if none is set yet.
     */
    private static void generateDeviceId()
    {
        if (deviceId == null)
        {
            long memorySeed  = new Random(Runtime.getRuntime().freeMemory()).nextLong();
            long totalMemory = Runtime.getRuntime().totalMemory();
            long timeSeed    = new Random(System.currentTimeMillis()).nextLong();
            long sum         = timeSeed + memorySeed + totalMemory;
            deviceId = "" + Math.abs(sum);
        }
    }

    /**
     * Starts a background task that checks the connection.
     * @param listener The listener that is notified when the data is
     *        available.
     */
    public static int checkConnection(final ResponseListener listener)
    {
        ServiceTask task = new ServiceTask(listener, 3, (byte) 99, 0, null);
        new Thread(task).start();
        return 0;
    }

    /**
     * Tries up to four connection attempts, switching between the connection
     * types, and reports the connection type that worked.
     * @param listener The listener that is notified of each attempt and
     *        of the result.
     */
    public static void runConnectionCheck(final ResponseListener listener)
    {
        requestCount += 1;
        int attempt = 1;
        NetworkClient.initialized = false;
        ParamMap result = new ParamMap();
        generateDeviceId();
        while (true)
        {
            byte protocol;
            if (serverHost == null)
            {
                protocol = 0;
            }
            else if (tmFlag)
            {
                protocol = 2;
            }
            else if (attempt != 1 && attempt != 3)
            {
                // Second and fourth attempts use the other connection type
                if (NetworkClient.protocol == 2)
                {
                    protocol = 0;
                }
                else
                {
                    protocol = 2;
                }
            }
            else
            {
                protocol = NetworkClient.protocol;
            }

            ServiceTask task = new ServiceTask(null, 1, protocol, attempt, null);
            new Thread(task).start();
            synchronized (task)
            {
                try
                {
                    if (!task.done)
                    {
                        task.wait(25000L);
                    }
                }
                catch (Exception e) {}
            }
            if (NetworkClient.initialized || attempt > 3)
            {
                break;
            }
            listener.onError(1, String.valueOf(attempt));
            attempt++;
        }
        if (NetworkClient.initialized)
        {
            if (verifyRecordStore() == 0)
            {
                saveSession(NetworkClient.protocol);
            }
            result.put("ct", NetworkClient.protocol + "");
            listener.onParams(result);
            return;
        }
        listener.onResult(408, result);
    }

    /**
     * Loads the stored credentials if needed and checks them.
     * @return 0 if a mobile number and user key are present, else 404.
     */
    public static int checkCredentials()
    {
        if (mobileNumber == null || userKey == null || carrierOverride == null)
        {
            loadCredentials();
        }
        if (carrierOverride != null)
        {
            carrier = carrierOverride;
        }
        if (mobileNumber != null && !mobileNumber.equals("") && userKey != null && !userKey.equals(""))
        {
            return 0;
        }
        mobileNumber = null;
        userKey      = null;
        return 404;
    }

    /**
     * Registers a user on entering the mobile number. 
     * @param number Mobile number
     * @param listener The listener that is notified when the data is
     *        available.
     * @return 0 once the registration task is started.
     */
    public static int registerMobile(final String number, final ResponseListener listener)
    {
        // Set User Mobile Number and Device ID if necessary
        mobileNumber = number;
        if (imei == null && useImei)
        {
            imei = System.getProperty("IMEI");
        }
        if (imei == null)
        {
            generateDeviceId();
        }

        // Create Service Task
        ServiceTask task = new ServiceTask(listener, 4, (byte) 8, 0, null);
        new Thread(task).start();
        return 0;
    }
    
    /**
     * Starts a background request task. 
     * @param listener The listener that is notified when the data is
     *        available.
     */
    public static int requestBalance(final ResponseListener listener)
    {
        // Create Service Task
        ServiceTask task = new ServiceTask(listener, 5, (byte) 7, 0, null);
        new Thread(task).start();
        return 0;
    }
    
    /**
     * Sends out registration SMS. 
     * @param listener The listener that is notified when the data is
     *        available.
     */
    public static void sendRegistrationSms(final ResponseListener listener)
    {
        int response  = 0;

        // Set User Mobile Number and Device ID if necessary
        if (imei == null && useImei)
        {
            imei = System.getProperty("IMEI");
        }
        if (imei == null)
        {
            generateDeviceId();
        }

        // Handle TMUK Devices
        if (carrier.toUpperCase().equals("TMUK") && tmsEnabled)
        {
            response = requestTmsId();
        }
        // Handle Vodafone UK
        else if ((carrier.toUpperCase().equals("VFUK")) && (NetworkClient.protocol == 2) && (serverHost != null))
        {
            // Pass Through
        }
        else
        {
            // Retrieve SMS Port
            String destPort = NetworkClient.getSessionKey();
            if (destPort == null)
            {
                if (carrier.toUpperCase().endsWith("UK"))
                {
                    destPort     = "82662";
                }
                else
                {
                    destPort     = "40980";
                }
            }
    
            // Retrieve SMS Prefix
            String smsPrefix = NetworkClient.getSessionSecret();
            if (smsPrefix == null)
            {
                if (carrier.toUpperCase().endsWith("UK"))
                {
                    smsPrefix = "PLAY";
                }
                else
                {
                    smsPrefix = "snri";
                }
            }
            
            // Generate SMS Port
            String smsPort  = null;
            if (altSmsPort)
            {
                smsPort  = "sms://" + destPort + ":49921";
            }
            else
            {
                smsPort  = "sms://" + destPort;
            }

            if (smsDisabled)
            {
                response   = 0;
            }
            else
            {
                if (destPort != null && smsPort != null)
                {
                    // Connect to Port
                    try 
                    {
                         smsConnection = (javax.wireless.messaging.MessageConnection)
                               Connector.open(smsPort);
                         javax.wireless.messaging.TextMessage txtMessage = 
                               (javax.wireless.messaging.TextMessage)smsConnection.newMessage(
                                    javax.wireless.messaging.MessageConnection.TEXT_MESSAGE);
                         txtMessage.setAddress(smsPort);

                         // Format SMS
                         if (imei != null && useImei)
                         {
                             txtMessage.setPayloadText(smsPrefix + " " + "regac" + " " + imei + " " + appKey +
                                                       " " + buildRequestTag());
                         }
                         else
                         {
                             txtMessage.setPayloadText(smsPrefix + " " + "regac" + " " + deviceId + " " + appKey +
                                                       " " + buildRequestTag());
                         }

                         smsConnection.send(txtMessage);
                         smsConnection.close();
                     } catch (Exception e) {
                         closeSmsConnection();
                         response = 551;
                     }
                }
            }
        }

        // Check Response and Notify User
        if(response == 0)
        {
            NetworkClient.sendWithRetry(null, listener, (byte) 7);
        }
        else
        {
            ParamMap response_value = new ParamMap();
            listener.onResult(response, response_value);
        }

        // Reset Device ID
        deviceId  = null;
    }

    /**
     * Starts a background request task. 
     * @param listener The listener that is notified when the data is
     *        available.
     */
    public static int requestPromo(final ResponseListener listener)
    {
        if(listener == null)
            return 406;

        // Create Service Task
        ServiceTask task = new ServiceTask(listener, 4, (byte) 9, 0, null);
        new Thread(task).start();
        return 0;
    }
    
    /**
     * Builds the application tag sent with requests.
     * @return the application tag, build code, carrier and promo code if set.
     */
    public static String buildRequestTag()
    {
        String savedTag = null;
        if (promoCode != null)
        {
            savedTag = appInfo + "-" + "3006" + "-" + carrier + "-" + promoCode;
        }
        else
        {
            savedTag = appInfo + "-" + "3006" + "-" + carrier;
        }
        return savedTag;
        
    }

    /**
     * Returns the user key for MSISDN record.
     * @return Returns the user key.
     */
    public static String getUserKey()
    {
        if (userKey == null)
        {
            loadCredentials();
        }
        return userKey;
    }

    /**
     * Returns the mobile number for associated record.
     * @return Returns the mobile number.
     */
    public static String getMobileNumber()
    {
        if (mobileNumber == null)
        {
            loadCredentials();
        }
        return mobileNumber;
    }
    
    /**
     * Loads mobile number, user key and carrier from the record store.
     * 
     * @return the status code for loading credentials.
     */
    private static int loadCredentials()
    {
        ByteArrayInputStream bais     = null;
        DataInputStream inputDataStream = null;

        RecordStore db                = null;
        RecordEnumeration re          = null;
        try
        {
            db = RecordStore.openRecordStore( storeName,false);
            int NumOfRecords = db.getNumRecords();
            re = db.enumerateRecords(null, null, true);
            re.keepUpdated(true);
            if (0 == NumOfRecords)
            {
                re.destroy();
                closeStreams(null, null, null, null, db);
                return 1;
            }
            for (int i = NumOfRecords; i >= 0; i--)
            {
                byte[] data = re.nextRecord();
                bais = new ByteArrayInputStream(data);
                inputDataStream = new DataInputStream(bais);
                mobileNumber = inputDataStream.readUTF();
                userKey      = inputDataStream.readUTF();
                carrier      = inputDataStream.readUTF();
                if (mobileNumber != null)
                {
                    break;
                }
                bais.reset();
            }
            closeStreams(bais, null, inputDataStream, null, db);
            return 0;
        }
        catch (RecordStoreNotFoundException e)
        {
            return 651;
        }
        catch (RecordStoreFullException e)
        {
            return 652;
        }
        catch (RecordStoreException e)
        {
            return 651;            
        }
        catch(IOException e)
        {
            return 651;
        }
    }

    /**
     * Sends user data updates to the server.
     *
     * @param user_info Keys and values to send
     * @param listener The listener that is notified when the data is
     *        available.
     * @return the status code of the request, 404 if building it failed.
     */    
    public static int registerUser(final Hashtable user_info, final ResponseListener listener)
    {
        int response = 0;
        try
        {
            // Create Http Param Map
            ParamMap paramMap = new ParamMap();

            // Set Message Type
            addCommonParams(paramMap, USER_INFO, "/register", 0);
            paramMap.put("op", "UD");

            // Add User Provided Map
            Enumeration enumKey = user_info.keys();
            while (enumKey.hasMoreElements())
            {
                Object key = enumKey.nextElement();
                paramMap.put(key.toString(), user_info.get(key).toString());
            }

            // Return Results
            response = NetworkClient.sendAsync(paramMap, listener, false);
        }
        catch(Exception e)
        {
            response = 404;
        }

        return response;
    }

    /**
     * Registers the installation with the server.
     *
     * @param listener The listener that is notified when the data is
     *        available.
     * @return the status code of the request, 406 if the listener is null.
     */    
    public static int registerInstall(final ResponseListener listener)
    {
        int response = 0;
        if (listener == null)
        {
            return 406;
        }

        // Create Param Map
        ParamMap paramMap = new ParamMap();

        // Set Message Type
        addCommonParams(paramMap, INSTALL_REGISTER, "/register", 0);
        paramMap.put("op", "UI");

        // Return Result
        response = NetworkClient.sendAsync(paramMap, listener, false);
        return response;
    }

    /**
     * Sends buy SMS from client; a failed message is retried until more
     * than three failures occurred.
     * @param smsPort Destination of the SMS
     * @param smsPrefix Prefix of the SMS text
     * @param offerKey Key associated with the offer
     * @param contentId Transaction identifier
     * @param smsCount Number of SMSs to send                        
     * @return 0 if any SMS was sent, 551 on failure                        
     */
    private static int sendBuySms(final String smsPort, 
                                  final String smsPrefix,
                                  final String offerKey,
                                  final String contentId, 
                                  final int smsCount)
    {
        // Declare Result Variables
        int response   = -1;
        int displayed = -1;

        // Map SMS Address
        String smsAddr = null;
        if (altSmsPort)
        {
            smsAddr  = "sms://" + smsPort + ":49921";
        }
        else
        {
            smsAddr  = "sms://" + smsPort;
        }

        // Check for Healthy Result
        if (smsDisabled)
        {
            response   = 0;
        }
        else
        {

            // Connect to Port
            byte smsIndex = 1;
            int smsFailureCount = 0;
            while (smsIndex <= smsCount)
            {
                try 
                {
                     smsConnection = (javax.wireless.messaging.MessageConnection)
                           Connector.open(smsAddr);
                     javax.wireless.messaging.TextMessage txtMessage = 
                           (javax.wireless.messaging.TextMessage)smsConnection.newMessage(
                                javax.wireless.messaging.MessageConnection.TEXT_MESSAGE);
                     txtMessage.setAddress(smsAddr);

                     // Format SMS
                     txtMessage.setPayloadText(smsPrefix + " " + "buyms" + " " + offerKey  + " " + appKey +
                               " " + contentId +" " + smsIndex); 

                     smsConnection.send(txtMessage);
                     smsConnection.close();
                     smsIndex++;
                     response    = 0;
                     displayed  = 0;
                 } catch (Exception e) {
                     closeSmsConnection();
                     smsFailureCount++;
                     if (smsFailureCount > 3)
                     {
                         response = 551;
                         break;
                     }
                 }

                 // Sleep Thread for a Second
                 try
                 {
                     Thread.sleep(1000);
                 }
                 catch(Exception e) { }
            }
        }
        
        // Return Result
        if(displayed == 0)
        {
            response = 0;
        }
        return response;        
    }

    /**
     * Requests the TMS ID, trying up to four times. 
     * @return 0 if a TMS ID was received, else 552                        
     */
    private static int requestTmsId()
    {
        // Initialize TMS ID Variable
        tmsId = null;

        int connAttempts = 1;
        while (true)
        {
            // Create Parameters
            ParamMap paramMap = new ParamMap();

            // Create Service Task
            ServiceTask task = new ServiceTask(null, 7, (byte) 99, connAttempts, paramMap);
            new Thread(task).start();

            // Wait for Completion
            synchronized(task)
            {
                try
                {
                    if (!task.done)
                    {
                        task.wait(25000L);
                    }
                }
                catch (Exception e) {}
            }

            if (task.done)
            {
                // Retrieve Status Code
                if (task.resultCode == 0)
                {
                    // Retrieve TMS ID
                    tmsId = paramMap.get("tmsid");
                    
                    // Return OK Status
                    if (tmsId != null)
                    {
                        return 0;
                    }
                }
            }
    
            // Retrieve Result and Check for Failure
            if (connAttempts > 3)
            {
                // Return Failure Status Code
                return 552;
            }
            connAttempts++;
        }
    }

    /**
     * Starts a background request task for the given message type.
     * @param message_type Message type of the task
     * @param listener Listener for response from server/client                        
     * @return response Service Status Code
     */    
    public static int requestUpdate(final int message_type, final ResponseListener listener)
    {
        if(listener == null)
            return 406;

        // Create Service Task
        ServiceTask task = new ServiceTask(listener, 6, (byte) message_type, 0, null);
        new Thread(task).start();
        return 0;
    }

    /**
     * Processes Offer Returned From Service Task List
     * @param listener Listener for response from server/client                        
     * @param numOffer Offer to process
     */    
    public static void processOffer(final ResponseListener listener, final byte numOffer)
    {
        // Declare Conditional Parameters
        String offerId      = ServiceTask.offerExtras.get("offerid" + numOffer).toString();
        String smsPort      = ServiceTask.offerExtras.get("offersrc" + numOffer).toString();
        String smsPrefix  = ServiceTask.offerExtras.get("offerkey" + numOffer).toString();
        int smsCount = Integer.parseInt(ServiceTask.offerExtras.get("smscount" + numOffer).toString());
        String transId      = ServiceTask.offerExtras.get("txnid").toString();
        boolean usedTmsId   = false;
        int result         = 0;

        // Send Buy SMS If Applicable
        if(!offersEnabled || smsDisabled)
        {
            result = 0;
        }
        else
        {
            if (carrier.toUpperCase().equals("VFUK"))
            {
                if (!smsPort.equals("") && !smsPrefix.equals("") && !transId.equals(""))
                {
                    result = sendBuySms(smsPort, smsPrefix, offerId, transId, smsCount);
                }
            }
            else if (carrier.toUpperCase().equals("TMUK"))
            {
                usedTmsId  = true;
                result = requestTmsId();
            }
            else
            {
                if (!smsPort.equals("") && !smsPrefix.equals("") && !transId.equals(""))
                {
                    result = sendBuySms(smsPort, smsPrefix, offerId, transId, smsCount);
                }
            }
        }

        // Send Transaction Response
        if (result == 0)
        {
            ParamMap paramMap = new ParamMap();
            addCommonParams(paramMap, TRANS_RESP, "/tx", 0);

            // Set Offer Parameters
            paramMap.put("offer", "" + offerId);
            paramMap.put("txnid", transId);
            if (usedTmsId)
            {
                paramMap.put("tmsid", tmsId);
            }
            paramMap.put("txtype", "1");
            NetworkClient.shortTimeout = 40000;
            NetworkClient.sendWithRetry(paramMap, listener, (byte) 99);
            if (longTimeout)
            {
                NetworkClient.shortTimeout = 60000;
            }
            else
            {
                NetworkClient.shortTimeout = 25000;
            }
        }
        else
        {
            ParamMap response_value = new ParamMap();
            listener.onResult(result, response_value);
        }
    }

    /**
     * Requests Available Offers From Credited User Account List
     * @param listener Listener for response from server/client                        
     * @return response Service Status Code
     */    
    public static int requestOffers(final ResponseListener listener)
    {
        int response   = 0;
        if(listener == null)
            return 406;

        // Create Param Map
        ParamMap paramMap = new ParamMap();

        // Set Offer Code
        addCommonParams(paramMap, OFFER_LIST, "/offers", 0);
        paramMap.put("op", "8");

        // Return Result
        response = NetworkClient.sendAsync(paramMap, listener, false);
        return response;
    }
    
    /**
     * Opens a game session and marks the game as started.
     * 
     * @param handler
     *          Listener used for this and later game requests.
     * @param token
     *          Request token.
     * @return the status code of the request as text.
     */     
    public static String openGameSession(final ResponseListener handler, final int token)
    {
        // Set Callback
        currentCallback = handler;

        // Build Parameters
        int response   = 0;
        ParamMap paramMap = new ParamMap();

        addCommonParams(paramMap, STARTGAME, "/cgs/" + storeName, 20);

        // Set Game And Store Specific Parameters
        paramMap.put("token", "" + token);

        // Return Result
        response = NetworkClient.sendAsync(paramMap, currentCallback, false);
        gameStarted = true;
        return "" + response;
    }

    /**
     * Requests the launch of a game.
     * 
     * @param gameId
     *          The game ID.
     * @param nonce
     *          Text that is URL-encoded but not sent.
     * @return the status code of the request.
     */     
    public static int startGame(int gameId, String nonce)
    {
        int response   = 0;
        nonce = urlEncode(nonce);
        ParamMap paramMap = new ParamMap();

        addCommonParams(paramMap, LAUNCHGAME, "/cgs/" + storeName, 11);

        // Set Game And Store Specific Parameters
        paramMap.put("gd", String.valueOf(gameId));
        if (! gameStarted)
        {
            paramMap.put("initgame", "0");
        }

        // Return Result
        response = NetworkClient.sendAsync(paramMap, currentCallback, false);
        return response;
    }

    /**
     * Submits a score to the server.
     * 
     * @param score
     *          The score.
     * @param bling
     *          The bling value.
     * @param gameState
     *          The game state, sent URL-encoded.
     * @param listener
     *          The class that implements the {@link ResponseListener} interface.
     * @return the status code of the request.
     */
    public static int submitScore(int score, int bling, String gameState, final ResponseListener listener)
    {
        if(listener == null)
            return 406;

        int response   = 0;
        gameState = urlEncode(gameState);

        ParamMap paramMap = new ParamMap();

        addCommonParams(paramMap, SUBMITSCORE, "/cgs/" + storeName, 22);

        // Set Parameters
        paramMap.put("gs", gameState);
        paramMap.put("bling", bling +"");
        paramMap.put("score", score +"");
        if (! gameStarted)
        {
            paramMap.put("initgame", "0");
        }

        // Return Result
        NetworkClient.shortTimeout = 40000;
        response = NetworkClient.sendAsync(paramMap, listener, false);
        if (longTimeout)
        {
            NetworkClient.shortTimeout = 60000;
        }
        else
        {
            NetworkClient.shortTimeout = 25000;
        }
        return response;
    }

    /**
     * Extracts the product code from the App Tag
     */
    private static String extractProductCode()
    {
        // Isolate and Extract Product Code
        if (appInfo != null)
        {
            hsKey = appInfo.substring(appInfo.indexOf('-') + 1);
            hsKey = hsKey.substring(hsKey.indexOf('-') + 1);
        }

        // Return Result
        return hsKey;
    }

   /**
    * Requests Catalog Page
    *
    * @param numItem
    *           Identifier sent as "chid"
    * @param listener
    *           Listener To Be Notified When Data is Available
    */
   public static int requestCatalogPage(final long numItem,
                                               final ResponseListener listener)
   {
       if (listener == null)
       {
           return 406;
       }

       // Set Device Identifier
       int response = 0;
       if (hsKey == null)
       {
           hsKey = extractProductCode();
       }

       // Build and Send Params
       ParamMap paramMap = new ParamMap();
       addCommonParams(paramMap, CATALOG_PAGE_REQUEST, "/catalog/request", 6);
       paramMap.put("chid", numItem +"");
       paramMap.put("hs", hsKey);
       response = NetworkClient.sendAsync(paramMap, listener, false);
       return response;
   }

   /**
    * Requests Catalog
    *
    * @param listener
    *           Listener To Be Notified With Catalog is Available
    */
   public static int requestCatalog(final ResponseListener listener)
   {
       if (listener == null)
       {
           return 406;
       }

       int response = 0;
       if (hsKey == null)
       {
           hsKey = extractProductCode();
       }
       ParamMap paramMap = new ParamMap();
       addCommonParams(paramMap, CATALOG_REQUEST, "/catalog/request", 1);
       paramMap.put("hs", hsKey);

       response = NetworkClient.sendAsync(paramMap, listener, false);
       return response;
   }

   /**
    * Requests an item from the catalog by its item id.
    *
    * @param itemId
    *           The unique id of the item to request from the catalog
    * @param listener
    *           Listener To Be Notified When Catalog Item is Available
    */
   public static int requestCatalogItem(final String itemId,
                                        final ResponseListener listener)
   {
       if (listener == null)
       {
           return 406;
       }

       int response = 0;
       if (hsKey == null)
       {
           hsKey = extractProductCode();
       }
       ParamMap paramMap = new ParamMap();
       addCommonParams(paramMap, CATALOG_REQUEST_BYITEM, "/catalog/request", 4);
       paramMap.put("itemid", itemId);
       paramMap.put("hs", hsKey);

       response = NetworkClient.sendAsync(paramMap, listener, false);
       return response;
   }

   /**
    * Requests a filtered catalog.
    *
    * @param catId
    *           The category ID.
    * @param mItem
    *           Value sent as "mitem".
    * @param isHighEnd
    *           Value sent as "limit".
    * @param isPoverty
    *           Value sent as "itempover".
    * @param listener
    *           Listener To Be Notified When Catalog is Available
    */
   public static int requestCatalogFiltered(final String catId,
                                            final short mItem,
                                            final boolean isHighEnd,
                                            final short isPoverty, 
                                            final ResponseListener listener)
   {
       if (listener == null)
       {
           return 406;
       }
       int response = 0;
       if (hsKey == null)
       {
           hsKey = extractProductCode();
       }
       ParamMap paramMap = new ParamMap();
       addCommonParams(paramMap, CATALOG_REQUEST_BYCAT, "/catalog/request", 2);
       addFilterParams(paramMap, catId, mItem, isHighEnd, isPoverty);
       paramMap.put("hs", hsKey);
           
       response = NetworkClient.sendAsync(paramMap, listener, false);

       return response;

   }

   /**
    * Searches the catalog.
    *
    * @param catId
    *           The category ID.
    * @param sstr
    *           The search string.
    * @param mItem
    *           Value sent as "mitem".
    * @param isHighEnd
    *           Value sent as "limit".
    * @param isPoverty
    *           Value sent as "itempover".
    * @param listener
    *           Listener To Be Notified When Catalog is Available
    */
   public static int requestCatalogSearch(final String catId,
                                          final String sstr,
                                          final short mItem,
                                          final boolean isHighEnd,
                                          final short isPoverty, 
                                          final ResponseListener listener)
   {
       if (listener == null)
       {
           return 406;
       }
       int response = 0;
       if (hsKey == null)
       {
           hsKey = extractProductCode();
       }
       ParamMap paramMap = new ParamMap();
       addCommonParams(paramMap, CATALOG_REQUEST_BYSEARCH,"/catalog/request", 5);
       addFilterParams(paramMap, catId, mItem, isHighEnd, isPoverty);
       paramMap.put("hs", hsKey);
       paramMap.put("sstr", sstr);

       response = NetworkClient.sendAsync(paramMap, listener, false);
       return response;
   }
    
   /**
    * Save connection type for client RMS persistence.
    * 
    * @param protocolId
    *          Connection type.
    * 
    * @return the status code for save session operation.
    */
   private static int saveSession(int protocolId)
   {
       ByteArrayOutputStream baos    = null;
       DataOutputStream dataOpStream = null;
       baos = new ByteArrayOutputStream();
       dataOpStream = new DataOutputStream(baos);

       RecordStore db = null;
       try
       {
           //Prevent duplicate records
           try
           {
               RecordStore.deleteRecordStore(storeName + "Con");
           }
           catch (Exception e)
           {
           
           }
           db = RecordStore.openRecordStore(storeName + "Con", true);
           dataOpStream.writeUTF(protocolId+"");           
           dataOpStream.flush();

           byte[] data = baos.toByteArray();
           db.addRecord(data, 0, data.length);
           closeStreams(null, baos, null, dataOpStream, db);
           return 0;
       }
       catch (RecordStoreNotFoundException e)
       {
           return 652;
       }
       catch (RecordStoreFullException e)
       {
           closeStreams(null, null, null, null, db);
           return 652;
       }
       catch (RecordStoreException e)
       {
           closeStreams(null, null, null, null, db);
           return 651;            
       }
       catch(IOException e)
       {
           return 652;
       }
   }

   /**
    * Checks that a record can be written by writing a test record
    * and deleting the store again.
    * 
    * @return the status code for the check.
    */
   private static int verifyRecordStore()
   {
       ByteArrayOutputStream baos    = null;
       DataOutputStream dataOpStream = null;
       baos = new ByteArrayOutputStream();
       dataOpStream = new DataOutputStream(baos);
       RecordStore db = null;
       try
       {
           db = RecordStore.openRecordStore("RMS", true);
           dataOpStream.writeUTF("123456789012");           
           dataOpStream.writeUTF(666666+"");           
           dataOpStream.writeUTF("xxxx");
           dataOpStream.flush();

           byte[] data = baos.toByteArray();
           db.addRecord(data, 0, data.length);
           closeStreams(null, baos, null, dataOpStream, db);
           RecordStore.deleteRecordStore("RMS");
           return 0;
       }
       catch (RecordStoreNotFoundException e)
       {
           return 651;
       }
       catch (RecordStoreFullException e)
       {
           closeStreams(null, null, null, null, db);
           return 652;
       }
       catch (RecordStoreNotOpenException e)
       {
           return 652;
       }
       catch (RecordStoreException e)
       {
           closeStreams(null, null, null, null, db);
           return 652;            
       }
       catch(IOException e)
       {
           return 652;
       }
   }

    /**
     * Close streams of parser.
     * 
     * @param bais
     *          Byte array input stream.
     * @param baos
     *          Byte array output stream.
     * @param inputDataStream
     *          Data input stream.
     * @param dataOpStream
     *          Data output stream.
     * @param db
     *          Record Store.
     */
    public static void closeStreams(final ByteArrayInputStream bais, final ByteArrayOutputStream baos,
            final DataInputStream inputDataStream, final DataOutputStream dataOpStream,
            final RecordStore db)
    {
        // Close streams
        if (bais != null)
        {
            bais.reset();
            try
            {
                bais.close();
            }
            catch (Exception e)
            {

            }
        }
        if (baos != null)
        {
            baos.reset();
            try
            {
                baos.close();
            }
            catch (Exception e)
            {

            }
        }
        if (inputDataStream != null)
        {
            try
            {
                inputDataStream.close();
            }
            catch (Exception e)
            {

            }
        }
        if (dataOpStream != null)
        {
            try
            {
                dataOpStream.close();
            }
            catch (Exception e)
            {

            }
        }
        if (db != null)
        {
            try
            {
                db.closeRecordStore();
            }
            catch (Exception e)
            {

            }
        }
    }

    /**
     * Closes the SMS connection, ignoring errors.
     */
    private static void closeSmsConnection()
    {
        if (smsConnection != null)
        {
            try
            {
                smsConnection.close();
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Returns the hexadecimal digit for a value from 0 to 15.
     */
    private static char hexDigit(final int x)
    {
        return (char)((x > 9) ? x - 10 + 'A' : x + '0');
    }
    /**
     * Performs URL encoding to a String. Letters, digits and the characters
     * 
     * <pre>
     *             -_.~*'()&quot;
     * </pre>
     * 
     * are kept; every other character is replaced by a percent sign followed
     * by two hexadecimal digits of its lowest byte.
     * 
     * @param text
     *            String to encode
     * @return Encoded string
     */
    private static String urlEncode(final String text)
    {
        StringBuffer encoded = new StringBuffer();
        int length = text.length();

        for (int i = 0; i < length; i++)
        {
            char c = text.charAt(i);
            if ((c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z'))
            {
                encoded.append(c);
            }
            else
            {
                int special = unreservedChars.indexOf(c);
                if (special >= 0)
                {
                    encoded.append(c);
                }
                else
                {
                    // Encode byte into 2 hex characters
                    encoded.append('%');
                    encoded.append(hexDigit((c & 0xF0) >> 4));
                    encoded.append(hexDigit(c & 0x0F));
                }
            }
        }

        return encoded.toString();
    }
    
    /**
     * Adds filtering parameters onto the request packet.
     * @param paramMap
     * @param catId
     * @param itemCount
     * @param sortHiLow
     * @param prioritizeHi
     */
    private static void addFilterParams(final ParamMap paramMap, final String catId, final short itemCount, final boolean sortHiLow,  final short prioritizeHi)
    {
        paramMap.put("catid", catId);
        paramMap.put("mitem", itemCount + "");
        paramMap.put("limit",  "" + sortHiLow);
        paramMap.put("itempover", prioritizeHi + "");        
    }

    /**
     * Adds platform and account information to the request packet.
     * @param paramMap
     * @param offerType
     * @param urlServlet
     * @param length
     */
    private static void addCommonParams(final ParamMap paramMap, final String offerType, final String urlServlet, final int length)
    {
        paramMap.setTopicName(urlServlet);

        paramMap.put("syset", offerType);
        paramMap.put("carrier", carrier);
        paramMap.put("session", session);
        paramMap.put("mobilenumber", mobileNumber);

        if (0 != length)
            paramMap.put("et", length + "");
    }
}
