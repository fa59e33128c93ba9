/*
 * Integer codes for the kind of a list item: a group header, an ordinary file, or an empty view.
 */
package com.lornenex.app.lib.device.module;

public interface ContentType {
    int CONTENT_TYPE_GROUP = 1; //分组
    int CONTENT_TYPE_CONTENT = 2; //普通文件
    int CONTENT_TYPE_EMPTY = 3; //空view
}
