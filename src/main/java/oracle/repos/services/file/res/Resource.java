/*
 * Supplies the English message texts for the file service as a ListResourceBundle, so callers can
 * fetch a text by its short key through the standard ResourceBundle lookup instead of embedding
 * strings. Each entry pairs a key with a text, and texts containing numbered placeholders such as
 * {0} and {1} expect the caller to supply that many arguments when formatting. The base class
 * reads the table through getContents and answers all key lookups from it.
 */
package oracle.repos.services.file.res;

import java.util.ListResourceBundle;

/**
 * Message resources for the file service.
 */
public class Resource extends ListResourceBundle
{   
    /**
     * Each row is a two-element pair of key then text; ListResourceBundle requires both to be
     * non-null, and a lookup of a key absent from this table fails with MissingResourceException.
     * For example, "files_dl_to" needs two arguments, a file count and a destination, so
     * formatting it with 3 and a folder path gives "3 file(s) downloaded to" followed by that
     * path. Keys must stay unique and match the callers' keys exactly, since lookup is by exact,
     * case-sensitive string.
     */
    static final Object[][] contents = {
        {"rename_fol_err1", "Unable to rename folder! Folder synchronization skipped"},
        {"rename_fol_err2", "Unable to rename {0} to {1}, folder synchronization skipped"},
        {"find_repos_path", "Finding repository path {0}"},
        {"fetch_id", "Fetching {0} ID.."},
        {"fetch_mapping", "Fetching {0} mapping details.. "},
        {"open_activity", "Opening repos activity.."},
        {"abort_activity", "Aborting repos activity.."},
        {"close_activity", "Closing repos activity.."},
        {"syncing", "Synchronizing {0} with {1}"},
        {"syncd", "synchronized"},
        {"fetch_co_list", "Fetching CO list from {0}..."},
        {"fetch_repos_fols", "Fetching repository folder list..."},
        {"fetch_repos_info", "Fetching file information from repository..."},
        {"fetch_os_info", "Fetching filesystem information..."},
        {"files_dl_to", "{0} file(s) downloaded to {1}"},
        {"files_dl_from", "{0} file(s) downloaded from {1} folder(s)"},
        {"files_ul_to", "{0} file(s) uploaded to {1}"},
        {"files_ul_from", "{0} file(s) uploaded from {1} folder(s)"},
        {"files_syncd", "{0} file(s) synchronized"},
        {"files_syncd_from", "{0} file(s) synchronized from {1} folder(s)"},
        {"no_files_for_dl", "No files matching {0} found for download in {1}"},
        {"no_files_for_ul", "No files matching {0} found for upload"},
        {"no_rvi", "No rvi file found..."},
        {"compression", "Compression:{0}%"},
        {"bytes_dl", "{0} downloaded in {1}"},
        {"bytes_ul", "{0} uploaded in {1}"},
        {"bytes_syncd", "{0} synchronized in {1}"},
        {"hours", "hours"},
        {"mins", "minutes"},
        {"secs", "seconds"},
        {"err_missing_file", "ERROR -- Could not delete file"},
        {"file_not_mod", "{0} -- not modified"},
        {"warn_invalid_rvi", "WARNING -- Invalid RVI file. Filesystem files with the same name as a repository file but with a different CRC will be renamed to < file>.KEEP"},
        {"warn_rename_file", "WARNING -- renaming filesystem file {0} to {1}..."},
        {"warn_file_ci", "WARNING -- repository file is checked in, cannot upload"},
        {"err_rename_file1", "ERROR -- could not rename filesystem file to {0}. File skipped"},
        {"err_rename_file2", "ERROR -- The filesystem file cannot be renamed as there is another file with the same name. Files skipped"},
        {"warn_file_in_os", "WARNING -- File name already exists in filesystem."},
        {"warn_file_in_repos", "WARNING -- File name already exists in repository."},
        {"warn_renamed_keep", "WARNING -- Renamed filesystem file to {0}.KEEP"},
        {"warn_missing_file1", "WARNING -- Repository file is no longer in the workarea, deleting filesystem file"},
        {"warn_missing_file2", "WARNING -- Repository file is no longer in the workarea, skipping filesystem file"},
        {"warn_unres_sync", "WARNING -- Dealing with unresolved sync..."},
        {"warn_already_sync", "WARNING -- Already synchronized file/folder with the same (case insensitive) name"},
        {"warn_both_changed", "WARNING -- Both filesystem and repository files have changed!"},
        {"warn_ow_not_spec", "Overwrite option not specified, file skipped"},
        {"warn_shared_file1", "WARNING -- {0} is a shared file and will be downloaded. Any filesystem changes will be overwritten"},
        {"warn_shared_file2", "WARNING -- {0} is a shared file. Upload not allowed, file skipped"},
        {"warn_no_rvi", "WARNING -- Files present in both repository and filesystem. Filesystem files with the same name as a repository file, but with a different CRC will be renamed to < file>.KEEP"},
        {"warn_sym_lnk_fol", "WARNING -- folder {0} is a symbolic link, skipped."},
        {"warn_sym_lnk_file", "WARNING -- file {0} is a symbolic link, skipped."},
    	{"warn_bin_file", "WARNING -- file is registered as binary. Text conversion not applied"},
        {"warn_missing_fol1", "WARNING -- Repository folder {0} is no longer in the workarea, deleting filesystem folder"},
        {"warn_missing_fol2", "WARNING -- Repository folder {0} is no longer in the workarea, skipping filesystem folder"},
        {"err_ci_fol", "ERROR -- repository folder {0} is checked in, new elements cannot be created"},        
        {"creating", "Creating {0}..."},
        {"done", "done"},
        {"warn_set_rw_err", "ERROR setting file permissions to read/write, file skipped"},
        {"warn_set_rw_fail", "WARNING -- Unable to set read-write file permissions"},
        {"warn_set_ro_fail", "WARNING -- Unable to set read-only file permissions"},
        {"downloading1", "Downloading {0} ({1})..."},
        {"downloading2", "Downloading compressed file {0} ({1})..."},
        {"uploading1", "uploading ({0})..."},
        {"uploading2", "Uploading {0} ({1})..."},
        {"create_fol", "Creating folder {0}.."},
        {"create_fol_failed", "failed. Folder skipped"},
        {"co_fol_notes", "Check out by FileService, to add new files."},
    	{"co_notes", "Check out by FileService for upload"},
        {"co_fol", "*** Checking out folder {0}"},
        {"co_file", "*** Checking out file {0}"},
        {"err_co_fol", "Error checking out folder:"},
        {"removing_mapping", "Folder does not exist, removing mapping.."},
        {"rename_fol", "Renaming os folder {0} to {1}.."}
    };

    /**
     * Called by ListResourceBundle when it builds its lookup table on the first key request. It
     * hands back the shared static array itself rather than a copy.
     */
    public Object[][] getContents() {
          return contents;
    }
}
