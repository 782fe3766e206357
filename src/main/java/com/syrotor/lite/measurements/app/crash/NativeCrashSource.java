/*
 * Prepares native crash capture at construction: it loads the crash library, creates a per-process
 * folder under the app's files directory and hands that folder's path to the native setObjectNew.
 * When backTraceJava is called with a message naming a thread, that Java thread's stack is
 * formatted as frames and turned into JSON by the first registered CrashEventSink. The JSON is
 * appended to crash_json in the folder with an end marker and the supplied metadata, and then
 * device metadata is written beside it. File errors are printed and swallowed.
 */
package com.syrotor.lite.measurements.app.crash;

import android.os.Process;

import com.syrotor.lite.base.EventSource;
import com.syrotor.lite.measurements.app.HostingApplication;
import com.syrotor.lite.measurements.device.HostingDevice;
import com.syrotor.lite.system.SystemContext;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class NativeCrashSource extends EventSource implements CrashDirectoryProvider {

    File filesDir = null;

    private SystemContext mSystem;

    private HostingApplication mHostingApplication;

    private HostingDevice mDevice;

    /**
     * Public and also returned by folderName(); set once in the constructor.
     */
    public String folderName;

    @Override
    public String folderName() {
        return folderName;
    }

    public NativeCrashSource(SystemContext system, HostingApplication hostingApplication, HostingDevice hostingDevice) {

        mHostingApplication = hostingApplication;
        mSystem = system;
        mSystem.nativeLoader().loadLibrary("libcrashreports");
        // The name joins the process id with a suffix derived from the current time.
        folderName = "nativecrash_" + Process.myPid() + "_" + System.currentTimeMillis() % 230286L;
        filesDir = new File(mSystem.context().getFilesDir(),folderName);
        filesDir.mkdirs();
        mDevice = hostingDevice;
        setObjectNew(filesDir.getAbsolutePath());
    }

    private ArrayList getJStack(String msg) {
        String[] words = msg.split(" ");
        // The second space-separated word holds the thread name with one wrapping character on
        // each side, which substring strips, e.g. [worker] becomes worker; a message with fewer
        // than two words throws.
        String threadName = words[1].substring(1,words[1].length() - 1);
        // a thread named after the package is the main thread
        threadName = mSystem.context().getPackageName().contains(threadName) ? "main" : threadName;

        Map jstack = Thread.getAllStackTraces();

        StackTraceElement[] stackTraceElements = null;
        // The first live thread whose name contains the extracted name is used, otherwise one
        // whose name contains main; with several matches, the choice depends on map iteration
        // order.
        Iterator itr = jstack.keySet().iterator();
        while(itr.hasNext()) {
            Thread thread = (Thread) itr.next();
            if (thread.getName().contains(threadName)) {
                stackTraceElements = (StackTraceElement[]) jstack.get(thread);
                break;
            }
        }
        if(stackTraceElements == null) {
            itr = jstack.keySet().iterator();
            while(itr.hasNext()) {
                Thread thread = (Thread) itr.next();
                if (thread.getName().contains("main")) { //main tread should contain main
                    stackTraceElements = (StackTraceElement[]) jstack.get(thread);
                    break;
                }
            }
        }
        ArrayList frames = new ArrayList();
        int length = stackTraceElements.length;

        for(int i=0;i < length ;i++) {
            StackTraceElement stackTraceElement = stackTraceElements[i];
            // Each frame reads like com.example.Foo::bar (Foo.java:42).
            frames.add(stackTraceElement.getClassName() + "::" + stackTraceElement.getMethodName() + " (" + stackTraceElement.getFileName() + ":" + stackTraceElement.getLineNumber() + ")");
        }
        return frames;

    }

    private void writeMetaData(){
        try {
            // Failures are printed and swallowed, so a metadata error does not undo the crash
            // record written just before.
            mDevice.metadata().writeTo(filesDir);
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

   public void backTraceJava ( final String javaStackMsg, final String metaData){
       // Assumes at least one sink is registered and that the first one is a CrashEventSink.
       CrashEventSink crashEventSink = (CrashEventSink)this.mEventSinks.get(0);
       ArrayList javaStack = this.getJStack(javaStackMsg);
        this.writeToFile(crashEventSink.toJson(javaStack), metaData);
        writeMetaData();
    }

    public native int doCrash();
    public native int setObjectNew(String filesDirPath);
    public native void testCircle();
    protected void writeToFile(String data, String metaData) {
        try {
            File f;

            f = new File(this.filesDir.getAbsolutePath(), "crash_json");
            // Opened in append mode, so successive crashes accumulate, each followed by the
            // end-marker line and its metadata line.
            FileOutputStream fout = new FileOutputStream(f, true);
            try {
                fout.write(data.getBytes());
                fout.write('\n');
                fout.write("-----endofcrash-------".getBytes());
                fout.write('\n');
                fout.write(metaData.getBytes());
                fout.write('\n');
            } finally {
                fout.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

}
