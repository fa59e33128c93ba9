/*
 * Int codes for the operation a file is being used for, from NONE (0) through DELETE_LOCKED (5),
 * plus a marker annotation for fields that hold them.
 */
package com.lornenex.app.lib.device.module;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

//文件使用场景
public interface FileUseType {

    int NONE = 0;
    int DELETE = 1;
    int DOWNLOAD = 2;
    int MOVE = 3;
    int COPY = 4;
    int DELETE_LOCKED = 5;

    /**
     * Source retention means the compiler drops the annotation, so it has no effect at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface Use {
    }
}
