/*
 * Carries the outcome of one device command: the command, the success, timeout and session-lost
 * flags, and the reply text, assembled through a fluent builder. Unset flags stay false, and an
 * unset command or response stays null. The setters let callers change any field after build.
 */
package de.jallefen.module.deviceserver.service.command;

import java.util.Collection;

public class CommandResponse {

	private Command command;
	private boolean success;
	private boolean timeout;
	private boolean sessionLost;
	private String response;

	private CommandResponse(CommandResponseBuilder builder) {
		command = builder.command;
		success = builder.success;
		timeout = builder.timeout;
		sessionLost = builder.sessionLost;
		response = builder.response;
	}

	public static CommandResponseBuilder builder() {
		return new CommandResponseBuilder();
	}

	public Command getCommand() {
		return command;
	}

	public void setCommand(Command command) {
		this.command = command;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public boolean isTimeout() {
		return timeout;
	}

	public void setTimeout(boolean timeout) {
		this.timeout = timeout;
	}

	public String getResponse() {
		return response;
	}

	public void setResponse(String response) {
		this.response = response;
	}

	public boolean isSessionLost() {
		return sessionLost;
	}

	public void setSessionLost(boolean sessionLost) {
		this.sessionLost = sessionLost;
	}

	public static class CommandResponseBuilder {

		private Command command;
		private boolean success;
		private boolean timeout;
		private boolean sessionLost;
		private String response;

		private CommandResponseBuilder() {
		}

		public CommandResponseBuilder forCommand(Command command) {
			this.command = command;
			return this;
		}

		public CommandResponseBuilder withResponse(String response) {
			this.response = response;
			return this;
		}

		/**
		 * Joins the reply lines with a newline after each, dropping lines that are exactly SUCCESS
		 * or ERROR. For example, ["ID 5", "SUCCESS"] gives "ID 5\n", and an empty collection gives
		 * an empty string.
		 */
		public CommandResponseBuilder withResponse(Collection<String> responseData) {
			StringBuilder responseBuilder = new StringBuilder();
			// A null collection fails here with NullPointerException.
			responseData.forEach(responseLine -> {
				if (!"SUCCESS".equals(responseLine) && !"ERROR".equals(responseLine)) {
					responseBuilder.append(responseLine).append("\n");
				}
			});
			// Replaces any text set earlier through either withResponse overload, so the last call
			// wins.
			response = responseBuilder.toString();
			return this;
		}

		public CommandResponseBuilder withSuccess(boolean success) {
			this.success = success;
			return this;
		}

		public CommandResponseBuilder withTimeout(boolean timeout) {
			this.timeout = timeout;
			return this;
		}

		public CommandResponseBuilder withSessionLost(boolean sessionLost) {
			this.sessionLost = sessionLost;
			return this;
		}

		public CommandResponse build() {
			// build performs no checks. A response built without forCommand has a null command, as
			// the service-mode replies in FCommandService do.
			return new CommandResponse(this);
		}
	}
}
