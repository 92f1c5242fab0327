/*
 * Holds, set once at construction, the name, kind and field list of a write destination.
 */
package app.convert;

import app.field.FormField;

import java.util.List;

public class TargetDescriptor {
	
	public enum TargetType {
		FORM,
		IMPORT_SET_FORM;			
	}
	
	public final List<FormField> targetFields;
	public final String targetName;
	public final TargetType targetType;
	public final boolean includeSourceIdentifiers;
	
	public TargetDescriptor(String tgtName, TargetType tgtType,	List<FormField> tgtFields) {
		this.targetName = tgtName;
		this.targetType = tgtType;
		// Stores the caller's list itself, so later changes to that list show here.
		this.targetFields = tgtFields;
		// This constructor always leaves source identifiers excluded.
		this.includeSourceIdentifiers = false;
	}
		
	public TargetDescriptor(String tgtName, TargetType tgtType,	List<FormField> tgtFields, boolean includeSourceIdentifiers) {
		this.targetName = tgtName;
		this.targetType = tgtType;
		this.targetFields = tgtFields;
		this.includeSourceIdentifiers = includeSourceIdentifiers;
	}
	
}
