package app.support;

public class PendingSend {
    public String message;
    public String reply;
    public int delay;
    
    public PendingSend(String msg, int timeout) {
        message = msg;
        delay = timeout;
    }
}
