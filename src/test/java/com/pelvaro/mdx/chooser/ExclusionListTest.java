/*
 * Checks ExclusionList built from one comma-separated string. Entries are trimmed, the empty item
 * between the two commas matches nothing, and an intent is excluded when its action, its package
 * or its component's package is listed.
 */
package com.pelvaro.mdx.chooser;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExclusionListTest {
    private final ExclusionList list = new ExclusionList(" android.intent.action.SENDTO ,, com.example.mail");

    @Test
    public void actionsMatchExactlyAfterTrimming() {
        assertTrue(list.matchesAction(Intent.ACTION_SENDTO));
        // Matching is case-sensitive, so the lower-cased action differs from the listed one.
        assertFalse(list.matchesAction("android.intent.action.sendto"));
        // Empty and null never match, even though the list holds an empty item.
        assertFalse(list.matchesAction(""));
        assertFalse(list.matchesAction(null));
    }

    @Test
    public void intentMatchesByActionPackageOrComponent() {
        assertTrue(list.matches(new Intent(Intent.ACTION_SENDTO)));
        assertTrue(list.matches(new Intent(Intent.ACTION_SEND).setPackage("com.example.mail")));
        assertTrue(list.matches(new Intent(Intent.ACTION_SEND).setComponent(new ComponentName("com.example.mail", "com.example.mail.Compose"))));
        assertFalse(list.matches(new Intent(Intent.ACTION_SEND).setPackage("com.example.other")));
    }
}
