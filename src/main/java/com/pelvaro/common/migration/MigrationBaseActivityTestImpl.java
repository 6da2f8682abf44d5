/*
 * Gives fixed answers for every hook: a fixed app name, no store package and no export support, so
 * the download button always calls startMigration directly.
 */
package com.pelvaro.common.migration;

public class MigrationBaseActivityTestImpl extends MigrationBaseActivity {

    @Override
    protected String getPlayStorePackageName() {
        return null;
    }

    @Override
    protected String getAppName() {
        return "Test Package 123";
    }

    @Override
    protected void startExportSetting() {

    }

    @Override
    protected boolean isExportSettingSupported() {
        return false;
    }

}
