package com.pelvaro.launchdarkly;

/**
 * One feature flag: its key and its value (a String or a Boolean) for the current user.
 */
public class LDFeature extends GsonClass
{
   private String name;
   private Object value;

   public String getName()
   {
      return name;
   }

   public void setName(String name)
   {
      this.name = name;
   }

   public Object getValue()
   {
      return value;
   }

   public void setValue(Object value)
   {
      this.value = value;
   }

   @Override
   public boolean equals(Object other)
   {
      if(this == other)
         return true;
      if(!(other instanceof LDFeature))
         return false;
      LDFeature feature = (LDFeature) other;
      return (name == null ? feature.name == null : name.equals(feature.name))
            && (value == null ? feature.value == null : value.equals(feature.value));
   }

   @Override
   public int hashCode()
   {
      return (name == null ? 0 : name.hashCode()) * 31 + (value == null ? 0 : value.hashCode());
   }
}
