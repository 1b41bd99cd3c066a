/*
 * Turns a sensor field definition into a typed event field, from raw bytes at an offset, from an
 * already decoded object, or from text. The first two variants find the target definition in the
 * catalog by the sensor definition's catalog field name. They return null when that name is null
 * or empty, so callers must expect null for unmapped fields. The byte variant switches on the
 * catalog type. Some types read bytes directly, others use the sensor definition's typed value or
 * display string, and the field id always comes from the catalog definition.
 */
package com.cisco.sensor.event.parse;

import com.cisco.smx.eventing.event.catalog.EvFieldCatalog;
import com.cisco.smx.eventing.event.catalog.EvFieldDef;
import com.cisco.smx.eventing.event.fields.BooleanEvField;
import com.cisco.smx.eventing.event.fields.ByteEvField;
import com.cisco.smx.eventing.event.fields.EvField;
import com.cisco.smx.eventing.event.fields.FloatEvField;
import com.cisco.smx.eventing.event.fields.StringEvField;
import com.cisco.smx.eventing.event.fields.TimeEvField;

import java.util.Arrays;

public class EvFieldDecoder {
  
  public static EvField getEvField(SfDefEventField sfFieldDef, EvFieldCatalog catalog, byte[] dataBytes, int offset) throws InvalidDataFormatException {
        
    // Null and empty names are both treated as unmapped, and returning here skips the catalog
    // lookup.
    if (sfFieldDef.getCatalogFieldName() == null || sfFieldDef.getCatalogFieldName().isEmpty()) {
      return null;
    }

    EvFieldDef evFieldDef = catalog.getEvFieldDefByName(sfFieldDef.getCatalogFieldName());
    switch (evFieldDef.getType())  {      
      case BYTE:
        return new ByteEvField(evFieldDef.getId(), dataBytes[offset]);
      case INT:
      case LONG:
        // INT and LONG hand the typed value unchanged to the type's factory, so the factory must
        // accept whatever object getTypedValue returns for this definition.
        return evFieldDef.getType().getInstance(evFieldDef.getId(), sfFieldDef.getTypedValue(dataBytes, offset));
        
      case TIME:
        // TimestampSeconds means the raw value counts seconds, so it is multiplied into
        // milliseconds (1500 becomes 1500000). Any other mode, including null, keeps the raw
        // value.
        if ( SfDefEventField.FieldTransformMode.TimestampSeconds.equals( sfFieldDef.getTransformMode() ) ) {
          return new TimeEvField(evFieldDef.getId(),( (Number)sfFieldDef.getTypedValue(dataBytes, offset)).longValue() * 1000 );
        }
        else {
          return new TimeEvField(evFieldDef.getId(),( (Number)sfFieldDef.getTypedValue(dataBytes, offset)).longValue() );          
        }
      case FLOAT:
        // The cast needs getTypedValue to return a Number here; any other object throws
        // ClassCastException.
        Number num = (Number)sfFieldDef.getTypedValue(dataBytes, offset);
        return new FloatEvField(evFieldDef.getId(),num.floatValue());
        
      case BOOLEAN:
        Object typedValue = sfFieldDef.getTypedValue(dataBytes, offset);
        // Numbers are true only when their int value is positive, so 0, -1 and 0.5 are false.
        // Strings are true only when they equal "true" ignoring case. Any other non-null object is
        // true.
        boolean val = false;
        if(typedValue instanceof Number) val = ((Number)typedValue).intValue() > 0;
        else if(typedValue instanceof String) val = "true".equalsIgnoreCase((String)typedValue);
        else val = typedValue != null;
        return new BooleanEvField(evFieldDef.getId(), val);
                
      case IP_ADDRESS:
        // IPv4 addresses become a string. Anything else is copied as 16 raw bytes, and copyOfRange
        // pads with zero bytes past the end of the array.
        boolean isIpV4 = StringFieldTransformer.isIpV4Address(dataBytes, offset);
        Object value = null;
        if (isIpV4) {
          value = StringFieldTransformer.getIpV4AddressStr(dataBytes, offset);
        }
        else {
          value = Arrays.copyOfRange(dataBytes, offset, offset + 16);
        }
      
        return evFieldDef.getType().getInstance(evFieldDef.getId(),value);
      
      case STRING:
        // String fields take the definition's display text rather than its typed value.
        return new StringEvField(evFieldDef.getId(), sfFieldDef.getDisplayString(dataBytes, offset), true);
        
      case COMPOUND:
        // compound fields are created without a value taken from the data bytes
        return evFieldDef.getType().getInstance(evFieldDef.getId());
          
      case UUID:            
        // UUIDs are always the 16 raw bytes at offset, with no IPv4 check.
        return evFieldDef.getType().getInstance(evFieldDef.getId(), Arrays.copyOfRange(dataBytes, offset, offset + 16));
        
      default:
        // Any other catalog type is built from the display string, leaving its parsing to the
        // type's factory.
        return evFieldDef.getType().getInstance(evFieldDef.getId(), sfFieldDef.getDisplayString(dataBytes, offset));
    }
  }

  
  /**
   * Builds a field from a value that is already decoded. There is no byte reading or type-specific
   * conversion, so the value must already suit the catalog type's factory.
   */
  public static EvField getEvField(SfDefEventField sfFieldDef, EvFieldCatalog catalog, Object value) {
        
    if (sfFieldDef.getCatalogFieldName() == null || sfFieldDef.getCatalogFieldName().isEmpty()) {
      return null;
    }

    EvFieldDef evFieldDef = catalog.getEvFieldDefByName(sfFieldDef.getCatalogFieldName());
    return evFieldDef.getType().getInstance(evFieldDef.getId(), value);
  }

  /**
   * Variant for a value in text form, which the catalog type parses; returns null for a null
   * definition. Text that is not a value of the type, e.g. "abc" for a number, throws.
   */
  public static EvField getEvField(EvFieldDef evFieldDef, EvFieldCatalog catalog, String value) throws InvalidDataFormatException {
    if (evFieldDef == null) {
      return null;
    }
    try {
      return evFieldDef.getType().getInstance(evFieldDef.getId(), value);
    } catch (IllegalArgumentException e) {
      // Converts the factory's unchecked exception into the parser's checked one, keeping the type
      // and the offending text in the message.
      throw new InvalidDataFormatException("Invalid " + evFieldDef.getType() + " value: " + value);
    }
  }
}
