/*
 * Sends commands to devices over their server sessions. The session manager finds the session for
 * an IMEI, a transmitter from the factory sends the command, and the command object holds the
 * reply. PFAL and service-mode commands block until a reply or timeout, while raw commands only
 * report whether sending worked. Both setters must be called before use. A missing session is
 * answered with an FNoSessionResponse or false. Batch jobs run on their own thread and report
 * their result through the event publisher.
 */
package de.jallefen.module.deviceserver.service.command;

import de.jallefen.module.deviceserver.command.FNoSessionResponse;
import de.jallefen.module.deviceserver.command.FPfalCommand;
import de.jallefen.module.deviceserver.command.FRawCommand;
import de.jallefen.module.deviceserver.command.IResponse;
import de.jallefen.module.deviceserver.command.secure.DisableServiceModeCommand;
import de.jallefen.module.deviceserver.command.secure.EnableServiceModeCommand;
import de.jallefen.module.deviceserver.command.secure.SecureCommand;
import de.jallefen.module.deviceserver.command.transmitter.FTransmitter;
import de.jallefen.module.deviceserver.event.CommandJobEventPublisher;
import de.jallefen.module.deviceserver.session.FAbstractSession;
import de.jallefen.module.deviceserver.session.FServerSessionManager;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;

public class FCommandService implements ICommandService, CommandService {

	private ObjectFactory <FTransmitter> mTransmitterFactory;
	private FServerSessionManager mServerSessionManager;

	/**
	 * Job numbers start at 1 and are handed out once each, even across threads, by
	 * getAndIncrement.
	 */
	private AtomicLong jobId = new AtomicLong(1L);
	@Autowired
	private CommandJobEventPublisher eventPublisher;

	@Override
	public CommandResponse sendCommand(Command command) {
		IResponse response;
		// PFAL commands go through the retrying path and keep the reply text and flags. RAW falls
		// through to the default raw send, whose response holds only the success flag.
		switch (command.getType()) {
		case PFAL:
			response = sendPfalCommand(command.getImei(), command.getCommand(), command.getRetries(),
					command.getTimeout());
			if (response == null) {
				response = new FNoSessionResponse();
			}
			return CommandResponse.builder().forCommand(command).withSuccess(response.isSuccess())
					.withTimeout(response.isTimeout()).withSessionLost(response.isSessionLost())
					.withResponse(response.getResponseData()).build();
		case RAW:
		default:
			boolean success = sendCommand(command.getImei(), command.getCommand());
			return CommandResponse.builder().forCommand(command).withSuccess(success).build();
		}
	}

	@Override
	public Collection<CommandResponse> sendCommands(Collection<Command> commands) {
		// Commands are sent one after another in the given order, each blocking until done, and
		// the result list keeps that order.
		return commands.stream().map(this::sendCommand).collect(Collectors.toList());
	}

	@Override
	public long sendCommand(String imei, Collection<String> commands) {
		// Returns at once with the job number. The outcome arrives later through
		// commandJobCompleted with the same number.
		long job = jobId.getAndIncrement();
		// a thread per job, as @Async's default executor: the proxy is bypassed on this self-invocation
		new Thread(() -> sendCommands(job, imei, commands), "command-job-" + job).start();
		return job;
	}

	@Override
	public CommandResponse sendSecureServiceModeOnCommand(long imei) {
		FAbstractSession tSession = mServerSessionManager.getServerSession(imei);
		// Without a session, the reply carries the no-session data and no command.
		if (tSession == null) {
			IResponse response = new FNoSessionResponse();
			return CommandResponse.builder()
					.withResponse(response.getResponseData())
					.withSuccess(response.isSuccess())
					.withTimeout(response.isTimeout())
					.withSessionLost(response.isSessionLost())
					.build();
		}


		FTransmitter tTransmitter = mTransmitterFactory.getObject();
		SecureCommand tCommand = new EnableServiceModeCommand(tSession, tTransmitter);
		// Blocks up to 60 seconds. The reply is then read from the command, not from sendAndWait.
		tTransmitter.sendAndWait(tSession, tCommand, 60000);
		IResponse response = tCommand.getResponse();
		if (response == null) {
			response = new FNoSessionResponse();
		}
		// Only the flags are copied, so the response text stays null.
		return CommandResponse.builder().withSuccess(response.isSuccess())
					.withTimeout(response.isTimeout())
					.withSessionLost(response.isSessionLost())
					.build();
	}

