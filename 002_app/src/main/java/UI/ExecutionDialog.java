/*
 * Runs a project's ExecutionTask on a background daemon thread and shows its progress, status
 * messages and logged error entries in a table. loadProject must be called before runTask, which
 * wires every listener and only then starts the thread. Notices and deletion confirmations raised
 * by the task are shown as dialogs on the FX thread, while the thread that raised them waits on a
 * FutureTask until the user answers. When the task stops running, a completion dialog appears
 * unless it failed or was cancelled, and the task field is cleared. The clear turns later cancel
 * and running checks into no-ops.
 */
package UI;

import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.beans.property.Property;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.CellDataFeatures;
import javafx.scene.control.TableView;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.util.Callback;

import app.mapping.Project2;
import app.connection.LogEntry;
import app.connection.Logger;
import app.config.ExecutionTask;
import app.config.ExecutionTask.FormResult;
import app.config.ExecutionTask.Notice;
import app.dialog.Dialogs;
import app.dialog2.DialogHelper;

public class ExecutionDialog implements Initializable {
        private Project2 project;
        @FXML private Label status;
        @FXML private ProgressBar progressBar;
        @FXML private TableView<LogEntry> tblExecuteLog;
        @FXML private TableColumn<LogEntry, String> colDetail;
        @FXML private TableColumn<LogEntry, String> colTimestamp;
        @FXML private TableColumn<LogEntry, String> colType;
        @FXML private Button btnCancel;

        /**
         * Each listener is created and attached at most once; the bind methods skip the work when
         * the field is already set.
         */
        private ChangeListener<Notice> requestListener;
        private ChangeListener<FormResult> deletionListener;
        /**
         * Taken from the task in loadProject; when it is null, the view-log button does nothing.
         */
        private String logFilePath = null;
       	private Stage ownerStage = null;
        private ExecutionTask task;
        /**
         * Backs the log table; runTask's error listener appends every non-null LogEntry the task
         * publishes.
         */
        private final ObservableList<LogEntry> logEntries
                 = FXCollections.observableArrayList();
		@FXML
		private Button btnViewLog;

                @Override
        public void initialize(URL url, ResourceBundle rb) {
                        // Only the cell renderers are set here; the cell value factories are set
                        // later in setupLogTable.
                        styleLogColumn(colType);
                        styleLogColumn(colDetail);
                        styleLogColumn(colTimestamp);
                }

        public double getProgress()
        {
            return progressBar.getProgress();
        }

        public Property progressProperty()
        {
            return progressBar.progressProperty();
        }

        private void setProgress(Number val)
        {
            progressBar.progressProperty().setValue(val);
        }
        
        public void loadProject(Project2 prj) throws Exception
        {
            // The project field is read back from the task rather than set from prj, so later
            // dialogs use the task's project.
            task = new ExecutionTask(prj);            
        	project = task.getProject();
            logFilePath = task.getLogFilePath();
        }
        
        public Project2 getProject(){
                return project;
        }

        
    public void setOwnerStage(Stage s)
	{
		ownerStage = s;		
	}
    
