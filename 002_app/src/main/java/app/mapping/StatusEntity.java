/*
 * Abstract base for configurable entities combining Observable notification with a JavaFX status
 * property that starts as VALID.
 */
package app.mapping;

import java.util.Observable;

import javafx.beans.property.SimpleObjectProperty;

public abstract class StatusEntity extends Observable implements Configurable {
	
	public enum EntityStatus {
		VALID, DELETED, INVALID
	}
	
	private final SimpleObjectProperty<EntityStatus> status = new SimpleObjectProperty<>();

	StatusEntity() {
		status.set(EntityStatus.VALID);
	}

	public SimpleObjectProperty<EntityStatus> statusProperty() {
		return status;
	}

}
