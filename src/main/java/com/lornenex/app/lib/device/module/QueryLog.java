/*
 * Mutable record of an id, a group name and a query page number, with plain getters and setters
 * and no checks on any value.
 */
package com.lornenex.app.lib.device.module;

public class QueryLog {
    private long id;
    private String groupName;
    /**
     * The 0 only holds after the no-argument constructor; the three-argument constructor
     * overwrites it with whatever page is passed.
     */
    private int queryPage = 0;

    public QueryLog(long id, String groupName, int queryPage) {
        this.id = id;
        this.groupName = groupName;
        this.queryPage = queryPage;
    }

    public QueryLog() {
    }

    public String getGroupName() {
        return this.groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public int getQueryPage() {
        return this.queryPage;
    }

    public void setQueryPage(int queryPage) {
        this.queryPage = queryPage;
    }

    public long getId() {
        return this.id;
    }

    public void setId(long id) {
        this.id = id;
    }

}
