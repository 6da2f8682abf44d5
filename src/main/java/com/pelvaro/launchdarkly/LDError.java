package com.pelvaro.launchdarkly;

/**
 * The error body the flag service answers with a status other than 200.
 */
public class LDError extends GsonClass
{
   public String code;
   public String message;
}
