package app.mapping;

import java.util.List;

public interface RecordFilter {
	/**
	 * Applies the filter to the specified field of the target object
	 * @param target
	 * @param fieldIdentifier
	 */
	boolean findReferences(Migratable target, String fieldIdentifier, List<ProjectReference> dependencies, boolean migrated);
}
