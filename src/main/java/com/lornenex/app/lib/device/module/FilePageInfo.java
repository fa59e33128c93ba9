package com.lornenex.app.lib.device.module;

/**
 * Paging of the camera's file list: the number of pages and of files (greenDAO entity).
 */
public class FilePageInfo {

    private long id;
    private int pageSize;
    private int total;

    public FilePageInfo(long id, int pageSize, int total) {
        this.id = id;
        this.pageSize = pageSize;
        this.total = total;
    }

    public FilePageInfo() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

}
