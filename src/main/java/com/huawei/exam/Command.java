package com.huawei.exam;

/**
 * Called from each connection's own thread; ASCII-mode commands arrive without their CRLF
 * terminator.
 */
public interface Command {
	/**
	 * 命令处理
	 * @param cmd 命令内容数组
	 * @return 处理后的数据数组
	 */
	public byte[] command(byte[] cmd);
}