    public void runTask()
    {
                try
        {
            // The table and all listeners are attached before the thread starts, so no event
            // raised by the run is missed. An exception from initialise or from any earlier step
            // skips the thread start and goes to the catch.
            setupLogTable(task);            
            bindRequestListener();
            bindDeletionListener();

            task.progressProperty().addListener(new ChangeListener<Number>()
            {
				public void onChanged(ObservableValue<? extends Number> observable, Number oldValue, Number newValue)
                {
                	progressBar.progressProperty().set(newValue.doubleValue());
                }

				@Override
                public void changed(ObservableValue arg0, Number arg1, Number arg2) {
                        onChanged(arg0, arg1, arg2);
                }
        });
        
        task.initialise();

        task.exceptionProperty().addListener(new ChangeListener<Throwable>()
        {
			public void onChanged(ObservableValue<? extends Throwable> o, Throwable oldVal, Throwable newVal)
			{
				// An InterruptedException is shown as an informational termination. Any other
				// exception is shown as an error, logged through the task and printed to stderr
				// with its stack trace.
				if (newVal instanceof InterruptedException)
				{
					Dialogs.showInfo("Execution Terminated", newVal.getMessage());
				}
				else
				{
					Dialogs.showError("Fatal Execution Failure", newVal.getMessage());
					task.logMessage(newVal.getMessage(), Logger.Level.ERROR, false);
					System.err.printf(LogEntry.stackTraceOf(newVal));
				}
			}

			@Override
                public void changed(ObservableValue arg0, Throwable arg1, Throwable arg2) {
                        onChanged(arg0, arg1, arg2);
                }
        });
        
        task.messageProperty().addListener(new ChangeListener<String>()
        {
			public void onChanged(ObservableValue<? extends String> o, String oldVal, String newVal)
			{
    			status.setText(newVal);
    		}

			@Override
                    public void changed(ObservableValue arg0, String arg1, String arg2) {
                            onChanged(arg0, arg1, arg2);
                    }
            });
                
		task.runningProperty().addListener(new ChangeListener<Boolean>()
		{
			@Override
			public void changed(ObservableValue<? extends Boolean> o, Boolean oldVal, Boolean newVal)
			{
				// When running turns false, the completion message appears only if no exception is
				// set and the task was not cancelled. The task is then cleared in every case.
				if (task != null && !newVal)
				{
					if (task.exceptionProperty().getValue() == null
						&& !task.isCancelled())
					{
						 Dialogs.showInfo("Execution Completed", String.format(
                    "Execution has Completed.%n[Execution ID=%s]", task.getExecutionId()));
					}
					task = null;
				}
			}            
		});
        
        Thread th = new Thread(task);
        // As a daemon, the execution thread does not keep the JVM alive once the application
        // exits.
        th.setDaemon(true);
        th.start();
        
    }
    catch (Exception e)
    {
        // Reports that the project did not run, with the project name and the cause.
        Dialogs.showLoggedError(project, "Failed to Initialise", String.format(
            "Unable to execute project %s.%nThe target server has not been updated.%n%s", 
            project.getDefinition().getProjectName(), e.getMessage()));
    }


    }
    
    private void setupLogTable(ExecutionTask task)
    {
        // Each column shows an observable property of its LogEntry, so later changes to an entry
        // update the table.
        colDetail.setCellValueFactory(new Callback<CellDataFeatures<LogEntry, String>, ObservableValue<String>>()
        {
			@Override
            public ObservableValue<String> call(CellDataFeatures<LogEntry, String> t)
            {
				return t.getValue().detailProperty();
            }
        });
        
        colTimestamp.setCellValueFactory(new Callback<CellDataFeatures<LogEntry, String>, ObservableValue<String>>()
        {
			@Override
            public ObservableValue<String> call(CellDataFeatures<LogEntry, String> t)
            {
				return t.getValue().timeProperty();
            }
        });
        
        colType.setCellValueFactory(new Callback<CellDataFeatures<LogEntry, String>, ObservableValue<String>>()
        {
			@Override
            public ObservableValue<String> call(CellDataFeatures<LogEntry, String> t)
            {
				return t.getValue().levelProperty();
            }
        });
        
        tblExecuteLog.setItems(logEntries);    
        
        task.errorProperty().addListener(new ChangeListener<LogEntry>()
        {
			@Override
            public void changed(ObservableValue<? extends LogEntry> arg0, LogEntry arg1, LogEntry arg2) {
				onChanged(arg0, arg1, arg2);
			}
			public void onChanged(ObservableValue<? extends LogEntry> observable, 
					LogEntry oldValue, LogEntry newValue)   
			{
				// Null values are ignored. Each new entry is appended, and the scroll to the last
				// row is queued on the FX thread, where it reads the list as it stands when the
				// runnable runs.
				if (newValue != null)
				{
					logEntries.add(newValue);

					Platform.runLater( new Runnable() 
					{
						@Override
						public synchronized void run() 
						{
							if (logEntries.size() > 0)
								tblExecuteLog.scrollTo(logEntries.get(logEntries.size() - 1));
						}
					});						
				}
               }
        });
                
        DialogHelper.fitColumnWidths(tblExecuteLog, 120.0, 80.0, 1.0);
 
    	        
    }

    
    @FXML
    private void handleCancelExecution(ActionEvent event)
    {
        // abort is called only on a task that exists and has not finished; a finished or cleared
        // task makes the button do nothing.
        if (task != null && !task.isDone() )
        {
            task.abort("User Request to Cancel Execution received...");
        }
    }
    
