package com.telvinix.resourcesmanager;

/**
 * Answer of the licence check behind the expansion files; status is one of ApkExpansionFiles'
 * CHECK_* codes, or -1 for a check that had already failed.
 */
interface ApkExpansionFilesCallback {
    void onSuccess();

    void onError(int status);
}
