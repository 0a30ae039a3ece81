package com.huawei.exam;

/**
 * Chooses how data is split and logged; bytes sent are never converted.
 */
public enum WorkModeEnum {
	WORK_MODE_HEX,//HEX
	WORK_MODE_ASCII;//ASCII
}