	@Override
	public CommandResponse sendSecureServiceModeOffCommand(long imei) {
		// Mirrors sendSecureServiceModeOnCommand, using the disable command instead.
		FAbstractSession tSession = mServerSessionManager.getServerSession(imei);
		if (tSession == null) {
			IResponse response = new FNoSessionResponse();
			return CommandResponse.builder()
				.withResponse(response.getResponseData())
				.withSuccess(response.isSuccess())
				.withTimeout(response.isTimeout())
				.withSessionLost(response.isSessionLost())
				.build();
		}

		FTransmitter tTransmitter = mTransmitterFactory.getObject();
		SecureCommand tCommand = new DisableServiceModeCommand(tSession, tTransmitter);
		tTransmitter.sendAndWait(tSession, tCommand, 60000);
		IResponse response = tCommand.getResponse();
		if (response == null) {
			response = new FNoSessionResponse();
		}
		return CommandResponse.builder().withSuccess(response.isSuccess())
				.withTimeout(response.isTimeout())
				.withSessionLost(response.isSessionLost())
				.build();
	}

	@Override
	public boolean isReachable(final long pImei) {
		return mServerSessionManager.getServerSession(pImei) != null;
	}

	@Override
	public boolean sendCommand(final long pImei, final String pCommand) {
		FAbstractSession tSession = mServerSessionManager.getServerSession(pImei);
		if (tSession == null) {
			return false;
		}

		FTransmitter tTransmitter = mTransmitterFactory.getObject();
		// Does not wait for a reply. The result is only what send reports.
		return tTransmitter.send(tSession, new FRawCommand(tSession, pCommand, tTransmitter));
	}

	@Override
	public IResponse sendPfalCommand(final long pImei, final String pCommand) {
		// One attempt with a 60 second wait.
		return sendPfalCommand(pImei, pCommand, 1, 60000);
	}

	private IResponse sendPfalCommand(final long pImei, final String pCommand, int retries, int timeout) {

		// a timeout of 0 means "not set" and falls back to 60 seconds
		timeout = timeout == 0 ? 60000 : timeout;

		FAbstractSession tSession = mServerSessionManager.getServerSession(pImei);
		if (tSession == null) {
			return new FNoSessionResponse();
		}

		FTransmitter tTransmitter = mTransmitterFactory.getObject();
		FPfalCommand tCommand;
		int tAttempt = 0;
		// Each pass builds a new command and waits up to timeout ms. It repeats only while the
		// reply exists and timed out, up to retries passes. With retries of 3 and three timeouts,
		// the device gets three sends, about 180 s at the default timeout, and the last timeout
		// reply is returned. Retries of 0 or 1 give a single pass.
		do {
			tCommand = new FPfalCommand(tSession, pCommand, tTransmitter);
			tTransmitter.sendAndWait(tSession, tCommand, timeout);
			tAttempt++;
		} while (tCommand.getResponse() != null && tCommand.getResponse().isTimeout() && tAttempt < retries);
		// no response: the session was closed before the command went out
		return tCommand.getResponse() != null ? tCommand.getResponse() : new FNoSessionResponse();
	}

	public void setTransmitterFactory(ObjectFactory<FTransmitter> pTransmitterFactory) {
		mTransmitterFactory = pTransmitterFactory;
	}

	public void setServerSessionManager(FServerSessionManager pServerSessionManager) {
		mServerSessionManager = pServerSessionManager;
	}

	@Async
	protected void sendCommands(long jobId, String deviceId, Collection<String> commands) {
		// A non-numeric deviceId throws NumberFormatException here, on the job thread, so no
		// command is sent and no completion event is published.
		long imei = Long.parseLong(deviceId);
		boolean result = true;
		// Stops at the first reply that is not a success and skips the rest. An empty collection
		// reports true.
		for (String command : commands) {
			IResponse response = sendPfalCommand(imei, command);
			if (!response.isSuccess()) {
				result = false;
				break;
			}
		}
		eventPublisher.commandJobCompleted(jobId, result);
	}
}
