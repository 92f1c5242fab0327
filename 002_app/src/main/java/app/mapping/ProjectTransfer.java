/*
 * Copies, moves or renames a project's folder tree, using the options fixed in each instance by
 * forCopy, forMove or forRename. validate throws on a missing project or action, an unusable
 * location, an invalid or taken name, or a version-history clash; execute does not call it itself.
 * execute first copies the tree through copyFiles, which walks the old project root and writes
 * into the root built from newLocation, newName and newIsTemplate. It then updates the project
 * definition, and for MOVE and RENAME it removes the old root with deleteFolder. forMove and
 * forRename set every copy flag true, so only forCopy can exclude optional content.
 */
package app.mapping;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.EnumSet;

import app.connection.Logger;
import app.util.FileUtils;

/**
 * Move, Copy or Rename a project
 */
public class ProjectTransfer {

    public static enum TransferType {
        COPY,
        MOVE,
        RENAME
    }

    /**
     * Indexed by TransferType ordinal, so its order must track the enum: COPY shows as "Save As",
     * MOVE as "Move" and RENAME as "Rename".
     */
    private static final String[] actionNames = new String[]{"Save As", "Move", "Rename"};

    public final String newName;
    public final String newLocation;
    public final boolean newIsTemplate;
    /**
     * When false, a COPY resets the definition's version to "1", and validate then rejects
     * copyVerHist on that COPY.
     */
    public final boolean retainVersion;
    /**
     * For a COPY, false skips the backups folder subtree, so no version history reaches the new
     * project.
     */
    public final boolean copyVerHist;
    /**
     * False leaves the settings file uncopied; unlike the folder flags, this one is checked for
     * every action.
     */
    public final boolean copySettings;
    /**
     * For a COPY, false skips the ID history folder subtree.
     */
    public final boolean copyIDCache;
    /**
     * False means the log is not copied; the logger is pointed at the new log path instead.
     */
    public final boolean copyPrjLog;
    /**
     * For a COPY, false skips the execution logs folder subtree.
     */
    public final boolean copyExecLog;
    /**
     * For a COPY, false skips the reports folder subtree.
     */
    public final boolean copyExecRpts;

    private final Project2 project;
    public final TransferType action;

    public static ProjectTransfer forCopy(
            Project2 project, String newLocation, String newName, boolean newIsTemplate,
            boolean retainVersion, boolean copyVerHist, boolean copySettings,
            boolean copyIDCache, boolean copyPrjLog, boolean copyExecLog, boolean copyExecRpts) {
        return new ProjectTransfer(
                project, TransferType.COPY, newLocation, newName, newIsTemplate,
                retainVersion, copyVerHist, copySettings,
                copyIDCache, copyPrjLog, copyExecLog, copyExecRpts);
    }

    /**
     * Keeps the current name and template flag and sets every copy flag true, so only the location
     * changes.
     */
    public static ProjectTransfer forMove(Project2 project, String newLocation) {
        return new ProjectTransfer(project, TransferType.MOVE, newLocation,
                                   project.getDefinition().getProjectName(),
                                   project.getDefinition().isTemplate(),
                                   true, true, true, true, true, true, true);
    }

    /**
     * Keeps the current location and sets every copy flag true; the name and template flag come
     * from the caller.
     */
    public static ProjectTransfer forRename(Project2 project, String newName, boolean isTemplate) {
        return new ProjectTransfer(project, TransferType.RENAME,
                                   project.getDefinition().getProjectLocation(),
                                   newName, isTemplate,
                                   true, true, true, true, true, true, true);
    }

    /**
     * Protected, so code outside the package and subclasses gets instances only from the factories
     * and their fixed flag combinations.
     */
    protected ProjectTransfer(
            Project2 project, TransferType transferType, String newLocation,
            String newName, boolean newIsTemplate, boolean retainVersion,
            boolean copyVerHist, boolean copySettings,
            boolean copyIDCache, boolean copyPrjLog, boolean copyExecLog, boolean copyExecRpts) {
        this.project = project;
        this.action = transferType;
        this.newName = newName;
        this.newLocation = newLocation;
        this.newIsTemplate = newIsTemplate;
        this.retainVersion = retainVersion;
        this.copyVerHist = copyVerHist;
        this.copySettings = copySettings;
        this.copyIDCache = copyIDCache;
        this.copyPrjLog = copyPrjLog;
        this.copyExecRpts = copyExecRpts;
        this.copyExecLog = copyExecLog;
    }

