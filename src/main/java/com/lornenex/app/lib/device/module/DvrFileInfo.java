package com.lornenex.app.lib.device.module;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * One entry of a camera file list: name, path on the card ("A:\..."), size in bytes, time
 * ("yyyy/MM/dd HH:mm:ss") and attributes (33: locked).
 */
@Root(name = "ALLFile", strict = false)
public class DvrFileInfo {
    @Element(name = "File")
    private FileBean file;

    public FileBean getFile() {
        return file;
    }

    @Root(name = "File", strict = false)
    public static class FileBean {
        @Element(name = "NAME")
        private String name;
        @Element(name = "FPATH")
        private String fpath;
        @Element(name = "SIZE", required = false)
        private long size;
        @Element(name = "TIME", required = false)
        private String time;
        @Element(name = "ATTR", required = false)
        private int attr;

        public String getName() {
            return name;
        }

        public String getFpath() {
            return fpath;
        }

        public long getSize() {
            return size;
        }

        public String getTime() {
            return time;
        }

        public int getAttr() {
            return attr;
        }
    }
}