    public boolean isTaskRunning()
    {
        // No task means no run, both before loadProject and after the running listener has cleared
        // the field.
        if (task == null)
        {
            return false;
        }
        return task.isRunning();
    }
    
    public ExecutionTask getTask()
    {
        return task;
    }
    
    private void bindDeletionListener()
    {
    	if (deletionListener == null)
    	{
        	deletionListener = new ChangeListener<FormResult>()
        	{
    			public void onChanged(ObservableValue<? extends FormResult> observable, FormResult oldValue,
    					final FormResult newValue) 
    			{

    				// Runs on the FX thread and shows the deletion confirmation for the form's
    				// columns and rows. Confirming marks the result submitted, and an exception
    				// marks it failed with a wrapped cause. Declining calls neither mark here.
    				Runnable runnable = new Runnable() 
    				{
    					public void run() 
    					{
    						if (newValue== null)
    							return;
    						
    						try
    						{
    				        	if (DeletionConfirmController.showDialog(ownerStage, newValue.formName, newValue.columnNames, newValue.rows))
    				        	{
    				        		newValue.markSubmitted(); 
    				        	}
    						}
    						catch (Exception ex)
    						{
    							newValue.markFailed(new Exception(String.format("Failed to Confirm Deletions.%n%s", ex.getMessage()),ex));
    						}
    					}
    				};

    				// runLater hands the work to the FX thread, and get blocks the thread that
    				// fired the change until the dialog is done. Any exception from the wait is
    				// dropped.
    				FutureTask<FormResult> futureTask = new FutureTask<>(runnable, newValue);

    				try 
    				{
    					Platform.runLater(futureTask);
    					futureTask.get();
    				} 
    				catch (Exception ex) 
    				{
    				} 
    			}

    			@Override
    			public void changed(ObservableValue<? extends FormResult> observable, FormResult oldValue,
    					FormResult newValue)
    			{
    				onChanged(observable, oldValue, newValue);
    			}
    		};
    		task.formResults.addListener(deletionListener);
    		
    	}   	
    }    
    

    
  private void bindRequestListener()
    {
    	if (requestListener == null)
    	{
        	requestListener = new ChangeListener<Notice>()
        	{
    			// Follows the same blocking pattern as the deletion listener: the notice's type
    			// picks the dialog, and the chosen button index is written back with setIndex so
    			// the waiting task can read it.
    			public void onChanged(ObservableValue<? extends Notice> observable, Notice oldValue,
    					final Notice newValue) 
    			{

    				Runnable runnable = new Runnable() 
    				{
    					public void run() 
    					{
    						if (newValue== null)
    							return;
    						
    						switch (newValue.type)
    						{
    						case 4:
    							newValue.setIndex(Dialogs.showAbortRetry(newValue.title, newValue.message));
    							break;

    						case 6:
    							newValue.setIndex(Dialogs.showAbortOverrideRetry(newValue.title, newValue.message));
    							break;

    						case 7:
    							newValue.setIndex(Dialogs.showSkipAbortOverrideRetry(newValue.title, newValue.message));
    							break;

    						case 9:
    							newValue.setIndex(Dialogs.showYesNoWarning(newValue.title, newValue.message));
    							break;

    						case 11:
    							newValue.setIndex(Dialogs.showContinueCancel(newValue.title, newValue.message));  
    							break;
    							
    						// Any type not listed above gets an informational dialog, whose return
    						// value is still stored as the index.
    						default:
    							newValue.setIndex(Dialogs.showInfo(newValue.title, newValue.message)); 
    							break;
    						}
    					}
    				};

    				FutureTask<Notice> futureTask = new FutureTask<>(runnable, newValue);

    				try 
    				{
    					Platform.runLater(futureTask);
    					futureTask.get();
    				} 
    				catch (InterruptedException | ExecutionException ex) 
    				{
    					// If the wait fails, the notice is still given an index, -3, so the task
    					// does not go without one.
    					if (newValue != null)
    					{
    						newValue.setIndex(-3);    						
    					}
    				} 
    			}

    			@Override
    			public void changed(ObservableValue<? extends Notice> observable, Notice oldValue,
    					Notice newValue)
    			{
    				onChanged(observable, oldValue, newValue);
    			}
    		};
    		task.notices.addListener(requestListener);
    	}   	
    }
    