    /**
     * Returns null for a null type.
     */
    public static String actionName(TransferType type) {
        return type == null ? null : actionNames[type.ordinal()];
    }

    /**
     * Checks run in order and stop at the first failure, each throwing an Exception whose message
     * names the problem.
     */
    public void validate() throws Exception {

        if (project == null) {
            throw new Exception("Project not specified");
        }

        if (action == null) {
            throw new Exception("Action not specified");
        }

        // MOVE and COPY write into newLocation, so it must exist and accept a new file; RENAME
        // keeps the current location and skips these checks.
        if (action == TransferType.COPY || action == TransferType.MOVE) {
            if (newLocation == null) {
                throw new Exception("Project Location not specified");
            }

            File location = new File(newLocation);

            if (!location.exists()) {
                throw new Exception(String.format("Location does not exist [%s]", newLocation));
            }

            //Test whether the destination is writable
            try {
                // The probe file is deleted only if this call created it; an exception while
                // creating it is reported as an unwritable location.
                File testFile = new File(location, "Test");
                if (testFile.createNewFile()) {
                    testFile.delete();
                }
            } catch (Exception ex) {
                throw new Exception(String.format("Unable to write to location [%s]", newLocation));
            }
        }
        // MOVE keeps the current name, so only COPY and RENAME check the name and whether a
        // project root already exists at the new path.
        if (action == TransferType.COPY || action == TransferType.RENAME) {
            if (newName == null) {
                throw new Exception("Project Name not specified");
            }

            if (!FileUtils.isValidFileName(newName)) {
                throw new Exception(String.format("Project Name '%s' is not a valid file name [invalid characters?]", newName));
            }

            // Uses the same root built from newLocation, newName and newIsTemplate that copyFiles
            // will write into.
            File file = new File(Project2.buildProjectRoot(newLocation, newName, newIsTemplate));
            if (file.exists()) {
                throw new Exception(String.format("A project already exists in this location [%s]", file.getPath()));
            }
        }

        // A COPY that resets the version to "1" may not carry the backups over, so copyVerHist
        // requires retainVersion for this action.
        if (copyVerHist && !retainVersion && action == TransferType.COPY) {
            throw new Exception("Cannot copy version history unless correct version number is retained");
        }
    }

    /**
     * Perform the file transfer operations
     */
    public void execute() throws Exception {
        try {
            // Read before any definition setter runs, so deleteFolder still receives the old root
            // after the location or name has changed.
            String oldRoot = project.getProjectRoot();

            switch (action) {
                // A move is a full copy followed by deleting the old root; if deleteFolder fails,
                // the definition already points at the new location and the old folder may remain
                // in part.
                case MOVE:
                    project.getLogger().logMessage(String.format("Move Project to %s", Project2.buildProjectRoot(newLocation, newName, newIsTemplate)), Logger.Level.INFO);
                    copyFiles();
                    project.getDefinition().setProjectLocation(newLocation);
                    deleteFolder(oldRoot);
                    break;
                // COPY leaves the old folder in place, while this project object's definition is
                // switched to the new location, name and template flag.
                case COPY:
                    project.getLogger().logMessage(String.format("Copy Project to %s", Project2.buildProjectRoot(newLocation, newName, newIsTemplate)), Logger.Level.INFO);
                    copyFiles();
                    project.getDefinition().setProjectLocation(newLocation);
                    project.getDefinition().setProjectName(newName);
                    project.getDefinition().setTemplate(newIsTemplate);
                    if (!retainVersion) {
                        project.getDefinition().setVersion("1");
                    }
                    break;
                // Rename also copies and then deletes, so the disk must hold a second copy of the
                // project for a while; newLocation here is the current location taken by
                // forRename.
                case RENAME:
                    project.getLogger().logMessage(String.format("Rename Project to %s", Project2.buildProjectRoot(newLocation, newName, newIsTemplate)), Logger.Level.INFO);
                    copyFiles();
                    project.getDefinition().setProjectName(newName);
                    project.getDefinition().setTemplate(newIsTemplate);
                    deleteFolder(oldRoot);
                    break;
            }
        } catch (Exception ex) {
            // Any failure from the copy, the definition setters or the delete reaches this call to
            // the logger's open(true), then propagates unchanged.
            project.getLogger().open(true);
            throw ex;
        }
    }

