/*
 * The folder is resolved under the app's files dir, as ExampleApp does to find crash_json.
 */
package com.syrotor.lite.measurements.app.crash;

public interface CrashDirectoryProvider {
    /**
     * @return the name of the crash folder under the app's files dir
     */
    String folderName();
}
