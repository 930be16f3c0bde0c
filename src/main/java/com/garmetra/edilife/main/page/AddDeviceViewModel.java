/*
 * Holds the one result that the add pages report to AddDeviceFragment. postValue hands the value
 * to the main thread, where observers of getPageResult receive it.
 */
package com.garmetra.edilife.main.page;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * Result of the add pages for AddDeviceFragment: a nonzero value leaves the add flow.
 */
public class AddDeviceViewModel extends ViewModel {

    private final MutableLiveData<Integer> pageResult = new MutableLiveData<>();

    public LiveData<Integer> getPageResult() {
        return pageResult;
    }

    /**
     * Called by ManuallyAddScanPage when a scanned code has been handled; may come from any thread.
     */
    public void onScanFinished() {
        // Several posts made before the main thread runs are merged into one delivery. Observers
        // see 1 either way.
        pageResult.postValue(1);
    }
}