    /**
     * Replaces every occurrence of the old name, so with old "Alpha" and new "Beta" a backup named
     * "Alpha_3.bak" becomes "Beta_3.bak".
     */
    private String renameInFileName(String fileName, String oldProjectName, String newProjectName) {
        if (oldProjectName.startsWith(oldProjectName)) {
            return fileName.replace(oldProjectName, newProjectName);
        }
        return fileName;
    }

    private void copyFiles() throws IOException {
        // Old paths come from the project's current getters; new paths are built from the target
        // location, name and template flag, with newName also passed as the file name for the
        // settings and project files.
        Path
                oldProjectFolder = new File(project.getProjectRoot()).toPath(),
                newProjectFolder = new File(Project2.buildProjectRoot(newLocation, newName, newIsTemplate)).toPath(),
                oldProjectSettingsPath = new File(project.getSettingsFilePath()).toPath(),
                oldProjectFilePath = new File(project.getProjectFilePath()).toPath(),
                oldProjectLogFilePath = new File(project.getLogFile()).toPath(),
                oldProjectBackupFolderPath = new File(project.getBackupsFolder()).toPath(),
                oldProjectExecutionLogFolder = new File(project.getExecutionLogsFolder()).toPath(),
                oldProjectIDHistoryFolder = new File(project.getIdHistoryFolder()).toPath(),
                oldProjectReportsFolder = new File(project.getReportsFolder()).toPath(),
                newProjectSettingsPath = new File(Project2.buildSettingsFilePath(newLocation, newName, newIsTemplate, newName)).toPath(),
                newProjectFilePath = new File(Project2.buildProjectFilePath(newLocation, newName, newIsTemplate, newName)).toPath(),
                newProjectLogFilePath = new File(Project2.buildLogFilePath(newLocation, newName, newIsTemplate)).toPath(),
                newProjectBackupFolder = new File(Project2.buildBackupsPath(newLocation, newName, newIsTemplate)).toPath();

        // FOLLOW_LINKS makes the walk enter linked folders and copy their contents as ordinary
        // files, and the depth is unlimited.
        Files.walkFileTree(
                oldProjectFolder,
                EnumSet.of(FileVisitOption.FOLLOW_LINKS),
                Integer.MAX_VALUE,
                new SimpleFileVisitor<Path>() {
            /**
             * Creates the matching folder in the new location, skipping
             * folders excluded from a copy
             *
             * @throws IOException
             */
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                // For the root itself relativize gives an empty path, so target is the new root;
                // mkdir creates one level only, so the folder above the new root must already
                // exist.
                Path target = newProjectFolder.resolve(oldProjectFolder.relativize(dir));
                try {
                    // These skips apply only to COPY; a skipped folder is not created in the new
                    // tree, and its files never reach visitFile.
                    if (action == TransferType.COPY && (!copyVerHist) && (dir.equals(oldProjectBackupFolderPath))) {
                        return FileVisitResult.SKIP_SUBTREE;
                    }
                    if (action == TransferType.COPY && (!copyExecLog) && (dir.equals(oldProjectExecutionLogFolder))) {
                        return FileVisitResult.SKIP_SUBTREE;
                    }
                    if (action == TransferType.COPY && (!copyIDCache) && (dir.equals(oldProjectIDHistoryFolder))) {
                        return FileVisitResult.SKIP_SUBTREE;
                    }
                    if (action == TransferType.COPY && (!copyExecRpts) && (dir.equals(oldProjectReportsFolder))) {
                        return FileVisitResult.SKIP_SUBTREE;
                    }

                    target.toFile().mkdir();
                } catch (Exception ex) {
                    // If creating the folder throws but the folder exists anyway, the walk goes
                    // on; otherwise the exception ends it.
                    if (!Files.isDirectory(target)) {
                        throw ex;
                    }
                }
                return FileVisitResult.CONTINUE;
            }

            /**
             * Copies a file into the new project location
             *
             * @throws IOException
             */
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
                    throws IOException {
                try {
                    // The settings and project files go to paths built from the new name rather
                    // than their relative path, so a renamed project gets renamed files.
                    if (file.equals(oldProjectSettingsPath)) {
                        if (copySettings) {
                            Files.copy(oldProjectSettingsPath, newProjectSettingsPath);
                        }
                    } else if (file.equals(oldProjectFilePath)) {
                        Files.copy(oldProjectFilePath, newProjectFilePath);
                    } else if (file.equals(oldProjectLogFilePath)) {
                        if (copyPrjLog) {
                            // The log is handled by the logger rather than Files.copy: copyTo when
                            // copyPrjLog is set, otherwise setLocation to the new path without
                            // this walk copying the file.
                            project.getLogger().copyTo(newProjectLogFilePath.toString());
                        } else {
                            project.getLogger().setLocation(newProjectLogFilePath.toString());
                        }
                    } else if (file.getParent().equals(oldProjectBackupFolderPath)) {
                        //Copy backup to new projects location
                        String newFilePath
                                = String.format("%s%s%s",
                                        newProjectBackupFolder.toString(),
                                        File.separator,
                                        renameInFileName(file.toFile().getName(),
                                                project.getDefinition().getProjectName(),
                                                newName));
                        // Only files directly inside the backups folder take this branch and get
                        // the project name replaced in their names; files deeper down fall through
                        // to the plain copy below.
                        Files.copy(file, new File(newFilePath).toPath());
                    } else if (((file.equals(new File(project.getDefinition().getSource().getPath()).toPath()))
                            || (file.equals(new File(project.getDefinition().getTarget().getPath()).toPath())))
                            && action == TransferType.COPY) {
                        //Skip Source & Target paths if this is a copy
                    } else {
                        // Hidden files are not copied; every other file keeps its relative path,
                        // so old/root/data/a.txt goes to new/root/data/a.txt.
                        if (!file.toFile().isHidden()) {
                            Files.copy(file, newProjectFolder.resolve(oldProjectFolder.relativize(file)));
                        }
                    }
                } catch (FileAlreadyExistsException ex) {
                    // FileAlreadyExistsException, which Files.copy throws without options when the
                    // target exists, is a subclass of IOException, so it must be caught first to
                    // get its own message.
                    throw new IOException(String.format("The Target File already exists [%s]", ex.getMessage()), ex);
                } catch (IOException ex) {
                    throw new IOException(String.format("Copy Action Failed [%s]", ex.getMessage()), ex);
                }

                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * Not currently used
     *
     * @throws IOException
     */
    private void renameFiles() throws IOException {
        // Builds the same old and new paths as copyFiles, without the folders a COPY may skip.
        Path
                oldProjectFolder = new File(project.getProjectRoot()).toPath(),
                newProjectFolder = new File(Project2.buildProjectRoot(newLocation, newName, newIsTemplate)).toPath(),
                oldProjectSettingsPath = new File(project.getSettingsFilePath()).toPath(),
                oldProjectFilePath = new File(project.getProjectFilePath()).toPath(),
                oldProjectLogFilePath = new File(project.getLogFile()).toPath(),
                oldProjectBackupFolderPath = new File(project.getBackupsFolder()).toPath(),
                newProjectSettingsPath = new File(Project2.buildSettingsFilePath(newLocation, newName, newIsTemplate, newName)).toPath(),
                newProjectFilePath = new File(Project2.buildProjectFilePath(newLocation, newName, newIsTemplate, newName)).toPath(),
                newProjectLogFilePath = new File(Project2.buildLogFilePath(newLocation, newName, newIsTemplate)).toPath(),
                newProjectBackupFolder = new File(Project2.buildBackupsPath(newLocation, newName, newIsTemplate)).toPath();

        Files.walkFileTree(
                oldProjectFolder,
                EnumSet.of(FileVisitOption.FOLLOW_LINKS),
                Integer.MAX_VALUE,
                new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                Path target = newProjectFolder.resolve(oldProjectFolder.relativize(dir));
                try {
                    dir.toFile().mkdirs();
                } catch (Exception ex) {
                    if (!Files.isDirectory(target)) {
                        throw ex;
                    }
                }
                return FileVisitResult.CONTINUE;
            }

            /**
             * Removes folders left empty by the renames
             *
             * @throws IOException
             */
            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException e)
                    throws IOException {
                if (e == null) {
                    // File.list returns null when the path is not a readable directory, and in
                    // that case delete is attempted just as for an empty folder.
                    if (dir.toFile().list() == null || dir.toFile().list().length == 0) {
                        dir.toFile().delete();
                    }
                    return FileVisitResult.CONTINUE;
                } else {
                    // directory iteration failed
                    throw e;
                }
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
                    throws IOException {
                try {
                    if (file.equals(oldProjectSettingsPath)) {
                        oldProjectSettingsPath.toFile().renameTo(newProjectSettingsPath.toFile());
                    } else if (file.equals(oldProjectFilePath)) {
                        oldProjectFilePath.toFile().renameTo(newProjectFilePath.toFile());
                    } else if (file.equals(oldProjectLogFilePath)) {
                        // The log is moved through the logger's moveTo rather than renamed here.
                        project.getLogger().moveTo(newProjectLogFilePath.toString());
                    } else if (file.getParent().equals(oldProjectBackupFolderPath)) {
                        //Move backup to new projects location
                        String newFilePath
                                = String.format("%s%s%s",
                                        newProjectBackupFolder.toString(),
                                        File.separator,
                                        renameInFileName(file.toFile().getName(),
                                                project.getDefinition().getProjectName(),
                                                newName));
                        // Backups are renamed into the new backups folder with the project name
                        // replaced in each file name.
                        file.toFile().renameTo(new File(newFilePath));
                    } else {
                        if (!file.toFile().isHidden()) {
                            // Other files move with the folder rename below
                        }
                    }
                } catch (Exception ex) {
                    // Any exception, including unchecked ones, is wrapped as an IOException, which
                    // ends the walk.
                    throw new IOException(String.format("Rename Action Failed [%s]", ex.getMessage()), ex);
                }
                return FileVisitResult.CONTINUE;
            }
        });

        //Rename folder
        oldProjectFolder.toFile().renameTo(newProjectFolder.toFile());
    }

    /**
     * Deletes bottom-up: visitFile removes each file, and postVisitDirectory removes a folder only
     * after all its entries have been visited.
     */
    private void deleteFolder(String deleteFolderPath) throws IOException {
        Path oldProjectFolder = new File(deleteFolderPath).toPath(),
                oldProjectLogFilePath = new File(project.getLogFile()).toPath(),
                newProjectLogFilePath = new File(Project2.buildLogFilePath(newLocation, newName, newIsTemplate)).toPath();

        Files.walkFileTree(
                oldProjectFolder,
                EnumSet.of(FileVisitOption.FOLLOW_LINKS),
                Integer.MAX_VALUE,
                new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException e)
                    throws IOException {
                if (e == null) {
                    // Files.delete fails on a folder that still has entries, and that exception
                    // ends the walk with the rest of the tree left in place.
                    Files.delete(dir);
                    return FileVisitResult.CONTINUE;
                } else {
                    // directory iteration failed
                    throw e;
                }
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
                    throws IOException {
                try {
                    // The file at the project's log path, read once before the walk starts, is not
                    // deleted.
                    if (file.equals(oldProjectLogFilePath)) {
                        // the project log file is not deleted
                        project.getLogger();
                    } else {
                        Files.delete(file);
                    }
                } catch (NoSuchFileException ex) {
                    // already gone; nothing to delete
                } catch (IOException ex) {
                    // Other I/O errors stop the walk with a "Delete Failed" message, and files
                    // deleted before that stay deleted.
                    throw new IOException(String.format("Delete Failed [%s]", ex.getMessage()), ex);
                }
                return FileVisitResult.CONTINUE;
            }
        });
    }
}
