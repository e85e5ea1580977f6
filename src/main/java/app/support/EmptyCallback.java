/*
 * Provides no-op implementations of both the confirm callback and the service callback, with two
 * shared instances for callers that need a callback but no action.
 */
package app.support;

import net.ye219.ReceivingAssistant.DialogHelper;
import net.ye219.ReceivingAssistant.MainService;

/**
 * 空回调实现，可作为确认回调或服务回调
 */
public final class EmptyCallback implements DialogHelper.ConfirmCallback, MainService.ServiceCallback {
    
    public static final EmptyCallback CONFIRM = new EmptyCallback(0);
    public static final EmptyCallback SERVICE = new EmptyCallback(1);

    public EmptyCallback(int mode) {
    }

    @Override
    public void onConfirm() {
    }

}
