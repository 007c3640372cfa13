/*
 * Holds parameters in a public Hashtable, either empty or filled with another table's key-value
 * pairs. Lookups give null for absent keys. It can dump one "key: value" line per entry in the
 * Hashtable's enumeration order. It reads a topic name from a "topicname" entry or, failing that,
 * from the "kn_routed_from" value.
 */
package garletix;

import java.util.Enumeration;
import java.util.Hashtable;

public final class ParamMap
{

    public Hashtable map;

    public ParamMap()
    {
        map = new Hashtable();
    }

    public ParamMap(Hashtable hashtable)
    {
        Enumeration enumeration = hashtable.keys();
        map = new Hashtable();
        while(enumeration.hasMoreElements())
        {
            Object obj = enumeration.nextElement();
            map.put(obj, hashtable.get(obj));
        }
    }

    public final String toString()
    {
        StringBuffer sb = new StringBuffer();
        Enumeration enumeration = map.keys();
        while(enumeration.hasMoreElements()) 
        {
            Object obj = enumeration.nextElement();
            sb.append(obj.toString());
            sb.append(": ");
            sb.append(map.get(obj).toString());
            sb.append("\n");
        }
        return new String(sb);
    }

    private boolean hasKey(Object obj)
    {
        return map.containsKey(obj);
    }

    public final String getString(String key)
    {
        // Unlike get, which casts the value to String, this converts any stored object with
        // toString.
        if(hasKey(key))
            return map.get(key).toString();
        else
            return null;
    }

    public final String get(Object obj)
    {
        if(hasKey(obj))
            return (String)map.get(obj);
        else
            return null;
    }

    public final void putNonNull(String key, String value)
        throws NullPointerException
    {
        // Hashtable rejects null with a NullPointerException as well; this check throws first,
        // with its own message.
        if(key == null || value == null)
            throw new NullPointerException("Null Pointer Exception");
        else
            map.put(key, value);
    }

    public final void put(String key, String value)
    {
        map.put(key, value);
    }

    public final void setTopicName(String topic)
    {
        map.put("topicname", topic);
    }

    public final String getTopicName()
    {
        if(map.containsKey("topicname"))
            return (String)map.get("topicname");
        String routing = (String)map.get("kn_routed_from");
        // The topic is everything after the first "/kn": for "/a/kn/news", indexOf gives 2, plus 3
        // is 5, leaving "/news".
        String topic = routing.substring(routing.indexOf("/kn") + "/kn".length());
        return topic;
    }
}
