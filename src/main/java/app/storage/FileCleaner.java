package app.storage;

import java.io.File;

public class FileCleaner {
    public static final FileCleaner INSTANCE = new FileCleaner();
    public static String cachePath = null;
    
    /**
     * Children are removed first because File.delete removes only empty directories. Failed
     * deletions go unreported.
     */
    public void deleteRecursive(String path) {
        File dir = new File(path);
        
        if (dir.exists()) {
            for (File child : dir.listFiles()) {
                if (child.isDirectory()) {
                    deleteRecursive(child.getAbsolutePath());
                } else {
                    child.delete();
                }
            }
            
            dir.delete();
        }
    }
}
