/*
 * Converts between the hyphenated UUID strings used by the config entity UUID map bean and the
 * hyphen-free form carried in events, and forwards rule, policy and entity lookups to that bean. A
 * single shared instance comes from getInstance. The bean reference is an injected field; until it
 * is set, every lookup method returns null and getNgfwConfigEntityUuidMap logs an error. The
 * includeHyphen flag chooses whether a UUID result is returned as the bean gave it or with its
 * hyphens stripped.
 */
package com.cisco.sensor.eventing.fields.cache;

import com.cisco.smx.common.util.LogUtil;

import java.nio.charset.Charset;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class NgfwEventUuidCacheAdapter
{

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * threads that skip the lock.
     */
    private static volatile NgfwEventUuidCacheAdapter INSTANCE = null;

    /**
     * ASCII encoding gives one byte per character, so byte positions in
     * getConfigEntityUuidByEventUuid match character positions.
     */
    private static final Charset US_ASCII_CHARSET = Charset.forName("US-ASCII");

    @Autowired
    @Qualifier(NgfwConfigEntityUuidMapIf.COMPONENT_NAME)
    NgfwConfigEntityUuidMapIf ngfwConfigEntityUuidMap;

    /**
     * DO not instantiate this class. Please use getInstance() to get instance of this class.
     * 
     */
    private NgfwEventUuidCacheAdapter()
    {

    }

    /**
     * Removes every hyphen, so a 36-character 8-4-4-4-12 UUID becomes 32 characters. A null
     * argument throws NullPointerException.
     */
    public static String getEventUuidByConfigEntityUuid(String ngfwUuid)
    {
        return (ngfwUuid.replaceAll("-", ""));
    }

    public static String getConfigEntityUuidByEventUuid(String eventUuid)
    {
        /*
         * It's easier to directly construct the UUID from the event field,
         * than converting to Hex string.
         */
        byte[] eventUuidBytes = eventUuid.getBytes(US_ASCII_CHARSET);
        char newUuidChar;
        StringBuilder sb = new StringBuilder();
        // Assumes 32 input characters. Shorter strings get only the hyphens whose positions they
        // reach, and longer ones keep their extra characters after the last group.
        for (int i = 0; i < eventUuidBytes.length; i++)
        {
            newUuidChar = (char) (eventUuidBytes[i]);
            sb.append(newUuidChar);
            /*
             * Adding the hyphens to convert from 32 character string to a canonical 36 character string
             * 
             */
            if ( (i == 7 || i == 11 || i == 15 || i == 19) )
            {
                sb.append('-');
            }
        }
        return (sb.toString());
    }

    public static NgfwEventUuidCacheAdapter getInstance()
    {
        if ( INSTANCE == null )
        {
            // The second null check inside the lock stops two threads that both saw null from each
            // creating an instance.
            synchronized (NgfwEventUuidCacheAdapter.class)
            {
                if ( INSTANCE == null )
                {
                    INSTANCE = new NgfwEventUuidCacheAdapter();
                }
            }
        }
        return (INSTANCE);
    }

    public NgfwConfigEntityUuidMapIf getNgfwConfigEntityUuidMap()
    {
        // Logs on every call made while the field is unset, so each failed lookup adds an error
        // line.
        if ( ngfwConfigEntityUuidMap == null )
        {
            LogUtil.error(getClass().getName(), "Accessing ngfwConfigEntityUuidMap before bean is fully inialized");
            return null;
        }
        return (ngfwConfigEntityUuidMap);
    }

    public String getAccessRuleUuid(String revisionString, Long ruleId, boolean includeHyphen)
    {
        String eventUuid, ngfwUuid;
        ngfwUuid = null == getNgfwConfigEntityUuidMap() ? null : ngfwConfigEntityUuidMap.getAccessRuleUuid(revisionString,
                                                                                                           ruleId);
        // With includeHyphen set, the bean's UUID is returned unchanged; otherwise
        // getEventUuidByConfigEntityUuid strips its hyphens. The tunnel, SSL rule and SSL policy
        // methods follow the same pattern.
        eventUuid = ngfwUuid == null ? null : (includeHyphen ? ngfwUuid : getEventUuidByConfigEntityUuid(ngfwUuid));
        return (eventUuid);
    }

    public String getTunnelRuleUuid(String revisionString, Long ruleId, boolean includeHyphen)
    {
        String eventUuid, ngfwUuid;
        ngfwUuid = null == getNgfwConfigEntityUuidMap() ? null : ngfwConfigEntityUuidMap.getTunnelRuleUuid(revisionString,
                                                                                                           ruleId);
        eventUuid = ngfwUuid == null ? null : (includeHyphen ? ngfwUuid : getEventUuidByConfigEntityUuid(ngfwUuid));
        return (eventUuid);
    }

    public String getSSLRuleUuid(String revisionString, Long ruleId, boolean includeHyphen)
    {
        String eventUuid, ngfwUuid;
        ngfwUuid = null == getNgfwConfigEntityUuidMap() ? null : ngfwConfigEntityUuidMap.getSSLRuleUuid(revisionString,
                                                                                                           ruleId);
        eventUuid = ngfwUuid == null ? null : (includeHyphen ? ngfwUuid : getEventUuidByConfigEntityUuid(ngfwUuid));
        return (eventUuid);
    }

    public String getConfigEntityUuidByRevision(String revisionType, String revisionString, boolean includeHyphen)
    {
        String eventUuid, ngfwUuid;
        if ( revisionString != null )
        {
            // Revision ids are reduced to their hyphen-free form before the bean is queried,
            // whatever form the caller passed.
            revisionString = revisionString.replace("-", "");
        }
        ngfwUuid = null == getNgfwConfigEntityUuidMap() ? null : ngfwConfigEntityUuidMap.getConfigEntityUuidByRevision(revisionType,
                                                                                                                        revisionString);
        eventUuid = ngfwUuid == null ? null : (includeHyphen ? ngfwUuid : getEventUuidByConfigEntityUuid(ngfwUuid));
        // Unlike the other lookups, a miss here is logged, including a miss caused by the bean
        // being unset.
        if ( eventUuid == null )
        {
            LogUtil.error(getClass().getName(), "Cannot get UUID from revisionId, entityType="
                                                + revisionType + ", entityRevision=" + revisionString);
        }
        return eventUuid;
    }

    public String getConfigEntityNameByUuid(String configType, String eventUuid, boolean includeHyphen)
    {
        String ngfwName;
        // Here includeHyphen describes the input: when it is false, the event UUID is rebuilt into
        // hyphenated form before the bean is asked for the name.
        ngfwName = ( null == getNgfwConfigEntityUuidMap() || null == eventUuid ) ? null
                                                                                 : ngfwConfigEntityUuidMap.getConfigEntityNameByUuid(configType,
                                                                                                                                     ( includeHyphen
                                                                                                                                                      ? eventUuid
                                                                                                                                                      : getConfigEntityUuidByEventUuid(eventUuid) ));
        return (ngfwName);
    }

    public String getConfigEntityUuidByName(String configType, String ngfwEntityName, boolean includeHyphen)
    {
        String eventUuid, ngfwUuid;
        // The inner assignment keeps the bean's answer so that one expression can null-check it
        // and then optionally strip its hyphens.
        eventUuid = ( null == getNgfwConfigEntityUuidMap() || null == ngfwEntityName ) ? null
                                                                                      : ( ( ngfwUuid = ngfwConfigEntityUuidMap.getConfigEntityUuidByName(configType,
                                                                                                                                                         ngfwEntityName) ) == null ? null
                                                                                                                                                                                  : ( includeHyphen ? ngfwUuid
                                                                                                                                                                                                    : getEventUuidByConfigEntityUuid(ngfwUuid) ) );
        return (eventUuid);
    }

    public String getSSLPolicyUUID(boolean includeHyphen)
    {
        String eventUuid, ngfwUuid;
        if ( null == getNgfwConfigEntityUuidMap() )
            return (null);
        ngfwUuid = ngfwConfigEntityUuidMap.getSSLPolicyUuid();
        eventUuid = ngfwUuid == null ? null : ( includeHyphen ? ngfwUuid : getEventUuidByConfigEntityUuid(ngfwUuid) );
        return (eventUuid);
    }

    public String getIntrusionRuleMessage(Long sid, Long gid)
    {
        String retValue = null;
        // A null sid or gid gives null without calling the bean.
        if ( null != getNgfwConfigEntityUuidMap() &&
             null != sid &&
             null != gid )
        {
            retValue = ngfwConfigEntityUuidMap.getIntrusionRuleMessage(sid, gid);
        }
        return retValue;
    }

    public String getIPSRuleClassificationDesc(Integer classificationId)
    {
        String retVal = null;
        // A null classification id likewise returns null without a bean call.
        if ( null != getNgfwConfigEntityUuidMap() && null != classificationId )
        {
            retVal = ngfwConfigEntityUuidMap.getIPSRuleClassificationDesc(classificationId);
        }
        return retVal;
    }

}
