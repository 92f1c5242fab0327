/*
 * Immutable holder pairing a source value with a target value and the write state recorded for
 * them; all three are fixed in the constructor and only read through getters.
 */
package app.config;

import app.model.ProcessResult;

public class MappingRecord {
    
    private final String source;
    private final String target;
    private final ProcessResult.WriteState status;

    public MappingRecord(String source, String target, ProcessResult.WriteState status) {
        this.source = source;
        this.target = target;
        this.status = status;
    }

    public String getSource() {
        return source;
    }

    public String getTarget() {
        return target;
    }

    public ProcessResult.WriteState getStatus() {
        return status;
    }

}
