package app.support;

public class PendingSend {
    public String message;
    public String result;
    public int delay;
    
    public PendingSend(String msg, int timeout) {
        message = msg;
        delay = timeout;
    }
}
