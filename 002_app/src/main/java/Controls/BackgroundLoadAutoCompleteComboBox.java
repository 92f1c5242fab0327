/*
 * Runs a Task on a daemon thread and reports its progress through an integer status and a message:
 * IDLE at first, RUNNING once started, then DONE, or FAILED with the exception's message.
 * Subclasses build the task and call loadInBackground. An optional caller listener is attached to
 * the status for the run and detached when the task stops running.
 */
package Controls;

import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;

public class BackgroundLoadAutoCompleteComboBox<T> extends AutocompleteComboBox<T> {
  public static final int IDLE = 0;
  public static final int RUNNING = 1;
  public static final int DONE = 2;
  public static final int FAILED = -1;

  private final SimpleIntegerProperty status = new SimpleIntegerProperty(IDLE);
  private final SimpleStringProperty message = new SimpleStringProperty("");

  private ChangeListener statusListener = null;

  public SimpleIntegerProperty statusProperty() {
    return status;
  }
  public SimpleStringProperty messageProperty() {
    return message;
  }

  /**
   * True only for DONE or FAILED.
   */
  public boolean isFinished() {
    return status.get() != RUNNING && status.get() != IDLE;
  }

    public void loadInBackground(final Task task, ChangeListener<Number> statusListener) {
    // Stored so that the running listener can detach it once the task ends.
    this.statusListener = statusListener;

    task.runningProperty().addListener(new ChangeListener<Boolean>() {

      @Override
      public void changed(ObservableValue<? extends Boolean> ov, Boolean t, Boolean t1) {
        // Runs when the task goes from running to stopped. DONE is set unless the exception
        // listener has already set FAILED. Both the running listener and the caller's status
        // listener then detach.
        if (t && !t1) {
          if (statusProperty().get() != FAILED) {

            statusProperty().setValue(DONE);
          }
          task.runningProperty().removeListener(this);
            if (BackgroundLoadAutoCompleteComboBox.this.statusListener != null)
                BackgroundLoadAutoCompleteComboBox.this.statusProperty().removeListener(BackgroundLoadAutoCompleteComboBox.this.statusListener);
        }
      }
    });
    task.exceptionProperty().addListener(new ChangeListener<Throwable>() {
      @Override
      public void changed(ObservableValue<? extends Throwable> ov, Throwable t, Throwable t1) {

        // Records the failure's message and marks the load FAILED; this listener removes itself
        // after the first exception.
        messageProperty().set(t1.getMessage());
        statusProperty().set(FAILED);
        task.exceptionProperty().removeListener(this);
      }
    });
    // The caller's listener is attached before status is set to RUNNING, so it sees that change
    // too.
    if (statusListener != null)
      statusProperty().addListener(statusListener);
    Thread thread = new Thread(task);

    // Status is RUNNING before the thread starts, so isFinished is already false when this method
    // returns.
    statusProperty().set(RUNNING);
    // A daemon thread does not keep the JVM running if the application exits while a load is in
    // progress.
    thread.setDaemon(true);
    thread.start();
  }
}
