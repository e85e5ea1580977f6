/*
 * One queued outgoing message with its reply wait in milliseconds; SendWorker fills in result once
 * the message has been handled.
 */
package app.support;

public class PendingSend {
    public String message;
    public String result;
    public int timeout;
    
    public PendingSend(String msg, int timeout) {
        message = msg;
        this.timeout = timeout;
    }
}
