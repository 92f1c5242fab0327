/*
 * Base for readers that buffer attachments. A subclass's fetch fills the shared pending list and
 * returns its size, and next hands the attachments out one at a time from the front. Progress
 * counters track how many parent entries have been inspected, out of the total set by
 * setSourceEntries or setParentIds.
 */
package app.attachment;

import app.connection.Logger;
import app.connection.LoggerProvider;
import app.model.RecordEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public abstract class AttachmentReader {

    /***************************************************************************
     * 
     * Protected instance variables
     * 
     **************************************************************************/
    protected Iterator<String> iterator = null;
    protected int processedCount = 0;
    protected int totalCount = 0;
    protected int matchedCount = 0;
    protected final Logger log;
    protected final LinkedList<Attachment> pending = new LinkedList<Attachment>();
    protected final boolean target;
    protected final String form;
    
    /***************************************************************************
     * 
     * Constructors
     * 
     **************************************************************************/
    protected AttachmentReader(LoggerProvider loggerProvider, String form, boolean isTarget) {
        this.log = loggerProvider.getLogger();
        this.target = isTarget;
        this.form = form;
    }
    
    /***************************************************************************
     * 
     * Mutators
     * 
     **************************************************************************/
    public void setSourceEntries(Collection<RecordEntry> sourceEntries) {
        // Copies the entry IDs, so the iterator does not depend on the given collection, and
        // restarts the position at zero.
        List<String> parentIDList = new ArrayList<String>(sourceEntries.size());
        for(RecordEntry id : sourceEntries) {
            parentIDList.add(id.getEntryId());
        }
        iterator = parentIDList.iterator();
        processedCount = 0;
        totalCount = parentIDList.size();
    }
    
    public void setParentIds(Collection<String> parentIDCollection) {
        // Iterates the given collection directly and leaves processedCount unchanged.
        iterator = parentIDCollection.iterator();
        totalCount = parentIDCollection.size();        
    }

    abstract protected int fetch() throws Exception;
    
    public Attachment next() throws Exception {
    	// fetch runs only when the buffer is empty, and a zero result makes next return null.
    	if(pending.isEmpty() && fetch() == 0) {
    		return null;
    	}
    	else {
    		return pending.pop();
    	}
    }

    public void clear() {
        pending.clear();
        iterator = null;
    }
    
    public boolean isExhausted() {
        return pending.isEmpty() && (iterator == null || !iterator.hasNext());
    }
    
    public int getBufferedCount() {
        return pending.size();
    }

    public int getRemaining() {
        // Can fall below zero or run ahead if a subclass counts differently from the total set
        // here.
        return totalCount - processedCount;
    }
    
    public int getPosition() {
        return processedCount;
    }

    public int getEstimatedTotal() {
        if(processedCount > 0) {
            // Scales matches by the share processed, in integer arithmetic: 30 matches after 50 of
            // 200 entries gives 30 * 200 / 50 = 120.
            return matchedCount * totalCount / processedCount;
        }
        else {
            return totalCount;
        }
    }
}
