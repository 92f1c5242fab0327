// Stand-in for the BMC AR System Java API (not served by any registry): an in-process server whose data is read from XML.
package com.bmc.arsys.api;

/**
 * A file in an attachment field. Values read from the server carry the name and size only
 * (getContent() is null): ARServerUser.getAttachment reads the content.
 */
public class AttachmentValue {
    private final String name;
    private final long size;
    private final byte[] content;

    /** An attachment to write: its file name and bytes. */
    public AttachmentValue(String name, byte[] content) {
        this.name = name;
        this.content = content;
        this.size = content == null ? 0 : content.length;
    }

    AttachmentValue(String name, long size) {
        this.name = name;
        this.size = size;
        this.content = null;
    }

    public String getName() {
        return name;
    }

    public long getOriginalSize() {
        return size;
    }

    public byte[] getContent() {
        return content;
    }

    @Override
    public String toString() {
        return name;
    }
}
