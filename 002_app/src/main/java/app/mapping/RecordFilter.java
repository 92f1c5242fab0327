package app.mapping;

import java.util.List;

/**
 * Takes any Migratable, so one filter can serve every type that carries that marker.
 */
public interface RecordFilter {
	/**
	 * Applies the filter to the specified field of the target object
	 * @param object
	 * @param sourceDescription
	 */
	boolean findReferences(Migratable object, String sourceDescription, List<ProjectReference> references, boolean deepSearch);
}
