/*
 * Turns written target records into Attachment objects for the reader pipeline. It reads either
 * Remedy attachment values from the source record set or encoded attachment references held in
 * target field values. setData must be called before next, because fetch needs both record sets
 * and the mapping list is built on the first setData. The mappings come from the definition's
 * image-field mappings and its attachment-field option. Each fetch walks up to 100 target entries,
 * finds the matching source entry by the target entry's label, and queues one attachment or
 * empty-field entry per applicable mapping in the inherited pending list.
 */
package app.attachment;

import app.convert.RemedyServer;
import app.convert.ServiceNowServer;
import app.field.FormField;
import app.mapping.DataMappingDefinition;
import app.mapping.FieldMapping;
import app.mapping.LookupMapping;
import app.mapping.SimpleMapping;
import app.model.FieldValue;
import app.model.RecordEntry;
import app.model.RecordSet;

import com.bmc.arsys.api.AttachmentValue;
import com.bmc.arsys.api.DataType;
import com.bmc.arsys.api.Value;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class AttachmentLookup extends AttachmentReader {

	/**
	 * Stays null until the first setData, because the constructor's buildMappings call returns
	 * null without record sets.
	 */
	private MappingDetail[] mappings;
	private Iterator<RecordEntry> entryIterator = null;
	private final DataMappingDefinition definition;
	public RecordSet sourceData = null;
	public RecordSet targetData = null;

	public AttachmentLookup(DataMappingDefinition dmd) throws Exception {
		super(dmd, dmd.getSourceForm(), false);
		definition = dmd;
		// The result is discarded, but the call still raises the configuration exceptions, such as
		// a target lookup on an image field or an attachment field missing from the source form,
		// so a bad definition fails here.
		buildMappings(dmd, null, null);
	}

	public void setData(RecordSet srcData, RecordSet tgtData) throws Exception {
		this.sourceData = srcData;
		this.targetData = tgtData;
		// Each call restarts iteration over the new target entries. Mappings built on the first
		// call are reused afterwards, so their column indexes must fit later record sets too.
		entryIterator = targetData.getEntries().iterator();
		if(mappings == null) {
			mappings = buildMappings(definition, sourceData, targetData).toArray(new MappingDetail[0]);
		}
	}

	@Override
	protected int fetch() throws Exception {
		if(sourceData == null || targetData == null) {
			throw new Exception("Attachment Lookup not yet initialised");
		}
		int count = 0;
		// count caps the entries inspected per call at 100, skipped ones included; processedCount
		// grows with every inspected entry.
		while(entryIterator.hasNext() && count < 100) {
			RecordEntry tgtEntry = entryIterator.next();
			count++;
			processedCount++;
			// Only entries written to the target or recognised as duplicates have a record to
			// attach to.
			if(!(tgtEntry.isWritten() || tgtEntry.isDuplicate())) {
				continue;
			}

			for(MappingDetail mapping : mappings) {    		
				if(mapping.lookupData) {
					// Lookup mappings read the encoded reference from the target entry's column;
					// other mappings read the source entry whose key equals the target entry's
					// label.
					buildFromTarget(mapping, tgtEntry.getLabel(), tgtEntry.getValueAt(mapping.dataSetIndex));
				}
				else {
					buildFromSource(mapping, tgtEntry.getLabel(), sourceData.getEntry(tgtEntry.getLabel()).getValueAt(mapping.dataSetIndex));
				}
			}
		}
		
		// Returns the whole buffer size. A zero makes next return null even when more target
		// entries remain, so a null from next does not by itself mean isExhausted is true.
		return pending.size();
	}
	
	private boolean buildFromSource(MappingDetail mapping, String sourceEntryID, FieldValue sourceAttachmentVal) {
        // The field value holds a Remedy API Value; only the ATTACHMENT and NULL types produce
        // anything, and other types are ignored.
        Value val = (Value) sourceAttachmentVal.value;
        if(val.getDataType() == DataType.ATTACHMENT) {
            AttachmentValue av = (AttachmentValue) val.getValue();
            Attachment attachment;
            // Without a target field this is a plain attachment field: the attachment keeps its
            // own name and defaults to text/txt. For image mappings the target field name becomes
            // the file name, and the type still comes from the real name, with image/xxx as the
            // fallback.
            if(mapping.targetFieldName == null) {
            	attachment = new Attachment(
            		mapping.sourceForm, sourceEntryID, sourceEntryID, Attachment.generateId(), 
            		mapping.sourceFieldId, av.getName(), mimeTypeFor(av.getName(), false), null, (double) av.getOriginalSize(), false
            	);
            }
            else {
            	attachment = new Attachment(
           			mapping.sourceForm, sourceEntryID, sourceEntryID, Attachment.generateId(), 
           			mapping.sourceFieldId, mapping.targetFieldName, mimeTypeFor(av.getName(), true), null, (double) av.getOriginalSize(), true
            	);
            }
            pending.add(attachment);
            return true;
        }
        else if (val.getDataType() == DataType.NULL) {
        	// An empty image field gets a skipped entry; an empty plain attachment field adds
        	// nothing.
        	if(mapping.targetFieldName != null) {
        		pending.add(Attachment.forMissingAttachment(mapping.sourceForm, sourceEntryID, mapping.sourceFieldId, mapping.targetFieldName));
        	}
        }
        return false;
	}
	
	private boolean buildFromTarget(MappingDetail mapping, String sourceEntryID, FieldValue targetAttachmentVal) {
        String text = (String) targetAttachmentVal.value;
        // A null, empty or literal "NULL" value yields a skipped entry.
        if(text == null || text.isEmpty() || text.equals("NULL")) {
        	pending.add(Attachment.forMissingAttachment(mapping.sourceForm, sourceEntryID, mapping.sourceFieldId, mapping.targetFieldName));
        	return false;
        }
        // Expects "entryId#!#fileName#!#size". For example, "000123#!#logo.png#!#2048" gives
        // attachmentEntryId "000123", type image/png and size 2048.0. Any other part count is
        // ignored, and a non-numeric size throws NumberFormatException.
        String attachmentDetails[] = text.split("#!#");
        if (attachmentDetails.length == 3) {
        	Attachment attachment = new Attachment(
    			mapping.sourceForm, sourceEntryID, attachmentDetails[0], Attachment.generateId(), 
    			mapping.sourceFieldId, mapping.targetFieldName, mimeTypeFor(attachmentDetails[1], true), null, Double.parseDouble(attachmentDetails[2]), true
    		);
            pending.add(attachment);
            return true;
        }
        return false;
	}
	
	@Override
	public void clear() {
		// mappings is kept, so a later setData reuses it without rebuilding.
		super.clear();
		sourceData = null;
		targetData = null;
		entryIterator = null;
	}
	
	@Override
	public boolean isExhausted() {
	    // Uses the target entry iterator instead of the inherited parent-ID iterator.
	    return pending.isEmpty() && (entryIterator == null || !entryIterator.hasNext());
	}

	private Set<MappingDetail> buildMappings(DataMappingDefinition dmd, RecordSet sourceData, RecordSet targetData) throws Exception {
		RemedyServer sourceserver = (RemedyServer) dmd.getProject().getSourceServer();
		Set<MappingDetail> mappingDetailSet = new HashSet<MappingDetail>();

		ServiceNowServer targetServer = (ServiceNowServer) dmd.getProject().getTargetServer();
		for(FieldMapping m : dmd.getFieldMappings().getMappingList()) {
			// Only FIELD mappings onto image fields of the target form are considered here.
			if(m.getTargetType() != FieldMapping.TargetType.FIELD || !targetServer.isImageField(dmd.getTargetForm(), m.getTargetField())) {
				continue;
			}
			switch(m.getType()) {
			case Lookup:
				LookupMapping lm = (LookupMapping) m;
				if(lm.getLookupQuery().isTarget()) {
					throw new Exception("Target Lookup for use with Image Fields is not supported");
				}
				FormField fld = lm.getSearchField();
				if(fld != null && targetData != null) {
					// A lookup mapping reads the target record set at the column of its target
					// field.
					mappingDetailSet.add(new MappingDetail(lm.getLookupQuery().getForm(), Integer.parseInt(fld.getId()), m.getTargetField(), true, true, targetData.indexOfField(m.getTargetField())));
				}
				break;
			case Simple:
				SimpleMapping fs = (SimpleMapping) m;
				fld = dmd.getSourceFormObject().getField(fs.getSourceField());
				if(fld != null && sourceData != null) {
					// A simple mapping reads the source record set at the column of its source
					// field.
					mappingDetailSet.add(new MappingDetail(dmd.getSourceForm(), Integer.parseInt(fld.getId()), m.getTargetField(), true, false, sourceData.indexOfField(fs.getSourceField())));
				}
				break;
			default:
				break;
			}
		}
		    		
    	List<FormField> attachmentFields;
    	
 	    // Option 1 checks each named field and throws when a field is missing, is not an
 	    // attachment field, or when none is named. Option 2 takes every attachment field from the
 	    // source server's cache, and any other value adds none.
 	    switch(dmd.getAttachmentsOption()) {
        case 1: // explicitly selected attachment fields
        	attachmentFields = new ArrayList<FormField>();
        	for(String f : dmd.getAttachments().getFields()) {
                FormField fld = dmd.getSourceFormObject().getField(f);
                if(fld == null) {
                	throw new Exception(String.format("Attatchment Field %s does not exist on the source form %s", f, dmd.getSourceForm()));
                }
                if(sourceserver.isAttachmentField(fld)) {
                	attachmentFields.add(fld);
                }
                else {
                	throw new Exception(String.format("Field %s on form %s is not an Attachment Field", f, dmd.getSourceForm()));
                }
        	}
        	if(attachmentFields.isEmpty()) {
        		throw new Exception("No Attachment fields have been selected for migration");
        	}
            break;
        case 2: // every attachment field on the source form
            attachmentFields = sourceserver.getSharedCache().findFieldList(dmd.getSourceForm(), null, "Attachment", Boolean.FALSE, null, null);
            break;
	     default:
		 	attachmentFields = Collections.emptyList();
	     	break;
	     }
    	   
		   if(sourceData != null) {
	    	for(FormField fld : attachmentFields) {
	    		// Plain attachment fields get a null target field name, which makes
	    		// buildFromSource keep the original file name.
	    		mappingDetailSet.add(new MappingDetail(dmd.getSourceForm(), Integer.parseInt(fld.getId()), null, false, false, sourceData.indexOfField(fld.getName())));
	    	}
		   }
		
		   // Returning null unless both record sets are present lets the constructor run the
		   // checks without producing mappings.
		   if(sourceData == null || targetData == null) {
			   return null;
		   }
		
		   return mappingDetailSet;
	}
	
	private String mimeTypeFor(String fileName, boolean isImage) {
		// Only the text after the last dot is matched, case-sensitively: "a.tar.gz" gives
		// application/x-gzip, while "REPORT.PDF" or a name without a dot falls to the default.
		String parts[] = fileName.split("\\.");
		if(parts.length > 1) {
	        switch(parts[parts.length-1]) {
	        case "jpg":
	        case "jpeg":
	            return "image/jpg";
	        case "gif":
	            return "image/gif";
	        case "png":
	            return "image/png";
	        case "bmp":
	            return "image/bmp";
	        case "ico":
	            return "image/icon";
	        case "zip":
	            return "application/zip";
	        case "gz":
	        case "gzip":
	            return "application/x-gzip";
	        case "doc":
	        case "docx":
	            return "application/msword";
	        case "xls":
	        case "xlsx":
	            return "application/x-excel";
	        case "xml":
	            return "application/xml";
	        case "avi":
	            return "vidio/avi";
	        case "js":
	            return "text/javascript";
	        case "htm":
	        case "html":
	            return "text/html";
	        case "log":
	        case "txt":
	            return "text/txt";
	        case "pdf":
	            return "application/pdf";
	        }
		}
        return isImage ? "image/xxx" : "text/txt";
	}
	
	/**
	 * One attachment source per target entry; dataSetIndex is the column in whichever record set
	 * lookupData selects.
	 */
	private class MappingDetail {
	    final int sourceFieldId;
	    final String sourceForm;
	    final String targetFieldName;
	    final boolean image;
	    final boolean lookupData;
	    final int dataSetIndex;
	    
	    public MappingDetail(String srcFrm, int srcFieldID, String tgtFieldName, boolean isImage, boolean isLookupData, int dataSetIndex) {
	        this.sourceFieldId = srcFieldID;
	        this.sourceForm = srcFrm;
	        this.targetFieldName = tgtFieldName;
	        this.image = isImage;
	        this.lookupData = isLookupData;
	        this.dataSetIndex = dataSetIndex;
	    }
	}
}
