package com.cisco.sensor.eventing.fields.cache;

/**
 * NgfwEventUuidCacheAdapter calls these only after checking that the injected bean is present. It
 * strips hyphens from revision strings before getConfigEntityUuidByRevision, and passes hyphenated
 * UUIDs to getConfigEntityNameByUuid.
 */
public interface NgfwConfigEntityUuidMapIf
{
    public static final String COMPONENT_NAME  = "ngfwConfigEntityUuidCacheManager";

    /**
     * To get rule uuid form access policy revision ID and rule id
     * 
     * @param policyRevisionId
     * @param ruleId
     */
    public String getAccessRuleUuid(String policyRevisionId, Long ruleId);

    /**
     * To get tunnel rule uuid form tunnel policy revision ID and rule id
     * 
     * @param policyRevisionId
     * @param ruleId
     */
    public String getTunnelRuleUuid(String policyRevisionId, Long ruleId);

    /**
     * To get uuid for a config entity (specified by type) from firepower db
     * 
     * @param configEntityType
     *            - Refer EventingFieldConstants for type definition
     * @param configEntityRevision
     * @return corresponding UUID
     */
    public String getConfigEntityUuidByRevision(String configEntityType, String configEntityRevision);

    /**
     * To get name of a config entity associated with a UUID from firepower db
     * 
     * @param configEntityType
     *            - Refer EventingFieldConstants for type definition
     * @param configEntityUuid
     */
    public String getConfigEntityNameByUuid(String configEntityType, String configEntityUuid);

    /**
     * To get uuid for a config entity (specified by type & name) from firepower db
     * 
     * @param configEntityType
     *            - Refer EventingFieldConstants for type definition
     * @param configEntityName
     */
    public String getConfigEntityUuidByName(String configEntityType, String configEntityName);

    /**
     * To get rule uuid form SSL policy revision ID and rule id
     * 
     * @param policyRevisionId
     * @param ruleId
     */
    public String getSSLRuleUuid(String policyRevisionId, Long ruleId);

    /**
     * To get the SSl policy UUID
     */
    public String getSSLPolicyUuid();

    /**
     * To get Intrusion rule message
     * 
     * @param sid
     * @param gid
     */
    public String getIntrusionRuleMessage(Long sid, Long gid);

    /**
     * To get IPS classification description
     * 
     * @param classificationRuleId of following form "classificationId" || "classificationPriority"
     */
    public String getIPSRuleClassificationDesc(Integer classificationRuleId);
}
