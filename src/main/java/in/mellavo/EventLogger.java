/*
 * Static logging entry points with empty bodies, so every call returns without recording anything.
 */
package in.mellavo;

public class EventLogger {
    public static void logMessage(String msg,String reason){
    }

    public static void logEvent(String eventType,String extraData){
    }
    public static void logState(int level,boolean hadRunNext,boolean proRunInterrupted){
    }
}