    @FXML
    private void handleViewLogAction(ActionEvent event) 
    {
    	    	
        		// A missing path does nothing, and a path that is not an existing file gives a
        		// warning. Otherwise the file is opened through DialogHelper.openFile, whose error
        		// callback shows a logged error.
        		if (logFilePath != null)
        		{
        			File file = new File(logFilePath);
        			if (!file.isFile())
        			{
        				Dialogs.showWarning("Cannot Open Execution Log File", 
        						String.format("Log file %s does not exist", file.getAbsoluteFile()));
        			}
        			else
        			{
        				DialogHelper.openFile(file, ex -> Dialogs.showLoggedError(project, "Failed to open Execution Log File",
        						String.format("Unable to open the log file %s.\n%s", task.getLog().getPath(), ex.getMessage())), null);
        			}
        		}
    }	
    

    /**
     * Colors each cell by its row's log level: red for ERROR, dark orange for WARNING and black
     * for anything else. Empty cells are cleared and reset to black, because table cells are
     * reused for other rows as the table scrolls.
     */
    private void styleLogColumn(TableColumn<LogEntry, String> col) 
    {

            //set up the columns
            col.setCellFactory(
                    new Callback<TableColumn<LogEntry, String>, TableCell<LogEntry, String>>() {
                        @Override public TableCell<LogEntry, String> call(
                            TableColumn<LogEntry, String> param) 
                            {
                                return new TableCell<LogEntry, String>() 
                                {
                                    protected void renderItem(String item, boolean empty)
                                    {
                                        // super.updateItem must run first so the cell's item and
                                        // empty state stay correct.
                                        super.updateItem(item, empty);
                                        if (!empty) 
                                        {
                                            setText(item);
                                            // A cell can be updated before its row or row item is
                                            // assigned, so coloring is skipped then and the text
                                            // fill is left as it was.
                                            if (getTableRow() != null && getTableRow().getItem() != null)
                                            	switch (getTableRow().getItem().getLevel())
                                            	{
                                            	case ERROR:
                                           			setTextFill(Color.RED);
                                        			break;
                                        		case WARNING:
                                        			setTextFill(Color.DARKORANGE);
                                         			break;
                                        		default:
                                                    setTextFill(Color.BLACK);                                            		
                                                    break;
                                            	}
                                        }
                                        else
                                        {
                                        	setText(null);
                                            setTextFill(Color.BLACK);
                                        }
                                    }
                                	@Override
                                	protected void updateItem(String item, boolean empty)
                                	{
                                		renderItem(item, empty);
                                	}
                                };
                            }
                    });

    }

}
