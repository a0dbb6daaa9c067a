/*
 * Orders files newest-first by last-modified time, with nulls placed before any file; e.g. times
 * 200 and 100 compare as -1.
 */
package app.punch.data;

import java.io.File;
import java.util.Comparator;

public final class FileModifiedComparator implements Comparator<File> {

    @Override
    public int compare(File f1, File f2) {
        if(f1==null && f2==null) return 0;
        if(f2==null) return 1;
        if(f1==null) return -1;
        long m1 = f1.lastModified();
        long m2 = f2.lastModified();
        return -Long.valueOf(m1).compareTo(m2);
    }

}
