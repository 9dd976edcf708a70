/*
 * Uploads a configuration resource to a device line by line. The plain data is split into
 * non-empty, non-comment lines, and each line becomes an indexed command. A background thread
 * sends the commands through a transmitter queue. startUpload must run first, because it fills
 * configLines and uploadStatus, which run and sendAndQueue read. Failed lines are queued again
 * while their retry count allows it. A send that fails, an interrupt, or a line past its retry
 * limit ends the whole upload.
 */
package de.jallefen.module.deviceserver.upload.config;

import de.jallefen.module.deviceserver.command.ICommand;
import de.jallefen.module.deviceserver.command.transmitter.ETransmissionMode;
import de.jallefen.module.deviceserver.command.transmitter.ETransmissionResult;
import de.jallefen.module.deviceserver.command.transmitter.FTransmissionResponse;
import de.jallefen.module.deviceserver.command.transmitter.FTransmitter;
import de.jallefen.module.deviceserver.resources.data.FResourceData;
import de.jallefen.module.deviceserver.resources.resource.FInvalidResourceException;
import de.jallefen.module.deviceserver.session.FAbstractSession;
import de.jallefen.module.deviceserver.upload.FUploadConfig;
import de.jallefen.module.deviceserver.upload.Upload;
import de.jallefen.module.deviceserver.upload.observer.IUploadObserver;
import de.jallefen.module.deviceserver.upload.observer.message.EUploadMessage;
import de.jallefen.module.deviceserver.upload.observer.message.FUploadMessage;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigUpload implements Upload, Runnable {
	
	private final Logger logger = LoggerFactory.getLogger(getClass());

	private final IUploadObserver uploadObserver;
	private final FAbstractSession deviceSession;
	private final FUploadConfig uploadConfig;

	/**
	 * Each command gets this as its receiver, and the same instance sends the commands and
	 * collects their answers.
	 */
	private FTransmitter transmitter = new FTransmitter();
	private List<ConfigUploadLine> configLines;
	/**
	 * Holds one UPLOADSTATE_* value per config line, with the same order as configLines; the whole
	 * array goes to the observer, and single cells are reported through setPacket.
	 */
	private int[] uploadStatus;
	private Thread uploadThread;
	
	public ConfigUpload(final IUploadObserver pUploadObserver, FAbstractSession pDeviceSession, FUploadConfig pUploadConfig) {
		uploadObserver = pUploadObserver;
		deviceSession = pDeviceSession;
		uploadConfig = pUploadConfig;
	}

	@Override
	public void startUpload(FResourceData pResourceData, ETransmissionMode pTransmissionMode) {
		uploadObserver.onUploadStarted();

		try {
			prepareData(pResourceData.getPlainData());

			// Allocated after parsing so its length equals the line count; every entry starts at
			// 0, which is UPLOADSTATE_OPEN.
			uploadStatus = new int[configLines.size()];
			uploadObserver.setPackets(uploadStatus);

			// The transfer runs on its own thread, named after the session key, so startUpload
			// returns right away; interrupt() acts on this thread.
			uploadThread = new Thread(this);
			uploadThread.setName("CU_" + deviceSession.getSessionKey());
			uploadThread.start();
		} catch (final FInvalidResourceException ex) {
			final String deviceIdentifier = String.valueOf(deviceSession.getSessionKey());
			logger.error("[" + deviceIdentifier + "] Resuming file transfer for file {}", ex);
			uploadObserver.onUploadFailed();
		}
	}
	
	@Override
	public void run() {
		uploadObserver.onProgress(new FUploadMessage(EUploadMessage.STARTED), 0.01);
		
		// indexOf finds the first equal element, and ConfigUploadLine keeps identity equality, so
		// each line object gets its own position even when two lines have the same text.
		Queue<ICommand> commands = configLines.stream()
				.map(line -> new ConfigUploadCommand(
						                    deviceSession, 
											transmitter, 
											line.getLine(), 
											configLines.indexOf(line)))
				.collect(Collectors.toCollection(LinkedList::new));
		
		FTransmissionResponse response = sendAndQueue(commands);

		// Only SUCCESS marks every line COMPLETE; ABORT and any other result, such as a timeout,
		// an error or a failed send, leave the states as they were last set.
		switch(response.getResult()) {
		case SUCCESS:
			Arrays.fill(uploadStatus, Upload.UPLOADSTATE_COMPLETE);
			uploadObserver.setPackets(uploadStatus);
			uploadObserver.onUploadSucceed();
			break;
		case ABORT:
			logger.info("[{}] Config upload aborted", deviceSession.getSessionKey());
			uploadObserver.onUploadAborted();
			break;
		default:
			logger.warn("[{}] Config upload failed", deviceSession.getSessionKey());
			uploadObserver.onUploadFailed();
			break;
		}
		// Sent after every outcome, so once the thread has started the observer always receives
		// onUploadCompleted.
		uploadObserver.onProgress(new FUploadMessage(EUploadMessage.FINISHED), 1.0);
		uploadObserver.onUploadCompleted();
	} 
	
	@Override
	public void interrupt() {
		// Null means startUpload was never called or failed while parsing, so there is no thread
		// to interrupt.
		if(uploadThread == null) {
			logger.error("[{}] Config upload can't be interrupted, thread is null", deviceSession.getSessionKey());
			return;
		}
		// Only logged; the interrupt below is still sent.
		if(uploadThread.isInterrupted()) {
			logger.error("[{}] Config upload is already interrupted", deviceSession.getSessionKey());
		}
		if(uploadThread != null) {
			// Sets the thread's interrupt flag; sendAndQueue checks it after each batch of answers
			// and then returns ABORT.
			uploadThread.interrupt();
		}
	}
	
	private void prepareData(final byte[] data) throws FInvalidResourceException {
		// Decodes with the platform default charset and drops lines that are empty or start with
		// "//", so indices count only the kept lines; lines holding only whitespace are kept.
		try(var reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(data)))) {
			configLines = reader.lines()
			.filter(l -> !l.isEmpty() && !l.startsWith("//"))
			.map(ConfigUploadLine::new)
			.collect(Collectors.toList());
		} catch(IOException ex) {
			throw new FInvalidResourceException("Failed to read configuration lines", ex);
		}
	}

	/**
	 * Sends the open commands one at a time over the queue, using the configured slot count and
	 * timeout, and checks for answers after each successful send. When nothing is left to send, it
	 * waits for the rest. Failed answers go back into the open queue, and the outer loop repeats
	 * until both queues are empty.
	 */
	private FTransmissionResponse sendAndQueue(Queue<ICommand> pCmds) {
		Queue<ICommand> tOpenCmds = pCmds;
		Queue<ICommand> tSentCmds = new LinkedList<ICommand>();
		
		ICommand tCmd;
		FUploadMessage tMsg;
		FTransmissionResponse tResponse;
		List<ICommand> tAnswers;
		while (!tOpenCmds.isEmpty()) {
			while (!tOpenCmds.isEmpty()) {
				tCmd = tOpenCmds.poll();
				tSentCmds.offer(tCmd);
				tMsg = new FUploadMessage(EUploadMessage.WRITE_DATA, getProgress(tOpenCmds.size(), tSentCmds.size()));
				tMsg.setCurrentTrial(tCmd.getRetries());
				tMsg.setMaxRetries(uploadConfig.getMaxRetries());
				tMsg.setTimeout(tCmd.getTimeout());
				// A send that does not succeed ends the whole upload with that result and clears
				// both queues.
				tResponse = transmitter.sendOverQueue(this.deviceSession, tCmd, this.uploadConfig.getSlots(), this.uploadConfig.getTimeout());
				if (tResponse.getResult() == ETransmissionResult.SUCCESS) {
					// TRANSFERRED marks a successful send; SUCCESS or FAILURE is set later from
					// the answer.
					final int index = ((ConfigUploadCommand) tCmd).getIndex();
					uploadStatus[index] = Upload.UPLOADSTATE_TRANSFERRED;
					uploadObserver.setPacket(index, Upload.UPLOADSTATE_TRANSFERRED);
					// The returned commands are read as answered ones; a null result is treated as
					// an abort, and so is an interrupted upload thread.
					tAnswers = transmitter.processResponses(tSentCmds);
					if (tAnswers == null || uploadThread.isInterrupted()) {
						return new FTransmissionResponse(ETransmissionResult.ABORT);
					}
					for (ICommand tAnswer : tAnswers) {
						final int answerIndex = ((ConfigUploadCommand) tAnswer).getIndex();
						if (tAnswer.getResponse().isTimeout() || !tAnswer.getResponse().isSuccess()) {
							uploadStatus[answerIndex] = Upload.UPLOADSTATE_FAILURE;
							uploadObserver.setPacket(answerIndex, Upload.UPLOADSTATE_FAILURE);
							uploadObserver.onProgress(new FUploadMessage(EUploadMessage.WRITE_DATA), getProgress(tOpenCmds.size(), tSentCmds.size()));
							// A line is retried while its count is at most the maximum; for
							// example, with a maximum of 2, requeues happen at retry counts 0, 1
							// and 2.
							if (tAnswer.getRetries() <= this.uploadConfig.getMaxRetries()) {
								tSentCmds.remove(tAnswer);
								tOpenCmds.offer(tAnswer);
								continue;
							}
							// The first failed line past its limit ends the upload: TIMEOUT for a
							// timeout, otherwise ERROR carrying that answer's response data.
							return tAnswer.getResponse().isTimeout() ? new FTransmissionResponse(ETransmissionResult.TIMEOUT) : new FTransmissionResponse(ETransmissionResult.ERROR, tAnswer.getResponse().getResponseData());
						}
						tSentCmds.remove(tAnswer);
						uploadStatus[answerIndex] = Upload.UPLOADSTATE_SUCCESS;
						uploadObserver.setPacket(answerIndex, Upload.UPLOADSTATE_SUCCESS);
						uploadObserver.onProgress(new FUploadMessage(EUploadMessage.WRITE_DATA), getProgress(tOpenCmds.size(), tSentCmds.size()));
					}
				} else {
					tOpenCmds.clear();
					tSentCmds.clear();
					return tResponse;
				}
			}
			// Nothing is left to send at this point, so this loop waits on awaitResponses until
			// every sent command is answered; lines requeued here send the outer loop round again.
			while (!tSentCmds.isEmpty()) {
				tAnswers = transmitter.awaitResponses(tSentCmds);
				if (tAnswers == null || uploadThread.isInterrupted()) {
					return new FTransmissionResponse(ETransmissionResult.ABORT);
				}
				for (ICommand tAnswer : tAnswers) {
					final int answerIndex = ((ConfigUploadCommand) tAnswer).getIndex();
					if (tAnswer.getResponse().isTimeout() || !tAnswer.getResponse().isSuccess()) {
						uploadStatus[answerIndex] = Upload.UPLOADSTATE_FAILURE;
						uploadObserver.setPacket(answerIndex, Upload.UPLOADSTATE_FAILURE);
						uploadObserver.onProgress(new FUploadMessage(EUploadMessage.WRITE_DATA), getProgress(tOpenCmds.size(), tSentCmds.size()));
						if (tAnswer.getRetries() <= this.uploadConfig.getMaxRetries()) {
							tSentCmds.remove(tAnswer);
							tOpenCmds.offer(tAnswer);
							continue;
						}
						return tAnswer.getResponse().isTimeout() ? new FTransmissionResponse(ETransmissionResult.TIMEOUT) : new FTransmissionResponse(ETransmissionResult.ERROR, tAnswer.getResponse().getResponseData());
					}
					tSentCmds.remove(tAnswer);
					uploadStatus[answerIndex] = Upload.UPLOADSTATE_SUCCESS;
					uploadObserver.setPacket(answerIndex, Upload.UPLOADSTATE_SUCCESS);
					uploadObserver.onProgress(new FUploadMessage(EUploadMessage.WRITE_DATA), getProgress(tOpenCmds.size(), tSentCmds.size()));
				}
			}
		}

		return new FTransmissionResponse(ETransmissionResult.SUCCESS);
	}
	/**
	 * Maps the queue sizes to 0..1 in two halves. While commands are open the result is 1 - (open
	 * + n)/(2n), which stays below 0.5; after that it is 1 - sent/(2n). For example, with n = 4, 3
	 * open gives 0.125, and 0 open with 2 sent gives 0.75.
	 */
	private double getProgress(final int pOpenInts, final int pSentInts) {
		double tP = 0d;
		final int tEsl = this.uploadStatus.length;
		tP = (pOpenInts > 0) ? pOpenInts+tEsl : pSentInts;
		tP = 1d - (tP / (2d * (double) tEsl));
		return tP;
	}

}
