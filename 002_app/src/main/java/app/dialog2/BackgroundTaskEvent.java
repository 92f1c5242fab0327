/*
 * Immutable event that carries a type, the object that raised it, an argument and a text
 * description; each field is set once in the constructor.
 */
package app.dialog2;

public class BackgroundTaskEvent {
    
    public static enum EventType {
        UI_RUN_BG_TASK
    }
    
    public final EventType type; 
    public final Object source;
    public final Object argument;
    
    public final String description;
    
    public BackgroundTaskEvent(EventType type, Object source, Object argument, String description) {
        this.type = type;
        this.source = source;
        this.argument = argument;
        this.description = description;
    }  
}
