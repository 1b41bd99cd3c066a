/*
 * Rewrites revision-based identifiers in parsed events into UUID-based values, asking the UUID
 * cache adapter singleton for each UUID. For each event, replaceRevisionUuidFields first rewrites
 * the zone revisions in catalog fields 30009 and 30010 to zone UUIDs in place. It then adds a
 * combined ingress and egress text field 30301 and a text field 30296. addFirewallRuleUuidFields
 * is a separate entry point that adds rule UUID text fields from pairs of policy revision and rule
 * id. Rule id 0 and an all-zero revision never reach the cache, and a lookup that finds nothing
 * yields a fallback value instead of stopping the loop.
 */
package com.cisco.sensor.event.parse;

import com.cisco.sensor.eventing.fields.cache.NgfwEventUuidCacheAdapter;
import com.cisco.smx.common.util.LogUtil;
import com.cisco.smx.eventing.event.Event;
import com.cisco.smx.eventing.event.catalog.EvFieldCatalog;
import com.cisco.smx.eventing.event.catalog.EvFieldDef;
import com.cisco.smx.eventing.event.fields.EvField;
import com.cisco.smx.eventing.event.fields.LongEvField;
import com.cisco.smx.eventing.event.fields.StringEvField;
import com.cisco.smx.eventing.event.fields.UUIDEvField;

import java.util.List;
import java.util.regex.Pattern;

public class RevisionToUuidFieldConverter {
  protected static final String clazz = RevisionToUuidFieldConverter.class.getName();
  /**
   * Rule id 0 means no rule and maps straight to NOT_AVAILABLE_UUID_STR without a cache lookup.
   */
  private static final long NOT_AVAILABLE_RULE_ID = 0L;
  /**
   * Matches text made only of zeros and hyphens, such as NOT_AVAILABLE_UUID_STR, and marks a
   * revision as not available.
   */
  private static final Pattern NOT_AVAILABLE_UUID_PATTERN = Pattern.compile("^[0\\-]+$");
  private static final String NOT_AVAILABLE_UUID_STR = "00000000-0000-0000-0000-000000000000";
  
  /**
   * Zone conversion runs before field 30296 is added for each event, and it also adds field 30301
   * after both zones are converted.
   */
  public void replaceRevisionUuidFields(List<Event> events, EvFieldCatalog catalog) {
    for (Event event : events) {
      replaceSecurityZoneRevisionFields(event, catalog);
      addSSLPolicyUUIDField(event, catalog);
    }
  }
  
  private void addSSLPolicyUUIDField(Event event, EvFieldCatalog catalog){
      // When field 30047 is absent, nothing is added. When present, it must be a UUIDEvField for
      // the cast to succeed.
      UUIDEvField policyRevisionField = (UUIDEvField)event.getField(30047L);
    	 if(policyRevisionField!=null){
    		 String policyRev = UUIDEvField.getUUIDStringFromBytes(policyRevisionField.getBytesValue());
    		 policyRev.replace("-", "");
         String sslPolicyUuid = NOT_AVAILABLE_UUID_STR;
         // An all-zero revision skips the cache and keeps the all-zero text. Otherwise the cache
         // answer is used, and the call does not take the revision read here.
         if (!NOT_AVAILABLE_UUID_PATTERN.matcher(policyRev).matches()) {
           sslPolicyUuid = NgfwEventUuidCacheAdapter.getInstance().getSSLPolicyUUID(true);
         }
         // A missing cache answer also becomes the all-zero text, so field 30296 is added whenever
         // 30047 is present.
         if(sslPolicyUuid == null){
       	  sslPolicyUuid = NOT_AVAILABLE_UUID_STR;
           
         }
         EvFieldDef synthFieldDef = catalog.getEvFieldDef(30296);
         EvField sslPolicyUuidField = new StringEvField(synthFieldDef.getId(), sslPolicyUuid, true);
         event.addField(sslPolicyUuidField);
    	 }
    }

