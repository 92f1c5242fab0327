/*
 * Shared base for the attachment loading stages: a subclass's process moves attachments from
 * sourceQueue to completedQueue or failedQueue. The caller sets the three queues through the
 * setters before process and shares them with other stages. clearQueues detaches them, after which
 * the shown subclasses refuse to process.
 */
package app.attachment;

import app.connection.Logger;
import app.connection.LoggerProvider;

import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

public abstract class AttachmentTask {
    
    /***************************************************************************
     * 
     * Protected instance variables
     * 
     **************************************************************************/
    protected LinkedList<Attachment> sourceQueue;
    protected Queue<Attachment> completedQueue;
    protected Queue<Attachment> failedQueue;
    protected final Logger log;
    
    /***************************************************************************
     * 
     * Constructors
     * 
     **************************************************************************/
    public AttachmentTask(LoggerProvider logSource) {
        log = logSource.getLogger();
    }
    /***************************************************************************
     * 
     * Abstract methods
     * 
     **************************************************************************/
    public abstract int process() throws Exception;

    /***************************************************************************
     * 
     * Mutators
     * 
     **************************************************************************/    
    public void setSourceQueue(LinkedList<Attachment> attachmentQueue) {
        this.sourceQueue = attachmentQueue;
    }
    
    public void setCompletedQueue(Queue<Attachment> attachmentQueue) {
        this.completedQueue = attachmentQueue;
    }
    
    public void setFailedQueue(Queue<Attachment> attachmentQueue) {
        this.failedQueue = attachmentQueue;
    }
    
    /***************************************************************************
     * 
     * Public methods
     * 
     **************************************************************************/ 
    public void requeueInProgress(Map<String, Attachment> inProgressMap) {
        // Appends the unfinished attachments to the end of the source queue, behind anything still
        // waiting. It then empties the map, so the caller's later handling finds nothing left in
        // it.
        for(Attachment attachment : inProgressMap.values()) {
            sourceQueue.addLast(attachment);
        }
        inProgressMap.clear();
    }

    /**
     * Only the references are dropped; the lists themselves and their contents are untouched.
     */
    public void clearQueues() {
        this.sourceQueue = null;
        this.completedQueue = null;
        this.failedQueue = null;
    }

}
