/*
 * Outcome codes that command servlets return, each pairing a number with a message; toString
 * formats the number through Utils.resultToStr instead of giving the enum name.
 */
package com.sysazo.d3f.commander;

import com.sysazo.utils.Utils;

public enum CommandResult {
	SUCCESS(0, "Success"), ERR_NAME(1, "Task name missing."), ERR_NOT_FOUND(2,
			"Task not found."), ERR_STATUS(3,
			"Can't execute the command on current status."), ERR_UNKNOWN(99, "Unknown error.");

	private int code;
	private String desc;

	CommandResult(int code, String desc) {
		this.code = code;
		this.desc = desc;
	}

	public String getDesc() {
		return desc;
	}

	@Override
	public String toString() {
		return Utils.resultToStr(code);
	}
}