  private void replaceSecurityZoneRevisionFields (Event event, EvFieldCatalog catalog) {
    // Catalog ids 30009 and 30010 are resolved on every call, and their ids choose which event
    // fields are rewritten.
    EvFieldDef[] zoneFieldDefs = new EvFieldDef[]{
      catalog.getEvFieldDef(30009),
      catalog.getEvFieldDef(30010)
    };
    
    for (EvFieldDef fieldDef : zoneFieldDefs) {      
      UUIDEvField zoneRevField = (UUIDEvField)event.getField(fieldDef.getId());
    if (zoneRevField != null) {
      String zoneRev = UUIDEvField.getUUIDStringFromBytes(zoneRevField.getBytesValue());
    	 zoneRev.replace("-", "");
      // All-zero revisions are left untouched. Others are looked up as SecurityZone revisions.
      if (!NOT_AVAILABLE_UUID_PATTERN.matcher(zoneRev).matches()) {
        String ngfwZoneUuid = NgfwEventUuidCacheAdapter.getInstance().getConfigEntityUuidByRevision("SecurityZone",zoneRev, true);
        // When no UUID is found, the field keeps its revision bytes and only an error is logged.
        if (ngfwZoneUuid == null){
          LogUtil.error(clazz, "Cannot get SecurityZone UUID from zone-revision ID: " + zoneRev);
        } else {
            try {
                // The existing field object is updated in place. A conversion failure is logged so
                // the other zone is still processed.
                zoneRevField.setBytesValue(UUIDEvField.getBytesFromUUIDString(ngfwZoneUuid));
            } catch (Exception ex) {
                LogUtil.error(clazz,ex);
            }
        }
      }
      }
    }
    addIngressEgressZoneField(event, catalog);
  }

  public void addIngressEgressZoneField(Event event, EvFieldCatalog catalog){
         
	  UUIDEvField ingressZone = (UUIDEvField)event.getField(30009L);
	  UUIDEvField egressZone = (UUIDEvField)event.getField(30010L);    
	  // Both zone fields must be present. For example, display strings A and B give "A|B". If
	  // either is missing, only a trace message is written and no field is added.
	  if (ingressZone != null && egressZone != null) {
	        EvFieldDef synthFieldDef = catalog.getEvFieldDef(30301);
	        
	        String fieldValue =  ingressZone.getDisplayString() + "|" + egressZone.getDisplayString();
	        EvField ingressEgressZone = new StringEvField(synthFieldDef.getId(), fieldValue);
	        event.addField(ingressEgressZone);
	    }
	  else LogUtil.trace(clazz, "could not add synthetic field SF_INGRESS_EGRESS_ZONE_IDS as one of the SF_Egress_Zone/SF_Ingress_Zone is empty");
  
  }
  
