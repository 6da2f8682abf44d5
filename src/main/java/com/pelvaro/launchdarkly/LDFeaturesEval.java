/*
 * Keeps the evaluated flags in a name-to-feature map that is created lazily on the first add, so
 * every reader treats a null map as empty. Each feature carries its own name, which add and
 * getFeatureList copy from the map key. The static compare reports whether two sets differ,
 * returning 0 only when both hold the same names with equal features, and print gives a name :
 * value listing.
 */
package com.pelvaro.launchdarkly;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class LDFeaturesEval extends GsonClass
{
   /**
    * Stays null until add is called or a deserializer fills it; getItems hands out this map
    * itself.
    */
   private HashMap<String, LDFeature> items;

   public HashMap<String, LDFeature> getItems()
   {
      return items;
   }

   /**
    * Builds a new list on each call, in the map's iteration order, which a HashMap does not fix.
    * It stamps each feature with its key, so a name set elsewhere is overwritten.
    */
   public List<LDFeature> getFeatureList()
   {
      List<LDFeature> featureList = new ArrayList<>();
      if(items != null)
      {
         Set<String> names = items.keySet();
         for(String name : names)
         {
            LDFeature feature = items.get(name);
            feature.setName(name);
            featureList.add(feature);
         }
      }
      return featureList;
   }

   public int getCount()
   {
      if(items != null)
         return items.size();
      return 0;
   }

   public void add(String name, LDFeature feature)
   {
      if(items == null)
         items = new HashMap<>();
      feature.setName(name);
      items.put(name, feature);
   }

   boolean hasFeature(String name)
   {
      boolean ret = false;
      if(items != null)
      {
         LDFeature feature = items.get(name);
         if(feature != null)
            ret = true;
      }
      return ret;
   }

   LDFeature getFeature(String name)
   {
      LDFeature ret = null;
      if(items != null)
      {
         ret = items.get(name);
      }
      return ret;
   }

   public Object getFeatureValue(String name)
   {
      LDFeature feature = getFeature(name);
      if(feature != null)
         return feature.getValue();
      return null;
   }

   /**
    * Not an ordering: only 0 (same) or 1 (different) is returned. For example, two sets that both
    * have keys a and b, where the values of a differ, pass the size and key checks and return 1
    * once LDFeature.equals fails.
    */
   public static int compare(LDFeaturesEval first, LDFeaturesEval second)
   {
      int nullCompare = compareObject(first, second);
      if(nullCompare != -1)
         return nullCompare;

      HashMap<String, LDFeature> firstMap = first.getItems();
      HashMap<String, LDFeature> secondMap = second.getItems();
      nullCompare = compareObject(firstMap, secondMap);
      if(nullCompare != -1)
         return nullCompare;

      if(firstMap.size() != secondMap.size())
         return 1;

      Set<String> names = firstMap.keySet();
      for(String name : names)
      {
         if(!secondMap.containsKey(name))
            return 1;

         LDFeature firstFeature = firstMap.get(name);
         LDFeature secondFeature = secondMap.get(name);
         nullCompare = compareObject(firstFeature, secondFeature);
         // Two null entries under the same name count as equal; one null entry counts as
         // different.
         if(nullCompare == 0)
            continue;
         if(nullCompare != -1)
            return nullCompare;

         if(!firstFeature.equals(secondFeature))
            return 1;
      }

      return 0;
   }

   public void remove(String name)
   {
      if(items != null)
         items.remove(name);
   }

   public String print()
   {
      StringBuilder builder = new StringBuilder();
      List<LDFeature> features = getFeatureList();
      for(LDFeature feature : features)
      {
         builder.append(feature.getName());
         builder.append(" : ");
         builder.append(feature.getValue());
         builder.append("\n");
      }
      return builder.toString();
   }

   // Returns -1 when both are non-null, 0 when both are null and 1 otherwise
   private static int compareObject(Object first, Object second)
   {
      int ret = -1;
      if((first == null) || (second == null))
         ret = 1;
      if((first == null) && (second == null))
         ret = 0;
      return ret;
   }
}
