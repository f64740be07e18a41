/*
 * A status record of class _Status with a single string field, read and written under the key
 * status.
 */
package com.avoscloud.chat.entity.avobject;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVObject;

/**
 * 状态实体
 */
@AVClassName("_Status")
public class _Status extends AVObject {
	public static final String STATUS = "status";

	public String getStatus() {
		return getString(STATUS);
	}

	public void setStatus(String st) {
        this.put(STATUS, st);
    }

}