  /**
   * Pairs the policy revision in 30075 with rule ids from 30080 and 30261 to add text fields 30160
   * and 30262. Separately, it pairs the revision in 30047 with rule id 30048 to add field 30294.
   * Each output needs both its revision and its rule field present.
   */
  public void addFirewallRuleUuidFields(Event event, EvFieldCatalog catalog) {

    UUIDEvField policyUuidField = (UUIDEvField) event.getField(30075L);
    LongEvField ruleIdField = (LongEvField) event.getField(30080L);
    LongEvField tunnelRuleIdField = (LongEvField) event.getField(30261L);
    LongEvField siCategory0EvField = (LongEvField) event.getField(30271L);
    Long siCategory0Value = null;
    // Field 30271 only affects the 30160 value, and it is read as a nullable Long so that an
    // absent field counts as no category.
    if(siCategory0EvField != null) siCategory0Value = siCategory0EvField.getLongValue();

    if (policyUuidField != null) {
      String acPolicyRevision = UUIDEvField.getUUIDStringFromBytes(policyUuidField.getBytesValue());

      if (ruleIdField != null) {
        long ruleIdLong = ruleIdField.getLongValue();
        String fieldValue = null;
        // Rule id 0 gives the all-zero text. With a non-zero 30271, revision R and rule 7 give
        // "R-7". Otherwise the cache lookup result is used.
        if (ruleIdLong == NOT_AVAILABLE_RULE_ID) {
          fieldValue = NOT_AVAILABLE_UUID_STR;
        } else {
        
         if(siCategory0Value != null && siCategory0Value != NOT_AVAILABLE_RULE_ID) 
         {
           // with a non-zero category 0 the rule id is combined with the policy revision instead of looked up
           fieldValue = acPolicyRevision + "-" + ruleIdLong;
         }
         else
         {
                 fieldValue = NgfwEventUuidCacheAdapter.getInstance().getAccessRuleUuid(acPolicyRevision, ruleIdLong, true);
         }
          
        }
        // A lookup that finds nothing is logged and falls back to the same revision-dash-rule-id
        // text, for example "R-7".
        if (fieldValue == null) {
          LogUtil.error(clazz, "Cannot get AcessRule UUID from ruleId: " + ruleIdField.getLongValue());
          fieldValue = acPolicyRevision + "-" + ruleIdLong;
        }

        EvFieldDef synthFieldDef = catalog.getEvFieldDef(30160);
        EvField policyRuleField = new StringEvField(synthFieldDef.getId(), fieldValue, true);
        event.addField(policyRuleField);
      }

      // Tunnel rules use the same revision and the same rule lookup as 30080, but ignore field
      // 30271.
      if (tunnelRuleIdField != null) {
        long ruleIdLong = tunnelRuleIdField.getLongValue();
        String fieldValue = null;
        if (ruleIdLong == NOT_AVAILABLE_RULE_ID) {
          fieldValue = NOT_AVAILABLE_UUID_STR;
        } else {
            fieldValue = NgfwEventUuidCacheAdapter.getInstance().getAccessRuleUuid(acPolicyRevision, ruleIdLong, true);
        }
        if (fieldValue == null) {
          LogUtil.error(clazz, "Cannot get TunnelRule UUID from ruleId: " + tunnelRuleIdField.getLongValue());
          fieldValue = acPolicyRevision + "-" + ruleIdLong;
        }
        EvField tunnelRuleField = new StringEvField(catalog.getEvFieldDef(30262).getId(), fieldValue, true);
        event.addField(tunnelRuleField);
      }
    }

    UUIDEvField sslPolicyUuidField = (UUIDEvField) event.getField(30047L);
    LongEvField sslRuleIdField = (LongEvField) event.getField(30048L);
    // This part runs whether or not field 30075 exists, and it follows the same zero, lookup and
    // fallback rules with the SSL rule lookup.
    if (sslPolicyUuidField != null && sslRuleIdField != null) {
      String sslPolicyRevision = UUIDEvField.getUUIDStringFromBytes(sslPolicyUuidField.getBytesValue());
      long ruleIdLong = sslRuleIdField.getLongValue();
      String fieldValue = null;
      if (ruleIdLong == NOT_AVAILABLE_RULE_ID) {
        fieldValue = NOT_AVAILABLE_UUID_STR;
      } else {
          fieldValue = NgfwEventUuidCacheAdapter.getInstance().getSSLRuleUuid(sslPolicyRevision, ruleIdLong, true);
      }
      if (fieldValue == null) {
        LogUtil.error(clazz, "Cannot get SSLRule UUID from ruleId: " + sslRuleIdField.getLongValue());
        fieldValue = sslPolicyRevision + "-" + ruleIdLong;
      }

      EvFieldDef synthFieldDef = catalog.getEvFieldDef(30294);
      EvField policyRuleField = new StringEvField(synthFieldDef.getId(), fieldValue, true);
      event.addField(policyRuleField);
    }
  }  
}
