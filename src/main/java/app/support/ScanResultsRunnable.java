/*
 * Runnable with two jobs, chosen by constructor. Given a ScanCallback, it clears
 * BleController.scanning and stops that callback's BLE scan through the shared adapter's scanner.
 * Given a list of batch scan results, it only logs them under the DeviceScan tag.
 */
package app.support;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.util.Log;

import java.util.List;

import net.ye219.ReceivingAssistant.BleController;
import net.ye219.ReceivingAssistant.DeviceScan;

/**
 * 扫描相关任务，用来停止 BLE 扫描或记录批量扫描结果
 */
public final class ScanResultsRunnable implements Runnable {

    public final Object payload;
    public final int mode;

    public ScanResultsRunnable(ScanCallback callback) {
        mode = 0;
        this.payload = callback;
    }

    public ScanResultsRunnable(List<ScanResult> results) {
        mode = 1;
        this.payload = results;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                {
                    ScanCallback callback = (ScanCallback) payload;
                    // The flag is cleared before stopScan is called, so it already reads false
                    // while the scanner is being stopped.
                    BleController.scanning = false;
                    BleController.adapter.getBluetoothLeScanner().stopScan(callback);
                    break;
                }
            default:
                {
                    List results = (List) payload;
                    Log.i(DeviceScan.TAG, "扫描 onBatchscanResults = " + results);
                    break;
                }
        }
    }

}
