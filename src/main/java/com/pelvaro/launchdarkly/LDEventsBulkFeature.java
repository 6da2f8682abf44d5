/*
 * Holds one flag evaluation event and renders it by hand as JSON object text whose kind is always
 * "feature", embedding the user's own toString output.
 */
package com.pelvaro.launchdarkly;

public class LDEventsBulkFeature extends GsonClass
{
   private static final String KIND_FEATURE = "feature";
   public long creationDate;
   public String key;
   public LDUser user;
   public Object featureKeyValue;

   @Override
   public String toString()
   {
      if(featureKeyValue == null)
      {
         throw new IllegalArgumentException("featureKeyValue should not be null");
      }
      String value;
      if(featureKeyValue instanceof String)
      {
         // Backslashes are escaped before quotes so the escapes added for quotes are not doubled
         // again; a value a"b is written as "a\"b".
         value = "\"" + ((String) featureKeyValue).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
      }
      else if(featureKeyValue instanceof Boolean)
      {
         value = String.valueOf(featureKeyValue);
      }
      else
      {
         throw new IllegalArgumentException("featureKeyValue is neither String nor Boolean");
      }

      // creationDate is concatenated into the pattern rather than passed as an argument; only key,
      // kind, value and user fill the %s slots.
      return String.format("{\n"
            + "    \"creationDate\" : " + creationDate + ",\n"
            + "    \"key\" : \"%s\",\n" // key
            + "    \"kind\" : \"%s\",\n" // kind
            + "    \"featureKeyValue\" : %s,\n" // featureKeyValue
            + "    \"user\" : %s\n" // user
            + "  }",
            key, KIND_FEATURE, value, user);
   }
}
