package com.pelvaro.mdx.chooser;

import android.content.Intent;

import java.util.HashSet;
import java.util.Set;

/**
 * The OpenInExclusionList policy: a comma-separated list of intent actions and package names that
 * open-in leaves alone. Entries are trimmed; empty entries are ignored; names match exactly.
 */
class ExclusionList {

    private final Set<String> entries = new HashSet<String>();

    ExclusionList(String actionsCsv) {
        for (String entry : actionsCsv.split(",")) {
            entry = entry.trim();
            if (!entry.isEmpty()) {
                entries.add(entry);
            }
        }
    }

    boolean matchesAction(String action) {
        return action != null && entries.contains(action);
    }

    /**
     * @return true when the list names the intent's action, its target package or its
     * component's package
     */
    boolean matches(Intent intent) {
        String targetPackage = intent.getComponent() != null ? intent.getComponent().getPackageName() : null;
        return matchesAction(intent.getAction())
                || (intent.getPackage() != null && entries.contains(intent.getPackage()))
                || (targetPackage != null && entries.contains(targetPackage));
    }
}
