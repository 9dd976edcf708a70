/*
 * Describes one device command: its kind, target IMEI, text, retry count and timeout. It is built
 * with a fluent builder and read by FCommandService. Retries and timeout have no setters, so they
 * are fixed once built.
 */
package de.jallefen.module.deviceserver.service.command;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

public class Command {

	public enum CommandType {
		PFAL, RAW
	}

	private Command.CommandType type;
	private long imei;
	private String command;
	private int retries;
	private int timeout;

	public static final class CommandBuilder {
		private Command.CommandType type;
		private long imei;
		private String command;
		private int retries;
		private int timeout;

		private CommandBuilder() {
		}

		public CommandBuilder ofType(Command.CommandType type) {
			this.type = type;
			return this;
		}

		public CommandBuilder toImei(long imei) {
			this.imei = imei;
			return this;
		}

		public CommandBuilder withCommand(String command) {
			// Null or empty text is rejected with IllegalArgumentException. If withCommand is
			// never called, the command stays null.
			Preconditions.checkArgument(!Strings.isNullOrEmpty(command), "Command must be not null or empty");
			this.command = command;
			return this;
		}

		public CommandBuilder withRetries(Integer retries) {
			// A null argument leaves the value unchanged, which is 0 unless set earlier. With 0
			// retries, FCommandService still sends once.
			if (retries != null) {
				this.retries = retries;
			}
			return this;
		}

		public CommandBuilder withTimeout(Integer timeout) {
			// Likewise, null keeps the value. A timeout left at 0 becomes 60000 ms in
			// FCommandService.
			if (timeout != null) {
				this.timeout = timeout;
			}
			return this;
		}

		public Command build() {
			return new Command(this);
		}
	}

	public static CommandBuilder builder() {
		return new CommandBuilder();
	}

	private Command(CommandBuilder builder) {
		type = builder.type;
		imei = builder.imei;
		command = builder.command;
		retries = builder.retries;
		timeout = builder.timeout;
	}

	public CommandType getType() {
		return type;
	}

	public void setType(CommandType type) {
		this.type = type;
	}

	public long getImei() {
		return imei;
	}

	public void setImei(long imei) {
		this.imei = imei;
	}

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public int getRetries() {
		return retries;
	}

	public int getTimeout() {
		return timeout;
	}

}
