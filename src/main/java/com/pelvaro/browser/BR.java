/*
 * Holds two fixed int constants: _all is 0 and ratingViewModel is 1.
 */
package com.pelvaro.browser;

public class BR
{
	public static final int _all = 0;

	public static final int ratingViewModel = 1;
}
