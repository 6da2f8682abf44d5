/*
 * Serializes the runtime subclass's fields to JSON with a default Gson.
 */
package com.pelvaro.launchdarkly;

import com.google.gson.Gson;

public class GsonClass
{
   @Override
   public String toString()
   {
      Gson gson = new Gson();
      return gson.toJson(this, getClass());
   }
}
